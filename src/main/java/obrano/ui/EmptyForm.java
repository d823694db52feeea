/*
 * A value-mode list screen with no content of its own; both of its back commands return to the
 * previous screen.
 */
package obrano.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class EmptyForm
	extends QuoteListCanvas {

	public EmptyForm() {
		this.setCommandListener(this);
		this.setDisplayMode(MODE_VALUES);

		addCommand(new Command("", Command.BACK, 1));
		addCommand(new Command("返回", Command.BACK, 2));
	}

	public void commandAction(Command c, Displayable d) {
		if (c.getCommandType() == Command.BACK) {
			Display display = Display.getDisplay(ObraNo.instance);
			display.setCurrent(this.previous);
		}
	}
}
