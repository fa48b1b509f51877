/*
 * Checks that opening FindIntrudersActivity for an unread record marks that record read, and that
 * its intruders button opens IntruderSelfieActivity. The entity reaches the activity the same way
 * a lock screen would send it: written into a Parcel and read back into a new Intent.
 */
package com.brivanix.applock.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import com.brivanix.applock.R;
import com.brivanix.applock.activity.intruder.IntruderSelfieActivity;
import com.brivanix.applock.activity.unlock.FindIntrudersActivity;
import com.brivanix.applock.entity.IntruderEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.lock.core.IntruderDatabase;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FindIntrudersActivityTest {

    @Test
    public void seeingIntruderArmsCameraAgainAndOpensList() {
        Context context = RuntimeEnvironment.getApplication();
        IntruderEntity entity = new IntruderEntity();
        entity.setIntruderPackageName("com.example.mail");
        entity.setFilePath(new File(context.getFilesDir(), "intruder/com.example.mail_1.png").getPath());
        entity.setDateTaken(System.currentTimeMillis());
        entity.setReadFlag("unread");
        // Stored first so that the activity has a saved unread row it can find and change.
        IntruderDatabase.saveIntruder(context, entity);
        // Confirms the row is unread before the activity runs, so the null check below shows a
        // change the activity made.
        assertNotNull(IntruderDatabase.findUnreadIntruder(context, "com.example.mail", "unread"));
        // The lock screen's intent crosses a process boundary, so the entity is parcelled.
        Parcel parcel = Parcel.obtain();
        new Intent().putExtra("entity", entity).writeToParcel(parcel, 0);
        // Rewinds the parcel. Without this, createFromParcel would start reading at the end of the
        // written data.
        parcel.setDataPosition(0);
        // The rebuilt intent carries a new copy of the entity, not the object saved above.
        Intent intent = Intent.CREATOR.createFromParcel(parcel);

        FindIntrudersActivity activity = Robolectric.buildActivity(FindIntrudersActivity.class, intent).setup().get();

        assertNull(IntruderDatabase.findUnreadIntruder(context, "com.example.mail", "unread"));
        activity.findViewById(R.id.btn_intruders).performClick();
        assertEquals(IntruderSelfieActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
