package obrano.net;

/**
 * Only code goes on the wire, as a two-byte field in sendCategoryRequest.
 */
public class QuoteRequest {
    public short code;
    public String label;

    public QuoteRequest() {
    }
}
