/*
 * Checks OutputWriter, the thread that writes pending request bytes to the socket's output stream.
 * A request set while another is being written must go out after it and not be lost, and the
 * thread must end once its stream throws or cannot be opened. A fake StreamConnection hands out a
 * chosen OutputStream, whose write can block on latches to hold the writer mid-write.
 */
package obrano.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;

import javax.microedition.io.StreamConnection;

import org.junit.Test;

/** The outbox every request to the quote server goes through. */
public class OutputWriterTest {

	/** A socket whose output is the given stream; with none, opening it fails. */
	static StreamConnection socket(final OutputStream out) {
		return new StreamConnection() {
			public OutputStream openOutputStream() throws IOException {
				// With no stream given, opening the output throws, like a socket whose output
				// cannot be opened.
				if (out == null) {
					throw new IOException("no output");
				}
				return out;
			}

			public DataOutputStream openDataOutputStream() throws IOException {
				return new DataOutputStream(openOutputStream());
			}

			public InputStream openInputStream() throws IOException {
				throw new IOException("no input");
			}

			public DataInputStream openDataInputStream() throws IOException {
				throw new IOException("no input");
			}

			public void close() {
			}
		};
	}

	@Test
	public void requestSetWhileAnotherIsWrittenIsSentNext() throws Exception {
		final CountDownLatch writing = new CountDownLatch(1);
		final CountDownLatch written = new CountDownLatch(1);
		final ByteArrayOutputStream sent = new ByteArrayOutputStream();
		OutputWriter writer = new OutputWriter(socket(new OutputStream() {
			public void write(int b) {
			}

			// The first request is written through this array form; it signals that byte 1 is in
			// flight, then blocks until the test has queued byte 2.
			public void write(byte[] b, int off, int len) {
				writing.countDown();
				try {
					written.await();
				} catch (InterruptedException e) {
				}
				sent.write(b, off, len);
			}
		}));
		writer.start();
		writer.setPending(new byte[] { 1 });
		// Waiting here makes the second setPending land while the first write is still blocked.
		writing.await();
		writer.setPending(new byte[] { 2 });
		written.countDown();
		// Polls for up to 40 × 50 ms = 2 s for both bytes to arrive before halting the writer.
		for (int i = 0; i < 40 && sent.size() < 2; i++) {
			Thread.sleep(50);
		}
		writer.halt();
		// Both bytes, in this order, show that the second request was neither dropped nor sent
		// ahead of the first.
		assertArrayEquals(new byte[] { 1, 2 }, sent.toByteArray());
	}

	@Test
	public void writerEndsWhenItsStreamFails() throws Exception {
		OutputWriter broken = new OutputWriter(socket(new OutputStream() {
			// Every single-byte write throws, so the writer's first request meets a failed stream.
			public void write(int b) throws IOException {
				throw new IOException("connection dropped");
			}
		}));
		broken.start();
		broken.setPending(new byte[] { 1 });
		// join waits at most 3 s; isAlive then tells whether the thread ended on its own.
		broken.join(3000);
		assertFalse(broken.isAlive());

		// No request is queued here, so failing to open the stream alone has to end the thread.
		OutputWriter unopened = new OutputWriter(socket(null));
		unopened.start();
		unopened.join(3000);
		assertFalse(unopened.isAlive());
	}
}
