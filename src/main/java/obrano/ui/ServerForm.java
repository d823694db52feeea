/*
 * Edits the server address with a single text item of up to 15 digits and dots. The item is filled
 * once from the first entry of the settingsStore record "ip", when the singleton is built. On
 * confirm the record is cleared and replaced with the new address as its only entry, then the
 * display returns to previous.
 */
package obrano.ui;

import java.util.Vector;

import javax.microedition.lcdui.Display;

/**
 * 服务器设置
 * 
 */
public class ServerForm extends ItemForm {

	public static ServerForm instance = null;

	public ServerForm() {
		setTitle("请输入服务器地址");

		addItem("", loadServerAddress(), 15, null);
		setCommandListener(this);
	}

	public void onConfirm() {
		// 保存地址
		saveServerAddress(getValue(0));
		Display display = Display.getDisplay(ObraNo.instance);
		display.setCurrent(previous);
	}

	public String loadServerAddress() {
		String result = "";

		try {
			ObraNo.settingsStore.open("ip");
			Vector items = ObraNo.settingsStore.listEntries();

			if (items.size() == 0) {
				ObraNo.settingsStore.close();
				return "";
			}

			// Only the first stored entry is used.
			result = (String) items.elementAt(0);
			
			ObraNo.settingsStore.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public void saveServerAddress(String address) {
		try {
			ObraNo.settingsStore.open("ip");
			ObraNo.settingsStore.clearAll();
			ObraNo.settingsStore.addEntry(address + "");
			ObraNo.settingsStore.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static ServerForm getInstance() {
		if (instance == null) {
			instance = new ServerForm();
		}
		return instance;
	}

}
