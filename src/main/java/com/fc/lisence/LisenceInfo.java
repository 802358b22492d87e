/*
 * Holds the settings parsed from a decrypted license string and reads version strings from the
 * native VPDJni class. LisenceMgr fills the license fields through the setters when it parses a
 * license. A bare instance carries the defaults used when no license could be read. The version
 * methods load VPDJni by reflection on every call, so nothing is cached and a missing class only
 * yields an empty string.
 */
package com.fc.lisence;

import android.os.VPDJni;
import android.util.Log;

import java.io.Serializable;
import java.util.Date;

public class LisenceInfo implements Serializable {

	static final String TAG = "lisence";

	private static final long serialVersionUID = -1960342895876403330L;
	private boolean demo;
	private Date demoValidDate;
	/**
	 * Defaults to true for a bare instance, but the parser sets it false unless the license has
	 * exactly six fields.
	 */
	private boolean demoTip = true;
	private String server = "http://api.media-portal.example";
	private String demoValidDateStr;
	private boolean needCheckActive = false;
	private String userPath = "/mnt/sdcard";

	public boolean isDemo() {
		return demo;
	}

	public void setDemo(boolean demo) {
		this.demo = demo;
	}

	public Date getDemoValidDate() {
		return demoValidDate;
	}

	public void setDemoValidDate(Date demoValidDate) {
		this.demoValidDate = demoValidDate;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getDemoValidDateStr() {
		return demoValidDateStr;
	}

	public void setDemoValidDateStr(String demoValidDateStr) {
		this.demoValidDateStr = demoValidDateStr;
	}

	public boolean isNeedCheckActive() {
		return needCheckActive;
	}

	public void setNeedCheckActive(boolean needCheckActive) {
		this.needCheckActive = needCheckActive;
	}

	public String getUserPath() {
		return userPath;
	}

	public void setUserPath(String userPath) {
		this.userPath = userPath;
	}

	public boolean isDemoTip() {
		return demoTip;
	}

	public void setDemoTip(boolean demoTip) {
		this.demoTip = demoTip;
	}

	/**
	 * 版本号
	 * */
	public String getVersion() {
		try {

			// Loading by reflection turns a missing native class into a logged empty result
			// instead of a class-load failure; exceptions other than the three caught below
			// propagate to the caller.
			VPDJni jni = (VPDJni) Class.forName("android.os.VPDJni")
					.newInstance();

			byte[] v = jni.getSoftVersion();

			if (v == null) {
				return "";
			} else {
				// Bytes are decoded with the platform default charset, and trim also drops control
				// characters such as NUL at either end.
				return new String(v).trim();
			}
		} catch (ClassNotFoundException e) {
			Log.e(TAG, "read version fail : ClassNotFound");

			return "";
		} catch (InstantiationException e) {
			Log.e(TAG, "read version fail : InstantiationException");

			return "";
		} catch (IllegalAccessException e) {
			Log.e(TAG, "read version fail : IllegalAccess");

			return "";
		}
	}

	/**
	 *软件显示版本号
	 */
	public String getShowSoftVersion() {
		String temp[] = null;
		try {
			String versionTemp = getVersion();
			if (versionTemp != null && !"".equals(versionTemp)) {
				// A three-part version such as A-B-C shows only C; any other count of
				// dash-separated parts returns the whole string unchanged.
				temp = versionTemp.split("-");
				if (temp != null && temp.length == 3) {
					return temp[2];
				} else {
					return versionTemp;
				}
			} else {
				return versionTemp;
			}
		} catch (Exception e) {
			Log.e(TAG, "read hard version fail : " + e.getMessage());
			return "";
		}
	}

	/**
	 * 获得硬件版本号
	 */
	public String getShowHardVersion() {
		try {
			VPDJni jni = (VPDJni) Class.forName("android.os.VPDJni")
					.newInstance();

			byte[] v = jni.getHardVersion();
			String temp[] = null;
			if (v != null) {
				String string = new String(v).trim();
				temp = string.split("-");
				// Unlike the soft version, a hard version that is not exactly three dash-separated
				// parts yields an empty string rather than the full text.
				if (temp != null && temp.length == 3) {
					return temp[2];
				} else {
					return "";
				}
			} else {
				return "";
			}
		} catch (ClassNotFoundException e) {
			Log.e(TAG, "read hard version fail : " + "ClassNotFound");
			return "";
		} catch (InstantiationException e) {
			Log.e(TAG, "read hard version fail : " + "InstantiationException");
			return "";
		} catch (IllegalAccessException e) {
			Log.e(TAG, "read hard version fail : " + "IllegalAccess");
			return "";
		} catch (Exception e) {
			Log.e(TAG, "read hard version fail : " + e.getMessage());
			return "";
		}
	}
}
