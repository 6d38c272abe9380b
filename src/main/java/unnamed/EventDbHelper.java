/*
 * Opens events.db at schema version 1 and creates the events table, whose autoincrement sequence
 * orders rows by insertion; onUpgrade changes nothing.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class EventDbHelper extends SQLiteOpenHelper {

    public EventDbHelper(Context context) {
        super(context, "events.db", null, 1);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE events ("
                + "sequence INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "event TEXT NOT NULL)");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
    }

}
