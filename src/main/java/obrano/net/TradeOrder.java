package obrano.net;

/**
 * Only articleId goes on the wire, in sendArticleRequest.
 */
public class TradeOrder {
    public short flags;
    public short level;
    public String title;
    public int articleId;
}
