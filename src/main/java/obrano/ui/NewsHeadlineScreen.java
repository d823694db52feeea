/*
 * Lists the headlines of the channel given to setChannel and opens the chosen one in a NewsScreen.
 * activate calls sendRequest, which clears items, marks the screen busy, registers it as the
 * ServerConnection listener and asks for that channel's headlines, and onResult fills the list
 * from an "ntl" reply. Choosing a row by command or by the ok or enter key passes the TradeOrder
 * at the selected index to the shared detail screen.
 */
package obrano.ui;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import obrano.codec.Callback;
import obrano.net.NcgItem;
import obrano.net.ServerConnection;
import obrano.net.TradeOrder;

/**
 * 新闻标题画面.
 */
public class NewsHeadlineScreen extends QuoteListCanvas implements Callback {
  Vector items = null;
  TradeOrder selectedItem = null ;
  NcgItem channel = null ;
  NewsScreen detailScreen = new NewsScreen();

  public NewsHeadlineScreen() {
    setTitle("\u65b0\u95fb\u6807\u9898");
    setOnline(true);
    setDisplayMode(MODE_SCROLL);

    addCommand(new Command("\u8fd4\u56de", Command.BACK, 2));
    addCommand(new Command("\u9009\u62e9", Command.OK, 1));
    setCommandListener(this);
  }

  public void commandAction(Command command, Displayable displayable) {
    if (command.getCommandType() == Command.OK) {
      // When items is null or the index is out of range, the lookup throws, the catch returns, and
      // super.commandAction below is skipped.
      TradeOrder  item = new TradeOrder();
       try {
        item = (TradeOrder)items.elementAt(this.getSelectedIndex());
      }
      catch (Exception ex) {
        ex.printStackTrace();
        return;
      }
      if (item == null)
		   return;

      detailScreen.setHeadline(item);
      detailScreen.activate();
      detailScreen.setPrevious(this);
      Display.getDisplay(ObraNo.instance).setCurrent(detailScreen);
    }
    else if (command.getCommandType() == Command.BACK) {
      Display.getDisplay(ObraNo.instance).setCurrent(this.previous);
    }

    // Reached after BACK, after OK has shown the detail screen, and for any other command type.
    super.commandAction(command, displayable);
  }

  /**
   * 清空数据，重新发送请求
   */
  public void activate() {
    this.sendRequest();
    super.activate();
  }
  /**
   *选择栏目
   **/
  public void setChannel(NcgItem channel){
	  this.channel  = channel ;
  }

  public void sendRequest() {
    this.items = null;
    this.idle = false;
    ServerConnection.getInstance().setListener(this);
    // Sends whatever channel holds, null if setChannel was never called before sendRequest.
    ServerConnection.getInstance().sendHeadlineRequest(channel);
  }

  protected void keyReleased(int keyCode) {
    if (keyCode == this.okKey ||
        keyCode == this.enterKey) {
      if (this.inputState == 0) {
        if (items == null)
          return;

        TradeOrder item    = new TradeOrder();
        try {
          item = (TradeOrder)items.elementAt(this.getSelectedIndex());
        }
        catch (Exception ex) {
          // No headline here, such as the placeholder of an empty list.
          ex.printStackTrace();
          return;
        }
        if (item == null)
          return;
        // When a headline is found, it is set here and the key then also goes on to
        // super.keyReleased; a null items returns before that.
        detailScreen.setHeadline(item);
      }
    }
    super.keyReleased(keyCode);
  }


  public void onResult(Object result, Object extra, String kind) {
    clearEntries();
    this.idle = true;
    if (kind.equals("ntl")) {
      //刷新新闻列表
      this.items = (Vector)result;
      if (items.size() == 0) {
        this.addEntry("\u6ca1\u6709\u5185\u5bb9", null);
      }
      TradeOrder item;
      for (int i = 0, size = items.size(); i < size; i++) {
        item = (TradeOrder) items.elementAt(i);
        // Rows are numbered from 1, so element 2 shows as "3:" followed by its title, while row i
        // still maps to items element i.
        addEntry(String.valueOf(i+1)+":"+item.title,
                 detailScreen);
      }
    }
    else if (kind.equals("error")) {
      // items stays null after an error, which the OK and key paths treat as no selection.
      addEntry(result.toString(), null);
    }
    else {
      navigate(kind);
      return;
    }

    repaint();
  }
 
}
