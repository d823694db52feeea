package obrano.net;

/**
 * Only code goes on the wire, as a two-byte field in sendOrder.
 */
public class QuoteRequest {
    public short code;
    public String label;

    public QuoteRequest() {
    }
}
