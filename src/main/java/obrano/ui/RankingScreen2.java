/*
 * Lists six ranking choices that all lead to one shared RankingScreen. When one is picked, the
 * sort type and field stored by setSort, the selected index and a label for it are handed to that
 * screen before the base class handles the key.
 */
package obrano.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

// 股票排名: 选择涨幅、跌幅、振幅、委比或总金额等排名方式
public class RankingScreen2 extends QuoteListCanvas {
	RankingScreen rankingList;
	private int sortType;
	private int selectedIndex2;
	private String sortField;
	private String[] sortLabels;

	public RankingScreen2() {
		rankingList = new RankingScreen();
		sortType = 0;				//类型
		selectedIndex2 = 0;
		sortField = "";				//排序域值
		// Indexed by the selected entry, so its order must match the six addEntry calls below;
		// these labels, not the entry texts, are passed to the ranking screen.
		sortLabels = (new String[] { "\u6da8\u5e45", "\u8dcc\u5e45", "\u632f\u5e45",
				"\u59d4\u524d7", "\u59d4\u540e7", "\u603b\u91d1\u989d" });	//六个排名域值
		setTitle("\u80a1\u7968\u6392\u540d--\u6807\u51c6");
		addEntry("\u6da8\u5e45", rankingList);
		addEntry("\u8dcc\u5e45", rankingList);
		addEntry("\u632f\u5e45", rankingList);
		addEntry("\u59d4\u6bd4\u524d7", rankingList);
		addEntry("\u59d4\u6bd4\u540e7", rankingList);
		addEntry("\u603b\u91d1\u989d", rankingList);
		addCommand(new Command("\u8fd4\u56de", Command.BACK, 2));
		addCommand(new Command("\u9009\u62e9", Command.SCREEN, 1));
		setNext(ObraNo.quoteList);
		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d) {
		// The select command reuses the OK-key path, so both inputs set up the ranking the same
		// way.
		if (c.getCommandType() == Command.BACK)
			Display.getDisplay(ObraNo.instance).setCurrent(previous);
		else if (c.getCommandType() == Command.SCREEN)
			keyReleased(okKey);
	}

	protected void keyReleased(int keyCode) {
		if (keyCode == okKey) {
			selectedIndex2 = getSelectedIndex();
			// setRanking runs before super.keyReleased, so the ranking screen is set up before the
			// base class acts on the key.
			rankingList.setRanking(sortType, sortField, getSelectedIndex(), sortLabels[getSelectedIndex()]);
		}
		super.keyReleased(keyCode);
	}
//  设置排名类型和排名域值
	public void setSort(int sort, String field) {
		// The new values take effect at the next OK press; nothing is passed to the ranking screen
		// here.
		sortType = sort;
		sortField = field;
	}
}
