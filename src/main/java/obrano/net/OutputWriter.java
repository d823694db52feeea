/*
 * Background thread that sends queued byte arrays over a stream connection. Callers drop an array
 * in with setPending, and run takes it, writes and flushes it, then sleeps 500 ms before polling
 * again. The slot holds one array, so a second setPending before the next poll replaces the first
 * and only the newer one is sent. Calling halt, or any write failure, ends the loop; after a
 * failure the stream is closed.
 */
package obrano.net;

import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

public class OutputWriter extends Thread {
    OutputStream output;
    byte[] pending;
    volatile boolean running;

    public OutputWriter(StreamConnection connection) {
        this.output = null;
        this.pending = null;
        this.running = true;
        try {
            this.output = connection.openOutputStream();
        } catch (Exception e) {
            e.printStackTrace();
            // If the stream cannot be opened, run exits without writing.
            this.running = false;
        }
    }

    public void halt() {
        this.running = false;
    }

    public synchronized void setPending(byte[] data) {
        this.pending = data;
    }

    public synchronized byte[] takePending() {
        byte[] data = this.pending;
        this.pending = null;
        return data;
    }

    public void run() {
        while (this.running) {
            try {
                byte[] data = this.takePending();
                if (data != null) {
                    this.output.write(data);
                    this.output.flush();
                }
                System.gc();
                Thread.sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    this.output.close();
                } catch (Exception closeError) {
                }
                this.running = false;
                System.gc();
            }
        }
    }
}
