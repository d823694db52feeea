/*
 * Adds, trades, views and deletes holdings through the portfolio screens as a user would, reading
 * each holding record back from PortfolioForm. A record is a Vector of strings: market, code, cost
 * in cents and quantity, then value, gain and last price, which are filled once prices arrive
 * after login. The tests share one running app and its portfolio, and within this class each test
 * uses a different stock code.
 */
package obrano.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

import obrano.net.ServerConnection;

/** The portfolio kept on the phone. */
public class PortfolioTest {

	static PortfolioForm openPortfolio() {
		App.home();
		App.open("投资理财");
		return (PortfolioForm) App.current();
	}

	/** Through 添加股票: market, code, price and quantity, as a user types them. */
	static void addStock(boolean shenzhen, String code, String price, String quantity) {
		openPortfolio();
		App.command("添加股票");
		if (shenzhen) {
			// RIGHT on the first field picks the Shenzhen market; without it the stock stays SH.
			App.key(App.RIGHT);
		}
		App.key(App.DOWN);
		App.type(code);
		App.key(App.DOWN);
		App.type(price);
		App.key(App.DOWN);
		App.type(quantity);
		App.command("确认");
		// logged in, the list asks for the new prices at once
		App.loaded();
	}

	static Vector holding(String key) {
		return (Vector) App.value(PortfolioForm.getInstance(), key);
	}

	@Test
	public void addedStockIsListedAndItsDetailShown() {
		addStock(true, "000002", "12.5", "300");
		PortfolioForm portfolio = (PortfolioForm) App.current();
		// 12.5 is stored as 1250 cents.
		assertEquals(Arrays.asList("SZ", "000002", "1250", "300"), holding("SZ000002").subList(0, 4));

		App.select("SZ000002");
		App.key(App.RIGHT);
		QuoteListCanvas detail = (QuoteListCanvas) App.current();
		assertEquals("股票详情", detail.title);
		// The detail screen turns the cents back into 12.50 and names the market.
		assertEquals("深市", App.value(detail, "市场:"));
		assertEquals("000002", App.value(detail, "代码:"));
		assertEquals("12.50", App.value(detail, "成本价:"));
		assertEquals("300", App.value(detail, "持仓量:"));
		App.command("返回");
		assertEquals(portfolio, App.current());
	}

	@Test
	public void emptyPriceAndQuantityAreStoredAsZero() {
		addStock(false, "600036", "", "");
		// Blank price and quantity fields are stored as 0, not as empty strings.
		assertEquals(Arrays.asList("SH", "600036", "0", "0"), holding("SH600036").subList(0, 4));
	}

	@Test
	public void buyAndSellRecomputeCostAndQuantity() {
		addStock(false, "600519", "10", "200");
		// Prices are typed in yuan and stored in cents, so 12 enters the average as 1200, and
		// integer division truncates 320000 / 300 to 1066.
		trade("记录买入", "12", "100");
		// (200 * 1000 + 100 * 1200) / 300
		assertEquals(Arrays.asList("1066", "300"), holding("SH600519").subList(2, 4));
		// The sale takes its proceeds out of the remaining cost: 319800 - 120000 = 199800, and
		// 199800 / 200 = 999.
		trade("记录卖出", "12", "100");
		// (300 * 1066 - 100 * 1200) / 200
		assertEquals(Arrays.asList("999", "200"), holding("SH600519").subList(2, 4));
		int price = Integer.parseInt((String) holding("SH600519").elementAt(6));
		assertEquals(String.valueOf(price * 200), holding("SH600519").elementAt(4));
		assertEquals(String.valueOf((price - 999) * 200), holding("SH600519").elementAt(5));
		// Selling the whole remaining quantity sets both cost and quantity to 0.
		trade("记录卖出", "12", "200");
		assertEquals(Arrays.asList("0", "0"), holding("SH600519").subList(2, 4));
	}

	/** The price box starts with the last price, which the user clears before typing. */
	static void trade(String command, String price, String quantity) {
		// The holding is selected first, because the trade form opens for the selected row.
		App.select("SH600519");
		App.command(command);
		App.key(App.DOWN);
		// retype presses LEFT until the prefilled price is empty, then types the new one.
		App.retype(1, price);
		App.key(App.DOWN);
		App.type(quantity);
		App.command("确认");
	}

	@Test
	public void quoteCommandOpensTheQuotesOfTheHolding() {
		addStock(true, "200002", "3", "1000");
		App.select("SZ200002");
		App.command("行情");
		assertEquals("SZ200002", ServerConnection.getDefaultStock());
		assertSame(ObraNo.quoteList, App.current());
		assertEquals("行情走势 SZ200002", App.current().getTitle());
		App.command("返回");
		assertSame(PortfolioForm.getInstance(), App.current());
	}

	@Test
	public void deletedStockLeavesTheList() {
		addStock(false, "600000", "8", "100");
		App.select("SH600000");
		App.command("删除股票");
		// The record leaves the list at once and is still gone when the portfolio is opened again.
		assertFalse(App.keys(PortfolioForm.getInstance()).contains("SH600000"));
		assertTrue(openPortfolio() == App.current());
		assertFalse(App.keys(PortfolioForm.getInstance()).contains("SH600000"));
	}
}
