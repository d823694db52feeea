package obrano.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class HelpForm extends QuoteListCanvas {

	/**
	 * The contact page is filled here, not in the constructor, so it stays empty until activate
	 * runs.
	 */
	public void activate() {
		this.setDisplayMode(MODE_VALUES);
		clearEntries();
		setTitle("    使用帮助");
		addEntry("示例工作室", null);
		addEntry("演示团队", null);
		addEntry("电话:55501234",null);
		addEntry("传真:55505678",null);
		addEntry("www.vendor.example", null);

		addCommand(new Command("", Command.BACK, 1));
		addCommand(new Command("返回", Command.BACK, 2));
		this.setCommandListener(this);
	}

	/**
	 * Either BACK command, labelled or not, returns to previous.
	 */
	public void commandAction(Command c, Displayable d) {
		if (c.getCommandType() == Command.BACK) {
			Display display = Display.getDisplay(ObraNo.instance);
			display.setCurrent(this.previous);
		}
	}

}
