/*
 * Holds a byte array with a separate count of valid bytes, and offers helpers that sum and write
 * out collections of such buffers.
 */
package net.pridano.arcanum.c;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;

@ReferencedFromNative
public final class Buffer {
    /**
     * Adds each buffer's length, not its array capacity; an empty collection gives 0, and the int
     * sum can overflow for very large totals.
     */
    public static int totalLength(Collection<Buffer> bufferList) {
        int result = 0;
        for (Buffer buf : bufferList) {
            result += buf.length;
        }
        return result;
    }

    public static void writeAll(Collection<Buffer> bufferList, OutputStream out) {
        try {
            for (Buffer buf : bufferList) {
                out.write(buf.data, 0, buf.length);
            }
        }
        catch (IOException ex) {
            // On a failed write, earlier buffers stay written and the original IOException escapes
            // unwrapped, although the method declares none.
            throw sneakyThrow(ex);
        }
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Number of valid bytes at the start of data; writeAll writes only these.
     */
    @ReferencedFromNative
    public int length;

    @ReferencedFromNative
    public byte[] data;

    public Buffer(int capacity) {
        data = new byte[capacity];
    }
}
