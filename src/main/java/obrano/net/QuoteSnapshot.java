/*
 * Holds one quote decoded by PacketReader.parseQuote, where prices are wire values divided by 10
 * and order-book volumes are multiplied by 100.
 */
package obrano.net;

public class QuoteSnapshot {
	public String code;
	public String name;
	public String market;

	/**
	 * 今开
	 */
	public int open;

	/**
	 * 当前价
	 */
	public int lastPrice;
	public int high;
	public int low;

	/**
	 * 总成交量
	 */
	public long volume;

	/**
	 * 涨跌%
	 */
	public int changePercent;

	/**
	 * 昨收
	 */
	public int prevClose;

	/**
	 * 买1～5
	 */
	public int[] buyPrices = null;

	/**
	 * 卖1～5
	 */
	public int[] sellPrices = null;

	/**
	 * 买1～5
	 */
	public int[] buyVolumes = null;

	/**
	 * 卖1～5
	 */
	public int[] sellVolumes = null;

	/**
	 * Five slots per side; parseQuote fills levels 0-2 first and levels 3-4 from the body's tail.
	 */
	public QuoteSnapshot() {
		buyPrices = new int[5];
		sellPrices = new int[5];
		buyVolumes = new int[5];
		sellVolumes = new int[5];
	}
}
