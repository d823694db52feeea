/*
 * Shows a list of market index quotes fetched from the server, one entry per quote. activate
 * resets the base state and then sends the index request with this screen as the ServerConnection
 * listener. The result arrives in onResult as a list of quotes, an error message, or another view
 * name that is handed to navigate. Choosing the market command on an entry makes that index the
 * default stock and opens the main menu.
 */
package obrano.ui;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import obrano.codec.Callback;
import obrano.codec.Codec;
import obrano.net.IndexQuote;
import obrano.net.ServerConnection;

public class MarketScreen extends QuoteListCanvas implements Callback {

    /**
     * IndexQuote elements in the same order as the list entries, because buildList adds one entry
     * per element, so the selected index maps straight into this Vector.
     */
    private Vector quotes;
    /**
     * One static String used both as the command's label in the constructor and in the label test
     * in commandAction.
     */
    static String marketLabel = "行情";
    
    public MarketScreen() {
        super();
        quotes      = null;
        setCommandListener(this);
        setOnline(true);
        setCaption( "大盘行情" );
        setDisplayMode( MODE_SCROLL );
        addCommand( new Command(marketLabel, Command.SCREEN, 1) );
        addCommand( new Command("返回", Command.BACK, 2 ) );
        // The screen that BaseScreen.keyReleased shows after an eight-character code is entered;
        // it takes ObraNo.quoteList as it is at construction.
        next = ObraNo.quoteList;
    }

    /**
     * @see                             javax.microedition.lcdui.CommandListener
     */

    public void commandAction( Command cmd, Displayable s ) {
        if ( cmd.getCommandType() == Command.BACK ) {
            Display.getDisplay( ObraNo.instance ).setCurrent( previous );
        }else if ( cmd.getLabel() == marketLabel ) {
            // quotes is null while a request is pending or after an error, and may be empty; then
            // selection is ignored.
            if ( ! idle || quotes == null || quotes.size() == 0 ) return;
            // The list index doubles as the quote index, which the earlier check ensures is within
            // a non-empty Vector.
            IndexQuote temp = (IndexQuote)quotes.elementAt(getSelectedIndex());

            ServerConnection.getInstance().setDefaultStock(temp.name);

            BaseScreen ms = MainMenu.getInstance();
            ms.setPrevious(this);
            Display.getDisplay(ObraNo.instance).setCurrent(ms);
            return;
        }
    }

    public void activate() {
        // The base reset runs first, so setting idle to false in sendRequest afterwards starts the
        // overlay and the timeout count.
        super.activate();
        sendRequest();
    }

    // Query Name List Request
    public void sendRequest() {
        // Clearing the quotes first makes selections wait until the new result arrives.
        quotes = null;
        idle        = false;
        ServerConnection.getInstance().setListener(this);
        ServerConnection.getInstance().sendIndexRequest();
    }

    public void onResult(Object result, Object source, String view) {
        clearEntries();
        // Returning to idle stops the overlay and resets the ticker's retry count.
        idle = true;
        if (view.equals("index")) {
            quotes = (Vector) result;
            buildList();
        }else if(view.equals("error")){
            // On error the message becomes a single entry and quotes stays null, so selection is
            // ignored.
            addEntry(result.toString(), null);
        }else{
            navigate(view);
            return;
        }
        repaint();
    }

    public void buildList(){
        for ( int i = 0; i < quotes.size(); ++i ) {
            IndexQuote q = (IndexQuote)quotes.elementAt( i );
            // A difference of zero or more picks the first marker, so an unchanged index is shown
            // with it. For example, price 315000 and preClose 312000 give diff 3000, shown after
            // the price through Codec.formatCents.
            int diff = q.price - q.preClose;
            String state = (diff >= 0) ? "涨" : "跌";
            addEntry( q.code, Codec.formatCents(q.price)+" "+state+Codec.formatCents(diff) );
        }
    }
}
