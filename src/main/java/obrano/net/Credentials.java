/*
 * Keeps the user, password and phone in memory and mirrors each setter into a RecordCache store
 * named "u", "ps" or "p", so a new instance can read values saved by an earlier one. Each getter
 * returns the in-memory value when set, otherwise the first stored entry, otherwise an empty
 * string, and storage failures are swallowed. writeAuth builds the login fields as a 4-byte branch
 * code followed by two 16-byte slots.
 */
package obrano.net;

import java.util.Vector;

import obrano.codec.Codec;
import obrano.ui.RecordCache;

public class Credentials {
	private String user = null;
	private String password = null;
	private String phone = null;
	private String branchCode = "A100";

	private RecordCache request = new RecordCache();

	public Credentials() {
		branchCode = "A100";
	}

	public void setUser(String user) {
		this.user = user;
		try {
			request.open("u");
			request.clearAll();
			request.addEntry(user);
			request.close();
		} catch (Exception ex) {
		}
	}

	public void setPassword(String password) {
		this.password = password;
		try {
			request.open("ps");
			request.clearAll();
			request.addEntry(password);
			request.close();
		} catch (Exception e) {
		}
	}

	public void setPhone(String phone) {
		this.phone = phone;
		try {
			request.open("p");
			request.clearAll();
			request.addEntry(phone);
			request.close();
		} catch (Exception e) {
		}
	}

	public String getUser() {
		if (user != null) {
			return user;
		}
		try {
			request.open("u");
			Vector list = request.listEntries();
			if (list.size() > 0) {
				request.close();
				return (String)list.elementAt(0);
			}
			request.close();
			return "";
		} catch (Exception ex) {
			return "";
		}
	}

	public String getPassword() {
		if (password != null) {
			return password;
		}
		try {
			request.open("ps");
			Vector list = request.listEntries();
			if (list.size() > 0) {
				request.close();
				return (String)list.elementAt(0);
			}
			request.close();
			return "";
		} catch (Exception ex) {
			return "";
		}
	}

	public String getPhone() {
		if (phone != null) {
			return phone;
		}
		try {
			request.open("p");
			Vector list = request.listEntries();
			if (list.size() > 0) {
				request.close();
				return (String)list.elementAt(0);
			}
			request.close();
			return "";
		} catch (Exception ex) {
			ex.printStackTrace();
			return "";
		}
	}

	public synchronized boolean writeAuth(byte[] packet, int pos) {
		String userOrPhone = null;
		String passwordOrPhone = null;
		try {
			userOrPhone = getUser();
			// A user under 16 characters sends an empty first slot and the phone in the second;
			// otherwise the user and password are sent. For example, a 15-character user is
			// replaced by "" and paired with the phone.
			if (userOrPhone.length() < 16) {
				userOrPhone = "";
				passwordOrPhone = getPhone();
			} else {
				passwordOrPhone = getPassword();
			}
		} catch (Exception e) {
			return false;
		}
		// Each writeFixedString call's return value becomes the next call's offset, so the three
		// fields sit back to back: 4 + 16 + 16 bytes from pos.
		Codec.writeFixedString(packet, Codec.writeFixedString(packet, Codec.writeFixedString(packet, pos, "A100", 4), userOrPhone, 16), passwordOrPhone, 16);

		return true;
	}
}
