/*
 * Drives ApkUpdater against a real update server. It fills the updater's stored settings from
 * system properties, runs one check-and-download into update.dir, then prints the return code and
 * the recorded details of the offered APK.
 */
package com.netease.ntunisdk.base.update.apk;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example of the app's part: checks an update server for a newer APK and downloads it.
 * Not in the default test run; the README shows how to run it (system properties update.url, update.package,
 * update.appVer, update.cont, update.dir).
 */
@RunWith(RobolectricTestRunner.class)
public class ApkUpdateExample {
    @Test
    public void checkAndDownload() {
        // initSp comes before every setSp and getSp call, the same order the unit tests use.
        ApkUpdater.initSp(RuntimeEnvironment.getApplication());
        ApkUpdater.setSpString("check_url", System.getProperty("update.url"), false);
        ApkUpdater.setSpString("package_name", System.getProperty("update.package"), false);
        // Unset properties fall back to -1 for app_ver and 0 for cont. ApkUpdaterTest expects
        // app_ver -1 to give return code 0.
        ApkUpdater.setSpInt("app_ver", Integer.getInteger("update.appVer", -1), false);
        ApkUpdater.setSpInt("cont", Integer.getInteger("update.cont", 0), true);
        String dir = System.getProperty("update.dir");
        int ret = ApkUpdater.checkAndDownload(dir);
        System.out.println("return code: " + ret);
        String apkName = ApkUpdater.getSpString("apk_name", null);
        System.out.println("apk_name: " + apkName + ", size: " + ApkUpdater.getSpLong("size", 0L)
                + ", must: " + ApkUpdater.getSpInt("must", 0) + ", hash_value: "
                + ApkUpdater.getSpString("hash_value", null) + ", hash_type: " + ApkUpdater.getSpString("hash_type", null));
        // A non-zero code (1 for optional, 2 for forced in ApkUpdaterTest) means the APK is in dir
        // under the recorded apk_name.
        if (0 != ret) {
            System.out.println("apk ready: " + new File(dir, apkName).getPath());
        }
    }
}
