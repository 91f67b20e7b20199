/*
 * Checks FileCacheManager.fetchFile against the icon the service serves. A first fetch downloads
 * it into the cache, and a second is answered from the cache with no request. Once the cached
 * bytes differ from the served ones, the next fetch downloads the file again and restores it. A
 * second test makes the target path a directory: the fetch then reports a FileNotFoundException
 * and leaves no cache entry.
 */
package jp.valdelix.sdk.common.util;

import static hostapp.HostAppExample.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import testhost.HostedTest;

public class FileCacheManagerTest extends HostedTest {
    private static final String ICON = "/img/res/icon_104.png";

    @Test
    public void aCachedFileIsServedUntilItNoLongerMatches() throws Exception {
        FileCacheManager.init();
        // The fetch parameter marks this test's requests, so fetches() counts only those and none
        // made for the same icon path by anything else.
        String url = service.baseUrl() + ICON + "?fetch=cache-test";
        Path file = fetch(url);
        byte[] icon = Files.readAllBytes(Paths.get("stubs/www" + ICON));
        assertArrayEquals(icon, Files.readAllBytes(file));

        fetch(url);
        assertEquals(1, fetches());
        byte[] changed = icon.clone();
        // Flipping the lowest bit of the middle byte keeps the file's size, so only a check of the
        // content can notice the change.
        changed[changed.length / 2] ^= 1;
        Files.write(file, changed);
        fetch(url);
        // The changed file costs one more request, and the download writes the served bytes over
        // it.
        assertEquals(2, fetches());
        assertArrayEquals(icon, Files.readAllBytes(file));
    }

    @Test
    public void aFileThatCannotBeWrittenIsReportedAndNotCached() throws Exception {
        FileCacheManager.init();
        // A directory now sits where the file would be written, so opening it for output fails
        // with FileNotFoundException.
        new File(FileCacheManager.getCacheDir(), "res/unwritable.png").mkdirs();
        String url = service.baseUrl() + ICON + "?fetch=write-test";

        BlockingQueue<Object> outcomes = fetch(url, "res/unwritable.png");
        // Exactly one callback arrives, and it is the error, not a load.
        assertEquals(1, outcomes.size());
        assertTrue(outcomes.poll() instanceof FileNotFoundException);
        // The failed URL leaves no cache entry.
        assertNull(FileCacheManager.findEntry(url));
    }

    private long fetches() {
        return received(ICON).stream().filter(r -> "cache-test".equals(r.params.get("fetch"))).count();
    }

    /**
     * Takes the loaded file's path; if onError came instead, the cast to Path throws
     * ClassCastException.
     */
    private static Path fetch(String url) throws InterruptedException {
        return (Path) fetch(url, "res/cache_test.png").poll();
    }

    /**
     * Collects whatever the listener reports, loaded path or error, and idles until one outcome is
     * in or 30 has passed.
     */
    private static BlockingQueue<Object> fetch(String url, String fileName) throws InterruptedException {
        BlockingQueue<Object> loaded = new LinkedBlockingQueue<>();
        FileCacheManager.fetchFile(url, fileName, new FileCacheManager.CacheListener() {
            public void onLoaded(String url, String filePath) { loaded.add(Paths.get(filePath)); }
            public void onError(String url, Exception error) { loaded.add(error); }
        });
        idleUntil(() -> !loaded.isEmpty(), 30);
        return loaded;
    }
}
