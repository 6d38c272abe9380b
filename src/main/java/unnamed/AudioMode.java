package unnamed;

/**
 * Declaration order is the fallback order: DEFAULT, HALFRATE, MIC, then null.
 */
public enum AudioMode {

    DEFAULT(6, false),
    HALFRATE(6, true),
    MIC(1, false);

    public final int sampleRateFactor;
    public final boolean halfRate;

    /**
     * v becomes the AudioRecord audio source; downsample means recording at 22050 Hz.
     */
    AudioMode(int v, boolean downsample) {
        sampleRateFactor = v;
        halfRate = downsample;
    }

    /** The mode to fall back to, or null after the last one. */
    public final AudioMode next() {
        AudioMode[] values = values();
        int next = ordinal() + 1;
        return next < values.length ? values[next] : null;
    }

}
