/*
 * Persists intruder records in an "intruder.db" database through one lazily built DatabaseManager
 * that every call shares. Each helper fetches that instance and runs one save, delete or query. On
 * a DbException, and in most methods also a NullPointerException, it prints the stack trace and
 * falls back to null, false or no effect, so callers must handle those results. Queries filter on
 * package name and read flag and order by row_id or date_taken.
 */
package app.lock.core;

import android.content.Context;

import com.brivanix.applock.entity.IntruderEntity;

import java.util.List;

import org.xutils.ex.DbException;

public class IntruderDatabase {
    /**
     * Volatile so the double-checked creation in getDatabase publishes a fully built instance to
     * other threads.
     */
    private static volatile DatabaseManager sDatabase;

    /**
     * Builds the instance at most once, under a lock on String.class, and returns the same object
     * on every later call.
     */
    public static DatabaseManager getDatabase(Context context) {
        if (sDatabase == null) {
            synchronized (String.class) {
                if (sDatabase == null) {
                    DatabaseManager.DatabaseConfig config = new DatabaseManager.DatabaseConfig();
                    config.setDbName("intruder.db");
                    config.setDbVersion(1);
                    sDatabase = DatabaseFactory.getDb(config);
                }
            }
        }
        return sDatabase;
    }

    public static void saveIntruder(Context context, IntruderEntity entity) {
        try {
            getDatabase(context).saveOrUpdate(entity);
        } catch (DbException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    public static void deleteIntruder(Context context, IntruderEntity entity) {
        try {
            getDatabase(context).delete(entity);
        } catch (DbException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    public static void clearIntruders(final Context context) {
        try {
            getDatabase(context).deleteAll(IntruderEntity.class);
        } catch (DbException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the row with the highest row_id for the package whose read_flag equals noRead, or
     * null when none matches or the query fails.
     */
    public static IntruderEntity findUnreadIntruder(final Context context, String pkgName, String noRead) {
        IntruderEntity latestIntruder = null;
        try {
            latestIntruder = getDatabase(context).selector(IntruderEntity.class).where("intruder_package_name", "=", pkgName).and("read_flag", "=", noRead).orderBy("row_id", true).findFirst();
        } catch (DbException | NullPointerException err) {
            err.printStackTrace();
        }
        return latestIntruder;
    }

    public static IntruderEntity findLatestIntruder(final Context context, String pkgName) {
        IntruderEntity latestIntruder = null;
        try {
            latestIntruder = getDatabase(context).selector(IntruderEntity.class).where("intruder_package_name", "=", pkgName).orderBy("row_id", true).findFirst();
        } catch (DbException err) {
            err.printStackTrace();
        }
        return latestIntruder;
    }

    public static List<IntruderEntity> getAllIntruders(final Context context) {
        List<IntruderEntity> allItems = null;
        try {
            allItems = getDatabase(context).selector(IntruderEntity.class).orderBy("date_taken", true).findAll();
        } catch (DbException | NullPointerException err) {
            err.printStackTrace();
        }
        return allItems;
    }

    /**
     * A failed count reports false, the same as a non-empty table.
     */
    public static boolean isIntruderListEmpty(final Context context) {
        boolean empty = false;
        try {
            empty = getDatabase(context).selector(IntruderEntity.class).count() <= 0;
        } catch (DbException e) {
            e.printStackTrace();
        }
        return empty;
    }

    /**
     * Unlike saveIntruder, which uses saveOrUpdate, this always issues a plain save.
     */
    public static void addIntruder(Context context, IntruderEntity intruderItem) {
        try {
            getDatabase(context).save(intruderItem);
        } catch (DbException | NullPointerException e) {
            e.printStackTrace();
        }
    }
}
