package obrano.net;

public class MinlinePoint {
	public int time;

	public int price;
	public long volume;

	public int reserved1;
	public int reserved2;
	public int reserved3;
}
