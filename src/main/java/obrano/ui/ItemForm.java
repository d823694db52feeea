/*
 * Shows a form whose items each have a label and an optional value, and lets the user edit the
 * selected item with keys. Each item is stored as an inner FormItem in the items Vector. Items
 * with a null value are plain labels, which painting and navigation skip. A choice item cycles
 * through its values list on the back and ok keys. A text item gains a character when the key is
 * allowed and there is room under maxLength. The upKey removes the last character. On the OK
 * command the display returns to previous first, and then onConfirm runs; subclasses override it
 * and read results with getValue.
 */
package obrano.ui;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * 一个表单
 */
public class ItemForm extends BaseScreen {
	// 密码掩码
	public int passwordMask = 0; // 1为密码模式

	public static final int MODE_PLAIN = 0;
	/**
	 * paint compares passwordMask against this value; when they match, every drawn value is shown
	 * as a row of '*' of the same length, on all items at once.
	 */
	public static final int MODE_MASKED = 1;

	// 表单项,内部类FormItem
	protected Vector items = new Vector();

	// 显示相关
	private int selectedIndex = 0;
	/**
	 * Cached from items.size() only in paint, so the navigation loops in keyReleased use the count
	 * from the latest paint, not the live Vector size.
	 */
	private int itemCount = 0;

	// 选择项相关
	private int valueIndex = 0;

	// 提交
	private Command confirmCommand;

	// 可接受字符
	private String[] keyChars = { "1", "2", "3", "4", "5", "6", "7", "8", "9",
			"0", "." };

	public ItemForm() {
		this.confirmCommand = new Command("确认", Command.OK, 1);

		// No command listener is set here; the subclasses shown register themselves with
		// setCommandListener(this).
		addCommand(confirmCommand);
		addCommand(new Command("返回", Command.BACK, 2));

	}

	public void clearItems() {
		items = new Vector();
		selectedIndex = 0;
	}

	/**
	 * The screen switches to previous before onConfirm runs, so onConfirm runs with the form
	 * already off screen; any command that is not OK only navigates back.
	 */
	public void commandAction(Command c, Displayable d) {
		Display display = Display.getDisplay(ObraNo.instance);
		display.setCurrent(this.previous);
		if (c.getCommandType() == Command.OK) {
			onConfirm();
		}

	}

	// 添加一个表单项,子类重载可以监听表单项
	public void addItem(String label, String value, String[] values,
			int maxLength, String[] allowedKeys) {
		// A null key filter falls back to keyChars, which allows only digits and '.'.
		if (allowedKeys == null)
			allowedKeys = keyChars;
		// 添加一个表单项
		FormItem item = new FormItem();
		item.label = label;

		// For a choice item the value argument is ignored and the first choice is shown; an empty
		// values array throws ArrayIndexOutOfBoundsException here, and a null values with a null
		// value gives a label-only item.
		if (values != null)
			item.value = values[0];
		else
			item.value = value;

		item.maxLength = maxLength;
		item.allowedKeys = allowedKeys;
		item.values = values; // 表单项内容
		items.addElement(item);
	}

	// 添加一个表单项
	public void addItem(String label, String value, int maxLength,
			String[] allowedKeys) {
		addItem(label, value, null, maxLength, allowedKeys);
	}

	/**
	 * maxLength 0 means a typed key is never appended (length < 0 is false) and backspace is
	 * refused, so only cycling can change the value.
	 */
	public void addItem(String label, String[] values) {
		addItem(label, null, values, 0, null);
	}

	/**
	 * With a null value this item is drawn as text but never becomes selected.
	 */
	public void addItem(String label) {
		addItem(label, null, null, 0, null);
	}

	public void paint(Graphics g) {
		int i, j, k, cx, cy;
		String value, label;

		itemCount = items.size();

		if (itemCount == 0)
			return;

		// 跳过非法项, at most once round the form
		k = 0;
		// Moves selection forward, wrapping, until a non-null value is found; k stops it after
		// itemCount steps, so a form of only labels ends where it started.
		while (((FormItem) items.elementAt(selectedIndex)).value == null
				&& k++ < this.itemCount) {
			selectedIndex++;
			if (selectedIndex >= this.itemCount)
				selectedIndex = 0;
		}

		// 背景色
		setColor(ThemeMenu.getTextColors(), g);
		g.fillRect(0, 0, width, height);

		// 绘头
		paintHeader(g);

		// 逐行画
		for (j = 0; j < itemCount; j++) {
			value = ((FormItem) items.elementAt(j)).value;
			label = ((FormItem) items.elementAt(j)).label;

			// 列出表单

			// 每行坐标
			cx = 5;
			// Rows advance 2*(fontHeight - fontHeight/3) pixels; with fontHeight 15 that is
			// 2*(15-5)=20, so rows start at y=20, 40, 60.
			cy = 5 + fontHeight + j * 2 * (fontHeight - fontHeight / 3);

			// 选中
			if (j == selectedIndex) {
				setColor(ThemeMenu.getSelectionColors(), g);

				// 内容
				if (value != null) {
					// The highlight spans from just past the label text to 5 pixels short of the
					// right edge.
					g.fillRect(titleFont.stringWidth(label) + cx, cy + 5,
							width - titleFont.stringWidth(label) - cx * 2,
							fontHeight);

					// 光标
					setColor(ThemeMenu.getPanelColors(), g);
					// Vertical cursor 2 pixels past the end of the value, measured on the raw
					// value, because masking is applied further down.
					g.drawLine(titleFont.stringWidth(label) + cx + 2
							+ titleFont.stringWidth(value), cy + 5, titleFont
							.stringWidth(label)
							+ cx + 2 + titleFont.stringWidth(value), cy + 5
							+ fontHeight);
				}
			} // 选中

			// 下标
			setColor(ThemeMenu.getPanelColors(), g);
			if (value != null) {
				// The outline box starts 2 pixels above the highlight and is 4 pixels taller, so
				// it frames it.
				g
						.drawRect(titleFont.stringWidth(label) + cx, cy + 3,
								width - titleFont.stringWidth(label) - cx * 2,
								fontHeight + 4);
			}

			// 标签
			g.drawString(label, cx, cy + 5, Graphics.LEFT | Graphics.TOP);

			// 值
			if (value != null) {
				if (passwordMask == MODE_MASKED) {
					k = value.length();
					value = "";
					for (i = 0; i < k; i++)
						value += "*";
				}

				g.drawString(value, cx + titleFont.stringWidth(label) + 1,
						cy + 5, Graphics.LEFT | Graphics.TOP);
			}
		} // 逐行画

	}

	/**
	 * These reads need at least one item; with an empty Vector, elementAt throws.
	 */
	protected void keyReleased(int keyCode) {
		String value = ((FormItem) items.elementAt(selectedIndex)).value;
		String[] allowedKeys = ((FormItem) items.elementAt(selectedIndex)).allowedKeys;
		int maxLength = ((FormItem) items.elementAt(selectedIndex)).maxLength;
		String[] values = ((FormItem) items.elementAt(selectedIndex)).values;
		String key;

		// valueIndex is one field shared by every choice item, not kept per item; with 3 values it
		// steps 0→1→2→0.
		if ((keyCode == backKey || keyCode == okKey) && values != null) {
			// 选择量,[确认]键
			valueIndex++;

			if (valueIndex >= values.length)
				valueIndex = 0;

			((FormItem) items.elementAt(selectedIndex)).value = values[valueIndex];
			repaint();
			return;
		}

		if (keyCode == prevKey) {
			// 上翻
			for (int i = 0; i < itemCount; i++) {
				// Walks backward at most itemCount steps, wrapping to the end, and stops on the
				// first item that has a value.
				selectedIndex--;
				if (selectedIndex < 0) {
					selectedIndex = itemCount - 1;
					// Keeps the index at 0 when itemCount is 0.
					if (selectedIndex < 0)
						selectedIndex = 0;
				}
				if (((FormItem) items.elementAt(selectedIndex)).value != null)
					break;
			}

			repaint();
			return;
		}

		if (keyCode == nextKey) {
			// 下翻
			for (int i = 0; i < itemCount; i++) {
				// Same walk as above but forward, wrapping to 0.
				selectedIndex++;
				if (selectedIndex >= itemCount)
					selectedIndex = 0;
				if (((FormItem) items.elementAt(selectedIndex)).value != null)
					break;
			}

			repaint();
			return;
		}

		// 添加字符
		key = getKeyName(keyCode);

		// 小数点
		if (key.equals("*"))
			key = ".";

		// A null value counts as empty, so typing into an item that has a maxLength starts a new
		// string.
		if (value == null)
			value = new String("");

		// 添加一个字符
		if (value.length() < maxLength && isAllowedKey(key, allowedKeys) == 1) {

			// Appending needs both room and a listed key; with maxLength 15, a 15-character value
			// refuses every further key.
			value += "" + key;

			((FormItem) items.elementAt(selectedIndex)).value = value;

			repaint();
			return;
		}

		// 退格键
		if (keyCode == upKey && maxLength != 0 && value.length() > 0) {
			// Backspace is checked only after appending failed, so an upKey whose name is in
			// allowedKeys gets appended instead.
			value = value.substring(0, value.length() - 1);
			((FormItem) items.elementAt(selectedIndex)).value = value;
			repaint();
			return;
		}

		// Keys not consumed above go to the base screen.
		super.keyReleased(keyCode);
	}

	/**
	 * Returns 1 when key equals an entry of allowedKeys and 0 otherwise; a null array throws
	 * NullPointerException, which is caught and gives 0.
	 */
	private int isAllowedKey(String key, String[] allowedKeys) {
		int j;

		try {
			for (j = 0; j < allowedKeys.length; j++) {
				if (key.equals(allowedKeys[j]))
					return 1;
			}
		} catch (Exception e) {
			return 0;
		}
		return 0;
	}

	/**
	 * Hook that subclasses override; it runs after the display has switched back to previous.
	 */
	public void onConfirm() {

	}

	/**
	 * An index out of range is caught and gives "", but a label-only item returns its null value.
	 */
	public String getValue(int index) {
		String value = "";
		try {
			value = ((FormItem) items.elementAt(index)).value;
		} catch (Exception e) {
		}
		return value;
	}

	// 表单项目
	private class FormItem {
		// 标签
		public String label = "";

		// 值
		public String value = null;

		// 最大长度
		public int maxLength = 0;

		// 可选值
		public String values[] = null;

		// 键盘过滤
		public String[] allowedKeys = null;

		public FormItem() {

		}
	} // FormItem内部类
}
