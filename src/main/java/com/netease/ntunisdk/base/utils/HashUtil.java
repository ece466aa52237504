/*
 * Computes a hex digest of a file's contents with a MessageDigest algorithm chosen by name. It
 * reads the file in 4096-byte chunks, so a large file is never held whole in memory.
 */
package com.netease.ntunisdk.base.utils;

import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * hash工具类
 *
 */
public class HashUtil {
    /** LOG TAG **/
    private static final String TAG = "HashUtil";

    /**
     * 计算文件的hash
     * @param pType 算法名,如MD5、SHA-1
     * @param pFilePath 文件路径
     * @return 16进制hash值,文件不可读或算法不存在时为null
     */
    public static String calculateHash(String pType, String pFilePath) {
        try {
            MessageDigest digest = MessageDigest.getInstance(pType);
            InputStream is = new FileInputStream(pFilePath);
            try {
                byte[] buffer = new byte[4096];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    digest.update(buffer, 0, len);
                }
            } finally {
                // Closing in finally releases the file handle even when a read throws.
                is.close();
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x prints each byte as two lowercase hex digits, so -1 becomes "ff" and 10
                // becomes "0a". An MD5 result is therefore always 32 characters long.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.w(TAG, e + "");
        } catch (IOException e) {
            Log.w(TAG, e + "");
        }
        return null;
    }
}
