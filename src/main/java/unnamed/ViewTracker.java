package unnamed;

import net.pridano.android.PlukApplication;
import net.pridano.android.svc.EventQueueService;

/**
 * Tracks the screen or resource the user is viewing. Each update ends what was reported before and
 * starts the new one; an update made while the window has no focus waits until focus returns.
 */
public final class ViewTracker {
    private final PlukApplication app;

    public boolean hasFocus;
    public boolean pendingUpdate;
    /** What is viewed now: screen, resource id and param id, or null for nothing. */
    public String[] current;
    private String[] reported;

    public ViewTracker(PlukApplication app) {
        this.app = app;
    }

    public void update(String screen, String rid, String pid) {
        current = screen != null || rid != null ? new String[] { screen, rid, pid } : null;
        if (hasFocus) {
            apply();
            pendingUpdate = false;
        } else {
            pendingUpdate = true;
        }
    }

    public void apply() {
        if (reported != null) {
            if (reported[1] != null) {
                EventQueueService.submitResourceEnd(app, reported[1], reported[2]);
            } else {
                EventQueueService.submitScreenEnd(app, reported[0]);
            }
        }
        reported = current;
        if (current != null) {
            if (current[1] != null) {
                EventQueueService.submitResourceView(app, current[1], current[2]);
            } else {
                EventQueueService.submitScreenStart(app, current[0]);
            }
        }
    }
}
