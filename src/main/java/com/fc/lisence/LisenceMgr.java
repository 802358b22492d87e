/*
 * Locates, decrypts and parses the device license file, then reacts to its contents with blocking
 * dialogs on the caller's activity. A class-wide path, defaultLisenceFile, is chosen at class load
 * and rechecked before each default-path check, trying the config directory first and then the
 * external storage root. The decrypted text is a list of semicolon-separated name:value fields
 * that becomes a LisenceInfo. checkLisence compares the demo date with now or asks VPDJni for the
 * activation state. rewriteServer rebuilds the text with a new server field and re-encrypts it to
 * the same file, and the public entry points are synchronized on the class.
 */
package com.fc.lisence;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemProperties;
import android.os.VPDJni;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LisenceMgr {

	static final String TAG = "LisenceMgr";

	static String lisenceFileSourceName = "license.properties";
	static String defaultLisenceFileName = "license.data";
	static String defaultLisenceFile = "";
	static String key = "REPLACE_WITH_KEY";

	/**
	 * SimpleDateFormat is not thread-safe; it is only used inside the synchronized parse method.
	 */
	static SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

	static {
		// Runs once at class load, because the path depends on a system property or the soft
		// version; the scan then validates it with logging on.
		defaultLisenceFile = getFcConfigPath() + defaultLisenceFileName;
		scanLicenseFilePath(true);
	}

	private static void scanLicenseFilePath() {
		scanLicenseFilePath(false);
	}

	/**
	 * scan the license file path : 1.fc_config path 2.external storage root
	 */
	private static void scanLicenseFilePath(boolean printLog) {
		try {
			File file = new File(defaultLisenceFile);
			// A path that still names a readable regular file is kept, so later calls do not
			// recompute it.
			if (isFileExist(file)) {
				if (printLog) {
					Log.d(TAG, "lisence file exist.");
				}
			} else {// re-check the config path, then fall back to external storage
				// Recomputed in case the property or soft version has changed since class load; if
				// that also fails, the path is set to the storage root even when no file exists
				// there, and later reads simply fail.
				defaultLisenceFile = getFcConfigPath() + defaultLisenceFileName;
				File file2 = new File(defaultLisenceFile);
				if (isFileExist(file2)) {
					Log.d(TAG, "lisence file reCheck exist.");
				} else {
					defaultLisenceFile = getExternalStorageDirectoryBak() + defaultLisenceFileName;
					Log.d(TAG, "license not exist , set lisence directory = " + getExternalStorageDirectoryBak());
				}
			}
		} catch (Exception e) {
			// Any exception while probing also selects the external storage fallback.
			defaultLisenceFile = getExternalStorageDirectoryBak() + defaultLisenceFileName;
			Log.e(TAG, "license not exist , set lisence directory = " + getExternalStorageDirectoryBak() + e);
		}
	}

	private static boolean isFileExist(File file) {
		if (file.exists() && file.canRead() && file.isFile()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * config path from the fc.config.path property, otherwise derived from
	 * the first letter of the soft version
	 * */
	public static String getFcConfigPath() {
		String returnStr = SystemProperties.get("fc.config.path", "");
		Log.i(TAG, "getFcConfigPath from sp=" + returnStr);
		if (returnStr != null && !"".equals(returnStr)) {
			return returnStr;
		}
		String softVersion = getSoftVersion();
		String beginwith = "";
		// With no property set and a soft version of four or more characters, the first letter
		// picks the directory: U gives /cache/config/, T gives /data/fc/config/ and anything else
		// gives /fc/config/; a shorter or empty version returns the empty property result
		// unchanged.
		if (softVersion != null && !"".equals(softVersion) && softVersion.length() > 3) {
			beginwith = softVersion.substring(0, 1);
			Log.i(TAG, "softVersion beginwith=" + beginwith);
			if ("U".equals(beginwith)) {
				returnStr = "/cache/config/";
			} else if ("T".equals(beginwith)) {
				returnStr = "/data/fc/config/";
			} else {
				returnStr = "/fc/config/";
			}
		}
		Log.i(TAG, "getFcConfigPath=" + returnStr);
		return returnStr;
	}

	private static String getExternalStorageDirectoryBak() {
		// The File from getExternalStorageDirectory is turned into a string with a trailing slash,
		// so a file name can be appended directly.
		return Environment.getExternalStorageDirectory() + "/";
	}

	@Deprecated
	public static String makeLisenceFile() {
		return makeLisenceFile(getExternalStorageDirectoryBak());
	}

	/**
	 * 生成并保存授权文件到sdcard
	 */
	@Deprecated
	public static String makeLisenceFile(String path) {
		String encryptLisenceStr = "";

		// The source file is read from this directory and the encrypted file is written back into
		// it, so both names are appended to the same normalized path.
		if (!path.endsWith("/")) {
			path = path + "/";
		}

		try {
			// 取授权源文件
			String lisenceStr = SDcradService.readFile(path + lisenceFileSourceName);

			// 加密生成授权文件并保存
			encryptLisenceStr = AES.Encrypt(lisenceStr, key);
			SDcradService.saveToSDCard(path + defaultLisenceFileName, encryptLisenceStr);

			Log.d(TAG, "save lisence file success");

		} catch (Exception e) {
			Log.e(TAG, "save lisence file fail : " + e);
		}

		// Returns an empty string if reading or encrypting failed; if only the save failed, the
		// already-encrypted text is still returned.
		return encryptLisenceStr;
	}

	/**
	 *从SD 读取加密的授权文件，并解密
	 */
	private static String getLisenceStr(String filePath) {

		String lisenceStr = "";

		// SD 读取加密的授权数据
		try {
			String encryptStr = SDcradService.readFile(filePath);

			// 解密
			lisenceStr = AES.Decrypt(encryptStr, key);

		} catch (Exception e) {
			Log.e(TAG, "read lisence file fail : " + e);
		}

		return lisenceStr;
	}

	/**
	 * 返回授权信息
	 * 
	 * @param currentActivity
	 *            当前页面，无配置文件时弹出对话框用（没有授权信息、有授权且未激活但需要检测激活状态且弹对话框) 注意参数防止用getApplicationContext()
	 * @return 授权信息
	 */
	public static synchronized LisenceInfo checkLisence(Context currentActivity) {
		// Rechecks the default path before reading, so a license file placed after class load can
		// still be found.
		scanLicenseFilePath();
		return checkLisence(currentActivity, defaultLisenceFile, false);
	}

	/**
	 * 返回授权信息
	 * 
	 * @param currentActivity
	 *            当前页面，无配置文件时弹出对话框用（没有授权信息、有授权且未激活但需要检测激活状态且弹对话框) 注意参数防止用getApplicationContext()
	 * @param filePath
	 *            授权文件路径
	 * @return 授权信息
	 */
	public static synchronized LisenceInfo checkLisence(Context currentActivity, String filePath) {
		// Uses the given path as is, without scanning or changing the shared default path.
		return checkLisence(currentActivity, filePath, false);
	}

	/**
	 * 返回授权信息
	 * 
	 * @param currentActivity当前页面，无配置文件时弹出对话框用（没有授权信息、有授权且未激活但需要检测激活状态且弹对话框)
	 *            注意参数防止用getApplicationContext()
	 * @param ignoreActiveStatus
	 *            是否忽略未激活对话框弹出
	 * @return 授权信息
	 */
	public static synchronized LisenceInfo checkLisence(Context currentActivity, boolean ignoreActiveStatus) {
		scanLicenseFilePath();
		return checkLisence(currentActivity, defaultLisenceFile, ignoreActiveStatus);
	}

	/**
	 * 返回授权信息
	 * 
	 * @param currentActivity当前页面，无配置文件时弹出对话框用（没有授权信息、有授权且未激活但需要检测激活状态且弹对话框)
	 *            注意参数防止用getApplicationContext()
	 * @param filePath
	 *            授权文件路径
	 * @param ignoreActiveStatus
	 *            是否忽略未激活对话框弹出
	 * @return 授权信息
	 */
	public static synchronized LisenceInfo checkLisence(Context currentActivity, String filePath, boolean ignoreActiveStatus) {
		// A missing or unparsable license shows the error dialog with finish set, so the context
		// must be an Activity; the returned default instance has the demo and activation checks
		// turned off.
		LisenceInfo info = getLisenceDataInner(filePath);

		if (info == null) {
			tip(currentActivity, tipError, true, false);

			return new LisenceInfo();
		}

		if (info.isDemo()) {
			// The demo date parses to local midnight of that day, so the demo counts as expired
			// from the start of that date. Before then, the remaining-period tip appears only when
			// demoTip is set, and it does not close the activity.
			if (info.getDemoValidDate().after(new Date())) {
				if (info.isDemoTip()) {
					tip(currentActivity, tipDemo + info.getDemoValidDateStr(), false, false);
				}
			} else {
				tip(currentActivity, tipDemoOfDate, true, false);
			}
		} else {
			if (info.isNeedCheckActive()) {
				// check activation status
				Log.d(TAG, "checking the active status...");
				// Zero means activated, and getActiveStatus also returns zero when VPDJni cannot
				// be loaded. Any other value shows a dialog that finishes the activity and opens
				// the activation screen, unless ignoreActiveStatus is set.
				if (getActiveStatus() == 0) {
					Log.d(TAG, "this app is actived");
				} else {
					Log.d(TAG, "this app is not actived");
					if (!ignoreActiveStatus) {
						tip(currentActivity, tipNotActived, true, true);
					}
				}

			} else {
				Log.d(TAG, "skip checking the active status");
			}
		}

		return info;
	}

	/**
	 * 返回授权信息
	 */
	public static synchronized LisenceInfo getLisenceData() {
		// Reads the default path as last scanned, without rescanning, and substitutes a default
		// instance for null so callers need no null check.
		LisenceInfo info = getLisenceDataInner(defaultLisenceFile);
		if (info == null)
			info = new LisenceInfo();

		return info;
	}

	/**
	 * 返回授权信息
	 */
	public static synchronized LisenceInfo getLisenceData(String filePath) {
		LisenceInfo info = getLisenceDataInner(filePath);
		if (info == null)
			info = new LisenceInfo();

		return info;
	}

	/**
	 * 返回授权信息
	 */
	private static synchronized LisenceInfo getLisenceDataInner(String filePath) {
		String lisence = getLisenceStr(filePath);

		if (lisence == null || "".equals(lisence)) {
			return null;
		}

		// Fields are positional, not looked up by name: 0 is the demo flag, 1 the yyyy-MM-dd demo
		// date, 2 the server host, 3 the activation flag, 4 the user path, and optionally 5 the
		// demo tip. Each value is the second colon-separated piece of its field.
		String info[] = lisence.split(";");
		if (info.length < 5) {
			return null;
		}

		try {
			LisenceInfo li = new LisenceInfo();

			// Boolean.valueOf is true only for a case-insensitive "true", so other text reads as
			// false; a field without a colon throws, and the whole license is rejected as null.
			boolean demo = Boolean.valueOf(info[0].split(":")[1].trim());

			String demoValidDateStr = info[1].split(":")[1].trim();
			Date demoValidDate = df.parse(demoValidDateStr);

			String server = "http://" + info[2].split(":")[1].trim();

			boolean needCheckActiveStatus = Boolean.valueOf(info[3].split(":")[1].trim());

			String userPath = info[4].split(":")[1].trim();

			boolean demoTip = false;

			// demoTip is read only when there are exactly six fields; five fields, or seven or
			// more, leave it false.
			if (info.length == 6) {
				demoTip = Boolean.valueOf(info[5].split(":")[1].trim());
			}

			li.setDemo(demo);
			li.setDemoValidDate(demoValidDate);
			li.setDemoValidDateStr(demoValidDateStr);
			li.setDemoTip(demoTip);

			li.setServer(server);

			li.setNeedCheckActive(needCheckActiveStatus);

			li.setUserPath(userPath);

			return li;

		} catch (Exception e) {
			Log.e(TAG, "parse lisence file fail : " + e);

			return null;
		}

	}

	/**
	 * 获得当前应用程序的安装激活状态
	 * 
	 * @return 0: 已经安装激活（读取失败时也返回0）; 非0：未安装激活
	 */
	private static int getActiveStatus() {
		// Starts at zero, so the load failures caught below count as activated.
		int returnvalueint = 0;
		try {

			VPDJni jni = (VPDJni) Class.forName("android.os.VPDJni")
					.newInstance();

			returnvalueint = jni.isActivated();

		} catch (ClassNotFoundException e) {
			Log.e(TAG, "getActiveStatus fail : ClassNotFound");

		} catch (InstantiationException e) {
			Log.e(TAG, "getActiveStatus fail : InstantiationException");

		} catch (IllegalAccessException e) {
			Log.e(TAG, "getActiveStatus fail : IllegalAccess");
		}
		return returnvalueint;
	}

	private static String getSoftVersion() {
		try {

			VPDJni jni = (VPDJni) Class.forName("android.os.VPDJni")
					.newInstance();

			byte[] v = jni.getSoftVersion();

			if (v == null) {
				return "";
			} else {
				return new String(v).trim();
			}
		} catch (ClassNotFoundException e) {
			Log.e(TAG, "read soft version fail : ClassNotFound");

			return "";
		} catch (InstantiationException e) {
			Log.e(TAG, "read soft version fail : InstantiationException");

			return "";
		} catch (IllegalAccessException e) {
			Log.e(TAG, "read soft version fail : IllegalAccess");

			return "";
		}
	}

	/** 授权错误 */
	static String tipError = "您的系统未配置正确! ";

	/** demo授权 */
	static String tipDemo = "该版本是demo版本，试用期至 ";

	/** demo授权过期 */
	static String tipDemoOfDate = "对不起，您的demo版本已过期! ";

	/** 授权未激活 */
	static String tipNotActived = "对不起，您的版本未激活! ";

	/**
	 * Shows a one-button dialog that cannot be cancelled. When finish is set, OK casts the context
	 * to Activity, so an application context would throw there. When jump is set, OK first starts
	 * the activation screen of the settings package in a new task with the JUMPACTIVE tag; a
	 * failure to start it is only logged before finishing.
	 */
	private static void tip(final Context context, String info,
			final boolean finish, final boolean jump) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(info)
				.setCancelable(false)
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if (jump) {
									if (context != null) {
										try {
											Intent mIntent = new Intent();
											mIntent.setComponent(new ComponentName(
													"com.fc.setting",
													"com.fc.setting.FCSettingActivity"));
											mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											mIntent.putExtra("tag", "JUMPACTIVE");
											context.startActivity(mIntent);
										} catch (Exception e) {
											Log.e(TAG,"the apk SET-FG-TV may not installed correct "+e);
										}
										if (finish) {
											((Activity) context).finish();
										}
									}
								} else {
									if (finish && context != null) {
										((Activity) context).finish();
									}
								}
							}
						});
		AlertDialog alert = builder.create();
		// show() returns at once, so the caller carries on, and the activity is finished only
		// later, when OK is tapped.
		alert.show();
	}

	/**
	 * 重写授权文件内服务器地址（请慎重调用）
	 * 
	 * @param server
	 *            服务器地址
	 * @return 是否重写成功（错误信息或者无需重写返回FALSE）
	 */
	public static synchronized boolean rewriteServer(String server) {
		// Always works on the default path as last scanned and does not rescan it first.
		String lisenceStr = getLisenceStr(defaultLisenceFile);
		if (server == null || "".equals(server) || lisenceStr == null
				|| "".equals(lisenceStr)) {
			return false;
		}

		String[] lisenceArray = lisenceStr.split(";");
		if (lisenceArray == null) {
			Log.d(TAG, "lisence data is null");
			return false;
		}
		StringBuilder lisenceString0_1 = new StringBuilder();
		StringBuilder lisenceString3_end = new StringBuilder();
		String temp_server = null;
		// Splits the fields around index 2. Fields 0 and 1 go before the server field, field 2 is
		// held for replacement, and the rest follow, each rebuilt with a trailing semicolon.
		for (int i = 0; i < lisenceArray.length; i++) {
			if (i < 2) {
				lisenceString0_1.append(lisenceArray[i]).append(";");
			} else if (i == 2) {
				temp_server = lisenceArray[i];
			} else {
				lisenceString3_end.append(lisenceArray[i]).append(";");
			}
		}
		if (temp_server == null || temp_server.split(":").length < 2) {
			Log.d(TAG, "local server is null");
			return false;
		}
		String temp_share_server = temp_server.split(":")[1].trim();
		// Only the second colon-separated piece is compared, trimmed on both sides; an unchanged
		// server returns false without touching the file.
		if (server.trim().equals(temp_share_server)) {
			Log.d(TAG, "server not change");
			return false;
		}
		// Keeps the field label and writes the new server as given. For example,
		// a:1;b:2;server:old;c:3 with host new becomes a:1;b:2;server:new;c:3;, and the rebuilt
		// text always ends with a semicolon.
		String temp = temp_server.split(":")[0] + ":" + server + ";";
		lisenceString0_1.append(temp);
		lisenceString0_1.append(lisenceString3_end.toString());

		try {
			String encryptLisenceStr = AES.Encrypt(
					lisenceString0_1.toString(), key);
			// An encrypt or save failure is logged and reported as false.
			SDcradService.saveToSDCard(defaultLisenceFile, encryptLisenceStr);
			Log.d(TAG, "save lisence file success");
			return true;
		} catch (Exception e) {
			Log.e(TAG, "save lisence file fail : ", e);
			return false;
		}
	}
}
