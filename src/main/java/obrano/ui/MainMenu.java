/*
 * Main menu built once through getInstance, with three entries whose values are screens. Those
 * values are used directly as the detail screen when an entry is selected. The OK command is sent
 * through keyReleased(okKey), so selecting goes through the same key path as the hardware key.
 * BACK returns to previous.
 */
package obrano.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import obrano.net.ServerConnection;

/**
 * 主菜单, 单键主菜单交互
 */
public class MainMenu extends QuoteListCanvas {

	private static MainMenu instance = null;

	public static MainMenu getInstance() {
		if (instance == null)
			instance = new MainMenu();
		return instance;
	}

	public MainMenu() {
		addEntry("实时行情", QuoteForm.getInstance());
		addEntry("分时走势", TimeChartScreen.getInstance());
		addEntry("K 线分析", KlineView.getInstance());

		addCommand(new Command("返回", Command.BACK, 2));
		addCommand(new Command("选择", Command.OK, 1));

		setNext(this);
		setCommandListener(this);
	}

	public void activate() {
		super.activate();
		
	}

	public void commandAction(Command c, Displayable d) {
		
		Display display = Display.getDisplay(ObraNo.instance);	
		
		if (c.getCommandType() == Command.BACK) {
			// 返回
			display.setCurrent(previous);
		} 
		else if (c.getCommandType() == Command.OK) {
			// 选择
			keyReleased(okKey);
		} 
	}

	// 绘主菜单
	public void paint(Graphics g) {
		// The title is rebuilt at each paint, so it shows the current default stock without a
		// separate refresh call.
		setTitle("行情走势 " + ServerConnection.getDefaultStock());
		super.paint(g);
	}

}
