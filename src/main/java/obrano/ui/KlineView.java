/*
 * Fetches candlestick bars for the stock that ServerConnection reports as the default and draws
 * them as a chart. Prices go in a panel above splitY, and chartMode picks one of six indicator
 * panels below it. loadData sends a bar request with this screen as the listener. onResult stores
 * the returned Vector of KlineBar, computes every indicator series and the fourteen-value stats
 * array, and then repaints. paint depends on that order: for each bar it reads stats and the
 * series arrays, scaling prices by priceRange and each lower panel by that indicator's own max and
 * min. Key releases move a cursor three pixels per bar, page to older or newer bars through the
 * history stack, cycle chartMode or open a details form, while the painting counter, busy and the
 * inherited changed flag keep repaints from overlapping and cut cursor moves down to a partial
 * redraw.
 */
package obrano.ui;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import obrano.codec.Callback;
import obrano.codec.Codec;
import obrano.net.KlineBar;
import obrano.net.ServerConnection;

/**
 * Server replies reach this screen through onResult as the Callback, and soft commands reach it
 * through commandAction.
 */
public class KlineView extends BaseScreen implements CommandListener, Callback {
    private int canvasHeight;
    private int canvasWidth;
    /**
     * Bars of the current page; bar i is drawn at x = leftX + 3*i. It is null while a request is
     * pending, which makes paint skip all bar drawing.
     */
    private Vector klines = null;
    /**
     * Selects the lower panel: 0 volume with MV5/MV10, 1 KDJ, 2 RSI, 3 MACD, 4 EXPMA, 5 WMS. The
     * prev and next keys keep it within 0..5 by wrapping.
     */
    int chartMode;
    private Vector kdj;
    private Vector rsiSeries;
    private Vector macdSeries;
    private Vector expmaSeries;
    private Vector wmsSeries;
    /**
     * Running average of bar volume over 5 bars from computeMa, drawn in the volume panel.
     */
    private int[] ma5;
    /**
     * Running average of bar volume over 10 bars from computeMa, drawn in the volume panel.
     */
    private int[] ma10;
    /**
     * Running average of close over 10 bars, drawn in the price panel as the magenta line labelled
     * MA10.
     */
    private int[] ma10Adjusted;
    /**
     * Fourteen values from computeStats in max/min pairs for price, volume, KDJ, RSI, MACD, EXPMA
     * and WMS. paint unpacks them into the fields below before drawing.
     */
    private long[] stats;
    /**
     * maxHigh - minLow. It is forced to 1 when zero so the price scaling never divides by zero,
     * and volumeRange gets the same treatment.
     */
    int priceRange;
    long volumeRange;
    int maxHigh;
    int minLow;
    long maxVolume;
    long minVolume;
    int maxK;
    int minK;
    int maxRsi;
    int minRsi;
    int maxMacd;
    int minMacd;
    int maxExpma;
    int minExpma;
    int maxWms;
    int minWms;
    /**
     * Set when a key starts a repaint or a page load, and cleared at the end of paint. keyReleased
     * ignores every key while it is set.
     */
    private boolean busy = false;
    /**
     * Pixel column of the cursor line, kept at leftX + 3*cursorIndex + 1, the middle pixel of the
     * selected bar's two-pixel body.
     */
    private int cursorX;
    private int cursorIndex;
    private boolean loading = false;
    /**
     * Time of a page-edge bar, passed to loadData as the index of the page to fetch when paging.
     * The daily and weekly loads pass -1 directly instead.
     */
    public int selectedIndex = -1;
    /**
     * Period code of the shown page: 68 for the daily command and 87 for the weekly one. Paging
     * reuses it so the period stays the same.
     */
    public byte period = 68;
    private int lastSelected = -1;
    private int topY;
    private int splitY;
    private int bottomY;
    private int leftX;
    private int rightX;
    private int priceHeight;
    private int indicatorHeight;
    /**
     * Number of three-pixel bar slots that fit between leftX and rightX. It is used as the bar
     * count of each request.
     */
    private int barWidth;
    /**
     * Times of the last bar of each page left by paging past the left edge. They are popped when
     * paging past the right edge to reload that page.
     */
    private Stack history;
    /**
     * Reentry guard for paint. paint returns at once while this is 1 or more. It is set back to 0
     * at the end of paint, on key release, on a reply and on activate.
     */
    private int painting;
    /**
     * Labels of the soft commands added in initLayout. commandAction tells the non-back commands
     * apart by comparing against these same strings.
     */
    static String backLabel = "\u8fd4\u56de";
    static String dailyLabel = "\u65e5K\u7ebf";
    static String weeklyLabel = "\u5468K\u7ebf";
    static String detailLabel = "\u660e\u7ec6";
    /**
     * The one shared screen, created lazily by getInstance.
     */
    private static KlineView instance = null;

    /**
     * Clears the paint guard, the busy flag and the partial-redraw flag, and resets chartMode to 0
     * before reloading the daily chart through sendRequest.
     */
    public void activate() {
        painting = 0;
        busy = false;
        super.changed = false;
        chartMode = 0;
        // loadData, reached through sendRequest, also calls super.activate once its request is
        // sent, before this method's own call.
        sendRequest();
        super.activate();
    }

    public KlineView() {

        this.history = new Stack();
        this.painting = 0;
        this.cursorX = 3;
        this.cursorIndex = 0;

        this.kdj = null;
        this.rsiSeries = null;
        this.macdSeries = null;
        this.expmaSeries = null;
        this.wmsSeries = null;
        this.ma5 = null;
        this.ma10 = null;
        this.ma10Adjusted = null;
        this.stats = null;

        this.chartMode = 0;
        this.priceRange = 0;
        this.volumeRange = 0L;
        this.maxHigh = 0;
        this.minLow = 0;
        this.maxVolume = 0L;
        this.minVolume = 0L;
        this.maxK = 0;
        this.minK = 0;
        this.maxRsi = 0;
        this.minRsi = 0;
        this.maxMacd = 0;
        this.minMacd = 0;
        this.maxExpma = 0;
        this.minExpma = 0;
        this.maxWms = 0;
        this.minWms = 0;
        
        // A failure during layout is printed and swallowed, leaving the dimension fields at their
        // defaults.
        try {
            this.initLayout();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Creates the screen on first use and returns the same object afterwards.
     */
    public static KlineView getInstance() {
        if (instance == null) {
            instance = new KlineView();
        }
        return instance;
    }

    private void initLayout() throws Exception {
        this.setOnline(true);
        this.setNext(this);
        this.canvasWidth = this.getWidth();
        this.canvasHeight = this.getHeight();
        // The price panel takes three fifths of the height less 20, below one label row. Example:
        // height 200 and labelFontHeight 12 give splitY 108 + 12 = 120, topY 12, bottomY 188,
        // priceHeight 108 and indicatorHeight 68.
        this.splitY = (this.canvasHeight - 20) * 3 / 5 + this.labelFontHeight;
        this.topY = this.labelFontHeight;
        this.bottomY = this.canvasHeight - this.labelFontHeight;
        this.leftX = 4;
        this.rightX = this.canvasWidth - 4;
        this.priceHeight = this.splitY - this.labelFontHeight;
        this.indicatorHeight = this.bottomY - this.splitY;
        this.cursorX = this.leftX + 1;
        // Each bar takes 3 pixels, a 2-pixel body and a 1-pixel gap. Width 176 gives rightX 172
        // and (172 - 4) / 3 = 56 slots.
        this.barWidth = (this.rightX - this.leftX) / 3;
        this.setCommandListener(this);
        // commandAction finds the back action by type and the others by label.
        this.addCommand(new Command(detailLabel, Command.SCREEN, 2));
        this.addCommand(new Command(backLabel, Command.BACK, 1));
        this.addCommand(new Command(dailyLabel, Command.SCREEN, 3));
        this.addCommand(new Command(weeklyLabel, Command.SCREEN, 4));
    }

    public void sendRequest() {
        // Passes the 68 period and index -1 whatever period was shown before, then brings this
        // screen to the front.
        this.loadData((byte)68, -1);
        Display.getDisplay(ObraNo.instance).setCurrent(this);
    }

    public void loadData(byte period, int index) {
        try {
            // Dropping the bars first makes paint draw only the frame until onResult delivers the
            // new page.
            this.klines = null;
            this.idle = false;
            this.period = period;
            // The listener is set before the request so the reply reaches onResult.
            ServerConnection.getInstance().setListener(this);
            // weekly bars (87) are requested five times as many as daily ones
            if (period == 87) {
                // Example: with 56 slots a weekly request asks for 280 bars, and any other period
                // asks for 56.
                ServerConnection.getInstance().sendKlineRequest(ServerConnection.getDefaultStock(), index, this.period, 5 * this.barWidth);
            } else {
                ServerConnection.getInstance().sendKlineRequest(ServerConnection.getDefaultStock(), index, this.period, this.barWidth);
            }

            // Runs only when the send did not throw. A failure is swallowed and leaves klines
            // null, so the chart stays empty.
            super.activate();
        }
        catch (Exception e) {
        }

    }

    /**
     * Back is matched by command type, so its label is never compared. A command matching none of
     * the labels only repaints.
     */
    public void commandAction(Command c, Displayable d) {
        String label = c.getLabel();
        if (c.getCommandType() == Command.BACK) {
            Display.getDisplay(ObraNo.instance).setCurrent(this.previous);
        } else if (label.equals(dailyLabel)) {
            this.loadData((byte)68, -1);
        } else if (label.equals(weeklyLabel)) {
            this.loadData((byte)87, -1);
        } else if (label.equals(detailLabel)) {
            this.showDetails();
        } else {
            this.repaint();
        }

    }

    /**
     * A full paint draws the frame, date labels, candles, the two price lines, the chosen lower
     * panel and the cursor. While the cursor moves, only the three bars around it are redrawn.
     */
    public void paint(Graphics g) {
        // The needRefresh branch and the inputState 1 return both leave painting set, so later
        // paints are skipped until one of its reset points runs.
        if (this.painting >= 1) {
            return;
        }
        ++this.painting;
        // The background and frame are drawn only in inputState 0: the outer rectangle, plus a
        // two-pixel divider at splitY between the price and indicator panels.
        if (super.inputState == 0) {
            this.setColor(ThemeMenu.getTextColors(), g);
            g.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
            g.setColor(128, 0, 0);
            g.drawRect(this.leftX, this.topY, this.canvasWidth - 7, this.bottomY - this.topY);
            g.drawLine(this.leftX, this.splitY, this.rightX, this.splitY);
            g.drawLine(this.leftX, this.splitY + 1, this.rightX, this.splitY + 1);
        }

        this.setColor(ThemeMenu.getPanelColors(), g);
        // An error text from onResult is shown in place of the chart.
        if (super.needRefresh) {
            g.drawString(super.statusText, 5, 30, Graphics.BOTTOM | Graphics.LEFT);
            this.busy = false;
        } else {
            super.paint(g);
            if (super.inputState == 1) {
                return;
            }

            g.setFont(super.labelFont);
            if (this.klines != null) {
                int numKlines = this.klines.size();
                // Axis dates and the stock name are drawn only on full repaints, not on partial
                // repaints after a cursor move.
                if (!super.changed) {
                    this.setColor(ThemeMenu.getPanelColors(), g);
                    KlineBar bar = (KlineBar)this.klines.elementAt(0);
                    // formatDate yields yyyy/mm/dd, so substring(5, 10) keeps mm/dd. Labels go
                    // under the first, middle and last bar.
                    g.drawString(this.formatDate(bar.time).substring(5, 10), 0, this.bottomY, Graphics.TOP | Graphics.LEFT);
                    bar = (KlineBar)this.klines.elementAt(numKlines / 2);
                    // The middle label sits about 10 pixels left of the middle bar, clamped at 0.
                    // Example: 56 bars put it at 84 - 10 = 74.
                    if (3 * this.klines.size() / 2 - 10 < 0) {
                        g.drawString(this.formatDate(bar.time).substring(5, 10), 0, this.bottomY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawString(this.formatDate(bar.time).substring(5, 10), 3 * this.klines.size() / 2 - 10, this.bottomY, Graphics.TOP | Graphics.LEFT);
                    }

                    bar = (KlineBar)this.klines.elementAt(this.klines.size() - 1);
                    // The last label is pinned 30 pixels from the right edge when it would
                    // overflow. Example: 56 bars on width 176 give 165 + 30 > 176, so x = 146.
                    if (3 * (this.klines.size() - 1) + 30 > this.canvasWidth) {
                        g.drawString(this.formatDate(bar.time).substring(5, 10), this.canvasWidth - 30, this.bottomY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawString(this.formatDate(bar.time).substring(5, 10), 3 * (this.klines.size() - 1), this.bottomY, Graphics.TOP | Graphics.LEFT);
                    }

                    this.setColor(ThemeMenu.getPanelColors(), g);
                    g.drawString(ServerConnection.getDefaultStock(), 1, 8, Graphics.BASELINE | Graphics.LEFT);
                }

                if (!super.changed) {
                    g.setColor(128, 0, 0);
                    // Draws a small right-pointing arrow at the top right when selectedIndex is
                    // below lastSelected.
                    if (this.selectedIndex < this.lastSelected) {
                        this.setColor(ThemeMenu.getPanelColors(), g);
                        g.drawLine(this.canvasWidth - 25, 2, this.canvasWidth - 10, 2);
                        g.drawLine(this.canvasWidth - 10, 2, this.canvasWidth - 12, 1);
                        g.drawLine(this.canvasWidth - 10, 2, this.canvasWidth - 12, 3);
                        g.setColor(128, 0, 0);
                    }

                    // Stats are unpacked on every full repaint. Price and indicator bounds are
                    // cast to int, while the volume bounds stay long.
                    this.maxHigh = (int)this.stats[0];
                    this.minLow = (int)this.stats[1];
                    this.maxVolume = this.stats[2];
                    this.minVolume = this.stats[3];
                    this.maxK = (int)this.stats[4];
                    this.minK = (int)this.stats[5];
                    this.maxRsi = (int)this.stats[6];
                    this.minRsi = (int)this.stats[7];
                    this.maxMacd = (int)this.stats[8];
                    this.minMacd = (int)this.stats[9];
                    this.maxExpma = (int)this.stats[10];
                    this.minExpma = (int)this.stats[11];
                    this.maxWms = (int)this.stats[12];
                    this.minWms = (int)this.stats[13];
                    this.priceRange = this.maxHigh - this.minLow;
                    this.volumeRange = this.maxVolume - this.minVolume;
                    if (this.priceRange == 0) {
                        this.priceRange = 1;
                    }

                    if (this.volumeRange == 0L) {
                        this.volumeRange = 1L;
                    }
                }

                // while the cursor moves only the bars next to it are redrawn
                int start = 0;
                int end = numKlines;
                // Redraws bars cursorIndex-1..cursorIndex+1, cut to two bars at either end.
                // Example: cursorIndex 10 redraws 9, 10 and 11, and the last index n-1 redraws n-2
                // and n-1.
                if (super.changed) {
                    if (this.cursorIndex == 0) {
                        start = 0;
                        end = 2;
                    } else if (this.cursorIndex == numKlines - 1) {
                        start = numKlines - 2;
                        end = numKlines;
                    } else {
                        start = this.cursorIndex - 1;
                        end = this.cursorIndex + 2;
                    }
                }

                for (int next = start; next < end; ++next) {
                    KlineBar k = (KlineBar)this.klines.elementAt(next);
                    // The last bar has no successor, so it pairs with itself and its line segments
                    // shrink to a point.
                    KlineBar nextK = k;
                    int nextIndex = next;
                    if (next < numKlines - 1) {
                        nextK = (KlineBar)this.klines.elementAt(next + 1);
                        nextIndex = next + 1;
                    }

                    // Bar i starts at leftX + 3*i. Its body covers curX and curX+1, and its wick
                    // runs along curX+1.
                    int curX = this.leftX + 3 * next;
                    long oamp;
                    long ohir;
                    long olow;
                    // The color and body edges depend on whether open is below close. In this
                    // branch the body top is at close and its height is (close - open) scaled like
                    // the prices.
                    if (k.open < k.close) {
                        this.setColor(ThemeMenu.getWarningColors(), g);
                        // Maps a price to y as splitY - priceHeight*(price - minLow)/priceRange.
                        // Example: priceHeight 108, minLow 1000, priceRange 200 and high 1150 give
                        // 108*150/200 = 81, so y = splitY - 81.
                        oamp = (long)(this.splitY - (this.priceHeight * k.high - this.priceHeight * this.minLow) / this.priceRange);
                        olow = (long)(this.splitY - (this.priceHeight * k.close - this.priceHeight * this.minLow) / this.priceRange);
                        // Upper wick, from the high down to the body top.
                        g.drawLine(curX + 1, (int)oamp, curX + 1, (int)olow);
                        ohir = (long)this.splitY - (this.priceHeight * k.close - this.priceHeight * this.minLow) / (long)this.priceRange;
                        olow = (this.priceHeight * k.close - this.priceHeight * k.open) / (long)this.priceRange;
                        // The body is 2 pixels wide and as tall as the scaled open-close gap, so
                        // an open equal to the close gives a zero-height body.
                        g.drawRect(curX, (int)ohir, 2, (int)olow);
                        g.fillRect(curX, (int)ohir, 2, (int)olow);
                        // Lower wick, from the low up to the body bottom.
                        g.drawLine(curX + 1, (int)((long)this.splitY - (this.priceHeight * k.low - this.priceHeight * this.minLow) / (long)this.priceRange), curX + 1, (int)((long)this.splitY - (this.priceHeight * k.open - this.priceHeight * this.minLow) / (long)this.priceRange));
                    } else {
                        // Here the body top is at open and its height is (open - close) scaled like
                        // the prices.
                        this.setColor(ThemeMenu.getLineColors(), g);
                        oamp = (long)(this.splitY - (this.priceHeight * k.high - this.priceHeight * this.minLow) / this.priceRange);
                        olow = (long)(this.splitY - (this.priceHeight * k.open - this.priceHeight * this.minLow) / this.priceRange);
                        g.drawLine(curX + 1, (int)oamp, curX + 1, (int)olow);
                        ohir = (long)this.splitY - (this.priceHeight * k.open - this.priceHeight * this.minLow) / (long)this.priceRange;
                        olow = (this.priceHeight * k.open - this.priceHeight * k.close) / (long)this.priceRange;
                        g.drawRect(curX, (int)ohir, 2, (int)olow);
                        g.fillRect(curX, (int)ohir, 2, (int)olow);
                        g.drawLine(curX + 1, (int)((long)this.splitY - (this.priceHeight * k.low - this.priceHeight * this.minLow) / (long)this.priceRange), curX + 1, (int)((long)this.splitY - (this.priceHeight * k.close - this.priceHeight * this.minLow) / (long)this.priceRange));
                    }

                    g.setColor(255, 255, 0);
                    // Yellow line from this bar's movingAverage to the next bar's, on the price
                    // scale. computeStats folds movingAverage into the price range so this line
                    // stays inside the panel.
                    oamp = (long)(this.splitY - (this.priceHeight * k.movingAverage - this.priceHeight * this.minLow) / this.priceRange);
                    olow = (long)(this.splitY - (this.priceHeight * nextK.movingAverage - this.priceHeight * this.minLow) / this.priceRange);
                    g.drawLine(curX, (int)oamp, this.leftX + 3 * nextIndex, (int)olow);
                    g.setColor(255, 0, 255);
                    // Magenta line from ma10Adjusted. The length check keeps the next index inside
                    // the array at the last bar.
                    oamp = (long)(this.splitY - (this.priceHeight * this.ma10Adjusted[next] - this.priceHeight * this.minLow) / this.priceRange);
                    olow = oamp;
                    if (next < this.ma10Adjusted.length - 1) {
                        olow = (long)(this.splitY - (this.priceHeight * this.ma10Adjusted[next + 1] - this.priceHeight * this.minLow) / this.priceRange);
                    }

                    g.drawLine(curX, (int)oamp, this.leftX + 3 * nextIndex, (int)olow);
                    // Each helper draws only the segment from this bar to its successor. The full
                    // loop builds the whole lower panel, and the partial loop rebuilds just the
                    // segments near the cursor.
                    switch(this.chartMode) {
                        case 0:
                            this.drawMa(g, next, (int)this.maxVolume, (int)this.minVolume);
                            break;
                        case 1:
                            this.drawKdj(g, next, this.maxK, this.minK);
                            break;
                        case 2:
                            this.drawRsi(g, next, this.maxRsi, this.minRsi);
                            break;
                        case 3:
                            this.drawMacd(g, next, this.maxMacd, this.minMacd);
                            break;
                        case 4:
                            this.drawExpma(g, next, this.maxExpma, this.minExpma);
                            break;
                        case 5:
                            this.drawWms(g, next, this.maxWms, this.minWms);
                    }
                }

                this.setColor(ThemeMenu.getPanelColors(), g);
                // The cursor line spans both panels, and the legends are drawn after the bars so
                // they stay on top.
                g.drawLine(this.cursorX, this.topY, this.cursorX, this.bottomY);
                g.setColor(255, 255, 0);
                g.drawString("MA5", this.canvasWidth - 25, 10, Graphics.BASELINE | Graphics.LEFT);
                g.setColor(255, 0, 255);
                g.drawString("MA10", this.canvasWidth - 30, 25, Graphics.BASELINE | Graphics.LEFT);
            }

            // Clearing busy and changed lets the next key through and makes the next paint a full
            // one, unless a key sets changed again.
            this.busy = false;
            super.changed = false;
            this.painting = 0;
        }
    }

    /**
     * Handles cursor moves, paging, the details key and chartMode cycling. Keys are acted on only
     * in inputState 0.
     */
    protected void keyReleased(int keyCode) {
        // Every key release lifts the paint guard, even one that is then ignored because busy is
        // set.
        this.painting = 0;
        if (this.busy) {
            return;
        }
        if (super.inputState == 0) {
            KlineBar k;
            // Moves the cursor one bar left while it is not on bar 0; cursorX > leftX + 1 is the
            // same test as cursorIndex > 0.
            if (keyCode == super.backKey) {
                if (this.cursorX > this.leftX + 1) {
                    this.cursorX -= 3;
                    --this.cursorIndex;
                    super.changed = true;
                    this.busy = true;
                    // The clip starts at the new cursor column and is 4 pixels wide, so it also
                    // covers the old column 3 pixels to the right.
                    this.repaint(this.cursorX, this.topY, 4, this.bottomY - this.topY);
                } else if (this.klines != null) {
                    // at the left edge: remember the current page and load the older one
                    k = (KlineBar)this.klines.elementAt(this.klines.size() - 1);
                    // The page's last-bar time is pushed so the right-edge branch can come back to
                    // it. The first bar's time becomes the index for the next request.
                    this.history.push(new Integer(k.time));
                    this.selectedIndex = ((KlineBar)this.klines.elementAt(0)).time;
                    this.klines = null;
                    this.busy = true;
                    this.loadData(this.period, this.selectedIndex);
                }

                return;
            }

            if (keyCode == super.okKey) {
                if (this.klines == null) {
                    return;
                }

                // cursorX < leftX + 3*size - 2 holds exactly while cursorIndex < size - 1, given
                // cursorX = leftX + 3*cursorIndex + 1. The inner check repeats the test on the
                // index.
                if (this.cursorX < this.leftX + this.klines.size() * 3 - 2) {
                    if (this.klines != null && this.cursorIndex < this.klines.size() - 1) {
                        this.cursorX += 3;
                        ++this.cursorIndex;
                        super.changed = true;
                        this.busy = true;
                        // The clip starts at the old cursor column and is 4 pixels wide, so both
                        // the old and the new cursor lines fall inside it.
                        this.repaint(this.cursorX - 3, this.topY, 4, this.bottomY - this.topY);
                    }
                } else if (!this.history.empty()) {
                    // Reloads the page whose last-bar time was saved. With an empty history, the
                    // key does nothing at the right edge.
                    this.selectedIndex = (Integer)this.history.pop();
                    this.klines = null;
                    this.busy = true;
                    this.loadData(this.period, this.selectedIndex);
                }

                return;
            }

            if (keyCode == super.enterKey) {
                this.showDetails();
                return;
            }

            // prevKey steps chartMode up and nextKey steps it down, each wrapping within 0..5.
            // Only the nextKey path sets busy.
            if (keyCode == super.prevKey) {
                if (this.chartMode == 5) {
                    this.chartMode = 0;
                } else {
                    ++this.chartMode;
                }

                this.repaint();
                return;
            }

            if (keyCode == super.nextKey) {
                if (this.chartMode == 0) {
                    this.chartMode = 5;
                } else {
                    --this.chartMode;
                }

                this.busy = true;
                this.repaint();
                return;
            }
        }

        // Keys not handled above, and every key while inputState is not 0, go to the base class.
        super.keyReleased(keyCode);
    }

    /**
     * Handles the three reply kinds by tag: "kline" bars, "error" text, and any other tag, which
     * goes to navigate.
     */
    public void onResult(Object result, Object context, String tag) {
        // Any reply, whatever its tag, lifts the paint guard and marks the screen idle.
        this.painting = 0;
        this.idle = true;
        if (tag.equals("kline")) {
            this.klines = (Vector)result;
            // A null result returns before repainting.
            if (this.klines == null) {
                return;
            }

            // Puts the cursor on the last bar: cursorX = leftX + 3*(n-1) + 1. Example: 56 bars
            // with leftX 4 put it at 170.
            this.cursorIndex = this.klines.size() - 1;
            this.cursorX = this.leftX + (this.cursorIndex + 1) * 3 - 2;
            // Order matters here. computeStats reads kdj, rsiSeries, macdSeries, expmaSeries and
            // wmsSeries, so it runs last. computeMaAdjusted may rewrite zero-close bars, and the
            // rewritten prices reach stats and the candles but not the series computed before it.
            this.kdj = this.computeKdj();
            this.rsiSeries = this.computeRsi();
            this.macdSeries = this.computeMacd();
            this.expmaSeries = this.computeExpma();
            this.wmsSeries = this.computeWms();
            this.ma5 = this.computeMa(5);
            this.ma10 = this.computeMa(10);
            this.ma10Adjusted = this.computeMaAdjusted(10);
            this.stats = this.computeStats();
        } else {
            if (tag.equals("error")) {
                // The error text replaces the chart through the needRefresh branch of paint.
                super.statusText = (String)result;
                super.needRefresh = true;
                super.inputState = 0;
            } else {
                // Other tags go to navigate and return without repainting here.
                this.navigate(tag);
                return;
            }
        }

        this.repaint();
    }

    /**
     * Scans every bar once and returns each series' bounds in the order paint unpacks them.
     */
    public long[] computeStats() {
        // Each max starts at -1 and each min at 999999999, and each is tightened bar by bar.
        long maxHigh = -1L;
        long minLow = 999999999L;
        long maxVolume = -1L;
        long minVolume = 999999999L;
        int maxK = -1;
        int minK = 999999999;
        int maxRsi = -1;
        int minRsi = 999999999;
        int maxMacd = -1;
        int minMacd = 999999999;
        int maxExpma = -1;
        int minExpma = 999999999;
        int maxWms = -1;
        int minWms = 999999999;
        int numKlines = this.klines.size();

        for (int i = 0; i < numKlines; ++i) {
            KlineBar k = (KlineBar)this.klines.elementAt(i);
            int high = k.high;
            int low = k.low;
            int ma5 = k.movingAverage;
            long volume = k.volume;
            // The price range comes from high, low and movingAverage: high and movingAverage can
            // raise the top, low and movingAverage can lower the bottom.
            if (high > maxHigh) {
                maxHigh = high;
            }

            if (low < minLow) {
                minLow = low;
            }

            if (ma5 > maxHigh) {
                maxHigh = ma5;
            }

            if (ma5 < minLow) {
                minLow = ma5;
            }

            if (volume > maxVolume) {
                maxVolume = volume;
            }

            if (volume < minVolume) {
                minVolume = volume;
            }

            // K, D and J share one range, so the three lines are drawn on one scale.
            if (((int[])((int[])this.kdj.elementAt(0)))[i] > maxK) {
                maxK = ((int[])((int[])this.kdj.elementAt(0)))[i];
            }

            if (((int[])((int[])this.kdj.elementAt(1)))[i] > maxK) {
                maxK = ((int[])((int[])this.kdj.elementAt(1)))[i];
            }

            if (((int[])((int[])this.kdj.elementAt(2)))[i] > maxK) {
                maxK = ((int[])((int[])this.kdj.elementAt(2)))[i];
            }

            if (((int[])((int[])this.kdj.elementAt(0)))[i] < minK) {
                minK = ((int[])((int[])this.kdj.elementAt(0)))[i];
            }

            if (((int[])((int[])this.kdj.elementAt(1)))[i] < minK) {
                minK = ((int[])((int[])this.kdj.elementAt(1)))[i];
            }

            if (((int[])((int[])this.kdj.elementAt(2)))[i] < minK) {
                minK = ((int[])((int[])this.kdj.elementAt(2)))[i];
            }

            // Both RSI series share one range.
            if (((int[])((int[])this.rsiSeries.elementAt(0)))[i] > maxRsi) {
                maxRsi = ((int[])((int[])this.rsiSeries.elementAt(0)))[i];
            }

            if (((int[])((int[])this.rsiSeries.elementAt(1)))[i] > maxRsi) {
                maxRsi = ((int[])((int[])this.rsiSeries.elementAt(1)))[i];
            }

            if (((int[])((int[])this.rsiSeries.elementAt(0)))[i] < minRsi) {
                minRsi = ((int[])((int[])this.rsiSeries.elementAt(0)))[i];
            }

            if (((int[])((int[])this.rsiSeries.elementAt(1)))[i] < minRsi) {
                minRsi = ((int[])((int[])this.rsiSeries.elementAt(1)))[i];
            }

            // Only DIF, element 0, sets the MACD range, and drawMacd also uses that range for DEA
            // and the histogram.
            if (((int[])((int[])this.macdSeries.elementAt(0)))[i] > maxMacd) {
                maxMacd = ((int[])((int[])this.macdSeries.elementAt(0)))[i];
            }

            if (((int[])((int[])this.macdSeries.elementAt(0)))[i] < minMacd) {
                minMacd = ((int[])((int[])this.macdSeries.elementAt(0)))[i];
            }

            // Both EXPMA series share one range.
            if (((int[])((int[])this.expmaSeries.elementAt(0)))[i] > maxExpma) {
                maxExpma = ((int[])((int[])this.expmaSeries.elementAt(0)))[i];
            }

            if (((int[])((int[])this.expmaSeries.elementAt(1)))[i] > maxExpma) {
                maxExpma = ((int[])((int[])this.expmaSeries.elementAt(1)))[i];
            }

            if (((int[])((int[])this.expmaSeries.elementAt(0)))[i] < minExpma) {
                minExpma = ((int[])((int[])this.expmaSeries.elementAt(0)))[i];
            }

            if (((int[])((int[])this.expmaSeries.elementAt(1)))[i] < minExpma) {
                minExpma = ((int[])((int[])this.expmaSeries.elementAt(1)))[i];
            }

            if (((int[])((int[])this.wmsSeries.elementAt(0)))[i] > maxWms) {
                maxWms = ((int[])((int[])this.wmsSeries.elementAt(0)))[i];
            }

            if (((int[])((int[])this.wmsSeries.elementAt(0)))[i] < minWms) {
                minWms = ((int[])((int[])this.wmsSeries.elementAt(0)))[i];
            }
        }

        long[] result = new long[]{maxHigh, minLow, maxVolume, minVolume, maxK, minK, maxRsi, minRsi, maxMacd, minMacd, maxExpma, minExpma, maxWms, minWms};
        return result;
    }

    private String formatDate(int dateInt) {
        // An eight-digit value such as 12345678 becomes 1234/56/78. A string too short for the
        // three substrings throws and is returned unchanged.
        String s = String.valueOf(dateInt);

        try {
            String year = s.substring(0, 4);
            String month = s.substring(4, 6);
            String day = s.substring(6, 8);
            return (new StringBuffer(year)).append("/").append(month).append("/").append(day).toString();
        }
        catch (Exception e) {
            return s;
        }
    }

    private void showDetails() {
        // Builds a form with the date, open, close, high, low, volume and movingAverage of the bar
        // at cursorIndex, formatting prices with Codec.formatCents. setPrevious(this) gives the
        // form a way back to this screen.
        EmptyForm details = new EmptyForm();
        details.setTitle("K线明细");
        if (this.klines != null) {
            try {
                // Any failure here, such as a cursor index outside the page, is swallowed and the
                // form is not shown.
                KlineBar k = (KlineBar)this.klines.elementAt(this.cursorIndex);
                details.addEntry("日期：", this.formatDate(k.time));
                details.addEntry("开盘价：", Codec.formatCents(k.open));
                details.addEntry("收盘价：", Codec.formatCents(k.close));
                details.addEntry("最高价：", Codec.formatCents(k.high));
                details.addEntry("最低价：", Codec.formatCents(k.low));
                details.addEntry("成交量：", String.valueOf(k.volume));
                details.addEntry("五日线：", String.valueOf(k.movingAverage));
                details.setPrevious(this);
                Display.getDisplay(ObraNo.instance).setCurrent(details);
            }
            catch (Exception e) {
            }
        }

        // -1 sits below the guard's threshold of 1, so the paint after coming back is not skipped.
        // This line runs even when klines is null.
        this.painting = -1;
    }

    /**
     * Returns K, D and J as three int arrays, one value per bar.
     */
    public Vector computeKdj() {
        int numKlines = this.klines.size();
        int[] rsvNum = new int[numKlines];
        int[] rsvDen = new int[numKlines];
        int[] rsv = new int[numKlines];
        int[] kVal = new int[numKlines];
        int[] dVal = new int[numKlines];
        int[] jVal = new int[numKlines];

        // Bars 0..8 get K = D = 0, bar 9 seeds both at 50, and smoothing starts at bar 10.
        for (int i = 0; i < numKlines; ++i) {
            int j;
            if (i < 9) {
                kVal[i] = 0;
                dVal[i] = 0;
            } else if (i == 9) {
                kVal[i] = 50;
                dVal[i] = 50;
            } else {
                int hh;
                if (i < 9) {
                    hh = ((KlineBar)this.klines.elementAt(0)).low;

                    for (j = 1; j <= i; ++j) {
                        if (((KlineBar)this.klines.elementAt(j)).low < hh) {
                            hh = ((KlineBar)this.klines.elementAt(j)).low;
                        }
                    }
                } else {
                    // The window is the ten bars i-9..i: hh is the smallest low in it and highest
                    // the largest high.
                    hh = ((KlineBar)this.klines.elementAt(i - 9)).low;

                    for (j = i - 8; j <= i; ++j) {
                        if (((KlineBar)this.klines.elementAt(j)).low < hh) {
                            hh = ((KlineBar)this.klines.elementAt(j)).low;
                        }
                    }
                }

                int highest = 0;
                if (i < 9) {
                    highest = ((KlineBar)this.klines.elementAt(0)).high;

                    for (j = 1; j <= i; ++j) {
                        if (((KlineBar)this.klines.elementAt(j)).high > highest) {
                            highest = ((KlineBar)this.klines.elementAt(j)).high;
                        }
                    }
                } else {
                    highest = ((KlineBar)this.klines.elementAt(i - 9)).high;

                    for (j = i - 8; j <= i; ++j) {
                        if (((KlineBar)this.klines.elementAt(j)).high > highest) {
                            highest = ((KlineBar)this.klines.elementAt(j)).high;
                        }
                    }
                }

                rsvNum[i] = ((KlineBar)this.klines.elementAt(i)).close - hh;
                rsvDen[i] = highest - hh;
                // RSV places close between hh and highest on a 0..100 scale; a flat window gives 0.
                rsv[i] = rsvDen[i] == 0 ? 0 : 100 * rsvNum[i] / rsvDen[i];
                // K and D are one-third-weighted smoothings. Example: hh 1000, highest 1200 and
                // close 1150 give RSV 75; with previous K and D of 50, K = (100 + 75)/3 = 58, D =
                // (58 + 100)/3 = 52 and J = 174 - 104 = 70.
                kVal[i] = (2 * kVal[i - 1] + rsv[i]) / 3;
                dVal[i] = (kVal[i] + 2 * dVal[i - 1]) / 3;
            }

            // J is clamped at 0 from below but not from above, so it can pass 100 and widen the
            // shared KDJ range.
            jVal[i] = 3 * kVal[i] - 2 * dVal[i];
            if (jVal[i] < 0) {
                jVal[i] = 0;
            }
        }

        Vector v = new Vector();
        v.addElement(kVal);
        v.addElement(dVal);
        v.addElement(jVal);
        return v;
    }

    /**
     * Returns two RSI arrays, shown as RSI6 and RSI12.
     */
    public Vector computeRsi() {
        int numKlines = this.klines.size();
        int[] rsi1 = new int[numKlines];
        int[] rsi2 = new int[numKlines];

        // The first series starts at bar 6 and the second at bar 12, the first bars with enough
        // closes before them. Earlier values are 0.
        for (int i = 0; i < numKlines; ++i) {
            if (i < 6) {
                rsi1[i] = 0;
                rsi2[i] = 0;
            } else if (i >= 6 && i < 12) {
                rsi1[i] = this.rsiValue(i, 7);
                rsi2[i] = 0;
            } else {
                rsi1[i] = this.rsiValue(i, 7);
                rsi2[i] = this.rsiValue(i, 13);
            }
        }

        Vector v = new Vector();
        v.addElement(rsi1);
        v.addElement(rsi2);
        return v;
    }

    /**
     * Works over the closing differences ending at bar i.
     */
    private int rsiValue(int i, int period) {
        int gain = 0;
        int loss = 0;
        int unchanged = 0;
        int[] diffs = new int[period];
        // Takes period-1 differences, days i-period+2..i against the previous close, into slots
        // 1..period-1. Example: period 7 at i = 6 uses days 1..6.
        int day = i - period + 2;

        int slot;
        int prev;
        for (slot = 1; day <= i; ++day) {
            prev = day - 1;
            diffs[slot] = ((KlineBar)this.klines.elementAt(day)).close - ((KlineBar)this.klines.elementAt(prev)).close;
            if (diffs[slot] >= 0) {
                gain += diffs[slot];
            } else {
                loss += diffs[slot];
            }

            ++slot;
        }

        loss = Math.abs(loss);
        slot = 0;
        if (gain + loss == 0) {
            slot = 0;
        } else {
            // Share of up-moves in the total movement. Example: gains 30 and losses 10 give
            // 100*30/40 = 75, and no movement at all gives 0.
            slot = 100 * gain / (gain + loss);
        }

        return slot;
    }

    /**
     * Returns DIF, DEA and their difference as three int arrays.
     */
    public Vector computeMacd() {
        int numKlines = this.klines.size();
        int signalPeriod = 19;
        int slowPeriod = 26;
        int fastPeriod = 12;
        int[] difSeries = null;
        int[] deaSeries = null;
        int[] macdSeries = null;

        // With no bars, the write to ema12[0] throws; the catch swallows it and zero-length arrays
        // are returned.
        try {
            int[] ema12 = new int[numKlines];
            int[] ema26 = new int[numKlines];
            difSeries = new int[numKlines];
            deaSeries = new int[numKlines];
            macdSeries = new int[numKlines];
            // Closes are scaled by 100 to keep integer precision in the averages, and bar 0 seeds
            // both averages with its close.
            ema12[0] = 100 * ((KlineBar)this.klines.elementAt(0)).close;
            ema26[0] = 100 * ((KlineBar)this.klines.elementAt(0)).close;
            difSeries[0] = 0;
            deaSeries[0] = 0;
            macdSeries[0] = 0;

            for (int i = 1; i < numKlines; ++i) {
                int close = 100 * ((KlineBar)this.klines.elementAt(i)).close;
                // Each average moves 2/(n+1) of the way toward the close. Example: ema12 at 100000
                // and close 1010 (101000 scaled) give (202000 + 1100000)/13 = 100153.
                ema26[i] = (2 * close + (slowPeriod - 1) * ema26[i - 1]) / (slowPeriod + 1);
                ema12[i] = (2 * close + (fastPeriod - 1) * ema12[i - 1]) / (fastPeriod + 1);
                difSeries[i] = ema12[i] - ema26[i];
                // DEA smooths DIF by 2/20, and the third series is DIF minus DEA.
                deaSeries[i] = (2 * difSeries[i] + (signalPeriod - 1) * deaSeries[i - 1]) / (signalPeriod + 1);
                macdSeries[i] = difSeries[i] - deaSeries[i];
            }
        }
        catch (Exception e) {
        }

        Vector v = new Vector();
        v.addElement(difSeries);
        v.addElement(deaSeries);
        v.addElement(macdSeries);
        return v;
    }

    /**
     * Returns two exponential averages of close, starting from bar 0's close.
     */
    public Vector computeExpma() {
        int numKlines = this.klines.size();
        int[] expma1 = new int[numKlines];
        int[] expma2 = new int[numKlines];

        for (int i = 0; i < numKlines; ++i) {
            if (i == 0) {
                expma1[i] = ((KlineBar)this.klines.elementAt(i)).close;
                expma2[i] = ((KlineBar)this.klines.elementAt(i)).close;
            } else {
                // Each step adds 154/1000 of the gap to the close for expma1, or 39/1000 for
                // expma2. Example: previous 1000 and close 1100 give 1015 and 1003.
                expma1[i] = ((((KlineBar)this.klines.elementAt(i)).close - expma1[i - 1]) * 154 + expma1[i - 1] * 1000) / 1000;
                expma2[i] = ((((KlineBar)this.klines.elementAt(i)).close - expma2[i - 1]) * 39 + expma2[i - 1] * 1000) / 1000;
            }
        }

        Vector v = new Vector();
        v.addElement(expma1);
        v.addElement(expma2);
        return v;
    }

    /**
     * Ten-bar window i-9..i: h10 is the largest high, l10 the smallest low, and wms = 100*(h10 -
     * close)/(h10 - l10). Example: h10 1200, l10 1000 and close 1150 give 25. The first nine bars
     * are 0.
     */
    public Vector computeWms() {
        int numKlines = this.klines.size();
        int[] wms = new int[numKlines];
        int h10 = 0;
        int l10 = 0;
        int close = 0;

        for (int i = 0; i < numKlines; ++i) {
            close = ((KlineBar)this.klines.elementAt(i)).close;
            if (i < 9) {
                wms[i] = 0;
            } else {
                h10 = ((KlineBar)this.klines.elementAt(i - 9)).high;

                int k;
                // The k loop scans bars i down to i-9, the same ten-bar window whose first bar
                // seeded h10.
                for (k = 0; k < 10; ++k) {
                    if (h10 < ((KlineBar)this.klines.elementAt(i - k)).high) {
                        h10 = ((KlineBar)this.klines.elementAt(i - k)).high;
                    }
                }

                l10 = ((KlineBar)this.klines.elementAt(i - 9)).low;

                for (k = 0; k < 10; ++k) {
                    if (l10 > ((KlineBar)this.klines.elementAt(i - k)).low) {
                        l10 = ((KlineBar)this.klines.elementAt(i - k)).low;
                    }
                }

                wms[i] = h10 == l10 ? 0 : 100 * (h10 - close) / (h10 - l10);
            }
        }

        Vector v = new Vector();
        v.addElement(wms);
        return v;
    }

    /**
     * Averages volume, which drawMa shows as MV5 and MV10.
     */
    public int[] computeMa(int period) {
        int numKlines = this.klines.size();
        // An empty page gives null instead of an array.
        if (numKlines == 0) {
            return null;
        } else {
            int[] ma = new int[numKlines];
            // Volumes are cast to int, and bar 0 seeds the series.
            ma[0] = (int)((KlineBar)this.klines.elementAt(0)).volume;

            for (int i = 1; i < numKlines; ++i) {
                // Until period bars exist this is the running mean of all bars so far; after that
                // it slides by (new - dropped)/period. Example with period 5 and volumes 100..600
                // in steps of 100: 100, 150, 200, 250, 300, then 300 + (600 - 100)/5 = 400.
                if (i < period) {
                    ma[i] = (ma[i - 1] * i + (int)((KlineBar)this.klines.elementAt(i)).volume) / (i + 1);
                } else {
                    ma[i] = ma[i - 1] + ((int)((KlineBar)this.klines.elementAt(i)).volume - (int)((KlineBar)this.klines.elementAt(i - period)).volume) / period;
                }
            }

            return ma;
        }
    }

    public int[] computeMaAdjusted(int period) {
        int numKlines = this.klines.size();
        if (numKlines == 0) {
            return null;
        } else {
            int[] ma = new int[numKlines];
            // Same scheme as computeMa, but on close prices.
            ma[0] = ((KlineBar)this.klines.elementAt(0)).close;

            for (int i = 1; i < numKlines; ++i) {
                if (i < period) {
                    ma[i] = (ma[i - 1] * i + ((KlineBar)this.klines.elementAt(i)).close) / (i + 1);
                } else {
                    // a bar without a close price takes over the previous bar's prices
                    if (((KlineBar)this.klines.elementAt(i)).close == 0) {
                        ((KlineBar)this.klines.elementAt(i)).close = ((KlineBar)this.klines.elementAt(i - 1)).close;
                        ((KlineBar)this.klines.elementAt(i)).open = ((KlineBar)this.klines.elementAt(i - 1)).open;
                        ((KlineBar)this.klines.elementAt(i)).low = ((KlineBar)this.klines.elementAt(i - 1)).low;
                        ((KlineBar)this.klines.elementAt(i)).high = ((KlineBar)this.klines.elementAt(i - 1)).high;
                    }

                    // The copy above changes the shared KlineBar objects from index period on, so
                    // paint, showDetails and computeStats see the copied prices. Example with
                    // period 10: ma[10] = ma[9] + (close10 - close0)/10.
                    ma[i] = ma[i - 1] + (((KlineBar)this.klines.elementAt(i)).close - ((KlineBar)this.klines.elementAt(i - period)).close) / period;
                }
            }

            return ma;
        }
    }

    /**
     * Draws the K, D and J segments from bar i to its successor, plus their legends.
     */
    private void drawKdj(Graphics g, int i, int maxK, int minK) {
        int numKlines = this.klines.size();
        int subKVal = ((int[])((int[])this.kdj.elementAt(0)))[i];
        int subNextKVal = subKVal;
        int subDVal = ((int[])((int[])this.kdj.elementAt(1)))[i];
        int subNextDVal = subDVal;
        int subJVal = ((int[])((int[])this.kdj.elementAt(2)))[i];
        int subNextJVal = subJVal;
        int subNextI = i;
        if (i < numKlines - 1) {
            subNextKVal = ((int[])((int[])this.kdj.elementAt(0)))[i + 1];
            subNextDVal = ((int[])((int[])this.kdj.elementAt(1)))[i + 1];
            subNextJVal = ((int[])((int[])this.kdj.elementAt(2)))[i + 1];
            subNextI = i + 1;
        }

        // Panel height is indicatorHeight*(v - min)/(max - min), measured up from bottomY; the
        // outer indicatorHeight - (indicatorHeight - ...) cancels out. Example: indicatorHeight
        // 68, range 0..100 and value 75 give 51, drawn at bottomY - 51.
        int curX = this.leftX + 3 * i;
        g.setColor(255, 255, 255);
        int y = 0;
        int yPrev = 0;
        // A flat range puts every point at indicatorHeight, the top of the lower panel at splitY.
        if (maxK == minK) {
            y = this.indicatorHeight;
            yPrev = this.indicatorHeight;
        } else {
            y = this.indicatorHeight - (this.indicatorHeight - (this.indicatorHeight * subKVal - this.indicatorHeight * minK) / (maxK - minK));
            yPrev = this.indicatorHeight - (this.indicatorHeight - (this.indicatorHeight * subNextKVal - this.indicatorHeight * minK) / (maxK - minK));
        }
        g.drawLine(curX, this.bottomY - y, this.leftX + 3 * subNextI, this.bottomY - yPrev);
        g.setFont(super.labelFont);
        // The legends are redrawn at fixed positions on every bar's call.
        g.drawString("K", this.canvasWidth / 2, this.bottomY - this.indicatorHeight + 4, Graphics.BASELINE | Graphics.LEFT);
        g.setColor(255, 255, 0);
        if (maxK == minK) {
            y = this.indicatorHeight;
            yPrev = this.indicatorHeight;
        } else {
            y = this.indicatorHeight - (this.indicatorHeight - (this.indicatorHeight * subDVal - this.indicatorHeight * minK) / (maxK - minK));
            yPrev = this.indicatorHeight - (this.indicatorHeight - (this.indicatorHeight * subNextDVal - this.indicatorHeight * minK) / (maxK - minK));
        }
        g.drawLine(curX, this.bottomY - y, this.leftX + 3 * subNextI, this.bottomY - yPrev);
        g.drawString("D", this.canvasWidth / 2 + 10, this.bottomY - this.indicatorHeight + 4, Graphics.BASELINE | Graphics.LEFT);
        g.setColor(255, 0, 255);
        if (maxK == minK) {
            y = this.indicatorHeight;
            yPrev = this.indicatorHeight;
        } else {
            y = this.indicatorHeight - (this.indicatorHeight - (this.indicatorHeight * subJVal - this.indicatorHeight * minK) / (maxK - minK));
            yPrev = this.indicatorHeight - (this.indicatorHeight - (this.indicatorHeight * subNextJVal - this.indicatorHeight * minK) / (maxK - minK));
        }
        g.drawLine(curX, this.bottomY - y, this.leftX + 3 * subNextI, this.bottomY - yPrev);
        g.drawString("J", this.canvasWidth / 2 + 20, this.bottomY - this.indicatorHeight + 4, Graphics.BASELINE | Graphics.LEFT);
    }

    private void drawRsi(Graphics g, int i, int maxRsi, int minRsi) {
        int numKlines = this.klines.size();
        int subRsi1Val = ((int[])((int[])this.rsiSeries.elementAt(0)))[i];
        int subNextRsi1Val = subRsi1Val;
        int subRsi2Val = ((int[])((int[])this.rsiSeries.elementAt(1)))[i];
        int subNextRsi2Val = subRsi2Val;
        int subNextI = i;
        if (i < numKlines - 1) {
            subNextRsi1Val = ((int[])((int[])this.rsiSeries.elementAt(0)))[i + 1];
            subNextRsi2Val = ((int[])((int[])this.rsiSeries.elementAt(1)))[i + 1];
            subNextI = i + 1;
        }

        int curX = this.leftX + 3 * i;
        g.setColor(255, 255, 0);
        int y = 0;
        int yPrev = 0;
        // Same scaling as drawKdj, with both lines using maxRsi and minRsi.
        if (maxRsi == minRsi) {
            y = this.indicatorHeight;
            yPrev = this.indicatorHeight;
        } else {
            y = this.indicatorHeight - (this.indicatorHeight - (this.indicatorHeight * subRsi1Val - this.indicatorHeight * minRsi) / (maxRsi - minRsi));
            yPrev = this.indicatorHeight - (this.indicatorHeight - (this.indicatorHeight * subNextRsi1Val - this.indicatorHeight * minRsi) / (maxRsi - minRsi));
        }

        g.drawLine(curX, this.bottomY - y, this.leftX + 3 * subNextI, this.bottomY - yPrev);
        g.setFont(super.labelFont);
        g.drawString("RSI6", this.canvasWidth / 2, this.bottomY - this.indicatorHeight + 4, Graphics.BASELINE | Graphics.LEFT);
        g.setColor(255, 0, 255);
        y = 0;
        yPrev = 0;
        if (maxRsi == minRsi) {
            y = this.indicatorHeight;
            yPrev = this.indicatorHeight;
        } else {
            y = this.indicatorHeight - (this.indicatorHeight - (this.indicatorHeight * subRsi2Val - this.indicatorHeight * minRsi) / (maxRsi - minRsi));
            yPrev = this.indicatorHeight - (this.indicatorHeight - (this.indicatorHeight * subNextRsi2Val - this.indicatorHeight * minRsi) / (maxRsi - minRsi));
        }

        g.drawLine(curX, this.bottomY - y, this.leftX + 3 * subNextI, this.bottomY - yPrev);
        g.drawString("RSI12", this.canvasWidth / 2 + 25, this.bottomY - this.indicatorHeight + 4, Graphics.BASELINE | Graphics.LEFT);
    }

    private void drawMacd(Graphics g, int i, int maxMacd, int minMacd) {
        int numKlines = this.klines.size();
        int subDif = ((int[])((int[])this.macdSeries.elementAt(0)))[i];
        int subNextDif = subDif;
        int subDea = ((int[])((int[])this.macdSeries.elementAt(1)))[i];
        int subNextDea = subDea;
        int subMacd = ((int[])((int[])this.macdSeries.elementAt(2)))[i];
        int subNextI = i;
        if (i < numKlines - 1) {
            subNextDif = ((int[])((int[])this.macdSeries.elementAt(0)))[i + 1];
            subNextDea = ((int[])((int[])this.macdSeries.elementAt(1)))[i + 1];
            subNextI = i + 1;
        }

        int curX = this.leftX + 3 * i;
        int y1 = 0;
        int y2 = 0;
        // The histogram starts at the panel's middle row and rises for positive values, since the
        // -1 flips the screen direction. Example: indicatorHeight 68, value 20 and range 200 give
        // 68*-20/200 = -6, a 6-pixel bar upward.
        if (maxMacd == minMacd) {
            y1 = this.splitY + this.indicatorHeight / 2;
            y2 = this.splitY + this.indicatorHeight / 2;
        } else {
            y1 = this.splitY + this.indicatorHeight / 2;
            y2 = y1 + this.indicatorHeight * subMacd * -1 / (maxMacd - minMacd);
        }

        // Negative values are green; zero and positive values are red.
        if (subMacd < 0) {
            g.setColor(0, 255, 0);
        } else {
            g.setColor(255, 0, 0);
        }

        g.drawLine(curX + 1, y1, curX + 1, y2);
        g.setColor(255, 255, 255);
        y1 = 0;
        y2 = 0;
        if (maxMacd == minMacd) {
            y1 = this.indicatorHeight;
            y2 = this.indicatorHeight;
        } else {
            // The DIF and DEA lines use the same DIF-only range as the histogram.
            y1 = this.indicatorHeight - (this.indicatorHeight - (this.indicatorHeight * subDif - this.indicatorHeight * minMacd) / (maxMacd - minMacd));
            y2 = this.indicatorHeight - (this.indicatorHeight - (this.indicatorHeight * subNextDif - this.indicatorHeight * minMacd) / (maxMacd - minMacd));
        }

        g.drawLine(curX, this.bottomY - y1, this.leftX + 3 * subNextI, this.bottomY - y2);
        g.setFont(super.labelFont);
        g.drawString("DIF", this.canvasWidth / 2, this.bottomY - this.indicatorHeight + 4, Graphics.BASELINE | Graphics.LEFT);
        g.setColor(255, 255, 0);
        y1 = 0;
        y2 = 0;
        if (maxMacd == minMacd) {
            y1 = this.indicatorHeight;
            y2 = this.indicatorHeight;
        } else {
            y1 = this.indicatorHeight - (this.indicatorHeight - (this.indicatorHeight * subDea - this.indicatorHeight * minMacd) / (maxMacd - minMacd));
            y2 = this.indicatorHeight - (this.indicatorHeight - (this.indicatorHeight * subNextDea - this.indicatorHeight * minMacd) / (maxMacd - minMacd));
        }

        g.drawLine(curX, this.bottomY - y1, this.leftX + 3 * subNextI, this.bottomY - y2);
        g.drawString("MACD", this.canvasWidth / 2 + 20, this.bottomY - this.indicatorHeight + 4, Graphics.BASELINE | Graphics.LEFT);
    }

    private void drawExpma(Graphics g, int i, int maxExpma, int minExpma) {
        int numKlines = this.klines.size();
        int subExpma1Val = ((int[])((int[])this.expmaSeries.elementAt(0)))[i];
        int subNextExpma1Val = subExpma1Val;
        int subExpma2Val = ((int[])((int[])this.expmaSeries.elementAt(1)))[i];
        int subNextExpma2Val = subExpma2Val;
        int subNextI = i;
        if (i < numKlines - 1) {
            subNextExpma1Val = ((int[])((int[])this.expmaSeries.elementAt(0)))[i + 1];
            subNextExpma2Val = ((int[])((int[])this.expmaSeries.elementAt(1)))[i + 1];
            subNextI = i + 1;
        }

        int curX = this.leftX + 3 * i;
        g.setColor(255, 255, 255);
        int y = 0;
        int yPrev = 0;
        // Both EXPMA lines share one range, and the first legend sits at x = 10 instead of
        // mid-screen.
        if (maxExpma == minExpma) {
            y = this.indicatorHeight;
            yPrev = this.indicatorHeight;
        } else {
            y = this.indicatorHeight - (this.indicatorHeight - (this.indicatorHeight * subExpma1Val - this.indicatorHeight * minExpma) / (maxExpma - minExpma));
            yPrev = this.indicatorHeight - (this.indicatorHeight - (this.indicatorHeight * subNextExpma1Val - this.indicatorHeight * minExpma) / (maxExpma - minExpma));
        }

        g.drawLine(curX, this.bottomY - y, this.leftX + 3 * subNextI, this.bottomY - yPrev);
        g.setFont(super.labelFont);
        g.drawString("EXPMA1", 10, this.bottomY - this.indicatorHeight + 4, Graphics.BASELINE | Graphics.LEFT);
        g.setColor(255, 255, 0);
        y = 0;
        yPrev = 0;
        if (maxExpma == minExpma) {
            y = this.indicatorHeight;
            yPrev = this.indicatorHeight;
        } else {
            y = this.indicatorHeight - (this.indicatorHeight - (this.indicatorHeight * subExpma2Val - this.indicatorHeight * minExpma) / (maxExpma - minExpma));
            yPrev = this.indicatorHeight - (this.indicatorHeight - (this.indicatorHeight * subNextExpma2Val - this.indicatorHeight * minExpma) / (maxExpma - minExpma));
        }

        g.drawLine(curX, this.bottomY - y, this.leftX + 3 * subNextI, this.bottomY - yPrev);
        g.drawString("EXPMA2", this.canvasWidth / 2, this.bottomY - this.indicatorHeight + 4, Graphics.BASELINE | Graphics.LEFT);
    }

    private void drawWms(Graphics g, int i, int maxWms, int minWms) {
        int numKlines = this.klines.size();
        int subWms = ((int[])((int[])this.wmsSeries.elementAt(0)))[i];
        int subNextWms = subWms;
        int subNextI = i;
        if (i < numKlines - 1) {
            subNextWms = ((int[])((int[])this.wmsSeries.elementAt(0)))[i + 1];
            subNextI = i + 1;
        }

        int curX = this.leftX + 3 * i;
        g.setColor(255, 0, 255);
        int y = 0;
        int yPrev = 0;
        // Same scaling as the other panels, using the single WMS range.
        if (maxWms == minWms) {
            y = this.indicatorHeight;
            yPrev = this.indicatorHeight;
        } else {
            y = this.indicatorHeight - (this.indicatorHeight - (this.indicatorHeight * subWms - this.indicatorHeight * minWms) / (maxWms - minWms));
            yPrev = this.indicatorHeight - (this.indicatorHeight - (this.indicatorHeight * subNextWms - this.indicatorHeight * minWms) / (maxWms - minWms));
        }

        g.drawLine(curX, this.bottomY - y, this.leftX + 3 * subNextI, this.bottomY - yPrev);
        g.setFont(super.labelFont);
        g.drawString("WMS", this.canvasWidth / 2, this.bottomY - this.indicatorHeight + 4, Graphics.BASELINE | Graphics.LEFT);
    }

    /**
     * maxVolume and minVolume arrive as int casts of the long stats.
     */
    private void drawMa(Graphics g, int i, int maxVolume, int minVolume) {
        int numKlines = this.klines.size();
        int subMa5 = this.ma5[i];
        // An average below minVolume is raised to it so the current point stays inside the panel.
        // The successor's value is not clamped.
        if (subMa5 < minVolume) {
            subMa5 = minVolume;
        }

        int subNextMa5 = subMa5;
        int subMa10 = this.ma10[i];
        if (subMa10 < minVolume) {
            subMa10 = minVolume;
        }

        int subNextMa10 = subMa10;
        int subNextI = i;
        if (i < numKlines - 1) {
            subNextMa5 = this.ma5[i + 1];
            subNextMa10 = this.ma10[i + 1];
            subNextI = i + 1;
        }

        int curX = this.leftX + 3 * i;
        // Bar color follows the same open-versus-close test as the candles.
        if (((KlineBar)this.klines.elementAt(i)).open < ((KlineBar)this.klines.elementAt(i)).close) {
            g.setColor(255, 0, 0);
        } else {
            g.setColor(0, 255, 255);
        }

        // Offset of the bar top below splitY: y = indicatorHeight - indicatorHeight*(volume -
        // min)/(max - min). The largest volume fills the panel, the smallest has height 0, and a
        // flat range gives full-height bars. Example: indicatorHeight 68, range 1000..5000 and
        // volume 3000 give y = 34 and height 34.
        int y = maxVolume == minVolume ? 0 : (int)(this.indicatorHeight - (this.indicatorHeight * ((KlineBar)this.klines.elementAt(i)).volume - this.indicatorHeight * minVolume) / (maxVolume - minVolume));
        int h = this.indicatorHeight - y;
        g.drawRect(curX, this.splitY + y, 2, h);
        g.fillRect(curX, this.splitY + y, 2, h);
        g.setColor(255, 255, 0);
        int y1 = 0;
        int y2 = 0;
        if (maxVolume == minVolume) {
            y1 = this.indicatorHeight;
            y2 = this.indicatorHeight;
        } else {
            // The long cast keeps indicatorHeight times a volume difference in 64 bits before the
            // division. Example: an average of 3000 on range 1000..5000 gives 68*2000/4000 = 34
            // above bottomY.
            y1 = (int) ((long) this.indicatorHeight * (subMa5 - minVolume) / (maxVolume - minVolume));
            y2 = (int) ((long) this.indicatorHeight * (subNextMa5 - minVolume) / (maxVolume - minVolume));
        }

        g.drawLine(curX, this.bottomY - y1, this.leftX + 3 * subNextI, this.bottomY - y2);
        g.setFont(super.labelFont);
        g.drawString("MV5", this.canvasWidth / 2, this.bottomY - this.indicatorHeight + 4, Graphics.BASELINE | Graphics.LEFT);
        g.setColor(255, 0, 255);
        y1 = 0;
        y2 = 0;
        if (maxVolume == minVolume) {
            y1 = this.indicatorHeight;
            y2 = this.indicatorHeight;
        } else {
            y1 = (int) ((long) this.indicatorHeight * (subMa10 - minVolume) / (maxVolume - minVolume));
            y2 = (int) ((long) this.indicatorHeight * (subNextMa10 - minVolume) / (maxVolume - minVolume));
        }

        g.drawLine(curX, this.bottomY - y1, this.leftX + 3 * subNextI, this.bottomY - y2);
        g.drawString("MV10", this.canvasWidth / 2 + 22, this.bottomY - this.indicatorHeight + 4, Graphics.BASELINE | Graphics.LEFT);
    }
}
