/*
 * Keeps one process-wide list of download records loaded from the "download" database. Its static
 * block registers the DownloadState column converter, and because class initialization runs first,
 * that registration is in place before getInstance builds the instance and queries the table.
 * Loading resets each unfinished record to STOPPED so nothing looks as if it is still running
 * after a restart.
 */
package app.lock.core;

import com.brivanix.applock.download.DownloadState;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import org.xutils.ex.DbException;

public final class DownloadTaskManager {
    private static volatile DownloadTaskManager instance = null;
    private final Executor executor = new TaskExecutor(2, true);
    private final List<DownloadInfo> downloads = new ArrayList<DownloadInfo>();
    private final ConcurrentHashMap<DownloadInfo, Object> tasks = new ConcurrentHashMap<DownloadInfo, Object>(5);
    private final DatabaseManager db;

    private DownloadTaskManager() {

        DatabaseManager.DatabaseConfig dbConfig = new DatabaseManager.DatabaseConfig().
                setDbName("download").setDbVersion(1);
        db = DatabaseFactory.getDb(dbConfig);
        try {
            // findAll may return null when the table holds nothing, hence the check below.
            List<DownloadInfo> installDownloadList = db.selector(DownloadInfo.class).findAll();
            if (installDownloadList != null) {
                for (DownloadInfo downloadInfo : installDownloadList) {
                    // States are ordered by value, so anything numbered below FINISHED counts as
                    // in progress; only the loaded objects change, nothing is written back here.
                    if (downloadInfo.getState().value() < DownloadState.FINISHED.value()) { //非已完成状态
                        downloadInfo.setState(DownloadState.STOPPED); //置为暂停状态
                    }
                    downloads.add(downloadInfo);
                }
            }
        } catch (DbException ex) {
            Logger.error(ex.getMessage(), ex);
        }
    }

    static {
        // Must run before any DownloadInfo query, so that state columns are read and written
        // through DownloadStateConverter.
        ConverterRegistry.register(DownloadState.class, new DownloadStateConverter());
    }

    /**
     * Double-checked locking on a volatile field: the first caller builds the instance under the
     * class lock, and later callers skip the lock.
     */
    public static DownloadTaskManager getInstance() {
        if (instance == null) {
            synchronized (DownloadTaskManager.class) {
                if (instance == null) {
                    instance = new DownloadTaskManager();
                }
            }
        }
        return instance;
    }
}
