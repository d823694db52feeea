package obrano.ui;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet headless in the test JVM, as a user starts it in the emulator, and drives its
 * screens as a user does: keys go through the emulator's event queue, commands come as from its
 * soft buttons.
 */
class App {

	/** Key codes of the skin in obrano.xml, as BaseScreen reads them. */
	static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, SELECT = -14;

	private static boolean started;

	/**
	 * Starts the MIDlet, again after it quit. ObraNo is not touched before the emulator is up: its
	 * static screens need the device.
	 */
	static void start() {
		if (started && ObraNo.instance != null) {
			return;
		}
		started = true;
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--device",
				"org/microemu/device/default/obrano.xml", "obrano.ui.ObraNo" });
		waitFor(new Check() {
			public boolean ok() {
				return ObraNo.instance != null && current() != null;
			}
		});
		settle();
	}

	interface Check {
		boolean ok();
	}

	static void waitFor(Check check) {
		long end = System.currentTimeMillis() + 15000;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out on " + current());
			}
			sleep(50);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(ObraNo.instance).getDisplayAccess();
	}

	static Displayable current() {
		return Display.getDisplay(ObraNo.instance).getCurrent();
	}

	/** Waits until the event queue, with the repaints asked for so far, has been served. */
	static void settle() {
		for (int i = 0; i < 2; i++) {
			final boolean[] done = new boolean[1];
			Display.getDisplay(ObraNo.instance).callSerially(new Runnable() {
				public void run() {
					done[0] = true;
				}
			});
			waitFor(new Check() {
				public boolean ok() {
					return done[0];
				}
			});
		}
	}

	static void key(int code) {
		display().keyReleased(code);
		settle();
	}

	/** Digits, and '.' through the star key. */
	static void type(String text) {
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			key(c == '.' ? Canvas.KEY_STAR : Canvas.KEY_NUM0 + (c - '0'));
		}
	}

	/** Replaces the text of the selected item of the current form. */
	static void retype(int item, String text) {
		ItemForm form = (ItemForm) current();
		while (form.getValue(item).length() > 0) {
			key(LEFT);
		}
		type(text);
	}

	/**
	 * Chooses a command of the current screen by its label, from a thread of its own as the
	 * emulator's soft buttons do. A command that throws while the app still runs fails the test.
	 */
	static void command(String label) {
		Displayable screen = current();
		try {
			Method commands = Displayable.class.getDeclaredMethod("getCommands");
			commands.setAccessible(true);
			Vector list = (Vector) commands.invoke(screen);
			for (int i = 0; i < list.size(); i++) {
				final Command c = (Command) list.elementAt(i);
				if (c.getLabel().equals(label)) {
					final Displayable on = screen;
					final RuntimeException[] thrown = new RuntimeException[1];
					Thread button = new Thread() {
						public void run() {
							try {
								display().commandAction(c, on);
							} catch (RuntimeException e) {
								thrown[0] = e;
							}
						}
					};
					button.start();
					button.join();
					if (ObraNo.instance != null) {
						if (thrown[0] != null) {
							throw new AssertionError(label, thrown[0]);
						}
						settle();
					}
					return;
				}
			}
		} catch (ReflectiveOperationException | InterruptedException e) {
			throw new AssertionError(e);
		}
		throw new AssertionError("no command " + label + " on " + screen);
	}

	/** Moves the selection of the current list to the row and opens it with the OK key. */
	static void open(String row) {
		select(row);
		key(RIGHT);
	}

	static void select(String row) {
		QuoteListCanvas list = (QuoteListCanvas) current();
		for (int i = 0; i <= keys(list).size() && !list.getCurrentKey().equals(row); i++) {
			key(DOWN);
		}
		if (!list.getCurrentKey().equals(row)) {
			throw new AssertionError("no row " + row + " in " + keys(list));
		}
	}

	/** Goes back to the main menu 丰帆理财. */
	static QuoteListCanvas home() {
		start();
		for (int i = 0; i < 10 && !"丰帆理财".equals(current().getTitle()); i++) {
			command("返回");
		}
		return (QuoteListCanvas) current();
	}

	static Vector keys(QuoteListCanvas list) {
		return (Vector) field(list, QuoteListCanvas.class, "keyList");
	}

	static Object value(QuoteListCanvas list, String key) {
		return ((Hashtable) field(list, QuoteListCanvas.class, "valueMap")).get(key);
	}

	/** The current screen once its reply has come. */
	static BaseScreen loaded() {
		waitFor(() -> current() instanceof BaseScreen && ((BaseScreen) current()).idle);
		settle();
		return (BaseScreen) current();
	}

	/** What a screen keeps to itself, read as the user sees it drawn. */
	static Object field(Object target, Class owner, String name) {
		try {
			Field f = owner.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(target);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
