/*
 * Listener contract; onResult receives a result, an extra object and a kind string.
 */
package obrano.codec;

public interface Callback {
    public abstract void sendRequest();

    public abstract void activate();

    public abstract void onResult(Object result, Object extra, String kind);
}
