/*
 * Exercises the download and unzip helpers directly, without launching the app. Each test calls
 * run or extractZip on the test thread and then inspects the files. The tests cover FileDownloader
 * stopping when cancelled from its own progress callback, ZipDownloader leaving out everything
 * under a skipped prefix, and Unzipper working without a listener and closing the archive.
 */
package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.AppTestBase;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

public class DownloadersTest extends AppTestBase {

    @Test
    public void cancelStopsADownloadUnfinished() throws Exception {
        // A 512 KB body fixed by the seed, so the transfer reports progress well before it ends
        // and every run sends the same bytes.
        byte[] body = new byte[512 * 1024];
        new Random(3).nextBytes(body);
        Files.write(new File(server.root, "big.bin").toPath(), body);
        File target = new File(Files.createTempDirectory("dl").toFile(), "big.bin");
        AtomicBoolean finished = new AtomicBoolean();
        // A one-element array lets the anonymous listener reach the downloader, which is only
        // created after the listener is built.
        FileDownloader[] downloader = new FileDownloader[1];
        downloader[0] = new FileDownloader(server.url() + "big.bin", target, new DownloadListener() {
            @Override
            public void onProgress(float offset, float total) {
                // Cancelling on the first progress call must stop the transfer, so onFinish never
                // runs and the target stays shorter than the body.
                downloader[0].cancel();
            }

            @Override
            public void onFinish(File file) {
                finished.set(true);
            }

            @Override
            public void onError(Exception e) {
            }

            @Override
            public void onFailure(int responseCode) {
            }
        });
        downloader[0].run();
        assertFalse(finished.get());
        assertTrue(target.length() < body.length);
    }

    @Test
    public void aSkippedFolderIsLeftOutWithWhatItHolds() throws Exception {
        server.zip("pack.zip", "res/a.txt", "a", "res/sub/b.txt", "b", "keep.txt", "d");
        File dir = Files.createTempDirectory("unzip").toFile();
        ZipDownloader downloader = new ZipDownloader(server.url() + "pack.zip", dir, null);
        // The single prefix covers the direct entry res/a.txt and the nested res/sub/b.txt;
        // keep.txt lies outside it and must still be extracted.
        downloader.addSkipEntry("res/");
        downloader.run();
        assertFalse(new File(dir, "res/a.txt").exists());
        assertFalse(new File(dir, "res/sub/b.txt").exists());
        assertTrue(new File(dir, "keep.txt").exists());
    }

    @Test
    public void unzipperWorksWithoutAListenerAndLetsGoOfTheArchive() throws Exception {
        File archive = server.zip("pack.zip", "lib/a.so", "a");
        File dir = Files.createTempDirectory("unzip").toFile();
        Unzipper unzipper = new Unzipper(archive.getPath(), dir.getPath(), null);
        unzipper.extractZip();
        assertEquals("a", new String(Files.readAllBytes(new File(dir, "lib/a.so").toPath())));
        // Lists this process's open descriptors under Linux's /proc; none may resolve to the
        // archive's real path once extractZip returns. toRealPath resolves links in the temporary
        // path so it compares equal to what readSymbolicLink returns, and any descriptor that
        // can't be read counts as no match.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            assertFalse(fds.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(archive.toPath().toRealPath());
                } catch (Exception e) {
                    return false;
                }
            }));
        }
    }
}
