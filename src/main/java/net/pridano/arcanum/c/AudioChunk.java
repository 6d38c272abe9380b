/*
 * Holds one block of 16-bit samples, sized at construction, plus a dropped count.
 */
package net.pridano.arcanum.c;

@ReferencedFromNative
public final class AudioChunk {
    @ReferencedFromNative
    public int dropped;

    @ReferencedFromNative
    public short[] data;

    public AudioChunk(int capacity) {
        data = new short[capacity];
    }
}
