package unnamed;

import java.util.Collections;
import java.util.List;

import com.google.common.base.Preconditions;

import net.pridano.android.PlukApplication;

public final class EventPushTask extends ThreadedTask {

    private static final String LOG_TAG = PlukApplication.qualify("event");

    private final PlukApplication app;
    private final boolean batch;
    private PushEvent pending;
    private final int requestId;

    /**
     * Shared by all tasks in the process; read from the app once, then updated from server
     * replies.
     */
    private static volatile Long timestampOffset;

    public EventPushTask(PlukApplication app) {
        this(app, true, null, -1);
    }

    public EventPushTask(PlukApplication app, boolean batch, PushEvent pending, int requestId) {
        super(batch ? "EventPush" : "EventPushSingle");

        this.app = app;
        this.batch = batch;
        this.pending = pending;
        this.requestId = requestId;
        if (timestampOffset == null) {
            timestampOffset = app.getTimeStampOffset();
        }

        // Started only after every field is set.
        this.start();
    }

    @Override
    protected final Object compute() throws InterruptedException {
        return this.pushEvents();
    }

    /**
     * Returns null on every path; failures surface as thrown exceptions.
     */
    private Boolean pushEvents() throws InterruptedException {
        EventStore store = this.app.getDatabase();

        if (this.pending == null) {
            // Delay briefly so that more events may reach the store before
            // the push.
            Thread.sleep(250L);
        }

        for (;;) {
            // Load the queued events; they are deleted from the store only
            // after the server has answered.
            List<PushEvent> persisted;
            Long lastSeq;
            if (this.batch) {
                persisted = store.loadAll();
                if (persisted != null) {
                    // Rows come sorted by sequence ascending, so the last element has the highest
                    // sequence.
                    lastSeq = persisted.get(persisted.size() - 1).sequence;
                    Preconditions.checkState(lastSeq != null);
                } else {
                    lastSeq = null;
                }
            } else {
                persisted = null;
                lastSeq = null;
            }

            // Send the pending event along with the queue, or alone.
            List<PushEvent> toSend;
            if (this.pending != null) {
                if (persisted != null) {
                    toSend = persisted;
                    // lastSeq was taken before this append, so it covers only stored events.
                    toSend.add(this.pending);
                } else {
                    toSend = Collections.singletonList(this.pending);
                }
            } else {
                if (persisted == null) {
                    // Nothing stored and nothing pending ends the loop.
                    break;
                }

                toSend = persisted;
            }

            // Try to push events.
            PushEventBatch packet = new PushEventBatch();
            packet.client = this.app.getAppAgent();
            packet.uid = this.app.getUid();
            packet.timestamp = System.currentTimeMillis();
            packet.timestampOffset = timestampOffset;
            packet.events = toSend;

            TimeSync ack;
            try {
                ack = this.app
                        .getPushEventsChannel()
                        .send(packet);

            } catch (Throwable e) {
                // Report the failed push of a pending event before passing the
                // error on.
                if (this.pending != null) {
                    // Cleared first so the failure is reported once; stored events stay in the
                    // store for a later push.
                    this.pending = null;
                    this.app.getStateStore().post(new PushAck(this.requestId, false));
                }
                throw e;
            }

            // If the push was attempted with a pending event, report whether
            // the server answered.
            if (this.pending != null) {
                // Cleared so later passes send only stored events and post no second ack.
                this.pending = null;
                this.app.getStateStore().post(new PushAck(this.requestId, ack != null));
            }

            // All events have been pushed. Stop if not requested to do a batch
            // push, or if the server did not answer.
            if (!this.batch || ack == null) {
                // Single mode sends once and never changes the store; unanswered events stay
                // stored for a later push.
                break;
            }

            // Store a new timestamp offset if the server sent a different one.
            if (ack.timestampOffset != packet.timestampOffset) {
                timestampOffset = ack.timestampOffset;
                this.app.setTimeStampOffset(timestampOffset);
            }

            // Clear pushed items from the on-disk store, then loop to pick up
            // events added in the meantime.
            if (lastSeq != null) {
                // Events stored during the send have higher sequences and are picked up on the
                // next pass.
                store.deleteUpTo(lastSeq);
            }
        }

        return null;
    }

}
