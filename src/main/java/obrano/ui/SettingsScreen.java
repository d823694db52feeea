/*
 * Shows a menu of four settings entries, each linked to its own form or screen built once in the
 * constructor. Back returns to the previous screen.
 */
package obrano.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

// 手机设置画面
public class SettingsScreen extends QuoteListCanvas {
	public SettingsScreen() {
		setTitle("\u7cfb\u7edf\u8bbe\u7f6e");

		addEntry("IP\u8bbe\u7f6e", new ServerForm());
		addEntry("\u672c\u673a\u53f7\u7801", new PhoneForm());
		addEntry("\u5bc6\u7801\u8bbe\u7f6e", new PasswordScreen());
		addEntry("\u754c\u9762\u98ce\u683c", new ThemeMenu());

		// 命令列表
		addCommand(new Command("\u8fd4\u56de", Command.BACK, 2));
		addCommand(new Command("\u9009\u62e9", Command.SCREEN, 1));
		setCommandListener(this);
	}

	/**
	 * The select command is routed through keyReleased(okKey), so choosing it behaves as the OK
	 * key would.
	 */
	public void commandAction(Command c, Displayable d) {
		if (c.getCommandType() == Command.BACK)
			Display.getDisplay(ObraNo.instance).setCurrent(previous);
		else if (c.getCommandType() == Command.SCREEN)
			keyReleased(okKey);
	}
}
