package obrano.codec;

/**
 * The kind argument names the payload, such as "kline" or "error".
 */
public interface Callback {
    public abstract void onDone();

    public abstract void onFailure();

    public abstract void onResult(Object result, Object extra, String kind);
}
