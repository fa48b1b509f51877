/*
 * Exercises IntruderDatabase against the Robolectric application context in one ordered scenario.
 * It saves four records for two packages, then checks the unread lookup, updating on re-save, the
 * latest-by-date lookup, the order of the full list, deletion and clearing. Each step relies on
 * the rows the earlier steps left, so the assertions only hold in this order.
 */
package app.lock.core;

import android.content.Context;

import com.brivanix.applock.entity.IntruderEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class IntruderDatabaseTest {

    /**
     * Builds a record whose id is made from the package and the date, for example
     * "com.mail_1000.png", so the four records below all get distinct ids.
     */
    private static IntruderEntity intruder(String pkg, long dateTaken, String readFlag) {
        IntruderEntity entity = new IntruderEntity();
        entity.setIntruderId(pkg + "_" + dateTaken + ".png");
        entity.setIntruderPackageName(pkg);
        entity.setDateTaken(dateTaken);
        entity.setReadFlag(readFlag);
        return entity;
    }

    @Test
    public void intrudersAreFoundUnreadByPackageOrderedByDateAndCleared() {
        Context context = RuntimeEnvironment.getApplication();
        // Clears first so rows saved anywhere else cannot change the counts and order asserted
        // below.
        IntruderDatabase.clearIntruders(context);
        assertTrue(IntruderDatabase.isIntruderListEmpty(context));
        IntruderDatabase.saveIntruder(context, intruder("com.mail", 1000, "unread"));
        IntruderDatabase.saveIntruder(context, intruder("com.mail", 3000, "read"));
        IntruderDatabase.saveIntruder(context, intruder("com.chat", 2000, "unread"));
        // Saved after the 2000 record, so it is the last-saved unread row of com.chat even though
        // its date is older.
        IntruderDatabase.saveIntruder(context, intruder("com.chat", 500, "unread"));

        // The newest saved unread record of the package, whatever its date.
        IntruderEntity unread = IntruderDatabase.findUnreadIntruder(context, "com.chat", "unread");
        assertEquals(500, unread.getDateTaken());
        IntruderEntity mail = IntruderDatabase.findUnreadIntruder(context, "com.mail", "unread");
        // The 3000 record of com.mail is flagged "read", which leaves 1000 as its only unread row.
        assertEquals(1000, mail.getDateTaken());

        // Saving a found record again updates its row instead of adding one.
        mail.setReadFlag("read");
        IntruderDatabase.saveIntruder(context, mail);
        // With no unread row left for the package, the lookup returns null rather than throwing.
        assertNull(IntruderDatabase.findUnreadIntruder(context, "com.mail", "unread"));
        // The latest lookup goes by date and ignores the flag, so it returns the read 3000 record.
        assertEquals(3000, IntruderDatabase.findLatestIntruder(context, "com.mail").getDateTaken());

        List<IntruderEntity> all = IntruderDatabase.getAllIntruders(context);
        // Still four rows, which shows that the re-save above replaced a row instead of adding
        // one.
        assertEquals(4, all.size());
        // Sorted by dateTaken, newest first, across both packages and regardless of save order.
        assertEquals(3000, all.get(0).getDateTaken());
        assertEquals(2000, all.get(1).getDateTaken());
        assertEquals(1000, all.get(2).getDateTaken());
        assertEquals(500, all.get(3).getDateTaken());

        // Deletes the entity returned by the list, which has its stored id.
        IntruderDatabase.deleteIntruder(context, all.get(0));
        assertEquals(3, IntruderDatabase.getAllIntruders(context).size());
        assertFalse(IntruderDatabase.isIntruderListEmpty(context));
        IntruderDatabase.clearIntruders(context);
        assertTrue(IntruderDatabase.isIntruderListEmpty(context));
        assertTrue(IntruderDatabase.getAllIntruders(context).isEmpty());
    }
}
