package unnamed;

import net.pridano.android.svc.ContentService;

/** Posts view reports for one content key through the content service. */
public final class ViewReporter {

    private ContentService service;
    private String key;

    public ViewReporter(ContentService service, String key) {
        this.service = service;
        this.key = key;
    }

    /**
     * Each call posts one DownloadProgress on the service's event bus, always under this reporter's
     * key.
     */
    public final void report(int mediaId, int time, int duration) {
        StateStore bus = ContentService.getEventBus(this.service);
        DownloadProgress event = new DownloadProgress(this.key, mediaId, time, duration);
        bus.post(event);
    }

}
