package jp.valdelix.sdk.common.util;

import static hostapp.HostAppExample.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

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
        String url = service.baseUrl() + ICON + "?fetch=cache-test";
        Path file = fetch(url);
        byte[] icon = Files.readAllBytes(Paths.get("stubs/www" + ICON));
        assertArrayEquals(icon, Files.readAllBytes(file));

        fetch(url);
        assertEquals(1, fetches());
        byte[] changed = icon.clone();
        changed[changed.length / 2] ^= 1;
        Files.write(file, changed);
        fetch(url);
        assertEquals(2, fetches());
        assertArrayEquals(icon, Files.readAllBytes(file));
    }

    private long fetches() {
        return received(ICON).stream().filter(r -> "cache-test".equals(r.params.get("fetch"))).count();
    }

    private static Path fetch(String url) throws InterruptedException {
        BlockingQueue<Object> loaded = new LinkedBlockingQueue<>();
        FileCacheManager.fetchFile(url, "res/cache_test.png", new FileCacheManager.CacheListener() {
            public void onLoaded(String url, String filePath) { loaded.add(Paths.get(filePath)); }
            public void onError(String url, Exception error) { loaded.add(error); }
        });
        idleUntil(() -> !loaded.isEmpty(), 30);
        return (Path) loaded.poll();
    }
}
