/*
 * Records a buy or sell against the selected holding. activate reads the holding's token Vector
 * from PortfolioForm's table and shows the code, the last price and an empty quantity. onConfirm
 * recomputes average cost, quantity, market value and profit, writes them into that Vector and
 * updates the stored record.
 */
package obrano.ui;

import java.util.Vector;

import obrano.codec.Codec;

public class TradeForm
	extends ItemForm {

	private PortfolioForm portfolio = PortfolioForm.getInstance();
	private boolean buy = true;
	String code = null;
	Vector holding = null;
	String price = null;

	public TradeForm(boolean buy) {
		this.buy = buy;

		if (buy) {
			this.setTitle("买入股票");
		} else {
			this.setTitle("卖出股票");
		}
		this.setCommandListener(this);
	}

	public void activate() {

		code = this.portfolio.getCurrentKey();
		holding = (Vector) PortfolioForm.holdings.get(code);
		// code is reused to hold the full record text, which is needed later to find the stored
		// entry.
		code = Codec.joinAtSeparator(holding);

		// Index 6 is the last price written by applyQuotes; it fills the price field and values
		// the holding.
		price = (String) holding.elementAt(6);

		this.addItem("股票", this.portfolio.getCurrentKey(), null, 0,
					 null);

		this.addItem("价格", Codec.insertDecimalPoint(price), 10,
					 null);
		this.addItem("数量", "", 10, null);


	}

	public void onConfirm() {
		try {

			String holdingCost = (String) holding.elementAt(2);
			String holdingQuantity = (String) holding.elementAt(3);

			String tradePrice = this.getValue(1).equals("") ? "0" :Codec.formatPriceCents(this.getValue(1));
			String tradeQuantity = this.getValue(2).equals("") ? "0" : this.getValue(2);

			int cost = Integer.valueOf(holdingCost).intValue();
			int quantity = Integer.valueOf(holdingQuantity).intValue();
			int price = Integer.valueOf(tradePrice).intValue();
			int tradeCount = Integer.valueOf(tradeQuantity).intValue();
		    int marketCost = Integer.valueOf(this.price).intValue();

			int newCost = 0;
			int newQuantity = 0;

			if (buy) {

				if((quantity+tradeCount) == 0){
										newCost = 0;
				}else{
										// A weighted average with integer division: 100 at 1000
										// plus 100 at 1200 gives 220000/200 = 1100.
										newCost = (quantity * cost + tradeCount * price) / (quantity + tradeCount);  //成本
				}

				newQuantity = quantity + tradeCount; //买进股票后——数量
			} else {
				// no more can be sold than is held
				if (tradeCount > quantity)
					return;
				// Selling the whole position resets cost to zero, which avoids dividing by zero.
				if ((quantity - tradeCount) == 0) {
										newCost = 0;
				} else {
										// For example, holding 200 at 1000 and selling 100 at 1200
										// gives (200000-120000)/100 = 800.
										newCost = (quantity * cost - tradeCount * price) / (quantity - tradeCount);  //成本

				}

				newQuantity = quantity - tradeCount; //卖出股票后-数量

			}

			holding.setElementAt(String.valueOf(newCost), 2);
			holding.setElementAt(String.valueOf(newQuantity), 3);

			// Value and profit use the holding's last price, not the trade price.
			int marketValue = marketCost * newQuantity;
			int profitAndLoss = (marketCost - newCost) * newQuantity;
		    
		    String marketValueStr = String.valueOf(marketValue);
			String profitAndLossStr = String.valueOf(profitAndLoss);

			holding.setElementAt(marketValueStr, 4);
			holding.setElementAt(profitAndLossStr, 5);

			// Matched by the record text captured in activate. holding is the shared Vector in
			// holdings, so memory already reflects the change.
			PortfolioForm.portfolioStore.updateEntry(this.code,
					Codec.joinAtSeparator(holding));

			this.portfolio.reloadHoldings();
		} catch (Exception e) {

		}
	}
}
