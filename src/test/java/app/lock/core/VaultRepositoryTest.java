/*
 * Checks the VaultRepository round trip for one photo vault. It adds the vault, counts a file
 * placed in its folder, looks it up in the photo and video lists and by path, then removes it. It
 * then checks that both the row and the folder are gone.
 */
package app.lock.core;

import android.content.Context;

import com.brivanix.applock.AppLockerApplication;
import com.brivanix.applock.entity.VaultEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VaultRepositoryTest {

    @Test
    public void vaultFolderIsSavedFoundByTypeAndPathCountedAndDeleted() throws Exception {
        // The application's start-up thread registers the vault folders earlier tests left on disk.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getEnclosingClass() == AppLockerApplication.class) {
                thread.join();
            }
        }
        Context context = RuntimeEnvironment.getApplication();
        VaultEntity entity = new VaultEntity();
        entity.setType(0);
        entity.setName("Trips");
        // The nanoTime suffix gives each run a fresh path, so a folder left over by an earlier run
        // cannot match.
        entity.setPath(VaultMediaFiles.photoDirPath + "/trips" + System.nanoTime());

        // Adding must also create the folder, because the createNewFile call below returns true
        // only if its parent directory exists.
        assertTrue(VaultRepository.addVaultEntity(context, entity));
        assertTrue(entity.getId() > 0);
        // A file whose name starts with a dot still counts toward the vault's count of 1.
        assertTrue(new File(entity.getPath(), ".photo1").createNewFile());

        List<VaultEntity> photoVaults = VaultRepository.getPhotoVaults(context);
        // The new vault is expected to be last in the list, after an entry with id -1 at the head.
        VaultEntity found = photoVaults.get(photoVaults.size() - 1);
        assertEquals(-1, photoVaults.get(0).getId());
        assertEquals(entity.getId(), found.getId());
        assertEquals("Trips", found.getName());
        assertEquals(1, found.getCount());
        // A type 0 vault must not appear among the video vaults.
        for (VaultEntity video : VaultRepository.getVideoVaults(context)) {
            assertFalse(entity.getPath().equals(video.getPath()));
        }
        assertTrue(VaultRepository.hasVaultPath(context, entity.getPath()));
        // Matches the exact path only, so a path with an extra character is not found.
        assertFalse(VaultRepository.hasVaultPath(context, entity.getPath() + "x"));

        // Removal deletes the row and also the folder, together with the file inside it.
        VaultRepository.removeVaultEntity(context, found);

        assertFalse(VaultRepository.hasVaultPath(context, entity.getPath()));
        assertFalse(new File(entity.getPath()).exists());
        // Exactly one row fewer than the first read, which depends on the start-up threads having
        // been joined.
        assertEquals(photoVaults.size() - 1, VaultRepository.getPhotoVaults(context).size());
    }
}
