/*
 * Carries one intruder photo record between the database layer, which maps fields to columns by
 * their annotations, and activities, which pass it as a Parcelable. Field order in the parcel must
 * stay the same in the constructor and writeToParcel.
 */
package com.brivanix.applock.entity;

import android.os.Parcel;
import android.os.Parcelable;

import app.lock.core.DbColumn;
import app.lock.core.DbTable;

/**
 * One intruder photo. type is not stored: 0 marks a date header row in the list, 1 a photo.
 */
@DbTable(name = "intruder")
public class IntruderEntity implements Parcelable {
    /**
     * The id column; no accessor is shown, so only the database layer or a parcel fills it.
     */
    @DbColumn(name = "row_id", isId = true)
    private long rowId;
    @DbColumn(name = "intruder_id")
    private String intruderId;
    @DbColumn(name = "intruder_package_name")
    private String intruderPackageName;
    @DbColumn(name = "title")
    private String title;
    @DbColumn(name = "file_path")
    private String filePath;
    /**
     * fileSize, albumName and dateModify have setters but no getters, so nothing shown reads them
     * back.
     */
    @DbColumn(name = "file_size")
    private long fileSize;
    @DbColumn(name = "album_name")
    private String albumName;
    @DbColumn(name = "date_modify")
    private long dateModify;
    @DbColumn(name = "date_taken")
    private long dateTaken;
    /**
     * A string, not a boolean; FindIntrudersActivity stores "read" in it.
     */
    @DbColumn(name = "read_flag")
    private String readFlag;
    /**
     * Not annotated, so it is not stored, yet it still travels in the parcel and survives being
     * passed between screens.
     */
    private int type;

    public IntruderEntity() {
    }

    /**
     * Reads in exactly the order writeToParcel writes; a new field must go in the same place in
     * both, or every later value shifts.
     */
    protected IntruderEntity(Parcel in) {
        rowId = in.readLong();
        intruderId = in.readString();
        intruderPackageName = in.readString();
        title = in.readString();
        filePath = in.readString();
        fileSize = in.readLong();
        albumName = in.readString();
        dateModify = in.readLong();
        dateTaken = in.readLong();
        readFlag = in.readString();
        type = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(rowId);
        dest.writeString(intruderId);
        dest.writeString(intruderPackageName);
        dest.writeString(title);
        dest.writeString(filePath);
        dest.writeLong(fileSize);
        dest.writeString(albumName);
        dest.writeLong(dateModify);
        dest.writeLong(dateTaken);
        dest.writeString(readFlag);
        // Written last, after the stored columns, to match the constructor's final readInt.
        dest.writeInt(type);
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written to the parcel.
        return 0;
    }

    public static final Creator<IntruderEntity> CREATOR = new Creator<IntruderEntity>() {
        @Override
        public IntruderEntity createFromParcel(Parcel in) {
            return new IntruderEntity(in);
        }

        @Override
        public IntruderEntity[] newArray(int size) {
            // Used by Parcel to build arrays; the slots start null.
            return new IntruderEntity[size];
        }
    };

    public String getIntruderId() {
        return intruderId;
    }

    public void setIntruderId(String intruderId) {
        this.intruderId = intruderId;
    }

    public String getIntruderPackageName() {
        return intruderPackageName;
    }

    public void setIntruderPackageName(String intruderPackageName) {
        this.intruderPackageName = intruderPackageName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    public void setDateModify(long dateModify) {
        this.dateModify = dateModify;
    }

    public long getDateTaken() {
        return dateTaken;
    }

    public void setDateTaken(long dateTaken) {
        this.dateTaken = dateTaken;
    }

    public String getReadFlag() {
        return readFlag;
    }

    public void setReadFlag(String readFlag) {
        this.readFlag = readFlag;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
