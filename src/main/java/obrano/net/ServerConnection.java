/*
 * Single shared client that builds binary request packets and sends them through an OutputWriter,
 * while a PacketReader reads the replies. Every packet starts with a 15-byte header from
 * buildHeader or buildListHeader, followed by a command-specific body. A send made while not
 * logged in calls connect instead. connect starts a ConnectThread, which opens the socket, starts
 * reader and writer, moves the stored listener onto the reader and logs in. Results and errors
 * reach the listener through the reader when connected, otherwise through this object's own
 * CallbackThread slot, and each data request is kept in lastRequest so sendPending can send it
 * again.
 */
package obrano.net;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import obrano.codec.Callback;
import obrano.codec.CallbackThread;
import obrano.codec.Codec;
import obrano.ui.BaseScreen;
import obrano.ui.ServerForm;

public class ServerConnection extends CallbackThread {
    public static boolean enabled;
    private static String defaultStock;
    private static ServerConnection instance;
    /**
     * Results keyed by Integer period, for lastStock only. The table is replaced by an empty one
     * when a connected kline request names another stock, and cacheResult caps it at 10 entries.
     */
    private Hashtable cache;
    public Credentials state;
    public StreamConnection streamConnection;
    private ConnectThread connectThread;
    public boolean loggedIn;
    private Callback listener;
    private String lastStock;
    /**
     * request is the packet being built; lastRequest is the most recent data packet, kept for
     * sendPending.
     */
    private byte[] request;
    byte[] header;
    byte[] lastRequest;
    PacketReader reader;
    OutputWriter writer;

    static {
        // Starts as a prefixed code; getStockCode strips the prefix.
        ServerConnection.defaultStock = "SH000001";
        ServerConnection.enabled = false;
    }

    public ServerConnection() {
        this.streamConnection = null;
        this.reader = null;
        this.writer = null;
        this.request = null;
        this.header = null;
        this.lastRequest = null;
        this.loggedIn = false;
        this.lastStock = null;
        this.cache = new Hashtable();
        this.listener = null;
        this.state = new Credentials();
        this.connectThread = null;
    }

    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static ServerConnection getInstance() {
        if (ServerConnection.instance == null) {
            ServerConnection.instance = new ServerConnection();
        }
        return ServerConnection.instance;
    }

    /**
     * Halts the reader, then the writer, then closes the socket. If any of them is null, the
     * exception skips the remaining steps and is only printed.
     */
    public void close() {
        try {
            this.reader.halt();
            this.writer.halt();
            this.streamConnection.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the address saved by ServerForm, or a built-in host when that is null or empty, always
     * with the same fixed port, as a socket: URL for Connector.
     */
    public String buildUrl() {
        String host = ServerForm.getInstance().loadServerAddress();
        if ((host == null) || (host.length() == 0)) {
            host = "203.0.113.9";
        }
        return new StringBuffer("socket://").append(host).append(":9002").toString();
    }

    /**
     * Connected here means logged in: the flag that setLoggedIn sets, which a failed connect or
     * login resets to false.
     */
    public boolean isConnected() {
        try {
            if (this.loggedIn) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public void connect() {
        // A connect already running is left to finish, so repeated sends while offline start only
        // one ConnectThread.
        if ((this.connectThread != null) && (this.connectThread.isAlive())) {
            return;
        }
        try {
            // The old reader, writer and socket are stopped before a new connection replaces them.
            if (this.reader != null) {
                this.reader.halt();
                this.reader = null;
            }
            if (this.writer != null) {
                this.writer.halt();
                this.writer = null;
            }
            if (this.streamConnection != null) {
                this.streamConnection.close();
            }
            this.connectThread = new ConnectThread(this.buildUrl());
            this.connectThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues lastRequest again when connected, or starts a connect otherwise; nothing is sent if
     * no data request has been built yet.
     */
    public void sendPending() {
        if (this.isConnected()) {
            if ((this.writer != null) && (this.lastRequest != null)) {
                this.writer.setPending(this.lastRequest);
            }
        } else {
            this.connect();
        }
    }

    /**
     * The body is 17 bytes: an 8-byte code, a 1-byte kind, count + 5, then period. A result cached
     * for the same stock and period goes to the listener's holder with no network round trip.
     */
    public void sendKlineRequest(String stockCode, int period, byte kind, int count) {
        // A cached result is used only when the stock equals lastStock and a result for this
        // period was stored. It goes to the reader when connected, otherwise to this object's
        // slot, and no packet is sent.
        if (stockCode.equals(this.lastStock) && (this.cache.get(new Integer(period)) != null)) {
            if ((this.reader != null) && (this.isConnected())) {
                this.reader.notify(this.cache.get(new Integer(period)), "kline");
            } else {
                this.notifyCallback(this.cache.get(new Integer(period)), null, "kline");
            }
        } else {
            this.request = new byte[32];
            this.header = this.buildHeader(ProtocolConstants.TYPE_KLINE);
            System.arraycopy(this.header, 0, this.request, 0, this.header.length);
            int offset = Codec.writeFixedString(this.request, ProtocolConstants.HEADER_SIZE, stockCode, 8);
            this.request[offset++] = kind;
            int next = Codec.writeInt(this.request, offset, (count + 5));
            Codec.writeInt(this.request, next, period);
            this.lastRequest = this.request;
            // lastStock and the cache are switched only when the packet is actually queued, so
            // while offline a later call for the same stock still builds a fresh request.
            if (this.isConnected()) {
                if (!stockCode.equals(this.lastStock)) {
                    this.lastStock = stockCode;
                    this.cache = new Hashtable();
                }
                this.writer.setPending(this.request);
            } else {
                this.connect();
            }
        }
    }

    /**
     * Header-only packet, with a body length of 0 and a total of 15.
     */
    public void sendIndexRequest() {
        this.request = new byte[ProtocolConstants.HEADER_SIZE];
        this.header = this.buildHeader(ProtocolConstants.TYPE_INDEX);
        System.arraycopy(this.header, 0, this.request, 0, this.header.length);
        this.lastRequest = this.request;
        if (this.isConnected()) {
            this.writer.setPending(this.request);
        } else {
            this.connect();
        }
    }

    /**
     * Sends a 51-byte packet: the header plus a 36-byte body from the stored credentials. It goes
     * straight to the writer, skipping the connection check, and leaves lastRequest untouched so
     * sendPending still repeats the last data request.
     */
    public void login() {
        try {
            this.request = new byte[51];
            this.header = this.buildHeader(ProtocolConstants.TYPE_LOGIN);
            System.arraycopy(this.header, 0, this.request, 0, this.header.length);
            int offset = ProtocolConstants.HEADER_SIZE;
            // fall back to a default login when no credentials are stored
            if (!this.state.writeAuth(this.request, offset)) {
                // Default body: a fixed 4-byte id and two blank 16-byte fields, 36 bytes in all.
                int next = Codec.writeFixedString(this.request, offset, "X101", 4);
                int last = Codec.writeFixedString(this.request, next, " ", 16);
                Codec.writeFixedString(this.request, last, " ", 16);
            }
            this.writer.setPending(this.request);
        } catch (Exception e) {
            // A failure, such as no writer yet, leaves the session marked as not logged in.
            this.loggedIn = false;
        }
    }

    /**
     * The body is three ints, 12 bytes; each writeInt returns the offset for the next.
     */
    public void sendRankingRequest(int first, int second, int third) {
        this.request = new byte[27];
        this.header = this.buildHeader(ProtocolConstants.TYPE_RANKING);
        System.arraycopy(this.header, 0, this.request, 0, this.header.length);
        int offset = Codec.writeInt(this.request, Codec.writeInt(this.request, ProtocolConstants.HEADER_SIZE, first), second);
        Codec.writeInt(this.request, offset, third);
        this.lastRequest = this.request;
        if (this.isConnected()) {
            this.writer.setPending(this.request);
        } else {
            this.connect();
        }
    }

    /**
     * The body is the stock code as an 8-byte space-padded field.
     */
    public void sendMinlineRequest(String stockCode) {
        this.request = new byte[23];
        this.header = this.buildHeader(ProtocolConstants.TYPE_MINLINE);
        System.arraycopy(this.header, 0, this.request, 0, this.header.length);
        Codec.writeFixedString(this.request, ProtocolConstants.HEADER_SIZE, stockCode, 8);
        this.lastRequest = this.request;
        if (this.isConnected()) {
            this.writer.setPending(this.request);
        } else {
            this.connect();
        }
    }

    /**
     * Same layout as sendMinlineRequest, under command 33.
     */
    public void sendQuoteRequest(String stockCode) {
        this.request = new byte[23];
        this.header = this.buildHeader(ProtocolConstants.TYPE_QUOTE);
        System.arraycopy(this.header, 0, this.request, 0, this.header.length);
        Codec.writeFixedString(this.request, ProtocolConstants.HEADER_SIZE, stockCode, 8);
        this.lastRequest = this.request;
        if (this.isConnected()) {
            this.writer.setPending(this.request);
        } else {
            this.connect();
        }
    }

    /**
     * The 4-byte body stays all zero.
     */
    public void sendNewsChannelRequest() {
        this.request = new byte[19];
        this.header = this.buildHeader(ProtocolConstants.TYPE_NCL);
        System.arraycopy(this.header, 0, this.request, 0, this.header.length);
        this.lastRequest = this.request;
        if (this.isConnected()) {
            this.writer.setPending(this.request);
        } else {
            this.connect();
        }
    }

    /**
     * Used for packets whose size depends on their content. totalLength comes from the caller, and
     * the body length is filled in only for TYPE_MULTI_PRICE; any other command gets 0.
     */
    private byte[] buildListHeader(byte command, short totalLength) {
        byte[] bytes = new byte[ProtocolConstants.HEADER_SIZE];
        int bodyLength = 0;
        switch (command) {
            case ProtocolConstants.TYPE_MULTI_PRICE:
                bodyLength = (totalLength - ProtocolConstants.HEADER_SIZE);
                break;
        }
        int offset = Codec.writeShort(bytes, 0, totalLength);
        bytes[offset++] = command;
        Codec.writeInt(bytes, Codec.writeInt(bytes, Codec.writeInt(bytes, offset, 0), bodyLength), 0);
        return bytes;
    }

    /**
     * Looks up fixed total and body lengths per command, where each total is the body plus 15. An
     * unlisted command gets 0 for both.
     */
    private byte[] buildHeader(byte command) {
        byte[] bytes = new byte[ProtocolConstants.HEADER_SIZE];
        int totalLength = 0;
        int bodyLength = 0;
        switch (command) {
            case ProtocolConstants.TYPE_LOGIN:
                bodyLength = 36;
                totalLength = 51;
                break;
            case ProtocolConstants.TYPE_MINLINE:
                bodyLength = 8;
                totalLength = 23;
                break;
            case ProtocolConstants.TYPE_KLINE:
                bodyLength = 17;
                totalLength = 32;
                break;
            case ProtocolConstants.TYPE_INDEX:
                bodyLength = 0;
                totalLength = 15;
                break;
            case ProtocolConstants.TYPE_NCL:
                bodyLength = 4;
                totalLength = 19;
                break;
            case ProtocolConstants.TYPE_NCG:
                bodyLength = 6;
                totalLength = 21;
                break;
            case ProtocolConstants.TYPE_NTL:
                bodyLength = 12;
                totalLength = 27;
                break;
            case ProtocolConstants.TYPE_NCT:
                bodyLength = 8;
                totalLength = 23;
                break;
            case ProtocolConstants.TYPE_RANKING:
                bodyLength = 12;
                totalLength = 27;
                break;
            case ProtocolConstants.TYPE_FEE:
                bodyLength = 12;
                totalLength = 27;
                break;
            case ProtocolConstants.TYPE_QUOTE:
                bodyLength = 8;
                totalLength = 23;
                break;
        }
        // Header layout is a 2-byte total length, a 1-byte command, then three ints of which only
        // the middle one, the body length, is nonzero: 15 bytes in all.
        int offset = Codec.writeShort(bytes, 0, (short) totalLength);
        bytes[offset++] = command;
        Codec.writeInt(bytes, Codec.writeInt(bytes, Codec.writeInt(bytes, offset, 0), bodyLength), 0);
        return bytes;
    }

    /**
     * The body is 6 bytes: the channel code, then two zero shorts.
     */
    public void sendCategoryRequest(QuoteRequest channel) {
        this.request = new byte[21];
        this.header = this.buildHeader(ProtocolConstants.TYPE_NCG);
        System.arraycopy(this.header, 0, this.request, 0, this.header.length);
        int offset = ProtocolConstants.HEADER_SIZE;
        Codec.writeShort(this.request, offset, channel.code);
        offset += 2;
        Codec.writeShort(this.request, offset, (short) 0);
        offset += 2;
        Codec.writeShort(this.request, offset, (short) 0);
        this.lastRequest = this.request;
        if (this.isConnected()) {
            this.writer.setPending(this.request);
        } else {
            this.connect();
        }
    }

    /**
     * The body is 12 bytes: the item's type and index as shorts, then the ints 10 and 0.
     */
    public void sendHeadlineRequest(NcgItem item) {
        this.request = new byte[27];
        this.header = this.buildHeader(ProtocolConstants.TYPE_NTL);
        System.arraycopy(this.header, 0, this.request, 0, this.header.length);
        int offset = ProtocolConstants.HEADER_SIZE;
        Codec.writeShort(this.request, offset, item.type);
        offset += 2;
        Codec.writeShort(this.request, offset, item.index);
        offset += 2;
        Codec.writeInt(this.request, offset, 10);
        offset += 4;
        Codec.writeInt(this.request, offset, 0);
        this.lastRequest = this.request;
        if (this.isConnected()) {
            this.writer.setPending(this.request);
        } else {
            this.connect();
        }
    }

    /**
     * The body is 8 bytes: the article id, then 200.
     */
    public void sendArticleRequest(TradeOrder headline) {
        this.request = new byte[23];
        this.header = this.buildHeader(ProtocolConstants.TYPE_NCT);
        System.arraycopy(this.header, 0, this.request, 0, this.header.length);
        int offset = ProtocolConstants.HEADER_SIZE;
        Codec.writeInt(this.request, offset, headline.articleId);
        offset += 4;
        Codec.writeInt(this.request, offset, 200);
        this.lastRequest = this.request;
        if (this.isConnected()) {
            this.writer.setPending(this.request);
        } else {
            this.connect();
        }
    }

    /**
     * Sends command 30 in a 27-byte packet whose body is left all zero.
     */
    public void sendStatusRequest() {
        this.request = new byte[27];
        this.header = this.buildHeader((byte) 30);
        System.arraycopy(this.header, 0, this.request, 0, this.header.length);
        this.lastRequest = this.request;
        if (this.isConnected()) {
            this.writer.setPending(this.request);
        } else {
            this.connect();
        }
        return;
    }

    /**
     * Layout: a 4-byte code count, 4 zero bytes, then one 8-byte padded field per code. Three
     * codes give (3 + 1) * 8 + 15 = 47 bytes. The total is kept in a short, so the layout holds
     * for at most 4093 codes.
     */
    public void sendStockList(Vector stockCodes) {
        short totalLength = (short) ((stockCodes.size() + 1) * 8 + ProtocolConstants.HEADER_SIZE);
        this.request = new byte[totalLength];
        this.header = this.buildListHeader(ProtocolConstants.TYPE_MULTI_PRICE, totalLength);
        System.arraycopy(this.header, 0, this.request, 0, this.header.length);
        int offset = Codec.writeInt(this.request, ProtocolConstants.HEADER_SIZE, stockCodes.size());
        // Skips 4 bytes, which are left zero.
        offset = (offset + 4);
        int index = 0;
        while (index < stockCodes.size()) {
            offset = Codec.writeFixedString(this.request, offset, ((String) stockCodes.elementAt(index)), 8);
            index++;
        }
        this.lastRequest = this.request;
        if (this.isConnected()) {
            this.writer.setPending(this.request);
        } else {
            this.connect();
        }
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    /**
     * When connected, the reader gets the listener at once. Otherwise this holder takes it. Either
     * way it is kept so the connect thread can hand it to the next reader.
     */
    public void setListener(Callback listener) {
        if ((this.reader != null) && (this.isConnected())) {
            this.reader.setCallback(listener);
        } else {
            this.setCallback(listener);
        }
        this.listener = listener;
    }

    /**
     * Clears the reader's slot whenever a reader exists, connected or not, and otherwise this
     * object's own. The stored listener field is kept, so the next ConnectThread attaches it
     * again.
     */
    public void removeListener(Callback listener) {
        if (this.reader == null) {
            this.clearCallback(listener);
        } else {
            this.reader.clearCallback(listener);
        }
    }

    /**
     * notifyCallback drops the callback after one delivery, so the listener gets this error at
     * most once and must be set again for further results.
     */
    public void reportError(String message) {
        if ((this.reader != null) && (this.isConnected())) {
            this.reader.notifyCallback(message, null, "error");
        } else {
            this.notifyCallback(message, null, "error");
        }
    }

    public static void setDefaultStock(String stock) {
        ServerConnection.defaultStock = stock;
    }

    /**
     * Strips a leading "SH" or "SZ", so "SH000001" gives "000001"; any other value is returned as
     * is.
     */
    public static String getStockCode() {
        if ((!ServerConnection.defaultStock.startsWith("SH")) && (!ServerConnection.defaultStock.startsWith("SZ"))) {
            return ServerConnection.defaultStock;
        }
        return ServerConnection.defaultStock.substring(2, ServerConnection.defaultStock.length());
    }

    public static String getDefaultStock() {
        return ServerConnection.defaultStock;
    }

    /**
     * Keeps the first result stored per period and ignores later ones. Once 10 periods are held,
     * new ones are dropped until sendKlineRequest replaces the table.
     */
    public void cacheResult(int period, Vector result) {
        if ((this.cache.size() < 10) && (!this.cache.containsKey(new Integer(period)))) {
            this.cache.put(new Integer(period), result);
        }
    }

    /**
     * Opens the connection off the caller's thread and logs in; on any failure it tears everything
     * down and reports an error.
     */
    class ConnectThread extends Thread {
        String address;

        public ConnectThread(String address) {
            this.address = "";
            this.address = address;
        }

        public void run() {
            try {
                // The listener must be a BaseScreen, whose loadingText shows progress. A null or
                // other listener throws, which lands in the failure path.
                System.out.println("&&&&&&enter connect!".concat(this.address));
                ((BaseScreen) ServerConnection.this.listener).loadingText = "\u8fde\u63a5\u670d\u52a1\u5668!";
                // Mode 3 is Connector.READ_WRITE; the one stream connection feeds both reader and
                // writer.
                ServerConnection.this.streamConnection = ((StreamConnection) Connector.open(this.address, 3));
                ServerConnection.this.reader = new PacketReader(ServerConnection.this.streamConnection);
                ServerConnection.this.writer = new OutputWriter(ServerConnection.this.streamConnection);
                ServerConnection.this.reader.start();
                ServerConnection.this.writer.start();
                // The listener is moved onto the new reader so replies reach it.
                ServerConnection.this.reader.setCallback(ServerConnection.this.listener);
                ((BaseScreen) ServerConnection.this.listener).loadingText = "\u767b\u5f55\u670d\u52a1\u5668!";
                // login runs only after the writer exists, since it queues its packet on the
                // writer.
                ServerConnection.getInstance().login();
                ((BaseScreen) ServerConnection.this.listener).loadingText = "\u63a5\u6536\u6570\u636e\u4e2d!";
            } catch (Exception e) {
                System.out.println(new StringBuffer("******Connecting Server ").append(this.address).append(" failed!").toString());
                // Failure path: marks the session not logged in, halts and drops reader and
                // writer, and closes and nulls the socket. It then reports the error, which goes
                // to this object's own slot because the reader is null.
                ServerConnection.this.loggedIn = false;
                if (ServerConnection.this.reader != null) {
                    ServerConnection.this.reader.halt();
                    ServerConnection.this.reader = null;
                }
                if (ServerConnection.this.writer != null) {
                    ServerConnection.this.writer.halt();
                    ServerConnection.this.writer = null;
                }
                if (ServerConnection.this.streamConnection != null) {
                    try {
                        ServerConnection.this.streamConnection.close();
                    } catch (Exception closeError) {
                    }
                    ServerConnection.this.streamConnection = null;
                }
                ServerConnection.this.reportError("\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25!");
            }
        }
    }
}
