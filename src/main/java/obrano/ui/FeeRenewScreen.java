/*
 * Shows a fixed notice with confirm and back commands, and rewrites its lines from the server
 * reply. Choosing confirm sends a request through the shared ServerConnection, registering this
 * screen as its listener so the reply comes back to onResult. onResult sets idle and picks the new
 * text by the reply type.
 */
package obrano.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import obrano.codec.Callback;
import obrano.net.ServerConnection;

//手机续费画面
public class FeeRenewScreen extends QuoteListCanvas implements Callback {
	private Command commandConfirm;
	public FeeRenewScreen() {
		addKey("\u60a8\u7684\u8d26\u53f7\u5feb\u8981\u8fc7\u671f");
		addKey("\u6309'\u786e\u8ba4'\u53d1\u9001\u7eed\u8d39");
		addKey("\u8bf7\u6c42,\u6309'\u8fd4\u56de'\u4e0b");
		addKey("\u6b21\u53d1\u9001!");
		setDisplayMode(2);

		commandConfirm = new Command("\u786e\u8ba4", Command.OK, 1);
		addCommand(commandConfirm);

		addCommand(new Command("\u8fd4\u56de", Command.BACK, 2));
		setCommandListener(this);
	}

	public void onConfirm() {
		sendRequest();
	}

	/**
	 * Marks the screen offline before the base class activates it.
	 */
	public void activate() {
		setOnline(false);
		super.activate();
	}

	public void sendRequest() {
		// The listener is set before the send, so the reply to this request is routed to this
		// screen's onResult.
		ServerConnection.getInstance().setListener(this);
		ServerConnection.getInstance().sendStatusRequest();
	}

	public void commandAction(Command c, Displayable d) {
		if (c.getCommandType() == Command.OK) {
			onConfirm();
			setOnline(true);
			// Calls the base activate directly, so the override's setOnline(false) does not undo
			// the online flag set on the line before.
			super.activate();
		} else {
			Display.getDisplay(ObraNo.instance).setCurrent(previous);
		}
	}

	public void onResult(Object result_, Object link_, String type_) {
		idle = true;
		if (type_.equals("error")) {
			clearEntries();
			addEntry(result_.toString(), null);
			// After an error the confirm command is removed, so no further request can be sent
			// from this screen.
			removeCommand(commandConfirm);
		} else if (type_.equals("FeeOK")) {
			clearEntries();
			addKey("\u60a8\u7684\u7eed\u8d39\u8bf7\u6c42\u5df2\u6210\u529f");
			addKey("\u53d1\u9001,\u8bf7\u67e5\u6536\u77ed\u4fe1\u8fdb");
			addKey("\u884c\u7eed\u8d39.\u60a8\u73b0\u5728\u7684\u8d26");
			// Casts the result to String, so a FeeOK reply carrying any other type throws
			// ClassCastException.
			addKey("\u53f7".concat(String.valueOf(String.valueOf((String) result_))));
			addKey("\u524d\u6709\u6548!");
			removeCommand(commandConfirm);
		} else if (type_.equals("FeeFail")) {
			clearEntries();
			addKey("\u7eed\u8d39\u8bf7\u6c42\u53d1\u9001\u5931\u8d25");
			addKey("\u6309'\u786e\u8ba4'\u91cd\u65b0\u53d1\u9001");
			addKey("\u6309'\u8fd4\u56de'\u4e0b\u6b21\u53d1\u9001");
			addKey((String) result_);
			addKey("\u524d\u60a8\u7684\u8d26\u53f7\u6709\u6548!");
		} else {
			// Any other reply type goes to navigate and returns early, skipping the repaint.
			navigate(type_);
			return;
		}
		repaint();
	}
}
