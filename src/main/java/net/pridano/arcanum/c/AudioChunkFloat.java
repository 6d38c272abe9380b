/*
 * Holds float sample data and a dropped count; data starts null.
 */
package net.pridano.arcanum.c;

@ReferencedFromNative
public final class AudioChunkFloat {
    @ReferencedFromNative
    public float[] data;

    @ReferencedFromNative
    public int dropped;
}
