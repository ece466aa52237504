/*
 * Decides whether the remote config lists a newer full APK for the locally stored package and
 * version code, fetches it if needed, and reports whether it is ready and forced. The
 * "unisdk_apk_info" preferences hold the inputs (package_name, app_ver, cont, check_url) and,
 * through mark, receive the chosen package's metadata. initSp must run first because every get/set
 * helper uses the static preferences and editor. checkAndDownload calls getVersion and walks the
 * entries. It then either reuses a verified local file or downloads to a "_tmp" file via
 * CommonUpdater.download, checks its size and hash, and renames it.
 */
package com.netease.ntunisdk.base.update.apk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.netease.ntunisdk.base.update.common.CommonUpdater;
import com.netease.ntunisdk.base.utils.HashUtil;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 业务指定更新主类
 *
 */
class ApkUpdater {
	// data
	/** sp编辑器 */
	private static SharedPreferences.Editor sEditor = null;
	/** sp操作类 */
	private static SharedPreferences sPreferences = null;
	/** sp */
	private static final String SP_NAME = "unisdk_apk_info";

	/** LOG TAG **/
	private static final String TAG = "ApkUpdater";
	/** 默认下载源 **/
	private static final String DEFAULT_DOWNLOAD_URL = "https://download.example/";
	/** 默认版本获取源 **/
	private static final String DEFAULT_GET_VERSION_URL = "https://update.example/";

	// method
	/**
	 * 初始化sp
	 * 
	 * @param pContext
	 */
	static synchronized void initSp(Context pContext) {
		// Only the first call opens the store; later calls with any Context do nothing, so the
		// shared editor stays the one created here.
		if (null == sPreferences) {
			sPreferences = pContext.getSharedPreferences(SP_NAME,
					Context.MODE_PRIVATE);
			sEditor = sPreferences.edit();
			// Also prepares the CommonUpdater resume store; without it CommonUpdater.download
			// cannot resume a download.
			CommonUpdater.initSp(pContext);
		}
	}

	/**
	 * 插入int到sp
	 * 
	 * @param pKey
	 * @param pValue
	 * @param pIsCommit
	 */
	static void setSpInt(String pKey, int pValue, boolean pIsCommit) {
		sEditor.putInt(pKey, pValue);
		// With pIsCommit false the value waits in the shared editor until some later call commits;
		// mark relies on this to write five values in one commit.
		if (pIsCommit) {
			sEditor.commit();
		}
	}

	/**
	 * 插入long到sp
	 * 
	 * @param pKey
	 * @param pValue
	 * @param pIsCommit
	 */
	static void setSpLong(String pKey, long pValue, boolean pIsCommit) {
		sEditor.putLong(pKey, pValue);
		if (pIsCommit) {
			sEditor.commit();
		}
	}

	/**
	 * 插入String到sp
	 * 
	 * @param pKey
	 * @param pValue
	 * @param pIsCommit
	 */
	static void setSpString(String pKey, String pValue, boolean pIsCommit) {
		sEditor.putString(pKey, pValue);
		if (pIsCommit) {
			sEditor.commit();
		}
	}

	/**
	 * 从sp取int
	 * 
	 * @param pKey
	 * @param pDef
	 * @return
	 */
	static int getSpInt(String pKey, int pDef) {
		return sPreferences.getInt(pKey, pDef);
	}

	/**
	 * 从sp取long
	 * 
	 * @param pKey
	 * @param pDef
	 * @return
	 */
	static long getSpLong(String pKey, long pDef) {
		return sPreferences.getLong(pKey, pDef);
	}

	/**
	 * 从sp取String
	 * 
	 * @param pKey
	 * @param pDef
	 * @return
	 */
	static String getSpString(String pKey, String pDef) {
		return sPreferences.getString(pKey, pDef);
	}

	/**
	 * 下载文件
	 * 
	 * @param pApkName
	 * @param pFilePath
	 * @param pIsCont
	 * @return
	 * @throws IOException
	 */
	static boolean download(String pApkName, String pFilePath, boolean pIsCont) throws IOException {
		StringBuilder downloadUrlBuilder = new StringBuilder();
		String downloadUrl = sPreferences.getString("check_url", null);
		if (null == downloadUrl) {
			downloadUrl = DEFAULT_DOWNLOAD_URL;
		}
		downloadUrlBuilder.append(downloadUrl);
		if (!downloadUrl.endsWith("/")) {
			downloadUrlBuilder.append("/");
		}
		downloadUrlBuilder.append(pApkName);
		return CommonUpdater.download(downloadUrlBuilder.toString(), pFilePath, pIsCont);
	}
	
	/**
     * 获取更新的配置表
     * @return
	 * @throws IOException 
     */
	static JSONObject getVersion() throws IOException {
		StringBuilder getVersionUrlBuilder = new StringBuilder();
		// Reads the same "check_url" key as download, so one stored base serves both the config
		// file and the packages.
		String getVersionUrl = sPreferences.getString("check_url", null);
		if (null == getVersionUrl) {
			getVersionUrl = DEFAULT_GET_VERSION_URL;
		}
		getVersionUrlBuilder.append(getVersionUrl);
		if (!getVersionUrl.endsWith("/")) {
			getVersionUrlBuilder.append("/");
		}
		getVersionUrlBuilder.append("apk.config");
		return CommonUpdater.getVersion(getVersionUrlBuilder.toString());
	}

	/**
	 * 检查并下载更新
	 * 
	 * @param pApkFilePath
	 * @return 0表示无需更新或下载失败,1表示更新包已就绪且非强制更新,2表示更新包已就绪且强制更新
	 */
	static int checkAndDownload(String pApkFilePath) {
		//获取包名
		String packageName = getSpString("package_name", "");
		//获取版本号
		int appVer = getSpInt("app_ver", -1);
		
		boolean isContinuingDownload = false;
		// Only a stored value of exactly 1 turns on resuming; a missing key or any other value
		// means a fresh download.
		if (1 == getSpInt("cont", 0)) {
			isContinuingDownload = true;
		}
		
		//返回码
		int ret = 0;
		//版本号不存在,直接返回
		if(-1 == appVer) {
			// The -1 default means "app_ver" was never stored, so no comparison is possible and 0
			// is returned.
			Log.w(TAG, "versionCode not found.");
			return ret;
		}
		String appVerStr = String.valueOf(appVer);
		//远程json表
		JSONObject remoteJsonObj = null;
		try {
			// A network failure ends the check with 0; nothing is downloaded.
			remoteJsonObj = getVersion();
		} catch (IOException e1) {
			//异常返回
			Log.w(TAG, e1 + "");
			return ret;
		}
		//用于记录要下载的版本信息
		boolean needDownload = false;
		boolean localApkExistFlag = false;
		long downloadApkSize = 0L;
		int downloadApkForceUpdateFlag = 0;
		int downloadApkDiffFlag = 0;
		String downloadApkHashValue = "";
		String downloadApkHashType = "";
		String downloadApkApkName = "";
		File apkFile = null;
		
		//信息有效性检查
		if (null==remoteJsonObj) {
			Log.w(TAG, "empty remoteJsonObj");
			return ret;
		} else {//信息检索
			try {
				//获取对应app的列表
				JSONArray jsonArray = remoteJsonObj.getJSONArray(packageName);
				//符合条件信息是否为空
				boolean isCompatibleListEmpty;
				//线上数据是否为空
				if(null==jsonArray || 0 == jsonArray.length()) {
					// An empty array skips the loop, so both flags stay false and the method falls
					// through to return 0.
					isCompatibleListEmpty = true;
				} else {
					isCompatibleListEmpty = false;
				}
				//遍历所有条目,以最后一条符合条件的条目为准
				for(int i = 0; !isCompatibleListEmpty && i < jsonArray.length(); i++) {
					//获取其中一条json
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					//是否为any版本
					boolean containsAny = jsonObject.has("any");
					//是否包含此版本符合的有效条目
					boolean containsSpecificVersion = jsonObject.has(appVerStr);
					//any和特定版本必须存在其中一个值
					if(containsAny) {
						// For example, with appVer 100, {"any":101} qualifies and {"any":100} does
						// not; an entry keyed "100" with value 102 qualifies only for local
						// version 100.
						int anyVersion = jsonObject.getInt("any");
						//线上any版本必须大于本地版本号
						containsAny = anyVersion > appVer;
					}
					// Every qualifying entry overwrites the collected fields and flags, so the
					// last qualifying entry in the array decides the outcome.
					if(containsSpecificVersion) {
						int specificVersion = jsonObject.getInt(appVerStr);
						//线上指定版本必须大于本地版本号
						containsSpecificVersion = specificVersion > appVer;
					}
					//线上any或指定版本大于本地
					if(containsAny || containsSpecificVersion) {
						//获取有效条目记录
						//获取有效条目大小
						downloadApkSize = jsonObject.getLong("size");
						//是否为强制更新
						downloadApkForceUpdateFlag = jsonObject.getInt("must");
						//是否为差量更新
						downloadApkDiffFlag = jsonObject.getInt("diff");
						//获取完整的更新包名
						downloadApkApkName = jsonObject.getString("apk_name");
						//获取更新包的Hash值
						downloadApkHashValue = jsonObject.getString("hash_value");
						//获取hash算法
						downloadApkHashType = jsonObject.getString("hash_type");
						//获取当前路径下文件
						apkFile = new File(pApkFilePath, downloadApkApkName);
						//更新包必须位于当前路径下
						if (!isInsideFolder(pApkFilePath, apkFile)) {
							// A name such as "../x.apk" resolves outside pApkFilePath. Both flags
							// are cleared, so this entry leads to neither reuse nor download
							// unless a later entry qualifies.
							Log.w(TAG, "invalid apk_name: " + downloadApkApkName);
							localApkExistFlag = false;
							needDownload = false;
							continue;
						}
						//文件存在且大小和版本信息中配置的一致且hash有效且和线上配置的的hash值一致,此为已下载的正常文件,无需再下载
						localApkExistFlag = apkFile.exists() && apkFile.isFile() && downloadApkSize == apkFile.length()  && downloadApkSize > 0L
								&& downloadApkHashValue.equalsIgnoreCase(HashUtil.calculateHash(downloadApkHashType.toUpperCase(), apkFile.getPath()));
						//本地未下载此包,且包名有效、为完整包时才需要下载
						needDownload = !localApkExistFlag && !TextUtils.isEmpty(downloadApkApkName) && 0 == downloadApkDiffFlag;
					}
				}
				//已下载过这个包，mark，按是否强制更新返回1或2
				if (localApkExistFlag) {
					// Stores the chosen package's metadata, then returns 1 when "must" is 0 and 2
					// for any other value, for example must=1 gives 2.
					mark(downloadApkSize, downloadApkForceUpdateFlag,
							downloadApkApkName, downloadApkHashValue, downloadApkHashType);
					ret = 0 == downloadApkForceUpdateFlag ? 1 : 2;
					return ret;
				}
				//需要下载这个包，判断下载结果
				if (needDownload) {
					//辅助文件名
					File tmpFile = new File(apkFile.getParent(), apkFile.getName() + "_tmp");
					//下载结果
					boolean downloadRet = false;
					try {
						// Writes to the name plus "_tmp", so a partial file never sits under the
						// final name that the reuse check looks at.
						downloadRet = download(downloadApkApkName, tmpFile.getPath(), isContinuingDownload);
					} catch (IOException e1) {
						Log.w(TAG, e1 + "");
						return ret;
					}
					//辅助文件hash
					String tmpFileHash = HashUtil.calculateHash(downloadApkHashType.toUpperCase(), tmpFile.getPath());
					//下载结果符合条件且辅助文件大小符合条件
					if (downloadRet && tmpFile.length() > 0 && tmpFile.length() == downloadApkSize && downloadApkHashValue.equalsIgnoreCase(tmpFileHash)) {
						//mark
						mark(downloadApkSize, downloadApkForceUpdateFlag, downloadApkApkName, downloadApkHashValue, downloadApkHashType);
						//重命名为正式文件
						downloadRet = tmpFile.renameTo(apkFile);
					} else {//下载失败，或辅助文件大小不符合条件
						// On any mismatch, a resumable download keeps the tmp file so the next run
						// continues from the recorded offset; otherwise the file is removed.
						downloadRet = false;
						//非断点续传，删除文件
						if (!isContinuingDownload) {
							tmpFile.delete();
						}
					}
					// mark has already run before the rename, so the stored metadata is set even
					// if renameTo fails and 0 is returned.
					ret = 0;
					if(downloadRet) {
						ret = 0 == downloadApkForceUpdateFlag ? 1 : 2;
					}
					return ret;
				}
			} catch (JSONException e) {
				// A missing package array or a missing required field such as "size" or
				// "hash_type" throws here and ends with 0.
				Log.w(TAG, e + "");
				return ret;
			}
		}
		// Reached when no entry qualifies, or when the last qualifying entry has a diff flag other
		// than 0 or an empty apk_name.
		return ret;
	}
	
	private static boolean isInsideFolder(String pFolder, File pFile) {
		try {
			// Canonical paths resolve ".." and links. The trailing separator stops a sibling such
			// as "/data/apk2" from matching the base "/data/apk".
			String base = new File(pFolder, "").getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return pFile.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			Log.w(TAG, e + "");
			// A path that cannot be resolved is treated as outside the folder.
			return false;
		}
	}

	private static void mark(long pApkSize, int pForceUpdateFlag,
			String pApkFileName, String pHashValue, String pHashType) {
		setSpLong("size", pApkSize, false);
		setSpInt("must", pForceUpdateFlag, false);
		setSpString("apk_name", pApkFileName, false);
		setSpString("hash_value", pHashValue, false);
		// Only this last write commits, which persists all five keys together.
		setSpString("hash_type", pHashType, true);
	}
}
