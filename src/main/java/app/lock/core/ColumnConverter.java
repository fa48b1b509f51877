/*
 * DatabaseManager's Column calls these to read, write and type a field with no built-in mapping.
 */
package app.lock.core;

import android.database.Cursor;

import org.xutils.db.sqlite.ColumnDbType;

/**
 * Maps a field type that is not int, long or String to a column value and back.
 */
public interface ColumnConverter {
    Object getFieldValue(Cursor cursor, int index);

    Object fieldValue2DbValue(Object value);

    ColumnDbType getColumnDbType();
}
