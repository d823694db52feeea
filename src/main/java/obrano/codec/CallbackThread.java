/*
 * Holds at most one Callback; notifyCallback delivers one result to it and then drops it, so each
 * setCallback yields a single delivery.
 */
package obrano.codec;

public class CallbackThread extends Thread {
    Callback callback;

    public CallbackThread() {
        this.callback = null;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * The argument is ignored; whatever callback is held is cleared.
     */
    public void clearCallback(Callback callback) {
        this.callback = null;
    }

    public void notifyCallback(Object result, Object extra, String kind) {
        if (this.callback != null) {
            this.callback.onResult(result, extra, kind);
        }
        this.callback = null;
    }
}
