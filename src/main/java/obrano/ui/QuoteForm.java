/*
 * Shows a live quote for the connection's default stock. activate sends the request with this
 * screen as listener, and onResult fills the list with prices, volume and five order-book levels,
 * then pushes the last price into the portfolio. Errors are listed as text, and other results go
 * to navigate. One instance is kept in a static field.
 */
package obrano.ui;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import obrano.net.QuoteSnapshot;
import obrano.net.ServerConnection;
import obrano.codec.Callback;
import obrano.codec.Codec;

public class QuoteForm extends QuoteListCanvas implements Callback {

	static QuoteForm instance = null;
	String quoteCode = null;
	public QuoteForm() {
		try {
			this.buildForm();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	private void buildForm() throws Exception {
		this.setCommandListener(this);
		this.setDisplayMode(MODE_VALUES);
		this.setTitle("实时行情");
		this.setOnline(true);
		addCommand(new Command("返回", Command.BACK, 2));
		addCommand(new Command("", Command.BACK, 1));
		// This is set here as well as in getInstance, so a form created with new also becomes the
		// shared one.
		QuoteForm.instance = this;
		this.setNext(this);
	}

	public void commandAction(Command c, Displayable d) {
		if (c.getCommandType() == Command.BACK) {
			Display display = Display.getDisplay(ObraNo.instance);
			display.setCurrent(this.previous);
		}
	}
	public void activate() {
		// The request goes out before base activation, and the reply reaches onResult through the
		// listener set in sendRequest.
		this.sendRequest();
		super.activate();
	}
	public static QuoteForm getInstance() {
		if (QuoteForm.instance == null) {
			QuoteForm.instance = new QuoteForm();
		}
		return QuoteForm.instance;
	}

	public void sendRequest() {
		this.idle = false;
		ServerConnection.getInstance().setListener(this);
		ServerConnection.getInstance().sendQuoteRequest(ServerConnection.getInstance().getDefaultStock());
	}

	public void onResult(Object data, Object item, String cmd) {
		this.idle = true;
		// Every result clears the list first, including results passed to navigate.
		this.clearEntries();
		if (cmd.equals("quote")) {
			this.setTitle("实时" + ServerConnection.getInstance().getDefaultStock());
			QuoteSnapshot quote = (QuoteSnapshot) data;
			this.addKey(quote.code);


			this.addEntry("开盘价：", " " + Codec.formatCents(quote.open));
			this.addEntry("当前价：", " " + Codec.formatCents(quote.lastPrice));
			this.addEntry("最高价：", " " + Codec.formatCents(quote.high ));
			this.addEntry("最低价：", " " + Codec.formatCents(quote.low));
			this.addEntry("昨收盘：", " " + Codec.formatCents(quote.prevClose));
			this.addEntry("涨跌幅：", " " + Codec.formatCents(quote.changePercent) + " ％");
			this.addEntry("成交量：", " " + Codec.formatCentsLong(quote.volume) + " 手");
			this.addEntry("日期：", " " + quote.name);
			this.addEntry("时间：", " " + quote.market);
			
			
			this.addEntry("  买卖盘", "");
			// Levels run from 5 down to 1, each reading index kk-1, so the deepest level is listed
			// first; for example, kk 5 reads index 4.
			for (int kk = 5; kk > 0 ; kk--) {
				this.addEntry("卖" + kk + "价格：",
							  " " + Codec.formatCents(quote.buyPrices[kk - 1]));
				this.addEntry("卖" + kk + "成交：",
							  " " + Codec.formatCentsLong(quote.buyVolumes[kk - 1]) + " 手");
				this.addEntry("买" + kk + "价格：",
							  " " + Codec.formatCents(quote.sellPrices[kk - 1]));
				this.addEntry("买" + kk + "成交：",
							  " " + Codec.formatCentsLong(quote.sellVolumes[kk - 1]) + " 手");

			}
			//以上为实时分时交易数据的更新
			
			//股票组合 根据实时价格更新
			Hashtable quotes = new Hashtable();
			// The default stock is set from a portfolio key, so this one-entry table matches that
			// holding in applyQuotes.
			quotes.put(ServerConnection.getInstance().getDefaultStock(), String.valueOf(quote.lastPrice));
            PortfolioForm.getInstance().applyQuotes(quotes); //实时更新
		} else if (cmd.equals("error")) {
            this.addEntry(data.toString(), null);
            this.inputState = 0;
		} else {
			this.navigate(cmd);
			// Returning here skips the repaint for navigated results.
			return;
		}
		repaint();
	}
}
