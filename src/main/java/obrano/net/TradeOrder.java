package obrano.net;

/**
 * Only volume goes on the wire, in sendVolumeRequest.
 */
public class TradeOrder {
    public short flags;
    public short level;
    public String title;
    public int volume;
}
