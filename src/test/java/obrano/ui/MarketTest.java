/*
 * Drives the quote screens against the local quote server after logging in. It covers the index
 * list, a single quote, the portfolio price refresh, the intraday chart, daily and weekly K-line
 * pages, the ranking lists and an unknown code. Helpers reach each screen from the main menu as a
 * user would and read what it holds through App's reflection, after waiting for the screen's
 * reply. One test closes the live connection and points the app at an address with no server, to
 * check the K-line keys after a failed page load.
 */
package obrano.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import obrano.codec.Codec;
import obrano.net.KlineBar;
import obrano.net.ProtocolConstants;
import obrano.net.Quote;
import obrano.net.ServerConnection;

/** Prices, indices, quote, charts and ranking from the stand-in server, and an unknown stock. */
public class MarketTest {

	/** 行情走势 with the code typed on it, SH or SZ by its prefix. */
	static QuoteListCanvas openQuotes(String code) {
		App.home();
		App.open("行情走势");
		App.type(code.substring(2));
		// An SZ code needs one DOWN to switch the entry's SH prefix.
		if (code.startsWith("SZ")) {
			App.key(App.DOWN);
		}
		App.key(App.SELECT);
		assertEquals("行情走势 " + code, App.current().getTitle());
		return (QuoteListCanvas) App.current();
	}

	static int cents(Object shown) {
		// Shown prices such as " 12.34" become 1234 by dropping the point, so every value compared
		// this way has to carry two decimals.
		return Integer.parseInt(shown.toString().trim().replace(".", ""));
	}

	@Test
	public void indicesAreListedAndOpenTheirQuotes() throws Exception {
		Server.login();
		Server.openIndices();
		MarketScreen market = (MarketScreen) App.loaded();
		assertEquals(9, App.keys(market).size());
		assertEquals("上证指数", App.keys(market).get(0).toString().trim());
		// An index row's value is split on spaces, and its second field is a sign character
		// followed by the change.
		String[] row = ((String) App.value(market, (String) App.keys(market).get(0))).split(" ");
		int change = cents(row[1].substring(1));
		assertEquals(change >= 0 ? "涨" : "跌", row[1].substring(0, 1));

		App.command("行情");
		assertEquals("SH000001", ServerConnection.getDefaultStock());
		// The main menu instance itself becomes the quote list, with a title naming the code.
		assertSame(MainMenu.getInstance(), App.current());
		assertEquals("行情走势 SH000001", App.current().getTitle());
	}

	@Test
	public void quoteShowsTheDefaultStockAndItsHoldingFollows() throws Exception {
		// The holding is added first so that opening its quote can update the holding's price.
		PortfolioTest.addStock(true, "000858", "100", "10");
		Server.login();
		openQuotes("SZ000858");
		App.open("实时行情");
		QuoteForm quote = (QuoteForm) App.loaded();
		assertEquals("SZ000858", App.keys(quote).get(0));
		int last = cents(App.value(quote, "当前价："));
		int previous = cents(App.value(quote, "昨收盘："));
		assertTrue(cents(App.value(quote, "最低价：")) <= last && last <= cents(App.value(quote, "最高价：")));
		// Percent change in hundredths: a price of 1100 against 1000 gives (1100 - 1000) * 10000 /
		// 1000 = 1000, shown as 10.00.
		assertEquals(" " + Codec.formatCents((last - previous) * 10000 / previous) + " ％", App.value(quote, "涨跌幅："));
		assertEquals(" 150000", App.value(quote, "时间："));
		assertTrue(cents(App.value(quote, "买1价格：")) < last && last < cents(App.value(quote, "卖1价格：")));
		// Element 6 of the holding record is the last price, which the quote reply updates.
		assertEquals(String.valueOf(last), PortfolioTest.holding("SZ000858").elementAt(6));
	}

	@Test
	public void realTimePricesRecomputeEachHolding() throws Exception {
		PortfolioTest.addStock(true, "000001", "10", "200");
		Server.login();
		PortfolioTest.openPortfolio();
		App.command("实时价格");
		App.loaded();
		Vector holding = PortfolioTest.holding("SZ000001");
		int price = Integer.parseInt((String) holding.elementAt(6));
		assertTrue(price > 0);
		// Element 4 is price times quantity, and element 5 is the gain over the cost of 10, stored
		// as 1000 cents.
		assertEquals(String.valueOf(price * 200), holding.elementAt(4));
		assertEquals(String.valueOf((price - 1000) * 200), holding.elementAt(5));
	}

	@Test
	public void intradayCursorMovesOverTheDaysPoints() throws Exception {
		Server.login();
		openQuotes("SH600036");
		App.open("分时走势");
		App.loaded();
		// The cursor starts on the day's last point, 15:00; two LEFTs reach 14:56 and one RIGHT
		// 14:58, so the points are two minutes apart.
		assertEquals("15:00", detail("时刻："));
		App.key(App.LEFT);
		App.key(App.LEFT);
		assertEquals("14:56", detail("时刻："));
		App.key(App.RIGHT);
		assertEquals("14:58", detail("时刻："));
		String price = detail("价格：");
		assertTrue(cents(detail("最低价:")) <= cents(price) && cents(price) <= cents(detail("最高价:")));
	}

	/** A row of the 明细 screen, which then goes back to the chart. */
	static String detail(String row) {
		App.command("明细");
		String shown = (String) App.value((QuoteListCanvas) App.current(), row);
		App.command("返回");
		return shown;
	}

	/** The bars once a page has come and been drawn. */
	static Vector bars(KlineView view) {
		// Both checks are needed, because klines may already hold an earlier page while busy shows
		// that a new one is still coming.
		App.waitFor(() -> App.field(view, KlineView.class, "klines") != null && !(Boolean) App.field(view, KlineView.class, "busy"));
		App.settle();
		return (Vector) App.field(view, KlineView.class, "klines");
	}

	static KlineBar bar(Vector bars, int i) {
		return (KlineBar) bars.elementAt(i);
	}

	/** 行情走势 → K 线分析 of the stock, once its daily bars are drawn. */
	static KlineView openKline(String code) {
		openQuotes(code);
		App.open("K 线分析");
		KlineView view = (KlineView) App.current();
		bars(view);
		return view;
	}

	@Test
	public void klineShowsDailyAndWeeklyBarsAndPagesBothWays() throws Exception {
		Server.login();
		KlineView view = openKline("SH600519");
		Vector daily = bars(view);
		// the default skin is 176 pixels wide: 56 bars, asked for with 5 more for the average
		assertEquals(56, daily.size());
		int sum = 0;
		// Bar 10's moving average is the integer mean of the closes of bars 6 to 10.
		for (int i = 6; i <= 10; i++) {
			sum += bar(daily, i).close;
		}
		assertEquals(sum / 5, bar(daily, 10).movingAverage);
		KlineBar newest = bar(daily, 55);
		String date = String.valueOf(newest.time);
		// The detail row turns a yyyymmdd bar time into yyyy/mm/dd.
		assertEquals(date.substring(0, 4) + "/" + date.substring(4, 6) + "/" + date.substring(6), detail("日期："));
		assertEquals(Codec.formatCents(newest.high), detail("最高价："));

		App.key(App.UP);
		// chartMode follows the UP and DOWN keys; from mode 1, two DOWNs land on 5.
		assertEquals(1, view.chartMode);
		App.key(App.DOWN);
		App.key(App.DOWN);
		assertEquals(5, view.chartMode);

		App.command("周K线");
		Vector weekly = bars(view);
		// Weekly bars lie at least 5 apart in yyyymmdd time and end on the same newest bar as the
		// daily page.
		assertTrue(weekly.size() > 40);
		assertEquals(newest.time, bar(weekly, weekly.size() - 1).time);
		assertTrue(bar(weekly, 1).time - bar(weekly, 0).time >= 5);
		App.command("日K线");
		daily = bars(view);

		// As many LEFTs as there are bars move the cursor past the oldest bar, which asks for the
		// previous page.
		for (int i = 0; i < daily.size(); i++) {
			App.key(App.LEFT);
		}
		Vector older = bars(view);
		assertNotEquals(daily, older);
		// The older page ends on the bar the newer page began with, so that bar appears on both.
		assertEquals(bar(daily, 0).time, bar(older, older.size() - 1).time);
		// One RIGHT pages forward again, to the page that ends on the newest bar.
		App.key(App.RIGHT);
		Vector newer = bars(view);
		assertEquals(newest.time, bar(newer, newer.size() - 1).time);
	}

	@Test
	public void klineKeysWorkAfterAPageLoadFails() throws Exception {
		Server.login();
		// Login has already connected, so this address only matters once the connection has to be
		// reopened.
		SettingsTest.setServerAddress("127.0.0.2");
		KlineView view = openKline("SH600519");
		Vector daily = bars(view);
		// the connection drops, and reconnecting finds no server
		ServerConnection.getInstance().streamConnection.close();
		// Waiting for loggedIn to clear means the next page request has to reconnect.
		App.waitFor(() -> !ServerConnection.getInstance().loggedIn);
		for (int i = 0; i < daily.size(); i++) {
			App.key(App.LEFT);
		}
		App.waitFor(() -> "连接服务器失败!".equals(view.statusText));
		// The mode key is pressed after the failure status shows, so the view has to accept keys
		// again once a load has failed.
		App.key(App.UP);
		assertEquals(1, view.chartMode);
	}

	@Test
	public void klineOfASuspendedStockIsDrawn() throws Exception {
		Server.login();
		KlineView view = openKline("SH600519");
		Vector flat = new Vector();
		for (int i = 0; i < 20; i++) {
			KlineBar k = new KlineBar();
			k.time = 20260101 + i;
			// With every price equal, the high-low range is zero; this is the case that has to
			// draw.
			k.open = k.high = k.low = k.close = k.movingAverage = 1000;
			flat.addElement(k);
		}
		// the reply as PacketReader hands it on
		view.onResult(flat, null, "kline");
		App.settle();
		assertEquals("the volume pane was drawn", 0, App.field(view, KlineView.class, "painting"));
	}

	@Test
	public void rankingOrdersTheStocksOfEachMarket() throws Exception {
		Server.login();
		String[] markets = { "上证A股", "深证A股", "上证B股", "深证B股" };
		String[] prefixes = { "SH60", "SZ00", "SH90", "SZ20" };
		String[] orders = { "涨幅", "跌幅", "振幅", "委比前7", "委比后7", "总金额" };
		for (int m = 0; m < markets.length; m++) {
			for (int o = 0; o < orders.length; o++) {
				// Only the first market runs every order; the other markets check only the first
				// order.
				if (m > 0 && o > 0) {
					break;
				}
				Vector rows = ranking(markets[m], orders[o]);
				assertEquals(3, rows.size());
				for (int i = 0; i < rows.size(); i++) {
					Quote q = (Quote) rows.elementAt(i);
					assertTrue(q.name, q.name.startsWith(prefixes[m]));
					if (i > 0) {
						int before = ((Quote) rows.elementAt(i - 1)).time;
						// Rows are compared on Quote.time: 跌幅 and 委比后7 must not decrease, the
						// other orders must not increase.
						assertTrue(orders[o], o == 1 || o == 4 ? before <= q.time : before >= q.time);
					}
				}
			}
		}
		App.command("行情");
		// The last list opened was 深证B股, so its selected row makes an SZ200 code the default
		// stock.
		assertEquals("SZ200", ServerConnection.getDefaultStock().substring(0, 5));
		assertSame(MainMenu.getInstance(), App.current());
	}

	static Vector ranking(String market, String order) {
		App.home();
		App.open("股票排名");
		App.open(market);
		App.open(order);
		RankingScreen list = (RankingScreen) App.loaded();
		// The title takes characters 0 and 2 of the market and the order without 比, so 上证A股 with
		// 委比前7 gives 排名 上A-委前7.
		assertEquals("排名 " + market.substring(0, 1) + market.substring(2, 3) + "-" + order.replace("比", ""), list.getTitle());
		return (Vector) App.field(list, RankingScreen.class, "rankings");
	}

	@Test
	public void unknownStockShowsTheNoDataMessage() throws Exception {
		Server.login();
		openQuotes("SH999999");
		App.open("分时走势");
		TimeChartScreen chart = (TimeChartScreen) App.loaded();
		// An unknown code ends with MSG_TEXT_4 as the chart's status text.
		assertEquals(ProtocolConstants.MSG_TEXT_4, chart.statusText);
	}
}
