package obrano.net;

public class IndexQuote {
	public String name;
	public String code;
	public int amount; // 总成交金额
	public int volume; // 总成交量
	public int price; // 当前价
	public int preClose; // 昨收
	public int open; // 今开
	public int low; // 最低
	public int high; // 最高
	public int changeAmount; // 涨跌
	public int changePercent; // 涨跌幅%
}
