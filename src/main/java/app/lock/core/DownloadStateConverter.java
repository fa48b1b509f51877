/*
 * Maps a DownloadState field to an INTEGER column for the xUtils database layer. Writing stores
 * the state's value(), and reading turns the stored int back into a state with
 * DownloadState.fromValue.
 */
package app.lock.core;

import android.database.Cursor;

import com.brivanix.applock.download.DownloadState;

import org.xutils.db.sqlite.ColumnDbType;

/**
 * Stores a DownloadState as its integer value.
 */
public class DownloadStateConverter implements ColumnConverter {

    public DownloadState readValue(Cursor cursor, int index) {
        // Reads the column as an int, so the stored number must be one that fromValue accepts.
        return DownloadState.fromValue(cursor.getInt(index));
    }

    @Override
    public Object getFieldValue(Cursor cursor, int index) {
        return readValue(cursor,index);
    }

    public Object toDbValue(DownloadState value) {
        // Stores the state's numeric value, not its name, so renaming a state leaves rows readable
        // but renumbering one does not.
        return value.value();
    }

    @Override
    public Object fieldValue2DbValue(Object value) {
        return toDbValue((DownloadState) value);
    }

    @Override
    public ColumnDbType getColumnDbType() {
        return ColumnDbType.INTEGER;
    }
}
