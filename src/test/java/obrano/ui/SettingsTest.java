/*
 * Drives the app's screens through the App helper to check the settings and help entries. One test
 * types a server address into the IP settings item and checks that the server form and the
 * connection URL both use it. Another picks a theme style and checks that the value also appears
 * in a freshly loaded copy of the menu class. The last opens the help screen, looks for a contact
 * entry, and goes back to the screen titled 丰帆理财.
 */
package obrano.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

import obrano.net.ServerConnection;

/** 系统设置 and 系统帮助. */
public class SettingsTest {

	/** 系统设置 → entry: the text replaces what the item held, then 确认. */
	static void setting(String entry, int item, String text) {
		// Starting from home lets the chain of opens work no matter which screen an earlier test
		// left showing.
		App.home();
		App.open("系统设置");
		App.open(entry);
		App.retype(item, text);
		App.command("确认");
	}

	/** 系统设置 → IP设置. */
	static void setServerAddress(String address) {
		setting("IP设置", 0, address);
	}

	@Test
	public void serverAddressIsKeptAndUsed() {
		setServerAddress("127.0.0.1");
		assertEquals("系统设置", App.current().getTitle());
		assertEquals("127.0.0.1", new ServerForm().getValue(0));
		assertEquals("socket://127.0.0.1:9002", ServerConnection.getInstance().buildUrl());
	}

	@Test
	public void themeIsKeptAcrossRestarts() throws Exception {
		App.home();
		App.open("系统设置");
		App.open("界面风格");
		ItemForm form = (ItemForm) App.current();
		// RIGHT steps the item through its choices, so the loop stops only once the wanted style
		// is shown.
		while (!form.getValue(0).equals("绚丽多彩时尚型")) {
			App.key(App.RIGHT);
		}
		App.command("确认");
		assertEquals(2, ThemeMenu.styleIndex);
		// The copy reloaded by restarted runs ThemeMenu's static initialisation again, so it shows
		// the restored value rather than the field already set in this JVM.
		assertEquals(2, restarted(ThemeMenu.class).getField("styleIndex").getInt(null));
	}

	/** The class as a new start of the app loads it, with the emulator and its store kept. */
	static Class restarted(Class type) throws ClassNotFoundException {
		URL classes = type.getProtectionDomain().getCodeSource().getLocation();
		ClassLoader fresh = new URLClassLoader(new URL[] { classes }, type.getClassLoader()) {
			protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
				// Classes under obrano. are defined again by this loader from the same location,
				// so they get new static state; every other class still comes from the parent.
				if (name.startsWith("obrano.")) {
					synchronized (getClassLoadingLock(name)) {
						// Defining a name twice in one loader throws LinkageError, so an already
						// loaded class is returned instead.
						Class c = findLoadedClass(name);
						return c != null ? c : findClass(name);
					}
				}
				return super.loadClass(name, resolve);
			}
		};
		return Class.forName(type.getName(), true, fresh);
	}

	@Test
	public void helpShowsTheContacts() {
		App.home();
		App.open("系统帮助");
		QuoteListCanvas help = (QuoteListCanvas) App.current();
		assertEquals("    使用帮助", help.getTitle());
		assertTrue(App.keys(help).contains("电话:55501234"));
		App.command("返回");
		assertEquals("丰帆理财", App.current().getTitle());
	}
}
