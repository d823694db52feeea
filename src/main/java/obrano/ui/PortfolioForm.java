/*
 * Keeps the user's holdings as text records in a record store and shows them as a list.
 * reloadHoldings rebuilds the static holdings table, the key list and the visible entries from the
 * store. applyQuotes writes server prices into the records and then reloads. Commands open the
 * quote, trade and add screens, delete a holding or request prices, and replies arrive through
 * onResult. One shared instance is also read by the trade, add and quote screens.
 */
package obrano.ui;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import obrano.net.ServerConnection;
import obrano.codec.Callback;
import obrano.codec.Codec;

public class PortfolioForm extends QuoteListCanvas
		implements CommandListener, Callback {

	/////////////////////////////////////////////
	// Static

	public static PortfolioForm instance = null;
	public static RecordCache portfolioStore = new RecordCache();
	public static Hashtable holdings = new Hashtable();//注意存储的为键值对，可反复get出来


	////////////////////////////////////////////
	// Instance
	private Vector holdingKeys = new Vector();
	/**
	 * onResult only shows errors or navigates while this is true; sendRequest sets it.
	 */
	private boolean active = true;
	private Thread refreshThread = null;

	public PortfolioForm() {
		try {
			this.buildMenu();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * One shared instance, used by ObraNo, TradeForm, AddStockForm and QuoteForm. Creating it
	 * opens portfolioStore.
	 */
	public static PortfolioForm getInstance() {
		if (PortfolioForm.instance == null) {
			PortfolioForm.instance = new PortfolioForm();
		}
		return PortfolioForm.instance;
	}

	public void activate() {
		this.setOnline(false);
		this.reloadHoldings();
		super.activate();
	}

	public void sendRequest() { 
		this.active = true;
		this.idle = false;

		// With no holdings, no request goes out and the screen is not marked online.
		if (this.holdingKeys.size() == 0) {
			return;
		}

		//向服务器请求更新证券数据
		ServerConnection.getInstance().setListener(this);
		// The listener is set first, so the price reply reaches onResult here.
		ServerConnection.getInstance().sendStockList(this.holdingKeys);

		this.setOnline(true);
	}

	private void buildMenu() throws Exception {
		this.setNext(ObraNo.quoteList);
		this.setTitle("投资理财");

		addCommand(new Command("行情", Command.OK, 1));
		addCommand(new Command("实时价格", Command.OK, 2));
		addCommand(new Command("记录买入", Command.SCREEN, 3));
		addCommand(new Command("记录卖出", Command.SCREEN, 4));
		addTarget("添加股票", Command.SCREEN, createAddForm());
		addCommand(new Command("删除股票", Command.SCREEN, 6));
		addCommand(new Command("返回", Command.BACK, 7));

		setDisplayMode(MODE_SCROLL);
		// Because the store is opened here, it is ready as soon as getInstance returns, before any
		// reload or add.
		portfolioStore.open("stocks");

	}

	public void commandAction(Command c, Displayable d) {
		super.commandAction(c, d);
		Display display = Display.getDisplay(ObraNo.instance);
		String label = c.getLabel();

		if (c.getCommandType() == Command.BACK) {
			display.setCurrent(this.previous);
			return;
		}
		if (label.equals("添加股票")) {
			AddStockForm d1 = createAddForm();
			display.setCurrent(d1);
		}
		// Adding works even when only the placeholder entry is shown; every other action needs a
		// real holding key and is skipped then.
		if (getCurrentKey().equals("请添加股票")){
        	//do not anything 
        }else{
        	if (label.equals("行情")) {
	        	
	        	// The selected key, market prefix plus code, becomes the default stock that the
	        	// quote screen requests.
	        	ServerConnection.getInstance().setDefaultStock(this.getCurrentKey());
	            ObraNo.quoteList.activate();
	            display.setCurrent(ObraNo.quoteList);
	            ObraNo.quoteList.setPrevious(this);
	        } else if (label.equals("实时价格")) {
	            sendRequest();
	        } else if (label.equals("记录买入")) {
	            TradeForm d2 = createTradeForm(true);
	            d2.activate();
	            display.setCurrent(d2);
	        } else if (label.equals("记录卖出")) {
	            TradeForm d2 = createTradeForm(false);
	            d2.activate();
	            display.setCurrent(d2);
	        } else if (label.equals("删除股票")) {
	            try {
	                // The record text is rebuilt by joining the holding's tokens, and stored
	                // entries matching it are removed.
	                Vector stock = (Vector) (holdings.get(this.getCurrentKey()));
	                portfolioStore.removeEntries(Codec.joinAtSeparator(stock));
	                this.reloadHoldings();
	            } catch (Exception e){
	            	
	            }
	        }
        }
	    
	}
	

	public void reloadHoldings() {

		try {
			Vector tokens = null;

			// All three views are cleared together, which keeps holdings, holdingKeys and the list
			// entries in step.
			this.holdings.clear();
			this.clearEntries();
			this.holdingKeys.removeAllElements();

			Vector entries = portfolioStore.listEntries();

			//股票列表为空
			if (entries.size() == 0) {
				// A placeholder entry with no data stands for an empty store; commandAction checks
				// for its key.
				this.addEntry("请添加股票", null);
				return;
			}
			for (int ii = 0; ii < entries.size(); ii++) {
				// A malformed record is skipped on its own without stopping the loop.
				try {
					tokens = Codec.splitAtSeparator((String) entries.
												elementAt(ii));

					// The key joins the first two tokens, so tokens SH and 600000 give SH600000.
					String key = ((String)tokens.elementAt(0)) + ((String)tokens.elementAt(1));

					// If a later record has the same key, it is skipped and only the first one is
					// listed.
					if(this.holdings.containsKey(key)) {
												continue;
					}

					this.holdings.put(key, tokens);
					this.holdingKeys.addElement(key);
					this.addEntry(key, tokens);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		} catch (Exception e) {
		}
		this.repaint();
	}

	public void applyQuotes(Hashtable quotes) {
		String key = null;
		try {
			Vector tokens = null;

			Vector entries = portfolioStore.listEntries();
			for (int ii = 0; ii < entries.size(); ii++) {

				try {
					String entry = (String) entries.elementAt(ii);
					tokens = Codec.splitAtSeparator(entry);
					String stockCode = (String) tokens.elementAt(0);
					String stockCodeName = (String) tokens.elementAt(1);
					key = stockCode + stockCodeName;

					// Only records whose key has a quote are rewritten; the quote is a price
					// string parsed as an int.
					if(quotes.containsKey(key)){
						String price = (String) quotes.get(key);
						String avgCost = (String) tokens.elementAt(2);
						String quantity = (String) tokens.elementAt(3);
						
						int cost = Integer.valueOf(avgCost).intValue();
						int count = Integer.valueOf(quantity).intValue();
						int nowprice = Integer.valueOf(price).intValue();

						// For example, price 1250 and cost 1000 with 200 shares give a market
						// value of 250000 and a profit of 50000.
						int marketValue = nowprice * count;
						int profitAndLoss =(nowprice - cost) * count;

						String marketPriceStr = price;
						String marketValueStr = String.valueOf(marketValue);
						String profitAndLossStr = String.valueOf(profitAndLoss);

						// Field 6 holds the last price, 4 the market value and 5 the profit, which
						// is the layout TradeForm reads.
						tokens.setElementAt(marketPriceStr, 6);
						tokens.setElementAt(marketValueStr, 4);
						tokens.setElementAt(profitAndLossStr, 5);

					    portfolioStore.updateEntry(entry, Codec.joinAtSeparator(tokens));
					} else{
						continue;
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			this.reloadHoldings();
		} catch (Exception e) {
			// If listing the store fails, the list is still rebuilt.
			this.reloadHoldings();
		}
	}


	public void onResult(Object data, Object item, String cmd) {
		this.idle = true;
		this.setOnline(false);

		// Price updates are applied whatever active is; error text and navigation are handled only
		// while active.
		if (cmd.equals("MultiPrice")) {
			this.applyQuotes( (Hashtable) data);
		} else if (this.active) {
			if (cmd.equals("error")) {
				this.addEntry(data.toString(), null);
				this.inputState = 0;
			} else {
				this.navigate(cmd);
			}
		}
		this.repaint();
	}

	TradeForm createTradeForm(boolean buy) {
		TradeForm form = new TradeForm(buy);
		form.setPrevious(this);
		return form;
	}

	/**
	 * buildMenu also calls this, so one add form is bound to the add command at construction, and
	 * commandAction creates another each time.
	 */
	AddStockForm createAddForm() {
		AddStockForm f = new AddStockForm();
		f.setPrevious(this);
		return f;
	}

}
