/*
 * Builds one portfolio record from a chosen market, stock code, price and quantity and appends it
 * to the shared portfolio store. It then reloads the holdings list and, if the server session is
 * logged in, requests fresh prices.
 */
package obrano.ui;

import obrano.net.ServerConnection;
import obrano.codec.Codec;

public class AddStockForm
	extends ItemForm {

	String[] markets = new String[] {
		"沪市",
		"深市"};

	public AddStockForm() {
		this.setTitle("添加股票");

		this.addItem("市场", markets);
		this.addItem("股票", "", 6, null);
		this.addItem("价格", "", 10, null);
		this.addItem("数量", "", 10, null);
		this.setCommandListener(this);
	}

	public void onConfirm() {
		try {
			String market = this.getValue(0);
			String tag = this.getValue(1);
			// The first market choice prefixes the code with SH@ and any other with SZ@, so the
			// first market with code 600000 gives SH@600000.
			if (market.equals(this.markets[0])) {
				tag = "SH@" + tag;
			} else {
				tag = "SZ@" + tag;
			}

			String price = this.getValue(2).equals("") ? "0" :
						   Codec.formatPriceCents(this.getValue(2));


			String quantity = this.getValue(3).equals("") ? "0" : this.getValue(3);

			PortfolioForm.getInstance();
			// After the code come cost at index 2, quantity at 3, then market value, profit and
			// last price, which start at zero; these are the indexes PortfolioForm and TradeForm
			// read.
			PortfolioForm.portfolioStore.addEntry(tag + "@" + price + "@" + quantity +
					"@0@0@0");
			PortfolioForm.getInstance().reloadHoldings();
			if (ServerConnection.getInstance().loggedIn) {
				PortfolioForm.getInstance().sendRequest();
			}
		} catch (Exception e) {

		}
	}
}
