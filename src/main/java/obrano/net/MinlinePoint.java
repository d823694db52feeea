/*
 * One intraday sample; parseMinline sets only time, price and volume.
 */
package obrano.net;

public class MinlinePoint {
	public int time;

	public int price;
	public long volume;

	public int x;
	public int priceY;
	public int volumeY;
}
