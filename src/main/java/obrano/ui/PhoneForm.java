/*
 * Takes an 11-digit phone number. It shows a registration prompt, or the stored number if one is
 * saved. On confirm it stores the number, clears user and password, and starts a server login.
 */
package obrano.ui;

import obrano.net.Credentials;
import obrano.net.ServerConnection;

public class PhoneForm
	extends ItemForm {

	Credentials account = new Credentials();
	String[] digits = new String[] {
		"1",
		"2",
		"3",
		"4",
		"5",
		"6",
		"7",
		"8",
		"9",
		"0"};

	public void activate() {
		this.setTitle("本机号码");
		this.setCommandListener(this);

		this.clearItems();
		if (this.isRegistered() == false) {

			this.addItem("输入手机号码,通");
			this.addItem("过短信注册本软件");
			this.addItem("请查收短信密码！");

			this.addItem("", "", 11, digits);
		} else {
			this.addItem("如果输入新的号码");
			this.addItem("新号码将重新注册");
			this.addItem("请输入正确手机号");
			this.addItem("", account.getPhone(), 11,
						 digits);
		}
	}

	/**
	 * A stored phone shorter than 11 characters means not registered; if reading the phone throws,
	 * the number still counts as registered.
	 */
	private boolean isRegistered() {
		try {
			if (account.getPhone().length() < 11) {
				return false;
			}
		} catch (Exception e) {}
		return true;
	}

	public void onConfirm() {
		try {
			// Index 3 is the input item, because activate adds three text lines before it.
			account.setPhone(this.getValue(3));
			account.setUser("");
			account.setPassword("");
			ServerConnection.getInstance().login();
		} catch (Exception e) {}
	}
}
