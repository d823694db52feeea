/*
 * Shows the text of one news article. setHeadline must be called before activate, because
 * sendRequest passes the headline to ServerConnection.sendArticleRequest with this screen as
 * listener. onResult splits the returned text into width-sized pieces, one list entry each. A null
 * text gives a single placeholder entry, an error gives its message, and any other view name is
 * handed to navigate.
 */
package obrano.ui;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import obrano.codec.Callback;
import obrano.codec.Codec;
import obrano.net.TradeOrder;
import obrano.net.ServerConnection;

/**
 * The news content screen
 *
 */
public class NewsScreen extends QuoteListCanvas implements Callback {
	
	/**
	 * Stays null until setHeadline is called and is sent unchanged with the request.
	 */
	TradeOrder headline = null;
	
    public NewsScreen() {
        super();
        setCaption( "新闻内容" );
        setOnline(true);
        setDisplayMode( MODE_VALUES );
        // Both commands are BACK commands, so commandAction treats them alike.
        addCommand( new Command("", Command.BACK, 1 ) );
        addCommand( new Command("返回", Command.BACK, 2 ) );
        setCommandListener( this );        
    }
    /**
     * @see                             javax.microedition.lcdui.CommandListener
     */
    public void commandAction( Command cmd, Displayable s ) {
        if ( cmd.getCommandType() == Command.BACK ) {
            Display.getDisplay( ObraNo.instance ).setCurrent( previous );
        }
    }

    /**
     * sendRequest runs first, marking the screen busy and sending the request; the base reset and
     * ticker start come after.
     */
    public void activate() {
    	sendRequest();
    	super.activate();
    }

	public void setHeadline(TradeOrder headline) {
		this.headline = headline;
	}    
    
    public void sendRequest() {
        idle = false;
        ServerConnection.getInstance().setListener(this);
        ServerConnection.getInstance().sendArticleRequest(headline);
    }
    
    public void onResult(Object result, Object source, String view) {
        clearEntries();
        // Returning to idle stops the overlay and the timeout count.
        idle = true;
        if (view.equals("nct")) {
            if ( result == null ) {
                addEntry( "没有内容", null );
            }
            else {
                try {
                    // Passes the screen width and the width of two digits to splitIntoChunks. If
                    // it throws, the trace is printed, no text entries are added and the screen
                    // still repaints.
                    Vector list = Codec.splitIntoChunks((String)result, width, titleFont.stringWidth( "00" ));
                    for ( int i = 0; i < list.size(); ++i ) {
                        addEntry( (String)list.elementAt( i ), null );
                    }
                }
                catch ( Exception ex ) {
                    ex.printStackTrace();
                }
            }
        }
        else if(view.equals("error")){
            addEntry(result.toString(), null);
        }else{
            // The result is not shown here; the target screen replaces this one.
            navigate(view);
            return;
        }
        repaint();
    }
}
