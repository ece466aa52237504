/*
 * Runs ApkUpdater.checkAndDownload against a local TestServer that serves a JSON config at
 * /apk.config and an APK at /game-5.apk. Each test rewrites the config to vary the forced flag,
 * the file name or the hash. It then checks the return code, the files left in a temporary folder,
 * the requests made and the values recorded in the updater's preferences.
 */
package com.netease.ntunisdk.base.update.apk;

import static org.junit.Assert.*;

import com.netease.ntunisdk.base.update.common.TestServer;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdaterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private TestServer server;
    private File dir;
    private final byte[] apk = "the new apk".getBytes();
    private String md5;

    @Before
    public void setUp() throws Exception {
        // BigInteger with sign 1 reads the 16 digest bytes as unsigned, and %032x zero-pads them,
        // so the expected hash is always 32 lowercase hex digits.
        md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(apk)));
        server = new TestServer();
        server.files.put("/game-5.apk", apk);
        dir = tmp.newFolder("apks");
        ApkUpdater.initSp(RuntimeEnvironment.getApplication());
        ApkUpdater.setSpString("check_url", server.url("/"), false);
        ApkUpdater.setSpString("package_name", "com.example.game", false);
        // With app_ver 4 and the config's entry at 5, an update is offered. The last test shows
        // that 5 or -1 gets none.
        ApkUpdater.setSpInt("app_ver", 4, false);
        ApkUpdater.setSpInt("cont", 0, false);
        // Clearing apk_name on every run keeps a name recorded by one test from leaking into the
        // next.
        ApkUpdater.setSpString("apk_name", null, true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds a one-entry config for com.example.game whose size always matches the served APK;
     * only the forced flag, name and hash vary.
     */
    private void config(int pMust, String pApkName, String pHash) {
        server.files.put("/apk.config", ("{\"com.example.game\": [{\"any\": 5, \"size\": " + apk.length + ", \"must\": "
                + pMust + ", \"diff\": 0, \"apk_name\": \"" + pApkName + "\", \"hash_value\": \"" + pHash
                + "\", \"hash_type\": \"md5\"}]}").getBytes());
    }

    @Test
    public void optionalUpdateIsDownloadedRenamedAndRecorded() throws IOException {
        config(0, "game-5.apk", md5);
        assertEquals(1, ApkUpdater.checkAndDownload(dir.getPath()));
        assertArrayEquals(apk, Files.readAllBytes(new File(dir, "game-5.apk").toPath()));
        // The download goes to a name ending in _tmp and is renamed once verified, so no _tmp file
        // may remain.
        assertFalse(new File(dir, "game-5.apk_tmp").exists());
        assertEquals("game-5.apk", ApkUpdater.getSpString("apk_name", null));
        assertEquals(apk.length, ApkUpdater.getSpLong("size", 0L));
        assertEquals(0, ApkUpdater.getSpInt("must", -1));
        assertEquals(md5, ApkUpdater.getSpString("hash_value", null));
        assertEquals("md5", ApkUpdater.getSpString("hash_type", null));
    }

    @Test
    public void forcedUpdateReturns2() {
        config(1, "game-5.apk", md5);
        assertEquals(2, ApkUpdater.checkAndDownload(dir.getPath()));
    }

    @Test
    public void apkAlreadyInFolderIsNotDownloadedAgain() throws IOException {
        // The file is already present and the hash is uppercase. The test expects 2 with only the
        // config request made (Range null), so the existing file is reused without a download.
        config(1, "game-5.apk", md5.toUpperCase());
        Files.write(new File(dir, "game-5.apk").toPath(), apk);
        assertEquals(2, ApkUpdater.checkAndDownload(dir.getPath()));
        assertEquals("[/apk.config null]", server.requests.toString());
        assertEquals("game-5.apk", ApkUpdater.getSpString("apk_name", null));
    }

    @Test
    public void wrongHashReturns0AndLeavesNoTmp() {
        config(0, "game-5.apk", "00");
        assertEquals(0, ApkUpdater.checkAndDownload(dir.getPath()));
        // A hash of "00" cannot match, so the downloaded file is removed and no apk_name is
        // recorded.
        assertArrayEquals(new String[0], dir.list());
        assertNull(ApkUpdater.getSpString("apk_name", null));
    }

    @Test
    public void apkNameOutsideFolderReturns0AndWritesNothing() {
        config(0, "../game-5.apk", md5);
        assertEquals(0, ApkUpdater.checkAndDownload(dir.getPath()));
        // Only the apks folder may exist under the temp root, and only the config is requested, so
        // a name that escapes the folder is refused before any download.
        assertArrayEquals(new String[] {"apks"}, tmp.getRoot().list());
        assertEquals(1, server.requests.size());
    }

    @Test
    public void noAppVerOrNothingNewerReturns0() {
        config(0, "game-5.apk", md5);
        // -1 and 5 both return 0 and write no file.
        ApkUpdater.setSpInt("app_ver", -1, true);
        assertEquals(0, ApkUpdater.checkAndDownload(dir.getPath()));
        ApkUpdater.setSpInt("app_ver", 5, true);
        assertEquals(0, ApkUpdater.checkAndDownload(dir.getPath()));
        assertArrayEquals(new String[0], dir.list());
    }
}
