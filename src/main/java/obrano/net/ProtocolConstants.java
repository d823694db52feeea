/*
 * Shared protocol values: packet type codes that PacketReader.dispatch matches against header byte
 * 2, the string keys under which decoded results reach callbacks, and framing sizes. Interface
 * fields are implicitly public static final, which lets the type codes serve as switch case
 * labels.
 */
package obrano.net;

public interface ProtocolConstants {
	// PacketType
	public static byte TYPE_LOGIN = 0x00;
	public static byte TYPE_QUOTE = 0x21;
	public static byte TYPE_MINLINE = 0x03;
	public static byte TYPE_KLINE = 0x05;
	public static byte TYPE_INDEX = 0x0c;
	public static byte TYPE_NCL = 0x0f;
	public static byte TYPE_NCG = 0x10;
	public static byte TYPE_NTL = 0x11;
	public static byte TYPE_NCT = 0x12;
	public static byte TYPE_RANKING = 0x17;
	public static byte TYPE_FEE = 0x1e;
	public static byte TYPE_MULTI_PRICE = 0x1f;

	//local notification message key
	public static String RANKING_KEY = "paiming";
	public static String PHONE_KEY = "phone";
	public static String PASS_KEY = "pass";
	public static String INDEX_KEY = "index";
	public static String KLINE_KEY = "kline";
	public static String MINLINE_KEY = "minline";
	public static String QUOTE_KEY = "quote";
	public static String NEWS_KEY = "news";
	public static String NCL_KEY = "ncl";
	public static String NCG_KEY = "ncg";
	public static String NTL_KEY = "ntl";
	public static String NCT_KEY = "nct";
	public static String ERROR_KEY = "error";
	public static String MULTI_PRICE_KEY = "MultiPrice";
	public static String FEE_KEY = "fee";
	public static String FEE_OK_KEY = "FeeOK";
	public static String FEE_FAIL_KEY = "FeeFail";
	public static String ADD_KEY = "add";
	

	/**
	 * Bodies longer than MAX_PACKET_SIZE - HEADER_SIZE (1009) arrive as several segments, each
	 * with its own header.
	 */
	public static int MAX_PACKET_SIZE = 1024;
	/**
	 * Layout as read by PacketReader: a segment-length short at 0, the packet type at 2, and the
	 * full body-length int at 7.
	 */
	public static int HEADER_SIZE = 15; // stock packet header size
	/**
	 * Six 4-byte ints: time, high, low, open, close, volume.
	 */
	public static int KLINE_RECORD_SIZE = 24; // each record size in a kline packet

	public static String MSG_TEXT_1 = "\u00c1\u00ac\u00bd\u00d3\u00b7\u00fe\u00ce\u00f1\u00c6\u00f7\u00ca\u00a7\u00b0\u00dc!";
	public static String MSG_TEXT_2 = "\u00b5\u00c7\u00c2\u00bc\u00ca\u00a7\u00b0\u00dc!";
	/**
	 * MSG_TEXT_3 is the same text PacketReader sends inline with ERROR_KEY on timeouts and parse
	 * failures; MSG_TEXT_4 matches the text sent for empty kline and minline packets.
	 */
	public static String MSG_TEXT_3 = "\u00bd\u00d3\u00ca\u00d5\u00ca\u00fd\u00be\u00dd\u00ca\u00a7\u00b0\u00dc!";
	public static String MSG_TEXT_4 = "\u00ce\u00de\u00b4\u00cb\u00b9\u00c9\u00c6\u00b1\u00ca\u00fd\u00be\u00dd!";

	// default value
	public static int NONE = 0;
	public static int VALUE_ONE = 1;
	public static int VALUE_TWO = 2;
	public static int VALUE_THREE = 3;

	public static String MARKET_SH = "SH";
	public static String MARKET_SZ = "SZ";

}
