/*
 * Holds one media file's name, paths, duration and counts so it can be passed between Android
 * components as a Parcel and sorted by file age. The Parcel constructor and writeToParcel must
 * read and write the same fields in the same order, so adding a field means changing both. A
 * folder group nests another MediaItem in topMediaItem, which travels inside the same Parcel.
 * Sorting reads modification times from disk on every comparison, so the order follows the files
 * as they are at sort time.
 */
package com.brivanix.applock.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * A photo or video file. The real* fields describe where a vault file came from. A folder group
 * carries its first item as topMediaItem and its size as imageCount. The natural order is newest
 * file first.
 */
public class MediaItem implements Parcelable, Comparable<MediaItem> {
    private String name;
    private String path;
    private String realName;
    private String realPath;
    private String realParentName;
    private String realParentPath;
    private int duration;
    private int imageCount;
    private MediaItem topMediaItem;

    public MediaItem() {
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them; a mismatch would shift every
     * later value. topMediaItem is read with this class's loader so the nested item can be
     * rebuilt.
     */
    protected MediaItem(Parcel in) {
        name = in.readString();
        path = in.readString();
        realName = in.readString();
        realPath = in.readString();
        realParentName = in.readString();
        realParentPath = in.readString();
        duration = in.readInt();
        imageCount = in.readInt();
        topMediaItem = in.readParcelable(MediaItem.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(path);
        dest.writeString(realName);
        dest.writeString(realPath);
        dest.writeString(realParentName);
        dest.writeString(realParentPath);
        dest.writeInt(duration);
        dest.writeInt(imageCount);
        dest.writeParcelable(topMediaItem, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required by Parcelable to rebuild items, singly or as arrays, from a Parcel.
     */
    public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {
        @Override
        public MediaItem createFromParcel(Parcel in) {
            return new MediaItem(in);
        }

        @Override
        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };

    /**
     * Compares the files' last-modified times, larger first.
     */
    @Override
    public int compareTo(MediaItem another) {
        // File.lastModified gives 0 for a file that does not exist, so missing files sort after
        // all existing ones. Example: times 2000 and 1000 give -1, so the newer file comes first;
        // equal times give 0.
        long lhs = new File(path).lastModified();
        long rhs = new File(another.path).lastModified();
        return lhs < rhs ? 1 : (lhs == rhs ? 0 : -1);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public void setRealPath(String realPath) {
        this.realPath = realPath;
    }

    public String getRealParentName() {
        return realParentName;
    }

    public void setRealParentName(String realParentName) {
        this.realParentName = realParentName;
    }

    public void setRealParentPath(String realParentPath) {
        this.realParentPath = realParentPath;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getImageCount() {
        return imageCount;
    }

    public void setImageCount(int imageCount) {
        this.imageCount = imageCount;
    }

    public MediaItem getTopMediaItem() {
        return topMediaItem;
    }

    public void setTopMediaItem(MediaItem topMediaItem) {
        this.topMediaItem = topMediaItem;
    }
}
