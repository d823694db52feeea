package obrano.ui;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import obrano.net.ServerConnection;

/**
 * Starts the stand-in quote server of stubs/ on 127.0.0.1:9002 for the tests' run, reads its
 * console, and takes the app through registration and login on its own screens.
 */
class Server {

	/** The stand-in's console lines, the SMS it would send among them. */
	static final List<String> console = Collections.synchronizedList(new ArrayList<String>());
	private static Process process;
	private static int phones;

	static void start() throws IOException {
		App.start();
		if (process != null) {
			return;
		}
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		process = new ProcessBuilder(java, "stubs/QuoteServer.java").redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		Thread reader = new Thread(() -> {
			try {
				for (String line = out.readLine(); line != null; line = out.readLine()) {
					System.out.println("stub: " + line);
					console.add(line);
				}
			} catch (IOException e) {
				// the stand-in ended
			}
		});
		reader.setDaemon(true);
		reader.start();
		App.waitFor(() -> console.toString().contains("listening") || !process.isAlive());
		if (!process.isAlive()) {
			throw new AssertionError("the stand-in quote server did not start: " + console);
		}
	}

	/** Logs in as a new user does, when the app is not logged in yet; leaves the main menu shown. */
	static void login() throws IOException {
		start();
		if (ServerConnection.getInstance().loggedIn) {
			App.home();
			return;
		}
		SettingsTest.setServerAddress("127.0.0.1");
		registerPhone(newPhone());
		int mark = console.size();
		openIndices();
		App.waitFor(() -> App.current() instanceof PasswordScreen);
		enterPassword(sms(mark));
		openIndices();
		App.waitFor(() -> App.current() instanceof FeeRenewScreen);
		App.home();
	}

	static String newPhone() {
		return String.valueOf(13900000000L + (System.currentTimeMillis() % 100000) * 100 + ++phones);
	}

	/** 系统设置 → 本机号码. */
	static void registerPhone(String phone) {
		SettingsTest.setting("本机号码", 3, phone);
	}

	/** Types the password into the password screen the app shows, and confirms it. */
	static void enterPassword(String password) {
		App.settle();
		App.retype(3, password);
		App.command("确认");
	}

	static void openIndices() {
		App.home();
		App.open("大盘指数");
	}

	/** The password of the first SMS the stand-in printed after console line mark. */
	static String sms(int mark) {
		Pattern sms = Pattern.compile("SMS to \\d{11}: .* (\\d{6})$");
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; App.sleep(50)) {
			for (int i = mark; i < console.size(); i++) {
				Matcher m = sms.matcher(console.get(i));
				if (m.find()) {
					return m.group(1);
				}
			}
		}
		throw new AssertionError("no SMS in " + console);
	}
}
