/*
 * Holds an app's icon, label, names and lock flag, and sorts instances by label through
 * Comparable.
 */
package app.lock.core;

import android.graphics.drawable.Drawable;

public class AppInfo implements Comparable{
    public boolean isLocked;
    public Drawable icon;
    public String label;
    public String name;
    public String packageName;
    public int compareByLabel(AppInfo another) {
        // Plain case-sensitive String order; both labels must be non-null, or this throws.
        return label.compareTo(another.label);
    }

    @Override
    public int compareTo(Object another) {
        return compareByLabel((AppInfo) another);
    }
}
