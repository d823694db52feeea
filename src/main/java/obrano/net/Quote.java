/*
 * Plain holder of a stock's code, name, price, quantity and time.
 */
package obrano.net;

public class Quote {
    public String code;
    public String name;
    public int price;
    public int quantity;
    public int time;

    public Quote() {
    }
}
