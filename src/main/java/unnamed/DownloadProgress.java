package unnamed;

/**
 * Progress of a content download for one id: percent is 0..100, 101 when ready, -1 or -2 on failure.
 * value and total are the downloaded and full size in KiB, -1 when unknown.
 */
public final class DownloadProgress {
    public final String id;
    public final int percent;
    public final int value;
    public final int total;

    public DownloadProgress(String id, int percent, int value, int total) {
        this.id = id;
        this.percent = percent;
        this.value = value;
        this.total = total;
    }
}
