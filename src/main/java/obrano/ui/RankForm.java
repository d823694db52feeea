/*
 * Lists four stock boards. Choosing one gives the shared ranking screen a sort code and a short
 * name before the base key handling runs.
 */
package obrano.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class RankForm
	extends QuoteListCanvas {

	RankingScreen2 stockList = new RankingScreen2();
	String[] names = new String[] {
		"上A",
		"深A",
		"上B",
		"深B"};


	public RankForm() {
		this.setTitle("股票排名--股市");
		this.addEntry("上证A股", this.stockList);
		this.addEntry("深证A股", this.stockList);
		this.addEntry("上证B股", this.stockList);
		this.addEntry("深证B股", this.stockList);


		addCommand(new Command("返回", Command.BACK, 2));
		addCommand(new Command("选择", Command.SCREEN, 1));

		this.setNext(ObraNo.quoteList);
		this.setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d) {
		if (c.getCommandType() == Command.BACK) {
			Display display = Display.getDisplay(ObraNo.instance);
			display.setCurrent(this.previous);
		} else if (c.getCommandType() == Command.SCREEN) {
			// The select command reuses the OK-key path, so both run the same sort setup.
			keyReleased(this.okKey);
		}
	}

	protected void keyReleased(int keyCode) {
		if ( (keyCode == this.okKey)) {
			// The sort code is the selected index plus 4, so the third entry (index 2) gives 6
			// with the third short name.
			stockList.setSort(this.getSelectedIndex() + 4,
							  this.names[this.getSelectedIndex()]);
		}

		super.keyReleased(keyCode);
	}
}
