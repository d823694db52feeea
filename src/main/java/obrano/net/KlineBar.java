package obrano.net;

public class KlineBar {
	public int high;
	public int low;
	public int open;
	public int close;
	public long volume;

	public int time;

	/**
	 * average close of this bar and up to four bars before it
	 */
	public int movingAverage;
}
