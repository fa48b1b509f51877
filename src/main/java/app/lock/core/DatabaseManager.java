/*
 * Maps annotated classes to SQLite tables by reflection. getTable builds and caches a Table per
 * class from its annotations, with the id column first, and each Column handles its field's SQL
 * type and value conversion. Writes call createTable, which makes the table on first use, then
 * insert, which builds a parameterised INSERT or REPLACE. Reads and deletes check tableExists
 * first and never create a table. The helper's create and upgrade hooks are empty, so changing
 * dbVersion alters no tables.
 */
package app.lock.core;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.ex.DbException;

/**
 * Stores entities annotated with DbTable/DbColumn in one SQLite file. A table is created by the
 * first save; reading a table that does not exist yet finds nothing. Every SQL error is thrown as
 * DbException.
 */
public class DatabaseManager {
    private final SQLiteOpenHelper helper;
    /**
     * One entry per entity class, guarded by the synchronized getTable.
     */
    private final Map<Class<?>, Table> tables = new HashMap<Class<?>, Table>();

    DatabaseManager(Context context, DatabaseConfig config) {
        // A null dbName gives an in-memory database under SQLiteOpenHelper's rules; the null
        // factory selects the default cursor factory.
        helper = new SQLiteOpenHelper(context, config.dbName, null, config.dbVersion) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public <T> Selector<T> selector(Class<T> entityType) throws DbException {
        // The Table is built, or taken from the cache, here; the SQL table itself need not exist
        // yet.
        return new Selector<T>(getTable(entityType));
    }

    /**
     * Inserts the entity and writes the generated id into its id field.
     */
    public void save(Object entity) throws DbException {
        Table table = getTable(entity.getClass());
        try {
            createTable(table);
            // The row id from executeInsert is written back into the entity; an int id field gets
            // the narrowed value.
            table.id.set(entity, insert(table, entity, "INSERT"));
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    /**
     * An entity whose id is 0 is saved as new; otherwise its row is replaced.
     */
    public void saveOrUpdate(Object entity) throws DbException {
        Table table = getTable(entity.getClass());
        // The id field holds an int or a long, read through Number. With id 0 the entity gets a
        // generated id; with id 7, row 7 is replaced, or created if missing.
        if (((Number) table.id.get(entity)).longValue() == 0) {
            save(entity);
            return;
        }
        try {
            createTable(table);
            // REPLACE deletes any row with the same id before inserting; the returned row id is
            // ignored, since the entity already has its id.
            insert(table, entity, "REPLACE");
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    /**
     * Deletes the row with the entity's id.
     */
    public void delete(Object entity) throws DbException {
        Table table = getTable(entity.getClass());
        try {
            // With no table there is nothing to delete, and checking first avoids creating the
            // table as a side effect.
            if (tableExists(table)) {
                helper.getWritableDatabase().execSQL("DELETE FROM \"" + table.name + "\" WHERE \"" + table.id.name + "\" = ?",
                        new Object[]{table.id.get(entity)});
            }
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    public void deleteAll(Class<?> entityType) throws DbException {
        Table table = getTable(entityType);
        try {
            if (tableExists(table)) {
                // Rows are removed but the table stays, and SQLite's AUTOINCREMENT counter keeps
                // counting, so new ids continue past the old ones.
                helper.getWritableDatabase().execSQL("DELETE FROM \"" + table.name + "\"");
            }
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    private synchronized Table getTable(Class<?> entityType) throws DbException {
        Table table = tables.get(entityType);
        if (table == null) {
            // If the constructor throws, nothing is cached, so the next call for this class tries
            // again.
            table = new Table(entityType);
            tables.put(entityType, table);
        }
        return table;
    }

    private synchronized boolean tableExists(Table table) {
        // Only a false answer is looked up again; once the table is seen, the cached true is
        // returned without a query.
        if (!table.exists) {
            table.exists = DatabaseUtils.longForQuery(helper.getReadableDatabase(),
                    "SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{table.name}) > 0;
        }
        return table.exists;
    }

    /**
     * Creates the table and runs its onCreated SQL in one transaction.
     */
    private synchronized void createTable(Table table) {
        if (tableExists(table)) {
            return;
        }
        // For a table "app" with id "_id" and a String column "pkg", this builds: CREATE TABLE
        // "app" ("_id" INTEGER PRIMARY KEY AUTOINCREMENT, "pkg" TEXT).
        StringBuilder sql = new StringBuilder("CREATE TABLE \"").append(table.name).append("\" (");
        for (Column column : table.columns) {
            // Compared by identity with the first column, so only the first column gets no leading
            // comma.
            if (column != table.columns.get(0)) {
                sql.append(", ");
            }
            sql.append('"').append(column.name).append("\" ").append(column.sqlType);
            if (column == table.id) {
                sql.append(" PRIMARY KEY AUTOINCREMENT");
            }
        }
        sql.append(')');
        SQLiteDatabase db = helper.getWritableDatabase();
        // One transaction, so a failing onCreated statement also rolls back the CREATE TABLE; the
        // SQLException reaches the callers, which wrap it.
        db.beginTransaction();
        try {
            db.execSQL(sql.toString());
            if (!TextUtils.isEmpty(table.onCreated)) {
                db.execSQL(table.onCreated);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Set only after the transaction ends without an exception; on failure the table stays
        // marked missing.
        table.exists = true;
    }

    /**
     * "INSERT" leaves the id out so SQLite generates it; "REPLACE" writes every column. Returns the
     * row id.
     */
    private long insert(Table table, Object entity, String verb) throws DbException {
        boolean withId = verb.equals("REPLACE");
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        List<Object> values = new ArrayList<Object>();
        for (Column column : table.columns) {
            // The id is left out of INSERT so AUTOINCREMENT assigns it.
            if (column == table.id && !withId) {
                continue;
            }
            // The separator depends on how many values are already added, not on the loop index,
            // because the skipped id sits at index 0.
            if (values.size() > 0) {
                names.append(", ");
                marks.append(", ");
            }
            names.append('"').append(column.name).append('"');
            marks.append('?');
            // A null field value is bound as SQL NULL.
            values.add(column.toDbValue(entity));
        }
        // For example, INSERT INTO "app" ("pkg") VALUES (?) for the table above; REPLACE also
        // lists "_id".
        SQLiteStatement statement = helper.getWritableDatabase().compileStatement(
                verb + " INTO \"" + table.name + "\" (" + names + ") VALUES (" + marks + ")");
        try {
            for (int i = 0; i < values.size(); i++) {
                // Placeholders are numbered from 1; the binder picks the SQL type from the Java
                // type of each value.
                DatabaseUtils.bindObjectToProgram(statement, i + 1, values.get(i));
            }
            return statement.executeInsert();
        } finally {
            // Closed in finally, so a failed insert does not leak the compiled statement.
            statement.close();
        }
    }

    public static class DatabaseConfig {
        private String dbName;
        /**
         * 1 unless set; SQLiteOpenHelper needs a version of at least 1.
         */
        private int dbVersion = 1;

        public DatabaseConfig setDbName(String dbName) {
            this.dbName = dbName;
            return this;
        }

        public DatabaseConfig setDbVersion(int dbVersion) {
            this.dbVersion = dbVersion;
            return this;
        }
    }

    /**
     * A query on one table. Values are passed as parameters; column names and operators are
     * written into the SQL as given.
     */
    public class Selector<T> {
        private final Table table;
        /**
         * where must come first and once, since it writes the WHERE keyword; each later condition
         * uses and.
         */
        private final StringBuilder where = new StringBuilder();
        private final List<String> args = new ArrayList<String>();
        private String orderBy = "";

        Selector(Table table) {
            this.table = table;
        }

        public Selector<T> where(String column, String op, Object value) {
            where.append(" WHERE \"").append(column).append("\" ").append(op).append(" ?");
            // Every value is bound as text; for an INTEGER column, SQLite's column affinity turns
            // "5" back into 5 before comparing.
            args.add(String.valueOf(value));
            return this;
        }

        public Selector<T> and(String column, String op, Object value) {
            where.append(" AND \"").append(column).append("\" ").append(op).append(" ?");
            args.add(String.valueOf(value));
            return this;
        }

        public Selector<T> orderBy(String column, boolean desc) {
            // A later call replaces the earlier one, so only one sort column applies.
            orderBy = " ORDER BY \"" + column + "\"" + (desc ? " DESC" : "");
            return this;
        }

        /**
         * Null when nothing matches.
         */
        public T findFirst() throws DbException {
            // The limit is appended after ORDER BY, so the first row is taken in the requested
            // order.
            List<T> result = query(" LIMIT 1");
            return result.isEmpty() ? null : result.get(0);
        }

        public List<T> findAll() throws DbException {
            return query("");
        }

        public long count() throws DbException {
            try {
                // A missing table counts as 0 and is not created.
                if (!tableExists(table)) {
                    return 0;
                }
                // Uses the same conditions and arguments as the queries; the order is left out
                // since it cannot change a count.
                return DatabaseUtils.longForQuery(helper.getReadableDatabase(),
                        "SELECT COUNT(*) FROM \"" + table.name + "\"" + where, args.toArray(new String[args.size()]));
            } catch (SQLException e) {
                throw new DbException(e);
            }
        }

        @SuppressWarnings("unchecked")
        private List<T> query(String limit) throws DbException {
            List<T> result = new ArrayList<T>();
            try {
                if (!tableExists(table)) {
                    return result;
                }
                // For example, where("pkg", "=", "x") then orderBy("_id", true) then findFirst
                // gives: SELECT * FROM "app" WHERE "pkg" = ? ORDER BY "_id" DESC LIMIT 1.
                Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT * FROM \"" + table.name + "\"" + where + orderBy + limit,
                        args.toArray(new String[args.size()]));
                try {
                    while (cursor.moveToNext()) {
                        // Each row fills a new instance built by the no-argument constructor.
                        Object entity = table.newEntity();
                        for (Column column : table.columns) {
                            // Columns are matched by name, so their order in the table does not
                            // matter; a mapped column missing from the table throws
                            // IllegalArgumentException, which is wrapped below.
                            column.setFromCursor(entity, cursor, cursor.getColumnIndexOrThrow(column.name));
                        }
                        result.add((T) entity);
                    }
                } finally {
                    cursor.close();
                }
            } catch (SQLException e) {
                throw new DbException(e);
            } catch (IllegalArgumentException e) {
                throw new DbException(e);
            }
            return result;
        }
    }

    private static class Table {
        final Class<?> type;
        final String name;
        final String onCreated;
        /**
         * Kept with the id column at index 0, an order that createTable and insert depend on.
         */
        final List<Column> columns = new ArrayList<Column>();
        Column id;
        /**
         * A cache of tableExists; only that method and createTable set it.
         */
        boolean exists;

        Table(Class<?> type) throws DbException {
            DbTable dbTable = type.getAnnotation(DbTable.class);
            if (dbTable == null) {
                throw new DbException(type.getName() + " has no @DbTable");
            }
            this.type = type;
            name = dbTable.name();
            onCreated = dbTable.onCreated();
            // Only fields declared on this class are mapped; their order, which Java does not fix,
            // sets the order of the remaining columns in CREATE TABLE.
            for (Field field : type.getDeclaredFields()) {
                DbColumn dbColumn = field.getAnnotation(DbColumn.class);
                if (dbColumn != null) {
                    Column column = new Column(field, dbColumn.name());
                    if (dbColumn.isId()) {
                        id = column;
                        // Moved to the front so the generated CREATE TABLE lists the id first.
                        columns.add(0, column);
                    } else {
                        columns.add(column);
                    }
                }
            }
            if (id == null) {
                throw new DbException(type.getName() + " has no id column");
            }
        }

        Object newEntity() throws DbException {
            try {
                // Made accessible so a private no-argument constructor also works; a class without
                // one fails with DbException.
                java.lang.reflect.Constructor<?> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                return constructor.newInstance();
            } catch (Exception e) {
                throw new DbException(e);
            }
        }
    }

    /**
     * int and long columns are INTEGER, String columns TEXT; any other field type needs a
     * converter in ConverterRegistry.
     */
    private static class Column {
        final Field field;
        final String name;
        final ColumnConverter converter;
        /**
         * Comes from the converter's ColumnDbType name for non-built-in types.
         */
        final String sqlType;

        Column(Field field, String name) throws DbException {
            this.field = field;
            this.name = name;
            // Done once here, so every later get and set works on private fields.
            field.setAccessible(true);
            Class<?> type = field.getType();
            if (type == int.class || type == Integer.class || type == long.class || type == Long.class) {
                converter = null;
                sqlType = "INTEGER";
            } else if (type == String.class) {
                converter = null;
                sqlType = "TEXT";
            } else {
                // Looked up once per Table; registering a converter after the Table is cached
                // changes nothing for that table.
                converter = ConverterRegistry.get(type);
                if (converter == null) {
                    throw new DbException("no column converter for " + type.getName());
                }
                sqlType = converter.getColumnDbType().name();
            }
        }

        Object get(Object entity) throws DbException {
            try {
                return field.get(entity);
            } catch (IllegalAccessException e) {
                throw new DbException(e);
            }
        }

        /**
         * Sets a row id into an int or long field.
         */
        void set(Object entity, long value) throws DbException {
            try {
                // Only int and long ids are handled here; the row id is cast down for int fields.
                if (field.getType() == int.class || field.getType() == Integer.class) {
                    field.set(entity, (int) value);
                } else {
                    field.set(entity, value);
                }
            } catch (IllegalAccessException e) {
                throw new DbException(e);
            }
        }

        Object toDbValue(Object entity) throws DbException {
            Object value = get(entity);
            // Converters never receive null: a null field is passed on as is.
            return converter == null || value == null ? value : converter.fieldValue2DbValue(value);
        }

        void setFromCursor(Object entity, Cursor cursor, int index) throws DbException {
            // A NULL leaves the field at its constructor value, such as 0 or null.
            if (cursor.isNull(index)) {
                return;
            }
            Class<?> type = field.getType();
            Object value;
            // A registered converter takes precedence; String is the only built-in type left for
            // the final branch.
            if (converter != null) {
                value = converter.getFieldValue(cursor, index);
            } else if (type == int.class || type == Integer.class) {
                value = cursor.getInt(index);
            } else if (type == long.class || type == Long.class) {
                value = cursor.getLong(index);
            } else {
                value = cursor.getString(index);
            }
            try {
                field.set(entity, value);
            } catch (IllegalAccessException e) {
                throw new DbException(e);
            }
        }
    }
}
