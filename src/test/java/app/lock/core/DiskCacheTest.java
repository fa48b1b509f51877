/*
 * Checks DiskCache on a separate folder per test under the app cache dir: that putting a key again
 * replaces only that entry, and that a write needing eviction still finishes when the eldest entry
 * came from a read that found nothing.
 */
package app.lock.core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class DiskCacheTest {

    @Test
    public void rewritingAKeyKeepsTheOtherEntries() throws Exception {
        // Room for two 4-byte entries.
        DiskCache cache = DiskCache.openForDir(new File(RuntimeEnvironment.getApplication().getCacheDir(), "rewrite"), 10, 100);
        Thread.sleep(100); // lets the scan of the new, empty folder end first
        cache.put("a", "aaaa".getBytes());
        cache.put("b", "bbbb".getBytes());
        cache.put("a", "AAAA".getBytes());

        assertArrayEquals("AAAA".getBytes(), cache.read("a"));
        assertArrayEquals("bbbb".getBytes(), cache.read("b"));
    }

    @Test
    public void aMissedReadDoesNotHangALaterWriteThatMustEvict() throws Exception {
        final DiskCache cache = DiskCache.openForDir(new File(RuntimeEnvironment.getApplication().getCacheDir(), "miss"), 10, 100);
        Thread.sleep(100);
        cache.read("missing");
        Thread.sleep(10); // so the missed key is the eldest entry
        cache.put("a", "aaaa".getBytes());
        cache.put("b", "bbbb".getBytes());
        // A write that needs room; a hang shows as a writer still alive.
        Thread writer = new Thread(() -> cache.put("c", "cccc".getBytes()));
        // As a daemon, a writer stuck forever cannot keep the test JVM running; join waits at most
        // five seconds.
        writer.setDaemon(true);
        writer.start();
        writer.join(5000);

        assertFalse(writer.isAlive());
        assertArrayEquals("cccc".getBytes(), cache.read("c"));
    }
}
