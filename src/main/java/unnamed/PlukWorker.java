/*
 * Runs a whole session on an InterruptibleThread started by the constructor: it opens a session
 * through the pluk channel, turns the session parameters into byte limits, feeds recorder chunks
 * into NativeCore, then posts the kept buffers to the upload path and sets the future with the
 * answer. protect is volatile because startPluking sets it from another thread while the loop
 * reads it after every chunk. stop cancels the future, and cancel(true) calls interruptTask to
 * interrupt that thread.
 */
package unnamed;

import com.google.common.util.concurrent.AbstractFuture;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import net.pridano.android.PlukApplication;
import net.pridano.android.svc.PlukService.PlukException;
import net.pridano.arcanum.c.AudioChunk;
import net.pridano.arcanum.c.Buffer;
import net.pridano.arcanum.c.NativeCore;
import net.pridano.arn.rest.ApplicationException;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * One pluk session, started at once on its own thread. While only listening it keeps a recent window
 * of audio; once pluking it records the sample, uploads it and completes with the server's match. It
 * completes with null when the listening time ends before a pluk starts.
 */
public final class PlukWorker extends AbstractFuture<MatchedData> implements Runnable {
    private final PlukApplication app;
    private final Thread thread;
    private volatile boolean protect;

    public PlukWorker(PlukApplication app, boolean protect) {
        this.app = app;
        this.protect = protect;
        this.thread = new InterruptibleThread(this, "PlukWorker");
        this.thread.start();
    }

    /** Keeps the audio heard so far and goes on to record and send the sample. */
    public void startPluking() {
        protect = true;
    }

    /** Stops recording and any request under way; the future ends cancelled. */
    public void stop() {
        cancel(true);
    }

    @Override
    protected void interruptTask() {
        thread.interrupt();
    }

    @Override
    public void run() {
        // Every failure, including unchecked ones, ends the future exceptionally instead of
        // leaving it pending.
        try {
            set(pluk());
        } catch (Throwable e) {
            setException(e);
        }
    }

    private MatchedData pluk() throws IOException, ApplicationException, InterruptedException, PlukException {
        ClientRequest request = new ClientRequest();
        request.uid = app.getUid();
        request.client = app.getAppAgent();
        request.location = app.getLocationTracker().toLocationInfo();
        SessionInfo session = app.getPlukChannel().execute(request);

        Map<String, String> parameters = parse(session.parameters);
        int rate = Integer.parseInt(parameters.get("rate"));
        // A missing parameter makes parsing throw and fails the future. Example: rate 16000 and
        // window 5000 give 5000 * 16000 / 1000 * 2 = 160000 bytes.
        long window = bytesOf(parameters.get("window"), rate);
        long sample = bytesOf(parameters.get("sample"), rate);
        long listen = bytesOf(parameters.get("listen"), rate);

        NativeCore core = new NativeCore(session.session);
        AudioRecorder recorder = new AudioRecorder(app, NativeCore.chunkSize);
        final List<Buffer> buffers;
        try {
            if (!core.open()) {
                throw new PlukException("Unable to open the audio core");
            }
            long heard = 0;
            while (true) {
                // The 100 ms timeout lets the loop notice a recorder that has finished without
                // more chunks instead of blocking forever.
                AudioChunk chunk = recorder.chunkQueue.poll(100, TimeUnit.MILLISECONDS);
                if (chunk == null) {
                    if (recorder.isDone()) {
                        throw recorderFailure(recorder);
                    }
                    continue;
                }
                core.write(chunk);
                heard += 2 * chunk.data.length;

                List<Buffer> kept = core.getBuffers();
                if (protect) {
                    if (Buffer.totalLength(kept) >= sample) {
                        break;
                    }
                } else if (heard >= listen) {
                    return null;
                } else {
                    // Only the most recent window is kept while listening
                    while (kept.size() > 1 && Buffer.totalLength(kept) - kept.get(0).length >= window) {
                        core.recycle(Collections.singletonList(kept.remove(0)));
                    }
                }
            }
            // The list is copied after closing so the upload holds the core's final buffers; close
            // runs again in finally, so a second close must do no harm.
            core.close();
            buffers = new ArrayList<Buffer>(core.getBuffers());
        } finally {
            // The recorder is cancelled and the core closed on every exit, including the null
            // return.
            recorder.cancelTask();
            core.close();
        }

        try {
            return ApiChannel.post(app, parameters.get("upload"), new AudioEntity(buffers), MatchedData.class);
        } finally {
            // The buffers go back to the core and it is reset whether or not the upload succeeds.
            core.recycle(buffers);
            core.reset();
        }
    }

    /**
     * Called once the recorder is done, so get does not block: a normal end becomes "Recorder
     * stopped", a PlukException cause passes through, and any other cause is wrapped.
     */
    private static PlukException recorderFailure(AudioRecorder recorder) throws InterruptedException {
        try {
            recorder.get();
            return new PlukException("Recorder stopped");
        } catch (ExecutionException e) {
            return e.getCause() instanceof PlukException ? (PlukException) e.getCause()
                    : new PlukException("Recorder failed", e.getCause());
        }
    }

    private static long bytesOf(String millis, int rate) {
        // 16-bit mono samples
        return Long.parseLong(millis) * rate / 1000 * 2;
    }

    /**
     * Pairs without = or with an empty name are skipped, values are not decoded, and a repeated
     * name keeps its last value; "rate=16000&x" gives only rate mapped to 16000.
     */
    private static Map<String, String> parse(String parameters) {
        Map<String, String> result = new HashMap<String, String>();
        for (String pair : parameters.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                result.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return result;
    }

    /** The recorded sample as a request body, written straight from the buffers. */
    private static final class AudioEntity extends AbstractHttpEntity {
        private final List<Buffer> buffers;

        AudioEntity(List<Buffer> buffers) {
            this.buffers = buffers;
            setContentType("application/octet-stream");
        }

        /**
         * Declared repeatable and not streaming so the client may write it more than once; the
         * body goes out through writeTo, since getContent is unsupported.
         */
        @Override
        public boolean isRepeatable() {
            return true;
        }

        @Override
        public long getContentLength() {
            return Buffer.totalLength(buffers);
        }

        @Override
        public InputStream getContent() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void writeTo(OutputStream out) throws IOException {
            Buffer.writeAll(buffers, out);
        }

        @Override
        public boolean isStreaming() {
            return false;
        }
    }
}
