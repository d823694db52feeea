/*
 * Checks the main menu's title and entries at start, that 理财 opens the portfolio form, and that 退出
 * ends the midlet and a new start brings the menu back.
 */
package obrano.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.Test;

/** The main menu at start, and 退出. */
public class StartTest {

	@Test
	public void startShowsTheMainMenuWithItsEntries() {
		QuoteListCanvas menu = App.home();
		assertEquals("丰帆理财", menu.getTitle());
		assertEquals(Arrays.asList("投资理财", "大盘指数", "行情走势", "股票排名", "财经新闻", "系统设置", "系统帮助"), App.keys(menu));
		App.command("理财");
		assertSame(PortfolioForm.getInstance(), App.current());
	}

	@Test
	public void exitEndsTheMidlet() {
		App.home();
		App.command("退出");
		App.waitFor(new App.Check() {
			public boolean ok() {
				return ObraNo.instance == null;
			}
		});
		// Restarting after the exit gives the following tests a running app again.
		App.start();
		assertEquals("丰帆理财", App.home().getTitle());
	}
}
