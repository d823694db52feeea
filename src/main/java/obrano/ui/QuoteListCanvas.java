/*
 * Shows a paged list of key/value entries on a canvas. Values live in the valueMap Hashtable, and
 * keyList keeps keys in insertion order for drawing and selection. Display mode picks the
 * rendering. Names mode centres keys beside a triangle marker. Scroll mode shows a code column and
 * a value column, and a background thread rotates the selected row's text. Values mode shows
 * label/value pairs and moves a page per key. Each paint also sets the parent screen from the
 * selected entry through createDetail. Commands added with addTarget map their label to a screen
 * that commandAction shows.
 */
package obrano.ui;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import obrano.codec.Codec;

/**
 * 支持翻页的列表类
 * 
 */

public class QuoteListCanvas extends BaseScreen implements CommandListener, Runnable {

	// 每页显示几行
	private int pageSize = (height - fontHeight) / labelFontHeight; 

	// 显示模式
	private int displayMode = MODE_NAMES;

	// 翻页步长
	private int moveStep = 1;

	// 当前页起始行
	private int pageStart = 0;

	// 显示模式相关
	public static final int MODE_NAMES = 0;
	/**
	 * The only mode in which run rotates text.
	 */
	public static final int MODE_SCROLL = 1;
	/**
	 * In this mode next/prev move selectedIndex by pageSize instead of 1.
	 */
	public static final int MODE_VALUES = 2;

	// 文本滚动
	private boolean scrolling = true;
	// 命令计数
	private int commandCount = 0;
	// 项目列表 <键名,值>,String
	private Hashtable valueMap = new Hashtable();

	// 命令 ,<命令,表单>关联
	private Hashtable targetMap = new Hashtable();
	// valueMap的键表,Stirng
	private Vector keyList = new Vector();
	// 当前项
	private int selectedIndex = 0;
	/**
	 * Text of the selected row plus five spaces, rotated one character at a time by run; "" means
	 * the next paint reloads it from the row.
	 */
	private String scrollText = "";
	// 数据
	private String[] extraLabels = null;

	/**
	 * Created and started once by activate; the loop in run never exits, so it lives as long as
	 * the application.
	 */
	private Thread scrollThread = null;


	public QuoteListCanvas() {
		super();
		try {
			init();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 首次显示时启动滚动线程
	public void activate() {
		super.activate();
		if (scrollThread == null) {
			scrollThread = new Thread(this);
			scrollThread.start();
		}
	}

	// 选中行文字过长时每秒左滚一个字符
	public void run() {

		while (true) {
			// Rotates only when scrolling is on, the mode is scroll, the trimmed text is wider
			// than the space right of the value column, and inputState is 0.
			if (scrolling == true && displayMode == MODE_SCROLL
					&& titleFont.stringWidth(scrollText.trim()) > width
							- titleFont.stringWidth("000000000") && inputState == 0) {
				try {
					// Moves the first character to the end, for example "abc  " becomes "bc  a".
					scrollText = scrollText.substring(1, scrollText.length())
							+ scrollText.substring(0, 1);
					// Repaints only the selected row's strip to the right of the value column, at
					// y = fontHeight + labelFontHeight*(selectedIndex - pageStart).
					repaint(titleFont.stringWidth("000000000"), fontHeight
							+ labelFontHeight * (selectedIndex - pageStart),
							width - titleFont.stringWidth("000000000"),
							labelFontHeight);

					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else {
				try {
					// Once any condition fails, scrolling stays false until keyReleased or
					// clearEntries turns it back on, so text that becomes wide later is not
					// rotated before then.
					scrolling = false;
					Thread.sleep(1000);
				} catch (Exception e) {
				}
			}
		}
	}

	private void init() throws Exception { 
		setCommandListener(this);
		// Rescales the row count by fontHeight/labelFontHeight in fixed point ×1000; with height
		// 208, fontHeight 16 and labelFontHeight 20: (208-16)/20=9, 1000*16/20=800, 9*800/1000=7.
		pageSize = (pageSize) * (1000 * fontHeight / labelFontHeight) / 1000;
	}

	public void commandAction(Command c, Displayable d) {
		String label = c.getLabel();

		// Targets are looked up by command label, so commands with the same label share one
		// target.
		Displayable target = (Displayable) targetMap.get(label);

		// EXIT quits before the target lookup is checked.
		if (c.getCommandType() == Command.EXIT)
			ObraNo.quit();

		if (target != null) {
			// A BaseScreen target gets this list as its previous screen and is prepared with
			// activate before it is shown.
			if (target instanceof BaseScreen) {
				((BaseScreen) target).setPrevious(this);
				((BaseScreen) target).activate();
			}

			Display.getDisplay(ObraNo.instance).setCurrent(target);
		}

	}

	public void addCommand(Command c) {
		super.addCommand(c);
		// addTarget counts once itself and once more through this override; on a fresh list the
		// first target gets priority 1 and commandCount ends at 2, so the next target gets 3.
		commandCount++;
	}

	public void addTarget(String label, int commandType, Displayable target) {
		// A null target is replaced by an Alert, so every registered label has something to show.
		if (target == null)
			target = new Alert("欢迎使用!");
		this.targetMap.put(label, target);
		commandCount++;
		this.addCommand(new Command(label, commandType, commandCount));
	}

	/**
	 * 添加键与对象
	 * 
	 * @param key
	 *            键名
	 * @param value
	 *            值
	 */

	public void addEntry(String key, Object value) {
		try {
			// A duplicate key is ignored and keeps its first value and position; a null value is
			// stored as "NaN", which paint treats as no value.
			if (!valueMap.containsKey(key) == true) {
				if (value == null)
					value = "NaN";
				valueMap.put(key, value);
				keyList.addElement(key);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 添加关键字
	 * 
	 * @param key
	 */
	public void addKey(String key) {
		// Adds a key with the "NaN" placeholder, so its row shows only the key.
		addEntry(key, null);
	}

	/**
	 * 添加键与对象
	 * 
	 * @param key
	 *            键名
	 * @param value
	 *            值
	 */
	public void putValue(String key, Object value) {
		try {
			// A key not added through addEntry goes into valueMap only; it is counted by
			// valueMap.size() for paging and wrapping but has no row in keyList.
			valueMap.put(key, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 清空项目
	public void clearEntries() {
		// Clears entries and resets selection and scroll state; pageStart is recomputed at the
		// next paint.
		try {
			valueMap.clear();
			keyList.removeAllElements();
			selectedIndex = 0;

			scrolling = true;
			scrollText = "";
		} catch (Exception e) {
		}
	}

	public void setDisplayMode(int mode) {
		displayMode = mode;

		// 根据模式设置步长
		switch (displayMode) {
		// In names and scroll modes the selection moves one row per key.
		case MODE_NAMES:
		case MODE_SCROLL:
			this.moveStep = 1;
			break;
		// In values mode the selection moves one page per key.
		case MODE_VALUES:
			this.moveStep = pageSize;
			break;
		default:
			this.moveStep = 1;
		}
	}

	/**
	 * A BaseScreen value is returned as it is, a Vector row becomes a new detail form, and any
	 * other value gives null.
	 */
	public BaseScreen createDetail(Object obj) {
		BaseScreen result = null;

		// 转显示界面
		if (obj instanceof BaseScreen)
			return (BaseScreen) obj;

		// 显示列表数据
		if (obj instanceof Vector) {
			EmptyForm detail = new EmptyForm(); // 空窗体
			detail.title = "股票详情";
			// 列值
			detail.setDisplayMode(MODE_VALUES);
			try {
				// Row layout used here: 0 market, 1 code, 2 cost price, 3 holdings, 4 market
				// value, 5 total profit/loss, 6 current price; the money fields are passed through
				// Codec.insertDecimalPoint.
				String mStr = (String) ((Vector) obj).elementAt(0);
				
				// Every market other than "SH" is labelled 深市.
				if (mStr.equals("SH"))
					mStr = "沪市";
				else
					mStr = "深市";
				
				detail.addEntry("市场:", mStr);
				detail.addEntry("代码:", ((Vector) obj).elementAt(1));
				detail.addEntry("实时价:", Codec.insertDecimalPoint((String) ((Vector) obj)
						.elementAt(6)));
				detail.addEntry("持仓量:", ((Vector) obj).elementAt(3));
				detail.addEntry("市值:", Codec.insertDecimalPoint((String) ((Vector) obj)
						.elementAt(4)));
				detail.addEntry("总盈亏:", Codec.insertDecimalPoint((String) ((Vector) obj)
						.elementAt(5)));
				detail.addEntry("成本价:", Codec.insertDecimalPoint((String) ((Vector) obj)
						.elementAt(2)));
			} catch (Exception e) {
				// Entries added before the failure stay, followed by the 没有数据 row with no value.
				detail.addEntry("没有数据", null);
			}

			result = detail;
		}

		return result;
	}

	public String getCurrentKey() {
		// An empty list gives "" instead of throwing.
		if (this.keyList.size() > 0)
			return (String) keyList.elementAt(selectedIndex);

		return "";
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	// 绘列表
	private void paintList(Graphics g) throws Exception {
		String value, text = "";
		int j, cy, maxItemCount;
		Object temp;

		// 背景色
		setColor(ThemeMenu.getTextColors(), g);
		g.fillRect(0, 0, width, height);

		// 绘头
		setColor(ThemeMenu.getPanelColors(), g);
		paintHeader(g);

		// 更新当前父窗体,除值模式
		int itemCount = valueMap.size();
		// Refreshed on every paint except in values mode; a failure, such as an empty list, is
		// swallowed and leaves the parent unchanged.
		if (displayMode != MODE_VALUES)
			try {
				setParent(createDetail(valueMap
						.get(keyList.elementAt(selectedIndex))));
			} catch (Exception e) {
			}
		// 当前页起始行

		pageStart = (selectedIndex / pageSize) * pageSize;
		// 页码
		if (itemCount > pageSize) {
			// Current page and page count; with 20 items, pageSize 7 and selectedIndex 9: page
			// 9/7+1=2 of 20/7+1=3, while 14 items give 14/7+1=3, reduced to 2 because 14%7==0.
			j = (selectedIndex / pageSize) + 1;
			cy = (itemCount / pageSize) + 1;
			if (itemCount % pageSize == 0)
				cy -= 1;
			if (cy <= 0)
				cy = 1;

			g.drawString(j + "/" + cy, width - titleFont.stringWidth("a/bc"),
					0, Graphics.LEFT | Graphics.TOP);
		}
		// 根据模式绘选线
		if (displayMode == MODE_NAMES) {
			// 背景
			setColor(ThemeMenu.getTextColors(), g);
			// Clears the 25-pixel left strip where the marker is drawn, so the old marker
			// disappears.
			g.fillRect(0, fontHeight + 2, 25, height);
			// 三角
			setColor(ThemeMenu.getBorderColors(), g);
			g.fillRect(5, fontHeight + labelFontHeight
					* (selectedIndex - pageStart) + 7, 10, 2);
			// Triangle of 5 columns at x=15..19, each 1 pixel shorter at both ends every 2
			// columns, placed after the 10×2 bar drawn above.
			for (j = 0; j < 5; j++)
				g.drawLine(15 + j, fontHeight + labelFontHeight
						* (selectedIndex - pageStart) + 5 + j / 2, 15 + j,
						fontHeight + labelFontHeight
								* (selectedIndex - pageStart) + 10 - j / 2);
		}
		// 除值模式外选线
		else if (displayMode == MODE_SCROLL) {
			//系统配色
			setColor(ThemeMenu.getSelectionColors(), g);
			g.setFont(titleFont);
			//选中高亮显示,需要重画
			g.fillRect(0, fontHeight + labelFontHeight
					* (selectedIndex - pageStart), width, labelFontHeight - 2);
			// Outline drawn over the highlight just filled, on the same rectangle.
			setColor(ThemeMenu.getFillColors(), g);//选线外框
			g.drawRect(0, fontHeight + labelFontHeight
					* (selectedIndex - pageStart), width, labelFontHeight - 2);
		}
		// 恢复系统配色
		setColor(ThemeMenu.getPanelColors(), g);

		// 逐行画
		maxItemCount = (itemCount - pageStart) > pageSize ? pageSize
				: (itemCount - pageStart);
		// Rows on this page: min(pageSize, itemCount - pageStart).
		for (j = 0; j < maxItemCount; j++) {
			try {
				value = (String) keyList.elementAt(j + pageStart);
				switch (displayMode) {
				// 列名
				case (MODE_NAMES):
					g.setFont(titleFont);
					g.drawString(value, (width - titleFont.stringWidth(value)) / 2,
							fontHeight + labelFontHeight * j,
							Graphics.LEFT | Graphics.TOP);
					break;
				// 横向滚动
				case (MODE_SCROLL):
					g.setFont(titleFont);
					String code = value;
					int vl = value.length();
					// Strips the SH/SZ prefix; index codes, as judged by Codec.isIndexCode, get 沪
					// or 深 appended to show their market.
					if (value.startsWith("SH") || (value.startsWith("SZ"))) {
						code = value.substring(2, vl);
						if (value.startsWith("SH")
								&& Codec.isIndexCode(code))  {
							code = value.substring(2, vl) + "沪";
						}

						else if (value.startsWith("SZ")
								&& Codec.isIndexCode(code))
							code = value.substring(2, vl) + "深";

					}

					g.drawString(code, 0, fontHeight + labelFontHeight * j,
							Graphics.LEFT | Graphics.TOP);

					temp = valueMap.get(keyList.elementAt(j
							+ pageStart));
					text = "";
					// A Vector row shows price, 元, holdings and 股 concatenated.
					if (temp instanceof Vector) {
						text = Codec
										.insertDecimalPoint((String) ((Vector) temp)
												.elementAt(6))
								+ "元"
								+ ((Vector) temp).elementAt(3) // 持仓
								+ "股";
					} else {
						if (temp instanceof String)
							text = (String) temp;
					}
					// "NaN" values draw nothing in the value column.
					if (!text.equals("NaN")) {
						// 选中行滚动
						if (j + pageStart == selectedIndex && this.scrollText != "")
							text = this.scrollText;

						g.drawString(text, titleFont.stringWidth("000000000"),
								fontHeight + labelFontHeight * j,
								Graphics.LEFT | Graphics.TOP);
					}
					// The selected row's text is captured into scrollText only while it is "" and
					// scrolling is on; the five spaces make a gap between repeats when run rotates
					// it.
					if ((j + pageStart == selectedIndex) && (this.scrollText == "")
							&& scrolling == true) {
						scrollText = text + "     ";
						scrolling = true;
					}
					break;
				// 列值
				case (MODE_VALUES):
					g.setFont(titleFont);

					g.drawString(value, 0, fontHeight + labelFontHeight * j,
							Graphics.LEFT | Graphics.TOP);
					temp = valueMap.get(keyList.elementAt(j
							+ pageStart));
					// Only String values are drawn in values mode; other objects show just the
					// key.
					if ((temp instanceof String) && !temp.equals("NaN"))
						g.drawString((String) temp, titleFont
								.stringWidth("000000000"), fontHeight
								+ labelFontHeight * j, Graphics.LEFT
								| Graphics.TOP);
					break;

				}

			} catch (Exception e) {
			}
		}

	}

	public void paint(Graphics g) {
		try {
			paintList(g);
		} catch (Exception e) {
		}

		// List errors are swallowed so the base screen still paints.
		super.paint(g);
	}

	/**
	 * 事件响应
	 */
	protected void keyReleased(int keyCode) {
		// 输入态下不响应?
		if (inputState == 0) {

			if (keyCode == nextKey) {
				// 下翻
				selectedIndex += moveStep;
				// Wraps to the first row; in values mode with 20 items and pageSize 7, index 14
				// steps to 21 and becomes 0.
				if (selectedIndex >= this.valueMap.size()) {
					selectedIndex = 0;
				}

				// Resets scrolling so the next paint reloads scrollText from the newly selected
				// row.
				scrolling = true;
				this.scrollText = "";
				repaint();
			}

			else if (keyCode == prevKey) {
				// 上翻
				selectedIndex -= moveStep;

				if (selectedIndex < 0) {
					// Wraps to the last row; the extra check keeps 0 when the map is empty.
					selectedIndex = valueMap.size() - 1;
					if (selectedIndex < 0)
						selectedIndex = 0;
				}

				scrolling = true;
				scrollText = "";

				repaint();
			}

		}
		// Every key also reaches the base screen, even while inputState is non-zero.
		super.keyReleased(keyCode);

	}
}
