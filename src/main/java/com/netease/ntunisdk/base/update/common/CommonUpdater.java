/*
 * Generic HTTP helpers: fetch and parse a JSON document, and download a body to a file with
 * optional resuming. Resume state lives in the "download_cont_info" preferences under the file
 * path plus "time" and "size". download passes a "START" offset to NetUtil.doHttpReq, and
 * CommonDownloadDealer computes the same offset to decide where to write, so both must stay in
 * step.
 */
package com.netease.ntunisdk.base.update.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.netease.ntunisdk.base.utils.NetUtil;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通用更新工具类
 * 
 * 与业务无关，可插拔移植
 *
 */
public class CommonUpdater {
    // const
    /** sp */
    private static final String SP_NAME = "download_cont_info";

    /** sp编辑器 */
    private static SharedPreferences.Editor sEditor = null;

    /** sp操作类 */
    private static SharedPreferences sSharedPreferences = null;

    /** LOG TAG **/
    private static final String TAG = "CommonUpdater";

    public static void initSp(Context pContext) {
        // Unlike ApkUpdater.initSp, this reopens the store on every call and replaces the shared
        // editor.
        sSharedPreferences = pContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        sEditor = sSharedPreferences.edit();
    }
    
	/**
     * 获取json更新表
     * @param pUrl
     * @return json对象
     * @throws IOException 
     */
    public static JSONObject getVersion(String pUrl) throws IOException {
       // Reads the whole body line by line, joins the lines with newlines and parses the result; a
       // body that is not JSON makes process throw JSONException.
       NetUtil.InputStreamDealer<JSONObject> inputStreamDealer = new NetUtil.InputStreamDealer<JSONObject>() {
           @Override
           public JSONObject process(InputStream is) throws IOException, JSONException {
               String jsonString = null;
                   try {
                       BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                       StringBuilder sb = new StringBuilder();
                       String line = null;
                       while ((line = reader.readLine()) != null) {
                           sb.append(line).append("\n");
                       }
                       reader.close();
                       jsonString = sb.toString();
                   } catch (IOException e) {
                       Log.w(TAG, e + "");
                       throw e;
                   }
               return new JSONObject(jsonString);
           }
       };
       return (JSONObject) NetUtil.doHttpReq(pUrl, null, "GET", null, inputStreamDealer);
   }


	/**
	 * 下载文件到指定路径
	 * 
	 * @param pUrl
	 * @param pFilePath
	 * @throws IOException 
	 */
    public static boolean download(String pUrl, String pFilePath) throws IOException {
    	return download(pUrl, pFilePath, false);
    }
    
	/**
	 * 下载文件到指定路径
	 * @param pUrl url
	 * @param pFilePath 文件路径
	 * @param pIsCont 是否支持断点续传
     * @throws IOException 
	 */
    public static boolean download(String pUrl, String pFilePath, boolean pIsCont) throws IOException {
    	Map<String, Long> specFields = null;
    	boolean isCont = false;
    	// Resuming needs the preferences from initSp; without them the download silently becomes a
    	// full one with no START field.
    	if (pIsCont && null != sSharedPreferences) {
    		isCont = true;
    	}
    	if (isCont) {
    		specFields = new HashMap<String, Long>();
    		// Keys are the file path with a suffix, for example ".../a.apk_tmp" plus "size".
    		long time = sSharedPreferences.getLong(pFilePath + "time",0L);
    		long start = sSharedPreferences.getLong(pFilePath + "size", 0L);		
    		//断点记录超过一天则从头下载
    		if (86400000L < System.currentTimeMillis() - time) {			
    			start = 0L;
    		}
    		specFields.put("START", start);
    	}
    	CommonDownloadDealer dealer = new CommonDownloadDealer(pFilePath, isCont);
       return (Boolean) NetUtil.doHttpReq(pUrl, null, "GET", specFields, dealer);
    }
    
    static class CommonDownloadDealer implements NetUtil.InputStreamDealer<Boolean> {
    	private String mFilePath;
    	private boolean mIsCont;
    	
    	public CommonDownloadDealer(String pFilePath, boolean pIsCont) {
    		mFilePath = pFilePath;
    		mIsCont = pIsCont;
    	}

		@Override
		public Boolean process(InputStream is) throws IOException, JSONException {
			boolean result = false;
			byte[] buffer = new byte[4096];
			int len;
        	if (mIsCont) {
    	    	// Recomputes the same offset as download, so the write position matches the START
    	    	// value that was requested.
    	    	long time = CommonUpdater.sSharedPreferences.getLong(mFilePath + "time",0L);
    			long start = CommonUpdater.sSharedPreferences.getLong(mFilePath + "size", 0L);		
    			//断点记录超过一天则从头写入
    			if (86400000L < System.currentTimeMillis() - time) {			
    				start = 0L;
    			}
    			
        		// In "rwd" mode content is written synchronously, and bytes already in the file
        		// beyond start are left in place rather than truncated.
        		RandomAccessFile out = new RandomAccessFile(mFilePath, "rwd");
        		try {
        			out.seek(start);

        			long tempsize = start;

        			while((len = is.read(buffer)) != -1) {
        				out.write(buffer, 0, len);
        				tempsize += len;
        				//每次下载成功就会记录当前下载了多少个字节
        				CommonUpdater.sEditor.putLong(mFilePath + "time", System.currentTimeMillis());
        				CommonUpdater.sEditor.putLong(mFilePath + "size", tempsize);
        				CommonUpdater.sEditor.commit();
        			}
        		} finally {
        			out.close();
        		}
    	        result = true;
    	        // On completion the offset is reset to 0, so the next download to this path starts
    	        // from the beginning.
    	        CommonUpdater.sEditor.putLong(mFilePath + "size", 0L);
    			CommonUpdater.sEditor.commit();
        	}else {
            	try {
            		// The non-resume path overwrites the file from its start.
            		FileOutputStream fos = new FileOutputStream(mFilePath);
            		try {
            			while ((len = is.read(buffer)) != -1) {
            				fos.write(buffer, 0, len);
            			}
            		} finally {
            			fos.close();
            		}
                    result = true;
                } catch (FileNotFoundException e) {
                	Log.w(TAG, e + "");
    			} catch (IOException e) {
    				Log.w(TAG, e + "");
    			}
            }
			return result;
		}
    }
}
