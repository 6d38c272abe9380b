/*
 * Wraps a native audio library through a numeric handle. The class loads the library once and
 * reads the chunk size and buffer capacity from it. Each instance opens its named file with open,
 * fills chunks and buffers through process, and releases the handle with close. The handle is zero
 * whenever nothing is open, and process throws unless a handle is open.
 */
package net.pridano.arcanum.c;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

import unnamed.AudioBufferQueue;

public final class NativeCore
        extends AudioBufferQueue {

    private static native int _getChunkSize();

    private static native int _getBufferCapacity();

    private static native long _open(NativeCore parent, String fileName);

    private static native void _close(long handle);

    private static native void _process(long handle, AudioChunk chunk, Buffer buffer);

    // Prefer a library bundled on the classpath, else load it from the system library path.
    static {
        URL url = AudioBufferQueue.class.getResource("/jni/" + System.mapLibraryName("plukcore"));
        if (url != null) {
            try {
                System.load(new File(url.toURI()).getAbsolutePath());
            }
            catch (URISyntaxException ex) {
                throw new IllegalStateException("Unable to load library", ex);
            }
        }
        else {
            System.loadLibrary("plukcore");
        }
    }

    /**
     * Set when the class initializes, after the static block above has loaded the library that
     * this native call needs.
     */
    public static final int chunkSize = _getChunkSize();

    private static int bufferCapacity = _getBufferCapacity();

    private long handle;

    public NativeCore(String fileName) {
        super(fileName);
    }

    /**
     * Throws if a handle is already open; a zero result from the native call means failure and
     * leaves the object free for another open.
     */
    public final boolean open() {
        if (handle != 0) {
            throw new IllegalStateException();
        }
        handle = _open(this, super.getName());
        return handle != 0;
    }

    @Override
    protected final Buffer createBuffer() {
        return new Buffer(bufferCapacity);
    }

    @Override
    protected final void process(AudioChunk chunk, Buffer buffer) {
        // Needs a handle opened by open and not yet closed.
        if (handle == 0) {
            throw new IllegalStateException();
        }
        _process(handle, chunk, buffer);
    }

    /**
     * Does nothing when no handle is open; resetting handle to zero lets open be called again.
     */
    public final void close() {
        if (handle != 0) {
            _close(handle);
            handle = 0;
        }
    }
}
