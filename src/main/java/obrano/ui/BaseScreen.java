/*
 * Base canvas that the other screens extend: it paints a title header, a stock-code input box and
 * a loading overlay, and moves between screens through the parent, previous and next links.
 * activate resets the input and, once per instance, starts a background thread that ticks every
 * second. While idle is false and online is true, each tick advances the progress bar and repaints
 * the overlay; after about a minute the thread reports a network error through ServerConnection
 * and sets idle back to true. Subclasses set idle to false when they send a request and back to
 * true when the result arrives. keyReleased builds a code from a two-letter prefix plus digits,
 * and on enter passes an eight-character code to ServerConnection before showing next.
 */
package obrano.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import obrano.net.ServerConnection;

/**
 * The base class of all UI screens
 *
 */
public class BaseScreen extends Canvas implements CommandListener {

    /**
     * Captured once in the constructor, so later size changes of the canvas are not picked up.
     */
    protected int width;
    protected int height;
    /**
     * False while a request is pending; paint draws the overlay and the ticker counts toward the
     * timeout only in that case. The input box is painted only while it is true.
     */
    protected boolean idle;
    protected Thread pollThread;
    /**
     * Changed only through setOnline; both the overlay and the ticker also require it, so a screen
     * left offline never shows progress.
     */
    private boolean online;
    protected String statusText;
    protected boolean needRefresh;
    protected String title;
    protected boolean changed;

    /**
     * Text drawn at the left of the overlay strip in paint.
     */
    public String loadingText;
    /**
     * Number of one-second ticks spent busy; the ticker resets it to zero on every idle tick, so
     * each request starts counting from zero.
     */
    private int retryCount;
    // Progress bar position and index of the selected market prefix
    private int progress, state = 0;
    /**
     * Indexed by state (0 or 1); the chosen entry replaces the first two characters of inputText
     * when up or down is pressed.
     */
    private String [] preDigits = {"SH", "SZ"};

    /** selection of current font */
    protected Font titleFont;
    protected Font labelFont;
    protected int fontHeight;
    protected int labelFontHeight;

    // Input Dialog Data
    protected int inputState,offset;
    protected int inputX, inputY;
    protected int inputHeight, inputWidth;
    protected String inputText;

    protected int upKey;
    protected int prevKey;
    protected int nextKey;
    protected int backKey;
    protected int okKey;
    protected int enterKey;
    protected BaseScreen parent;
    protected BaseScreen previous;
    protected BaseScreen next;

    public BaseScreen(){
        offset          = 0;
        idle            = true;
        online          = false;
        statusText      = "";
        pollThread      = null;
        needRefresh     = false;
        title           = "丰帆理财";

        // upKey and backKey both take the LEFT game key's code, so LEFT deletes a character while
        // editing (inputState 1) and goes back otherwise (inputState 0).
        upKey    = getKeyCode(LEFT);
        prevKey  = getKeyCode(UP);
        nextKey  = getKeyCode(DOWN);
        backKey  = getKeyCode(LEFT);
        okKey    = getKeyCode(RIGHT);
        // A raw key code rather than a game-action mapping, compared directly against the key in
        // keyReleased.
        enterKey = -14;

        changed         = false;
        loadingText     = "接收数据中!";
        width           = getWidth();
        height          = getHeight();
        retryCount      = 0;
        progress        = 0;

        // Get the font size information
        titleFont = Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        labelFont = Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        fontHeight = titleFont.getHeight();
        labelFontHeight = labelFont.getHeight();

        inputState = 0;
        // The box starts four digit-widths left of the centre and is ten digits wide; with 8-pixel
        // digits on a 176-pixel screen that gives x 56 and width 80, spanning 56 to 136.
        inputX = (width / 2) - titleFont.stringWidth("0000");
        inputY = 40;
        // Four pixels taller than the label font, leaving 2 pixels above the text, which
        // paintInput draws at inputY+2.
        inputHeight = labelFontHeight + 4;
        inputWidth = titleFont.stringWidth("0000000000");
        // The text always begins with a two-letter prefix; eight characters in total means six
        // digits.
        inputText = "SH";

        parent = null;
        previous = null;
        next = null;
    }

    /**
     * @see                     javax.microedition.lcdui.CommandListener
     */
    public void commandAction(Command cmd, Displayable s) {

    }

    public void setOnline(boolean e){
        this.online = e;
    }

    /**
     * Sets the color from the given object
     * @param c the color array = {red, green, blue}
     * @param g the Graphic to be configured
     */

    protected void setColor( int [] c, Graphics g ) {
      // c needs at least three entries; Graphics.setColor rejects components outside 0 to 255.
      g.setColor( c[ 0 ], c[ 1 ], c[ 2 ] );
    }

    protected void setCaption(String title){
        this.title = title;
    }

    public void setParent(BaseScreen parent){
        this.parent = parent;
    }

    public void setPrevious(BaseScreen previous){
        this.previous = previous;
    }

    public void setNext(BaseScreen next){
        this.next = next;
    }

    /**
     * Paints the header area
     * @param g the Graphics associated with this Canvas
     */
    protected void paintHeader( Graphics g ){
        // Fills a full-width band one title-font line high, then draws the title on it at the
        // top-left in the panel color.
        setColor( ThemeMenu.getGridColors(), g );
        g.fillRect( 0, 0, width, fontHeight );
        setColor( ThemeMenu.getPanelColors(), g );
        g.setFont( titleFont );
        g.drawString( title, 0, 0, Graphics.LEFT|Graphics.TOP );
    }

    /**
     * Called each time a screen is shown, so it clears any code being typed and restarts the
     * progress bar from zero.
     */
    public void activate(){
        inputText = "SH";
        state = 0;
        inputState = 0;
        progress = 0;

        // Creates the ticker only on the first activate; later calls reuse the running thread. Its
        // outer loop restarts the inner one after an exception, so the thread runs for the life of
        // the screen.
        if(pollThread == null){
            // Background ticker that animates the progress bar and reports a timeout
            pollThread = new Thread(){
                public void run(){
                    while(true){
                        try{
                            while(true){
                                if(!idle&&online){
                                    // The check happens before the increment, so starting from
                                    // zero the error is reported on the 62nd busy tick, about a
                                    // minute after the request. Setting idle to true makes paint
                                    // drop the overlay.
                                    if(retryCount>60){
                                        ServerConnection.getInstance().reportError("网络故障,请重试!");
                                        retryCount = 0;
                                        idle = true;
                                    }
                                    retryCount++;

                                    // Starting from 0 the bar widths go 10, 20, up to 90; the next
                                    // step, 100, wraps back to 10, so the fill stays inside the
                                    // 90-pixel track drawn by paint.
                                    progress = progress + 10;
                                    if(progress > 90){

                                        progress=10;
                                    }
                                    // Repaints only the region around the overlay near inputY
                                    // rather than the whole screen.
                                    repaint(18,inputY-15,94,2*fontHeight);
                                }else{
                                    retryCount = 0;
                                }
                                // This one-second sleep sets both the animation pace and the
                                // timeout length.
                                Thread.sleep(1000);
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            };
            pollThread.start();
        }
        needRefresh = false;
    }
    
    private void paintInput(Graphics g) {
        // Paint the input data.
        // Fill the edit box.
        setColor(ThemeMenu.getHighlightColors(), g);
        g.fillRect(inputX, inputY, inputWidth, inputHeight);
        // Draw boundary of the edit box.
        setColor(ThemeMenu.getFillColors(), g);
        g.drawRect(inputX, inputY, inputWidth, inputHeight);
        // Paint the text for editing.
        setColor(ThemeMenu.getAlertColors(), g);
        // The text starts one digit-width inside the box and 2 pixels below its top edge.
        g.drawString(inputText, inputX+titleFont.stringWidth("0"), inputY+2, Graphics.LEFT | Graphics.TOP);
    }

    public void paint(Graphics g) {
        // While idle, the input box takes precedence; when neither the box nor the overlay
        // applies, this method draws nothing.
        if (inputState==1 && idle) {
            paintInput(g);
            return;
        }

        if (!idle && online) {
            // Draw the loading message and the progress bar
            setColor( ThemeMenu.getSelectionColors(), g );

            // Two selection-colored blocks: a message strip one line high and a 90-pixel bar track
            // half a line high below it.
            g.fillRect( 20, inputY-13, 90, fontHeight );
            g.fillRect( 20, inputY+5, 90, fontHeight/2 );

            setColor( ThemeMenu.getPanelColors(), g );
            g.drawString(loadingText, 25, inputY-13, Graphics.LEFT | Graphics.TOP);


            // The filled part, 10 to 90 pixels wide, is drawn over the track in the panel color.
            g.fillRect( 20, inputY+5, progress, fontHeight/2 );

            setColor( ThemeMenu.getFillColors(), g );
            // drawRect covers width plus one pixel, so a width of 89 outlines the same 90 pixels
            // as the track.
            g.drawRect( 20, inputY+5, 89, fontHeight/2);

        }
    }

    /**
     * @see                     javax.microedition.lcdui.Canvas
     */
    protected void keyReleased( int key ) {
        // Process key input
        // Check for number key first; limit stock code length to 8.
        if ((key<=KEY_NUM9) && (key>=KEY_NUM0) && (inputText.length()<8) && (next != null)) {
            // In input state
            inputState = 1;
            // Digits are accepted only while the text is shorter than eight characters and a next
            // screen exists. KEY_NUM0 to KEY_NUM9 are consecutive codes, so subtracting KEY_NUM0
            // gives the digit; for example "SH" plus six digits reaches the limit. A digit typed
            // while inputState is 0 starts editing.
            inputText += String.valueOf(key - KEY_NUM0);
            changed = true;
            // The extra pixels cover the outline, which drawRect draws one pixel past the box.
            repaint(inputX, inputY, inputWidth+2, inputHeight+2+2);
            return;
        }

        // Process the return key.
        else if (((inputState==1)&&(key!=enterKey))){
            // Editing is entered only after a digit is typed, and it ends when the text shrinks
            // back to two characters, so the prefix is not deleted. For example, "SH6" becomes
            // "SH" and the box disappears.
            if (key == upKey) {
                int len = inputText.length();
                if (len>=2) {
                    // Delete one input
                    inputText = inputText.substring(0,len-1);
                    changed = true;

                    if (inputText.length()==2) {
                        inputState = 0;
                        changed = false;
                    }
                }
            }

            else if ((key==prevKey)||(key==nextKey)) {
                // Up or down toggle state between 0 and 1 and swap the prefix while keeping the
                // digits, so "SH600" becomes "SZ600".
                if (state==0){
                    state = 1;
                }else
                    state = 0;
                int len2 = inputText.length();

                inputText = preDigits[state] + inputText.substring(2,len2);
                changed = true;
            }

            else if (((key>KEY_NUM9)||(key<KEY_NUM0))
                    &&(key!=enterKey)&&(key!=prevKey)&&(key!=nextKey)){
                // Any other non-digit key cancels the entry and restores the default prefix. Digit
                // keys reach none of these branches, so digits beyond eight characters are
                // ignored.
                inputText = "SH";
                state = 0;
                inputState = 0;
                changed = false;
            }
            repaint(inputX, inputY, inputWidth+2, inputHeight+2+2);
        }else if ((key == enterKey) && (inputState==1)) {
            int len = inputText.length();
            // Enter acts only on an exactly eight-character code; a shorter one leaves the box
            // open for more digits.
            if(len==8){
                ServerConnection.getInstance().setDefaultStock(inputText);
                inputText = "SH";
                state = 0;
                inputState = 0;
                changed = false;
                // When next is this screen itself, it just repaints. Otherwise it records this
                // screen as next's previous and shows next. In both cases next.activate runs
                // afterwards.
                if(!next.equals(this)){
                    next.setPrevious(this);
                    Display.getDisplay(ObraNo.instance).setCurrent(next);
                }else{
                    repaint();
                }
                next.activate();
            }
        }else if (inputState==0) {
            // With no code being typed, LEFT returns to previous if one is set.
            if ( key == backKey ) {
                if(pollThread != null && pollThread.isAlive()) {
                    Thread.yield();
                }
                if ( previous != null ) {
                    Display.getDisplay(ObraNo.instance).setCurrent( previous );
                }
                if(this instanceof QuoteListCanvas){
                    Thread.currentThread().yield();
                }
            }else if ( key == okKey || key == enterKey ) {
                // RIGHT or enter opens parent, records this screen as its previous so back returns
                // here, and activates it.
                if(parent != null){
                    Display.getDisplay(ObraNo.instance).setCurrent( parent );
                    parent.setPrevious(this);
                    parent.activate();
                }
            }
        }
    }

    /**
     * Maps a view name to a newly created screen. That screen takes this screen's previous, so
     * back from it skips this screen. Unknown names do nothing. The subclasses call this from
     * onResult for view names they do not handle.
     */
    public void navigate(String view) {
        if (view.equals("phone")){
            PhoneForm pf = new PhoneForm();
            pf.activate();
            pf.setPrevious(this.previous);
            Display.getDisplay(ObraNo.instance).setCurrent(pf);

            return;
        }else if(view.equals("pass")){
            PasswordScreen pwdf = new PasswordScreen();
            pwdf.activate();
            pwdf.setPrevious(this.previous);
            Display.getDisplay(ObraNo.instance).setCurrent(pwdf);

            return;
        }else if(view.equals("fee")){
            BaseScreen bs = new FeeRenewScreen();
            bs.setPrevious(this.previous);
            Display.getDisplay(ObraNo.instance).setCurrent(bs);
            return;
        }
    }
}
