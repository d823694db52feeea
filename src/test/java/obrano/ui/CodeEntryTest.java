/*
 * Types stock codes on the portfolio list, where digits start an inline entry held in
 * PortfolioForm.inputText. The entry starts with an SH prefix; UP and DOWN switch the prefix, LEFT
 * deletes, and SELECT submits only once the text has eight characters.
 */
package obrano.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import obrano.net.ServerConnection;

/** A stock code typed on a list screen. */
public class CodeEntryTest {

	@Test
	public void typedCodeBecomesTheDefaultStock() {
		PortfolioForm portfolio = PortfolioTest.openPortfolio();
		App.type("60000");
		// The SH prefix comes first, so five digits make seven characters.
		assertEquals("SH60000", portfolio.inputText);
		App.key(App.SELECT);
		assertSame("a code shorter than 8 characters is not submitted", portfolio, App.current());

		// DOWN switches the prefix to SZ and UP switches it back to SH, leaving the digits in
		// place.
		App.key(App.DOWN);
		assertEquals("SZ60000", portfolio.inputText);
		App.key(App.LEFT);
		App.key(App.LEFT);
		assertEquals("SZ600", portfolio.inputText);
		App.key(App.UP);
		App.type("036");
		App.key(App.SELECT);

		// Submitting makes the code the default stock, opens the quote list and resets inputState
		// to 0.
		assertEquals("SH600036", ServerConnection.getDefaultStock());
		assertSame(ObraNo.quoteList, App.current());
		assertEquals("行情走势 SH600036", ObraNo.quoteList.getTitle());
		assertEquals(0, portfolio.inputState);
	}

	@Test
	public void deletingEveryDigitEndsTheEntry() {
		PortfolioForm portfolio = PortfolioTest.openPortfolio();
		App.type("6");
		App.key(App.LEFT);
		// Deleting the one digit leaves only the prefix and inputState 0; one more LEFT leaves for
		// the main menu.
		assertEquals("SH", portfolio.inputText);
		assertEquals(0, portfolio.inputState);
		App.key(App.LEFT);
		assertEquals("丰帆理财", App.current().getTitle());
	}
}
