/*
 * Database row for a download, holding an id and a download state that starts as STOPPED. Equality
 * and hashing depend on the id alone, and the table-creation statement adds a unique index over
 * label and fileSavePath.
 */
package app.lock.core;

import com.brivanix.applock.download.DownloadState;

@DbTable(name = "download",
        onCreated ="CREATE UNIQUE INDEX index_name ON download(label,fileSavePath)")
public class DownloadInfo {
    @DbColumn(name = "id",isId = true)
    private long id;

    @DbColumn(name = "state")
    private DownloadState state = DownloadState.STOPPED;

    public DownloadState getState() {
        return state;
    }

    public void setState(DownloadState state) {
        this.state = state;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DownloadInfo)) return false;

        DownloadInfo that = (DownloadInfo) o;

        return id == that.id;

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int: id 0x100000002 gives 1 ^ 0x100000002 = 0x100000003,
        // which casts to 3.
        return (int) (id ^ (id >>> 32));
    }
}
