/*
 * Describes one app row: label, type, names, icon, lock flag and a tip name id, with instances
 * sorted by label. Both constructors leave fields public so callers can fill or change them after
 * creation.
 */
package app.lock.core;

import android.graphics.drawable.Drawable;

public class AppItemEntity implements Comparable{
    public AppItemEntity(String label, int type, String name, String packageName, Drawable icon, boolean isLocked, int tipNameId) {
        this.label = label;
        this.type = type;
        this.name = name;
        this.packageName = packageName;
        this.icon = icon;
        this.isLocked = isLocked;
        this.tipNameId = tipNameId;
    }

    public AppItemEntity() {
    }

    public String label;
    public int type;
    public String name;
    public String packageName;
    public Drawable icon;
    public boolean isLocked;
    public int tipNameId;

    @Override
    public String toString() {
        // The icon goes in through Drawable's own toString, so this text names the drawable object
        // rather than showing its content.
        return "AppItemEntity{" +
                "label='" + label + '\'' +
                ", type=" + type +
                ", name='" + name + '\'' +
                ", packageName='" + packageName + '\'' +
                ", icon=" + icon +
                ", isLocked=" + isLocked +
                ", tipNameId=" + tipNameId +
                '}';
    }

    public int compareByLabel(AppItemEntity another) {
        // Uses the same case-sensitive String order as AppInfo, so a list of either type sorts the
        // same way; a null label on either side throws.
        return label.compareTo(another.label);
    }

    @Override
    public int compareTo(Object another) {
        // Comparing against anything other than an AppItemEntity fails with ClassCastException.
        return compareByLabel((AppItemEntity) another);
    }
}
