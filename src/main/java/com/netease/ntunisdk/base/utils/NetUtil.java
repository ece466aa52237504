/*
 * Sends one HTTP request, optionally with a UTF-8 body and a Range header for resuming, and hands
 * the response stream to a caller-supplied InputStreamDealer. It returns whatever the dealer
 * produces. Status codes other than 200 and 206 become IOException, while JSON errors raised by
 * the dealer become a null result.
 */
package com.netease.ntunisdk.base.utils;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;

/**
 * 网络请求工具类
 *
 */
public class NetUtil {
    /** LOG TAG **/
    private static final String TAG = "NetUtil";

    /**
     * 响应输入流处理器
     */
    public interface InputStreamDealer<T> {
        /**
         * Implementations only read the stream; doHttpReq closes it after process returns or
         * throws.
         */
        T process(InputStream is) throws IOException, JSONException;
    }

    /**
     * 发送http请求,由pDealer处理响应体
     * @param pUrl url
     * @param pBody 请求体,为null时不发送
     * @param pMethod 请求方法
     * @param pSpecFields 特殊字段,START为断点续传的起始字节
     * @param pDealer 响应处理器
     * @return pDealer的返回值,响应体解析失败时为null
     * @throws IOException 请求失败或返回码不为200/206
     */
    public static Object doHttpReq(String pUrl, String pBody, String pMethod, Map<String, Long> pSpecFields,
            InputStreamDealer<?> pDealer) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(pUrl).openConnection();
        try {
            conn.setRequestMethod(pMethod);
            // With START 6000 the header is "bytes=6000-", which asks for byte 6000 through the
            // end.
            if (null != pSpecFields && pSpecFields.containsKey("START")) {
                //请求从START开始的剩余部分
                conn.setRequestProperty("Range", "bytes=" + pSpecFields.get("START") + "-");
            }
            if (null != pBody) {
                // Output must be enabled before getOutputStream. The body is written before
                // getResponseCode because reading the status sends the request.
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                os.write(pBody.getBytes("UTF-8"));
                os.close();
            }
            int code = conn.getResponseCode();
            // 206 is accepted so that ranged responses pass. The outer finally still disconnects
            // when this throws.
            if (HttpURLConnection.HTTP_OK != code && HttpURLConnection.HTTP_PARTIAL != code) {
                throw new IOException("http " + code + " " + pUrl);
            }
            InputStream is = conn.getInputStream();
            try {
                return pDealer.process(is);
            } catch (JSONException e) {
                Log.w(TAG, e + "");
                return null;
            } finally {
                is.close();
            }
        } finally {
            conn.disconnect();
        }
    }
}
