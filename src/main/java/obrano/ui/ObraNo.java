/*
 * Starts the MIDlet: every top-level screen is built as a field, and the first start wires them
 * into a main menu list and shows it. Shutdown closes the shared server stream and the portfolio
 * store. The static instance lets other screens reach the Display and call quit.
 */
package obrano.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import obrano.net.Credentials;
import obrano.net.ServerConnection;

public class ObraNo extends MIDlet {

	public static RecordCache settingsStore = new RecordCache();
	public static ObraNo instance = null;

	private QuoteListCanvas menu = new QuoteListCanvas();
	static QuoteListCanvas quoteList = new MainMenu();
	/**
	 * Field initialisers run before the constructor body, so this call creates the shared
	 * portfolio screen and opens its record store before instance is set.
	 */
	private QuoteListCanvas portfolio = PortfolioForm.getInstance();
	private QuoteListCanvas rankScreen = new RankForm();
	private QuoteListCanvas indexScreen = new MarketScreen();
	private QuoteListCanvas newsScreen = new NewsChannelScreen();
	private QuoteListCanvas settingsScreen = new SettingsScreen();
	private QuoteListCanvas helpScreen = new HelpForm();
	private Credentials account = new Credentials();


	public ObraNo() {
		instance = this;
	}

	public void startApp() {
		// On a resume after pauseApp the menu is built already.
		if (Display.getDisplay(this).getCurrent() != null) {
			// Showing the existing menu and returning keeps a resume from adding the targets and
			// entries a second time.
			Display.getDisplay(this).setCurrent(menu);
			return;
		}
		menu.setTitle("丰帆理财");
		menu.addTarget("理财", Command.SCREEN, portfolio);
		menu.addTarget("退出", Command.EXIT, null);

		menu.addEntry("投资理财", portfolio);
		menu.addEntry("大盘指数", indexScreen);
		menu.addEntry("行情走势", quoteList);
		menu.addEntry("股票排名", rankScreen);
		menu.addEntry("财经新闻", newsScreen);
		menu.addEntry("系统设置", settingsScreen);
		menu.addEntry("系统帮助", helpScreen);

		Display display = Display.getDisplay(this);

		display.setCurrent(menu);

	}

	public void pauseApp() {
	}

	/**
	 * Closes the shared server stream and the portfolio store, each on its own. Any exception is
	 * dropped so shutdown still completes.
	 */
	public void destroyApp(boolean unconditional) {
		try {
			ServerConnection.getInstance().streamConnection.close();
		} catch (Exception ex) {
		}
		try {
			PortfolioForm.portfolioStore.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Resources are closed before notifyDestroyed, and instance is cleared last, so
	 * ObraNo.instance is null after quit.
	 */
	public static void quit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

}
