package obrano.ui;

import java.util.Vector;

/**
 * Lets the user pick a colour theme and holds the colour tables for every theme. styleIndex
 * selects the row in each table, and the static getters return that row, as an {r, g, b} triple,
 * to painting code. The saved index is read from store record "s" when the class initialises.
 * activate rebuilds the form as one choice item. onConfirm maps the chosen name back to an index
 * and saves it.
 */
public class ThemeMenu extends ItemForm {

	/**
	 * Order matches the rows of the colour tables: name i is shown for styleIndex i.
	 */
	String styleNames[] = { "黑底黄字经典型",
			"白底黑字活泼型",
			"绚丽多彩时尚型",
	};

	// 配色方案
	public static int styleIndex = 0;

	private static RecordCache store = new RecordCache();

	static {
		// Runs after styleIndex and store are set but before the colour arrays below are assigned,
		// so loadStyle must use only store and styleIndex.
		loadStyle();
	}

	protected static int[][] panelColors = { { 255, 255, 0 }, // yellow
			{ 0, 0, 0 }, // black
			{ 255, 125, 0 } // orange
	};

	// 背景
	protected static int[][] textColors = { { 0, 0, 0 }, // black
			{ 255, 255, 255 }, // white
			{ 0, 255, 50 } // green
	};

	// 边框
	protected static int[][] borderColors = { { 255, 0, 0 }, // red
			{ 0, 255, 0 }, // green
			{ 0, 0, 255 } // blue
	};
	// 选择
	protected static int[][] selectionColors = { { 0, 0, 125 },
			{ 0, 200, 0 },
			{ 0, 125, 0 }
	};
	// 警告
	protected static int[][] warningColors = { { 255, 0, 0 },
			{ 255, 125, 0 },
			{ 255, 125, 0 }
	};
	// 线
	protected static int[][] lineColors = { { 0, 255, 255 },
			{ 0, 255, 125 },
			{ 0, 255, 125 }
	};
	// 网格
	protected static int[][] gridColors = { { 100, 100, 100 },
			{ 0, 200, 100 },
			{ 100, 0, 200 }
	};
	// 二级填充色
	private static int[][] fillColors = { { 125, 125, 0 },
			{ 0, 125, 125 },
			{ 125, 0, 125 }
	};
	// 竖线突出
	private static int[][] highlightColors = { { 0, 0, 125 },
			{ 125, 0, 0 },
			{ 0, 125, 0 }
	};
	// 提示色
	private static int[][] alertColors = { { 255, 0, 0 }, // red
			{ 0, 255, 0 }, // green
			{ 0, 0, 255 } // blue
	};

	
	public void activate() {
		clearItems();
		setTitle("请选择界面风格");

		loadStyle();
		// The choice always starts at the first name, since addItem shows values[0] rather than
		// the saved style.
		addItem("", styleNames);
		setCommandListener(this);
	}

	private static void loadStyle() {
		try {
			store.open("s");
			Vector items = store.listEntries();
			if (items.size() == 0){
				store.close();
				return;
			}
			// A stored value that is not a number throws NumberFormatException, which is caught,
			// and styleIndex keeps its current value.
			styleIndex = Integer.valueOf(((String) items.elementAt(0))).intValue();
			store.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void onConfirm() {
		String mode = getValue(0);

		// A name that matches none keeps the current styleIndex.
		if (mode.equals(styleNames[0]))
			styleIndex = 0;
		else if (mode.equals(styleNames[1]))
			styleIndex = 1;
		else if (mode.equals(styleNames[2]))
			styleIndex = 2;

		saveStyle();
	}

	public static void saveStyle() {
		try {
			store.open("s"); // 记住设置
			store.clearAll();
			// Saved as a decimal string in a single entry, the form loadStyle parses.
			store.addEntry(styleIndex + "");
			store.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public static int[] getPanelColors() {
		// Returns the table row itself, so changes a caller makes to it alter the theme table.
		return panelColors[styleIndex];
	}

	public static int[] getTextColors() {
		return textColors[styleIndex];
	}

	// 取各类颜色
	public static int[] getBorderColors() {
		return borderColors[styleIndex];
	}

	public static int[] getLineColors() {
		return lineColors[styleIndex];
	}

	public static int[] getWarningColors() {
		return warningColors[styleIndex];
	}

	public static int[] getSelectionColors() {
		return selectionColors[styleIndex];
	}

	public static int[] getGridColors() {
		return gridColors[styleIndex];
	}

	public static int[] getFillColors() {
		return fillColors[styleIndex];
	}

	// 竖线突出
	public static int[] getHighlightColors() {
		return highlightColors[styleIndex];
	}

	// 提示色
	public static int[] getAlertColors() {
		return alertColors[styleIndex];
	}

}
