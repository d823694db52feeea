package obrano.ui;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import obrano.codec.Callback;
import obrano.net.NcgItem;
import obrano.net.QuoteRequest;
import obrano.net.ServerConnection;

// 新闻列表的画面
public class NewsListScreen extends QuoteListCanvas implements Callback {
	/**
	 * Stays null until an "ncg" result arrives, and sendRequest resets it to null for every request.
	 * Selection code must check for null or catch the failure.
	 */
	Vector newsList;
	QuoteRequest channel;
	NewsHeadlineScreen detailScreen;

	public NewsListScreen() {
		newsList = null;
		channel = null;
		detailScreen = new NewsHeadlineScreen();
		setTitle("\u65b0\u95fb\u7c7b\u522b");
		setOnline(true);
		setDisplayMode(MODE_SCROLL);

		addCommand(new Command("\u8fd4\u56de", Command.BACK, 2));
		addCommand(new Command("\u9009\u62e9", Command.OK, 1));

		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d) {
		if (c.getCommandType() == Command.OK) {
			NcgItem ncgItem = new NcgItem();
			try {
				// A null list or an out-of-range selection ends up here, and the command then does
				// nothing.
				ncgItem = (NcgItem) newsList.elementAt(getSelectedIndex());
			} catch (Exception ex) {
				ex.printStackTrace();
				return;
			}
			detailScreen.setChannel(ncgItem);
			detailScreen.activate();
			detailScreen.setPrevious(this);
			Display.getDisplay(ObraNo.instance).setCurrent(detailScreen);
			// 显示新闻列表
		} else if (c.getCommandType() == Command.BACK)
			Display.getDisplay(ObraNo.instance).setCurrent(previous);
		super.commandAction(c, d);
	}

	/**
	 * Sends the request again through sendRequest before the base class activates the screen.
	 */
	public void activate() {
		sendRequest();
		super.activate();
	}

	public void setChannel(QuoteRequest channel) {
		this.channel = channel;
	}

	/**
	 * The listener is registered before sending so the reply reaches onResult. setChannel must
	 * have been called first. idle stays false until a result arrives.
	 */
	public void sendRequest() {
		newsList = null;
		idle = false;
		ServerConnection.getInstance().setListener(this);
		ServerConnection.getInstance().sendCategoryRequest(channel);
	}

	protected void keyReleased(int keyCode) {
		if ((keyCode == okKey || keyCode == enterKey) && inputState == 0) // 按下'确定'
		{
			if (newsList == null)
				return;
			NcgItem ncgItem = new NcgItem();
			try {
				ncgItem = (NcgItem) newsList.elementAt(getSelectedIndex());
			} catch (Exception ex) {
				ex.printStackTrace();
				return;
			}
			if (ncgItem == null)
				return;
			detailScreen.setChannel(ncgItem);
		}
		super.keyReleased(keyCode);
	}

	/**
	 * Entries are always cleared first. For "ncg", result_ must be a Vector of NcgItem. An empty
	 * Vector shows one placeholder entry with no target. Other types are passed to navigate and
	 * skip the repaint.
	 */
	public void onResult(Object result_, Object link_, String type_) {
		clearEntries();
		idle = true;
		// 新闻标题
		if (type_.equals("ncg"))
		{
			newsList = (Vector) result_;
			if (newsList.size() == 0)
				addEntry("\u6ca1\u6709\u5185\u5bb9", null);
			for (int i = 0; i < newsList.size(); i++) {
				NcgItem ni = (NcgItem) newsList.elementAt(i);
				addEntry(ni.name, detailScreen);
			}
		} else if (type_.equals("error")) {
			addEntry(result_.toString(), null);
		} else {
			navigate(type_);
			return;
		}
		repaint();
	}

}
