/*
 * Records mono 16-bit PCM on a worker thread into a ring of 24 reusable AudioChunk buffers and
 * passes each filled chunk on through a bounded queue. The constructor starts from the stored
 * AudioMode and falls back to later modes until openMode gets an initialized AudioRecord.
 * recordLoop then fills chunks, and whenever one chunk takes too long to read it switches to the
 * next mode in the same way. Half-rate modes read half as many samples and double each one. On
 * exit the device is released and the working mode is saved to the application.
 */
package unnamed;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import net.pridano.android.PlukApplication;
import net.pridano.android.svc.PlukService;
import net.pridano.arcanum.c.AudioChunk;

public final class AudioRecorder extends ThreadedTask {

    private final PlukApplication app;
    /**
     * This is the time budget for reading one chunk: 1.75 times the audio the chunk holds at 44100
     * Hz, computed with integer division. For chunkSize 4410, 4410*1000/44100 = 100, and
     * 100*175/100 = 175 ms.
     */
    private final long maxReadMillis;
    final BlockingQueue<AudioChunk> chunkQueue;
    private final AudioChunk[] chunks;
    private final int chunkSize;
    private final int bufferFrames;

    private int readSize;
    private AudioRecord audioRecord;
    private AudioMode mode;

    @Override
    protected final Object compute() throws InterruptedException, PlukService.PlukException {
        return this.recordLoop();
    }

    public AudioRecorder(PlukApplication app, int chunkSize) throws PlukService.PlukException {
        super("AudioReader");
        if (chunkSize <= 0) {
            throw new IllegalArgumentException();
        } else {
            this.app = app;
            this.chunkSize = chunkSize;
            // The device buffer is requested to hold five chunks; openMode doubles this count to
            // get bytes, since each 16-bit mono frame is two bytes.
            this.bufferFrames = chunkSize * 5;
            this.maxReadMillis = chunkSize * 1000 / 44100 * 175 / 100;
            // At most 22 of the 24 chunks are ever queued, so the chunk refilled next is never
            // still in the queue. After chunk p is offered, the queue holds at most p-21 to p, and
            // p+1 is 23 places back.
            this.chunkQueue = new ArrayBlockingQueue<>(22);
            this.chunks = new AudioChunk[24];

            for (int i = 0; i < this.chunks.length; ++i) {
                this.chunks[i] = new AudioChunk(chunkSize);
            }

            this.mode = this.app.getAudioMode();

            // Fall back through the modes until one opens.
            while (!this.openMode(this.mode)) {
                this.mode = this.mode.next();
                if (this.mode == null) {
                    throw new PlukService.PlukException("Unable to open AudioRecord");
                }
            }

            this.start();
        }
    }

    /**
     * The field is cleared after release, so openMode and the final cleanup can both call this
     * again without harm.
     */
    private void releaseRecord() {
        if (this.audioRecord != null) {
            // Stop only while recording, but always release.
            if (this.audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                this.audioRecord.stop();
            }

            this.audioRecord.release();
            this.audioRecord = null;
        }
    }

    /**
     * On success this returns true with audioRecord set to the new device. On failure it returns
     * false with no device held, because any earlier device is released first.
     */
    private boolean openMode(AudioMode mode) {
        this.releaseRecord();
        int rate = !mode.halfRate ? 44100 : 22050;
        // A non-positive result means this rate is not supported.
        int minBuf = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (minBuf <= 0) {
            Log.d(PlukService.getLogTag(), "Mode " + mode + " is not supported by AudioRecord: " + minBuf);
            return false;
        } else {
            int requestedSize = this.bufferFrames * 2;
            // The buffer is never smaller than the device minimum. For example, minBuf 3584 and
            // chunkSize 4410 give a request of 44100, then (44100 + 3583) / 3584 = 13, and 13 *
            // 3584 = 46592.
            int rounded = Math.max(minBuf, requestedSize);
            // Round up to a multiple of the minimum buffer size.
            int actualSize = (rounded + minBuf - 1) / minBuf * minBuf;
            // Each read call asks for at most a quarter of the minimum buffer value, for example
            // 896 when minBuf is 3584. This way the timing check runs several times per chunk.
            this.readSize = minBuf / 4;
            Log.d(PlukService.getLogTag(), "Using buffer size " + actualSize + " (requested=" + requestedSize + ", min=" + minBuf + ")");
            AudioRecord device = new AudioRecord(mode.audioSource, rate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, actualSize);
            int state = device.getState();
            // In any other state the device is released and the caller tries the next mode.
            if (state == AudioRecord.STATE_INITIALIZED) {
                Log.d(PlukService.getLogTag(), "Opened AudioRecord with mode " + mode + ", read size " + this.readSize);
                this.audioRecord = device;
                return true;
            } else {
                Log.d(PlukService.getLogTag(), "Failed to open AudioRecord in mode " + mode + ", state " + state);
                device.release();
                return false;
            }
        }
    }

    /**
     * The loop has no normal exit; it ends only by an exception: an interrupt, a failed read, or
     * running out of modes.
     */
    private Void recordLoop() throws InterruptedException, PlukService.PlukException {
        try {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
        } catch (SecurityException e) {
            Log.d(PlukService.getLogTag(), "Unable to use THREAD_PRIORITY_AUDIO, trying THREAD_PRIORITY_MORE_FAVORABLE");

            try {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
            } catch (SecurityException e1) {
                Log.d(PlukService.getLogTag(), "Unable to increase thread priority");
            }
        }

        this.audioRecord.startRecording();

        int recordCount = 0;
        int droppedCount = 0;
        boolean retry = false;

        try {
            AudioChunk chunk = this.chunks[0];
            chunk.dropped = 0;
            long lastReadTime = SystemClock.uptimeMillis();
            int position = 0;
            int chunkCounter = 0;

            while (true) {
                ++chunkCounter;
                chunk.dropped = chunkCounter;
                // Half rate reads half the samples at half the rate, so the chunk covers the same
                // time. For chunkSize 4410 that is 2205 samples at 22050 Hz, 100 ms, just like
                // 4410 samples at 44100 Hz.
                int count = this.mode.halfRate
                        ? this.chunkSize / 2 : this.chunkSize;

                long now = lastReadTime;
                int length = 0;
                while (length < count) {
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }

                    int requestedRead = Math.min(count - length, this.readSize);
                    int read = this.audioRecord.read(chunk.data, length, requestedRead);
                    if (read <= 0) {
                        throw new PlukService.PlukException("Error reading from AudioRecord: " + read);
                    }

                    length += read;
                    now = SystemClock.uptimeMillis();
                    // lastReadTime marks the end of the previous chunk, so delta covers all reads
                    // of this chunk so far, not only the last read.
                    long delta = now - lastReadTime;
                    if (recordCount == 0 && length == read) {
                        // The time taken by the very first read is not counted.
                        lastReadTime = now;
                        continue;
                    }

                    if (delta > this.maxReadMillis) {
                        Log.w(PlukService.getLogTag(), "AudioRecord read too slow ("
                                + length + " frames in "
                                + delta + "ms, need "
                                + count + " in "
                                + this.maxReadMillis + " ms)");
                        retry = true;
                        break;
                    }
                }

                if (retry) {
                    // Too slow: switch to the next mode that opens.
                    do {
                        this.mode = this.mode.next();
                        if (this.mode == null) {
                            throw new PlukService.PlukException("No more audio modes to try, giving up");
                        }
                    } while (!this.openMode(this.mode));

                    // The new device starts from a clean state: the queue is cleared and the
                    // counters are reset. At the top of the loop the same chunk is refilled from
                    // its start, and its first read again goes untimed because recordCount is 0.
                    this.audioRecord.startRecording();
                    this.chunkQueue.clear();
                    droppedCount = 0;
                    retry = false;
                    recordCount = 0;
                    lastReadTime = now;
                    continue;
                }

                if (this.mode.halfRate) {
                    // Duplicate every sample to fill the full chunk.
                    int j = count - 1;

                    while (j >= 0) {
                        // Walking downwards keeps unread samples intact: slot j is read before
                        // slots 2j and 2j+1, which lie at or above it, are written. Both indices
                        // use j before the post-decrement. With count 3, j=2 fills 4 and 5, j=1
                        // fills 2 and 3, and j=0 fills 0 and 1.
                        chunk.data[j * 2 + 1] = chunk.data[j * 2] = chunk.data[j--];
                    }
                }

                ++recordCount;
                // Drop the oldest chunks when the queue is full.
                while (!this.chunkQueue.offer(chunk)) {
                    this.chunkQueue.poll();
                    ++droppedCount;
                }

                position = (position + 1) % this.chunks.length;
                chunk = this.chunks[position];
                if (recordCount % 10 == 0) {
                    Log.d(PlukService.getLogTag(), "Recorded " + recordCount + " chunks, dropped " + droppedCount);
                }
                lastReadTime = now;
            }

        } finally {
            // Every exit releases the device. If a mode switch ran out of modes, retry is still
            // true and mode is null, so the saved mode stays as it was. After an interrupt or a
            // read error, the mode in use is saved.
            this.releaseRecord();
            Log.i(PlukService.getLogTag(), "Recorder closed. "
                    + "Recorded " + recordCount + " chunks, "
                    + "dropped " + droppedCount);
            // Remember the working mode unless a mode switch was under way.
            if (!retry) {
                this.app.setAudioMode(this.mode);
            }
        }
    }

}
