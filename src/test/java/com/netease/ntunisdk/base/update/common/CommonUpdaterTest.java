/*
 * Tests CommonUpdater against a TestServer holding a JSON table, a non-JSON text and a 10000-byte
 * file. It covers getVersion's parse and error paths, plain download, and resumed download. In the
 * resumed case, a byte count and timestamp stored in the download_cont_info preferences decide
 * whether a Range request continues an earlier partial file.
 */
package com.netease.ntunisdk.base.update.common;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommonUpdaterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private TestServer server;
    private final byte[] data = new byte[10000];

    @Before
    public void setUp() throws IOException {
        // i*7 wrapped to a byte makes the contents depend on position, so a resume that splices at
        // the wrong offset fails the comparison.
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        server = new TestServer();
        server.files.put("/table", "{\"com.example.game\": []}".getBytes());
        server.files.put("/text", "not json".getBytes());
        server.files.put("/file", data);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void getVersionFetchesTable() throws Exception {
        assertEquals(0, CommonUpdater.getVersion(server.url("/table")).getJSONArray("com.example.game").length());
    }

    @Test
    public void getVersionGivesNullForNonJsonAndThrowsForHttpOrReadError() throws IOException {
        // Non-JSON text gives null rather than an exception. A 404 and a connection cut halfway
        // through /table both throw IOException.
        assertNull(CommonUpdater.getVersion(server.url("/text")));
        server.cutPath = "/table";
        for (String path : new String[] {"/missing", "/table"}) {
            try {
                CommonUpdater.getVersion(server.url(path));
                fail(path);
            } catch (IOException expected) {
            }
        }
    }

    @Test
    public void downloadWritesWholeFile() throws IOException {
        File file = new File(tmp.getRoot(), "f");
        assertTrue(CommonUpdater.download(server.url("/file"), file.getPath()));
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void downloadToPathThatCannotBeOpenedGivesFalse() throws IOException {
        // The parent folder "no" does not exist, so the file cannot be opened and download reports
        // false.
        assertFalse(CommonUpdater.download(server.url("/file"), new File(tmp.getRoot(), "no/f").getPath()));
    }

    @Test
    public void resumeAsksForRestOfFreshRecordAndResetsIt() throws IOException {
        File file = resume(6000, System.currentTimeMillis());
        // With a fresh record of 6000 bytes, only bytes 6000 onward are requested and the whole
        // file still matches. The stored size is reset to 0 afterwards.
        assertEquals("/file bytes=6000-", server.requests.get(0));
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        assertEquals(0L, prefs().getLong(file.getPath() + "size", -1L));
    }

    @Test
    public void resumeStartsOverWhenRecordIsOverADayOld() throws IOException {
        // A record two days old (2 * 86400000 ms) is ignored, so the Range starts at byte 0 and
        // the file is fetched whole.
        File file = resume(6000, System.currentTimeMillis() - 2 * 86400000L);
        assertEquals("/file bytes=0-", server.requests.get(0));
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
    }

    /** Writes a broken file whose first pSize bytes are right, records pSize at pTime, and resumes. */
    private File resume(int pSize, long pTime) throws IOException {
        CommonUpdater.initSp(RuntimeEnvironment.getApplication());
        File file = new File(tmp.getRoot(), "f");
        byte[] part = Arrays.copyOf(data, data.length);
        // Zeroing everything from pSize on means the file comes out right only if the resumed part
        // is actually rewritten.
        Arrays.fill(part, pSize, part.length, (byte) 0);
        FileOutputStream fos = new FileOutputStream(file);
        fos.write(part);
        fos.close();
        // Records are keyed by file path plus "size" and "time", and commit writes them
        // synchronously before download reads them.
        prefs().edit().putLong(file.getPath() + "size", pSize).putLong(file.getPath() + "time", pTime).commit();
        assertTrue(CommonUpdater.download(server.url("/file"), file.getPath(), true));
        return file;
    }

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("download_cont_info", Context.MODE_PRIVATE);
    }
}
