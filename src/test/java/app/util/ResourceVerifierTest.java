/*
 * Checks ResourceVerifier against an MD5 manifest fetched from the version server. Before the
 * manifest arrives, every file and version passes. Afterwards a file passes only if it is listed
 * and its digest matches, and a library version passes only if it equals the listed value. A
 * manifest that can't be parsed leaves everything passing. Expected digests come from the system
 * md5sum tool.
 */
package app.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.AppTestBase;
import app.charmap.CharSubstitution;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

public class ResourceVerifierTest extends AppTestBase {

    @Before
    public void translationTable() {
        // the loading window sets it up before anything is fetched
        CharSubstitution.init();
    }

    private static String md5sum(File file) throws Exception {
        Process process = new ProcessBuilder("md5sum", file.getPath()).start();
        // md5sum prints the hex digest, a space and the file name, so the first field is the
        // digest.
        return new String(process.getInputStream().readAllBytes()).split(" ")[0];
    }

    @Test
    public void filesAreCheckedAgainstTheServersManifest() throws Exception {
        File dir = Files.createTempDirectory("res").toFile();
        File intact = new File(dir, "intact.bin");
        File changed = new File(dir, "changed.bin");
        File unlisted = new File(dir, "unlisted.bin");
        // a digest that starts with 0 must still match md5sum's 32 digits
        int i = 0;
        // The content is rewritten with a growing counter until its digest starts with 0.
        do {
            Files.write(intact.toPath(), ("content " + i++).getBytes());
        } while (!md5sum(intact).startsWith("0"));
        Files.write(changed.toPath(), "original".getBytes());
        Files.write(unlisted.toPath(), "x".getBytes());
        // The upper-cased digest means the comparison has to ignore case, and libgame.so is listed
        // with the value 3.
        String manifest = "{\"intact.bin\":\"" + md5sum(intact).toUpperCase() + "\",\"changed.bin\":\"" + md5sum(changed)
                + "\",\"libgame.so\":\"3\"}";
        // changed is rewritten after its digest was taken, so it no longer matches the manifest.
        Files.write(changed.toPath(), "tampered".getBytes());
        Files.write(new File(server.root, "md5.json").toPath(), manifest.getBytes());

        ResourceVerifier verifier = ResourceVerifier.getInstance();
        verifier.init(device.app, server.url() + "md5.json");
        // The manifest hasn't been fetched yet, so even the changed file and an unlisted version
        // pass.
        assertTrue(verifier.isFileValid(changed.getPath(), null));
        assertTrue(verifier.isVersionValid("lib/libgame.so", 9));
        verifier.startDownload();
        assertTrue(run(() -> verifier.parsed && !verifier.downloading));

        assertTrue(verifier.verifyMd5(intact));
        assertFalse(verifier.verifyMd5(changed));
        assertFalse(verifier.verifyMd5(unlisted));
        assertTrue(verifier.isFileValid(intact.getPath(), new FileInputStream(intact)));
        assertFalse(verifier.isFileValid(changed.getPath(), null));
        assertFalse(verifier.isFileValid(unlisted.getPath(), null));
        // The path lib/libgame.so is matched to the manifest key libgame.so: 3 equals the listed
        // value and 4 does not, and other.so is not listed at all.
        assertTrue(verifier.isVersionValid("lib/libgame.so", 3));
        assertFalse(verifier.isVersionValid("lib/libgame.so", 4));
        assertFalse(verifier.isVersionValid("lib/other.so", 3));
    }

    @Test
    public void anUnreadableManifestLetsFilesPass() throws Exception {
        Files.write(new File(server.root, "md5.json").toPath(), "not json".getBytes());
        ResourceVerifier verifier = ResourceVerifier.getInstance();
        verifier.init(device.app, server.url() + "md5.json");
        verifier.startDownload();
        assertTrue(run(() -> !verifier.downloading));
        // Parsing failed, so the version and digest checks below must still pass.
        assertFalse(verifier.parsed);
        assertTrue(verifier.isVersionValid("lib/libgame.so", 4));
        File file = File.createTempFile("res", ".bin");
        assertTrue(verifier.verifyMd5(file));
    }
}
