// Stand-in for xUtils3's ColumnDbType (org.xutils.db.sqlite): the SQLite storage type of a column.
package org.xutils.db.sqlite;

public enum ColumnDbType {
    INTEGER, REAL, TEXT, BLOB
}
