/*
 * Shows the list of news channels and opens the chosen one in a NewsListScreen. activate calls
 * sendRequest, which clears items, marks the screen busy and registers it as the ServerConnection
 * listener before asking for channels, and onResult then rebuilds the entries from the reply. The
 * OK command and the ok or enter key both read items at the selected index and pass that
 * QuoteRequest to the shared detail screen.
 */
package obrano.ui;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import obrano.codec.Callback;
import obrano.net.QuoteRequest;
import obrano.net.ServerConnection;

public class NewsChannelScreen extends QuoteListCanvas
    implements Callback {
	/**
	 * One detail screen is created with this screen and reused for every channel chosen.
	 */
	NewsListScreen detailScreen = new NewsListScreen();
	Vector items = null;

	public NewsChannelScreen(){
		setTitle("\u65b0\u95fb\u9891\u9053");
		setOnline(true);
		setDisplayMode(MODE_SCROLL);
	    addCommand(new Command("\u8fd4\u56de", Command.BACK, 2));
	    addCommand(new Command("\u9009\u62e9", Command.OK, 1));
	    setCommandListener(this);
	}

	public void commandAction(Command command, Displayable displayable) {
	    if (command.getCommandType() == Command.OK) {
	        QuoteRequest item = null;
			try {
				// items is null until an "ncl" reply arrives and after an error, and is empty when
				// there are no channels; the resulting exception lands in the catch and nothing
				// opens.
				item = (QuoteRequest) this.items.elementAt(this.getSelectedIndex());
			} catch (Exception e) {
                e.printStackTrace();
                return;
            }
            if (item == null)
                return;

	       detailScreen.setChannel(item);
	       // Call this after setChannel. The detail screen's activate clears its data and
	       // re-requests it for the item just set.
	       detailScreen.activate();
	       detailScreen.setPrevious(this);
	       Display.getDisplay(ObraNo.instance).setCurrent(detailScreen);
	    } else if (command.getCommandType() == Command.BACK) {
	        Display.getDisplay(ObraNo.instance).setCurrent(this.previous);
	    }
	}
	/**
	 * 清空数据，重新发送请求
	 */
	public void activate() {
		this.sendRequest();
		super.activate();
	}

	public void sendRequest() {
		this.items = null;
		this.idle = false;
		ServerConnection.getInstance().setListener(this);
	    ServerConnection.getInstance().sendNewsChannelRequest();

    }

	protected void keyReleased(int keyCode) {
	    if (keyCode == NewsChannelScreen.this.okKey ||
	        keyCode == NewsChannelScreen.this.enterKey) {
	      if (this.inputState == 0) {
	    	  if(items == null)
	    		  return   ;
	    	  QuoteRequest item = null ;
	  			try {
	  				item = (QuoteRequest) this.items.elementAt(this.getSelectedIndex());
	  			} catch (Exception e) {
	                 e.printStackTrace();
	                return;
	              }
	              if (item == null)
	                  return;
	           // Only the channel is set here; the key then goes on to super.keyReleased below.
	           detailScreen.setChannel(item);
	        }
	      }
	      super.keyReleased(keyCode);
	}

	public void onResult(Object result, Object extra, String kind) {
		// Entries are cleared and idle set for every reply, so a kind other than "ncl" or "error"
		// goes to navigate and returns with an empty list and no repaint.
		clearEntries();
		this.idle = true;
		if (kind.equals("ncl")) {
			items = (Vector) result;
			// An empty reply gets one placeholder entry with a null target, and the loop below
			// adds nothing.
			if (items.size() == 0 ) {
			        addEntry("\u6ca1\u6709\u5185\u5bb9", null);
		    }
			for (int i = 0; i < items.size(); ++i) {
	        	QuoteRequest item = (QuoteRequest) items.elementAt(i);
	        	addEntry(item.label, detailScreen);
			}
		} else if(kind.equals("error")){
			addEntry(result.toString(), null);
		}else  {
			navigate(kind);
			return;
		}

		repaint();

	}

}
