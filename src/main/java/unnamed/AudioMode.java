package unnamed;

import android.media.MediaRecorder;

/**
 * Declaration order is the fallback order: DEFAULT, HALFRATE, MIC, then null.
 */
public enum AudioMode {

    DEFAULT(MediaRecorder.AudioSource.VOICE_RECOGNITION, false),
    HALFRATE(MediaRecorder.AudioSource.VOICE_RECOGNITION, true),
    MIC(MediaRecorder.AudioSource.MIC, false);

    public final int audioSource;
    public final boolean halfRate;

    /**
     * halfRate means recording at 22050 Hz.
     */
    AudioMode(int audioSource, boolean halfRate) {
        this.audioSource = audioSource;
        this.halfRate = halfRate;
    }

    /** The mode to fall back to, or null after the last one. */
    public final AudioMode next() {
        AudioMode[] values = values();
        int next = ordinal() + 1;
        return next < values.length ? values[next] : null;
    }

}
