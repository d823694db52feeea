/*
 * Runs the account flow as one story against the emulator and the local quote server.
 * NAME_ASCENDING turns the a_ to e_ prefixes into the run order, and each step relies on the app
 * state that the one before it left. The password that arrives by SMS in b_ is kept in a static
 * field for c_ and d_.
 */
package obrano.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import obrano.net.Credentials;
import obrano.net.ServerConnection;

/**
 * The account, in the order a new user meets it: no server (行情 on its error line
 * does nothing), registration by phone, a wrong and then the right password, and the
 * account-expiry notice at login.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountTest {

	/**
	 * Set by b_ from the server's SMS and read by c_ and d_; it is null if b_ has not run.
	 */
	static String password;

	@Test
	public void a_noServerListeningShowsTheConnectionError() throws Exception {
		Server.start();
		// loggedIn is shared static app state, so this step has to come before any other test has
		// logged in.
		assertFalse("runs before any login", ServerConnection.getInstance().loggedIn);
		SettingsTest.setServerAddress("127.0.0.2");
		Server.openIndices();
		MarketScreen market = (MarketScreen) App.current();
		App.waitFor(() -> App.keys(market).contains("连接服务器失败!"));
		App.command("行情");
		assertSame(market, App.current());

		// The same error has to leave the ranking screen in place too, which is reached through
		// the main menu.
		App.home();
		App.open("股票排名");
		App.open("上证A股");
		App.open("涨幅");
		RankingScreen ranking = (RankingScreen) App.current();
		App.waitFor(() -> App.keys(ranking).contains("连接服务器失败!"));
		App.command("行情");
		assertSame(ranking, App.current());
	}

	@Test
	public void b_phoneIsRegisteredAndThePasswordSentBySms() {
		SettingsTest.setServerAddress("127.0.0.1");
		String phone = Server.newPhone();
		Server.registerPhone(phone);
		assertEquals(phone, new Credentials().getPhone());
		// Console lines before mark are skipped, so an SMS printed by an earlier step cannot be
		// picked up.
		int mark = Server.console.size();
		Server.openIndices();
		password = Server.sms(mark);
		App.waitFor(() -> App.current() instanceof PasswordScreen);
		assertEquals(16, new Credentials().getUser().length());
	}

	@Test
	public void c_wrongPasswordLeadsBackToThePasswordScreen() {
		// Any six-digit password that differs from the real one will do.
		Server.enterPassword(password.equals("000000") ? "111111" : "000000");
		int mark = Server.console.size();
		Server.openIndices();
		// A failed login makes the server send the same password again.
		assertEquals("the SMS is sent again", password, Server.sms(mark));
		App.waitFor(() -> App.current() instanceof PasswordScreen);
		assertFalse(ServerConnection.getInstance().loggedIn);
	}

	@Test
	public void d_passwordLogsInAndTheExpiryNoticeShows() {
		Server.enterPassword(password);
		assertEquals(password, new Credentials().getPassword());
		Server.openIndices();
		// A successful login shows the expiry notice and not the index list.
		App.waitFor(() -> App.current() instanceof FeeRenewScreen);
		assertTrue(ServerConnection.getInstance().loggedIn);
	}

	@Test
	public void e_renewalIsAnsweredUnpaidAndTheAppGoesOn() {
		FeeRenewScreen notice = (FeeRenewScreen) App.current();
		App.command("确认");
		App.waitFor(() -> App.keys(notice).contains("续费请求发送失败"));
		assertTrue(App.keys(notice).get(3).toString().matches("\\d{8}"));
		// A failed renewal turns ServerConnection.enabled off, yet opening the indices afterwards
		// still gets a reply with rows.
		assertFalse(ServerConnection.enabled);

		Server.openIndices();
		MarketScreen market = (MarketScreen) App.current();
		App.waitFor(() -> market.idle);
		assertTrue(App.keys(market).size() > 1);
	}
}
