/*
 * Keeps push events as JSON rows in the events table, in insertion order by an autoincrement
 * sequence. store appends one row, and loadAll reads all rows oldest first along with their
 * sequence numbers. deleteUpTo removes rows up to a given sequence, so events stored after a load
 * survive the delete. Every method is synchronized on the store, which also guards the shared
 * insert statement.
 */
package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.google.common.base.Preconditions;

import net.pridano.android.PlukApplication;

/**
 * Database wrapper around the single "events" table which is used to
 * store-and-forward event packets.
 */
public final class EventStore implements Closeable {

    private static final String LOG_TAG = PlukApplication.qualify("event");

    private final EventDbHelper dbHelper;
    private final JsonMapper mapper;
    /**
     * The statement is compiled by the first store call and reused afterwards; close releases it.
     */
    private SQLiteStatement insertStatement;

    public EventStore(PlukApplication app) {
        this.dbHelper = new EventDbHelper(app);
        this.mapper = app.getObjectMapper();
    }

    @Override
    public final synchronized void close() {
        if (this.insertStatement != null) {
            this.insertStatement.close();
            this.insertStatement = null;
        }

        this.dbHelper.close();
    }

    @Override
    protected final void finalize() {
        this.close();
    }

    /** Persistently enqueue a push event. */
    public synchronized final void store(PushEvent event) {
        Preconditions.checkArgument(event != null);

        if (this.insertStatement == null) {
            SQLiteDatabase db = this.dbHelper.getWritableDatabase();
            this.insertStatement = db
                    .compileStatement("INSERT INTO events VALUES (NULL, ?)");
        }

        try {
            String json = this.mapper.toJson(event);
            this.insertStatement.bindString(1, json);
            long sequence = this.insertStatement.executeInsert();
            // executeInsert returns the new row id, or -1 on failure.
            if (sequence < 0L) {
                throw new RuntimeException("Unable to insert event");
            }

        } catch (IOException e) {
            throw new RuntimeException("Unable to insert event", e);

        } finally {
            // Clearing the bindings readies the shared statement for the next call, even after a
            // failure.
            this.insertStatement.clearBindings();
        }
    }

    /**
     * Atomically fetch the persisted event queue. To maintain atomicity, the
     * {@link PushEvent#sequence} fields of fetched events must be passed to
     * {@link #deleteUpTo(long)} to dequeue them.
     */
    public synchronized final List<PushEvent> loadAll() {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        Cursor cursor = db.query("events", null, null, null, null, null,
                "sequence asc");

        List<PushEvent> events;

        try {
            int count = cursor.getCount();
            if (count <= 0) {
                // An empty table yields null, not an empty list.
                return null;
            }

            // The one spare slot lets a caller append an event without growing the list.
            events = new ArrayList<>(count+1);
            while (cursor.moveToNext()) {
                // Column 1 holds the JSON event and column 0 its sequence, following the table's
                // column order.
                PushEvent event = this.mapper.fromJson(cursor.getString(1),
                        PushEvent.class);
                event.sequence = cursor.getLong(0);
                events.add(event);
            }

            return events;

        } catch (IOException e) {
            throw new RuntimeException("Unable to load events", e);

        } finally {
            cursor.close();
        }
    }

    /** Dequeue persisted events up to and including the specified sequence. */
    public synchronized final void deleteUpTo(long sequence) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        // Rows with larger sequences, which were stored after the load, are kept.
        db.delete("events", "sequence <= ?", new String[] { Long.toString(sequence) });
    }

}
