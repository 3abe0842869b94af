/*
 * Builds one shared set of device identity values: project, image ID, SKU, versions, serial,
 * device IDs, screen density and company group. It reads most of them once in the constructor from
 * the DeviceInfo library and from system files. The getters return these cached values; only
 * getSKUID queries the library again, when its value is empty. Static helpers read and write
 * Android system properties by reflection on android.os.SystemProperties. They also derive a
 * branch name from the baseband version and cache it in sBranch.
 */
package com.ralneza.custmanager.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.ralneza.custmanager.CustManagerApp;
import com.ralneza.info.DeviceInfo;
import com.ralneza.info.EncryptUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Locale;

public class DeviceInfos {
	
	private static final String SUB_TAG = "[DeviceInfos] ";
	
	private String mInternalModel = "";
	private String mImageID = "";
	private String mSKUID;
	private String mVersion = "";
	private String mSubVersion = "";
	
	private String mBuildModel = Build.MODEL;
	private String mBuildNumber = Build.DISPLAY;
	
	private String mDeviceID = "";
	private String mDeviceID2 = "";
	private String mSerialNumber;
	
	/**
	 * Null means the branch has not been computed yet; after the first call it holds the result,
	 * even an empty one.
	 */
	private static String sBranch = null;
	
	private String mDensity = "";
	
	private DeviceInfo mLibDeviceInfo;
	private Context mContext;
	private static DeviceInfos mDeviceInfos;
	
	private String mCompanyGroup = "";
	
	private static final String[] DEFAULT_PSN = { "unknown", "0123456789ABCDEF" };
	
	private static final String STR_NULL = "null";
	private TelephonyManager mTelephonyManager;
	
	public static final String GSM_VERSION_BASEBAND = "gsm.version.baseband";
	public static final String SKUID_PROPERTY = "ro.cda.skuid.id_final";
	
	/**
	 * Values are layered in order: the library first, then the fake test values, then
	 * CustManagerApp.getCMConfig, so whatever the config step returns replaces the earlier two.
	 */
	private DeviceInfos(Context context) {
		mContext = context;
		mLibDeviceInfo = DeviceInfo.getInstance();
		mSerialNumber = mLibDeviceInfo.getSerialNumber(mContext);
		mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		// For project with 'P' postfix
		mInternalModel = mLibDeviceInfo.getProject() + addPostfix(mLibDeviceInfo.getProject());
		mImageID = mLibDeviceInfo.getModel();
		mVersion = mLibDeviceInfo.getVersion();
		mSubVersion = mLibDeviceInfo.getSubVersion();
		mDeviceID = mLibDeviceInfo.getDeviceID(mContext);
		mDeviceID2 = mLibDeviceInfo.getDeviceID2(mContext);
		mDensity = GetDensity(mContext.getResources().getDisplayMetrics().densityDpi);
		mSKUID = mLibDeviceInfo.getSkuId();
		
		// SUTINFO info
		mCompanyGroup = readInfoFromSutinfo();
		// When /proc/sutinfo cannot be read or has the wrong format, the first fallback is the
		// contents of /system/build_cust.
		if (mCompanyGroup == null || mCompanyGroup.equals("")) {
			mCompanyGroup = getBuildCompanyGroup();
		}
		
		// Check if using fake DeviceInfos
		String isFake = DeviceInfos.getSystemProperty("debug.cm.devinfo.fake", "false");
		if(isFake.equals("true")) {
			mInternalModel = "TST3";
			mImageID = "0001";
			mSKUID = "600WW";
			mVersion = "1000";
			mSubVersion = "A01";
			mSerialNumber = "TST3LMA68000001";
			
			CMLog.w("CustManager", SUB_TAG + "DeviceInfos (fake)");
		}
				

		// Replace with cust manager setting
		mInternalModel = CustManagerApp.getCMConfig("Project", mInternalModel);
		mImageID = CustManagerApp.getCMConfig("Model", mImageID);
		mSKUID = CustManagerApp.getCMConfig("Skuid", mSKUID);
		mVersion = CustManagerApp.getCMConfig("Version", mVersion);
		mSubVersion = CustManagerApp.getCMConfig("Subversion", mSubVersion);
		mSerialNumber = CustManagerApp.getCMConfig("Psn", mSerialNumber);
		
		CMLog.i("CustManager", SUB_TAG + "mInternalModel: " + mInternalModel);
		CMLog.i("CustManager", SUB_TAG + "mImageID: " + mImageID);
		CMLog.i("CustManager", SUB_TAG + "mVersion: " + mVersion);
		CMLog.i("CustManager", SUB_TAG + "mSubVersion: " + mSubVersion);
		CMLog.i("CustManager", SUB_TAG + "mBuildModel: " + mBuildModel);
		CMLog.i("CustManager", SUB_TAG + "mBuildNumber: " + mBuildNumber);
		// At DBG_LEVEL 4 the serial and device ID are logged only after passing through
		// EncryptUtil.encryptString.
		if (CMLog.DBG_LEVEL == 4)
			CMLog.i("CustManager", SUB_TAG + "mSerialNumber: " + EncryptUtil.encryptString(mSerialNumber));
		else
			CMLog.i("CustManager", SUB_TAG + "mSerialNumber: " + mSerialNumber);
		
		if (CMLog.DBG_LEVEL == 4)
			CMLog.i("CustManager", SUB_TAG + "mDeviceID: " + EncryptUtil.encryptString(mDeviceID));
		else
			CMLog.i("CustManager", SUB_TAG + "mDeviceID: " + mDeviceID);
		
		CMLog.i("CustManager", SUB_TAG + "mDensity: " + mDensity);
		CMLog.i("CustManager", SUB_TAG + "mSKUID: " + mSKUID);
		CMLog.i("CustManager", SUB_TAG + "mCompanyGroup: " + mCompanyGroup);
	}
	
	/**
	 * Lazily creates the single instance under the class lock and stores the application context;
	 * the context argument of later calls is ignored.
	 */
	public static DeviceInfos GetInstance(Context pContext) {
		synchronized (DeviceInfos.class) {
			if (mDeviceInfos == null) {
				mDeviceInfos = new DeviceInfos(pContext.getApplicationContext());
			}
			return mDeviceInfos;
		}
	}
	
	/**
	 * Example: project "d1c" on API 28 or higher gets "P", so the constructor builds "d1cP"; the
	 * case of the project string is kept. Below API 28 the postfix is always "".
	 */
	public static String addPostfix(String project) {
		String postfix = "";
		if (project != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
			switch (project.toUpperCase()) {
				case "PLE":
				case "ND1":
				case "D1C":
				case "E2M":
					postfix = "P";
					break;
				default:
					postfix = "";
					break;
			}
		}
		return postfix;
	}
	
	
	/**
	 * Example: "MPSS.AT.4.0-00123" loses its dots and dashes to give "MPSSAT4000123", then "MPSS"
	 * is removed to give "AT4000123", and the first four characters give "AT40". A remainder
	 * shorter than four characters throws inside the try and leaves "".
	 */
	public static String getBranch() {
		
		if(sBranch == null) {
			// get baseband version via gsm.version.baseband
			String branchName = "";
			String gsmBaseBandVersion = DeviceInfos.getSystemProperty(DeviceInfos.GSM_VERSION_BASEBAND);
			CMLog.i("CustManager", SUB_TAG+"gsmBaseBandVersion:" + gsmBaseBandVersion);
			try {
				if (gsmBaseBandVersion != null
						&& gsmBaseBandVersion.startsWith("MPSS")) {
					branchName = gsmBaseBandVersion.replaceAll("\\.", "").replace("-", "").replace("MPSS", "").substring(0, 4);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			CMLog.i("CustManager", SUB_TAG + "branchName:" + branchName);
			
			sBranch = branchName;
			return branchName;
		} else {
			return sBranch;
		}
		
	}
	
	/**
	 * Returns null when the reflective call fails; the receiver passed to invoke is ignored
	 * because get is static.
	 */
	public static String getSystemProperty(String property) {
		String value = null;
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class);
			value = (String) get.invoke(c, new Object[] { property });
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
		
	}
	
	/**
	 * Returns "" rather than def when the reflective call fails, including when def is not a
	 * String.
	 */
	public static String getSystemProperty(String key, Object def) {
		String ret = "";
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class, String.class);
			ret = (String) get.invoke(null, key, def);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Failures are only printed, so callers cannot tell whether the property was set.
	 */
	public static void setSystemProperty(String key, String value) {
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method set = c.getMethod("set", String.class, String.class);
			set.invoke(null, key, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only the exact bucket constants are recognised; an in-between value such as 420 logs an
	 * error and yields "".
	 */
	public String GetDensity(int iDensityDpi) {
		switch (iDensityDpi) {
		
			case DisplayMetrics.DENSITY_LOW:
				return "ldpi";
			case DisplayMetrics.DENSITY_MEDIUM:
				return "mdpi";
			case DisplayMetrics.DENSITY_TV:
				return "tvdpi";
			case DisplayMetrics.DENSITY_HIGH:
				return "hdpi";
			case DisplayMetrics.DENSITY_XHIGH:
				return "xhdpi";
			case DisplayMetrics.DENSITY_XXHIGH:
				return "xxhdpi";
			case DisplayMetrics.DENSITY_XXXHIGH:
				return "xxxhdpi";
			default:
				CMLog.e("CustManager", SUB_TAG + "Unknown iDensityDpi: " + iDensityDpi);
				return "";
		}
	}
	
	/**
	 * Joins all lines of /system/build_cust with "|" and trims the result. A missing or empty file
	 * gives "".
	 */
	protected String getBuildCompanyGroup() {
		String str = "";
		try {
			BufferedReader br = new BufferedReader(new FileReader("/system/build_cust"), 256);
			try {
				String strLine = br.readLine();
				str = strLine;
				for (String s = br.readLine(); s != null; s = br.readLine()) {
					strLine = strLine + "|" + s;
					str = strLine;
				}
			} finally {
				br.close();
			}
		} catch (IOException localIOException) {}
		String strLine = str == null ? "" : str.trim();
		return strLine;
	}
	
	public String getBuildModel() {
		return mBuildModel;
	}
	
	public String getCompanyGroup() {
		return mCompanyGroup;
	}
	public String getDensity() {
		return mDensity;
	}
	public String getDeviceID() {
		return mDeviceID;
	}
	public String getDeviceID2() {
		return mDeviceID2;
	}
	public String getImageID() {
		return mImageID;
	}
	public String getInternalModel() {
		return mInternalModel;
	}
	/**
	 * An empty SKU from construction is fetched again here on each call until the library returns
	 * a non-empty value.
	 */
	public String getSKUID() {
		// Reload the skuid if getting
		// null or empty skuid.
		if ((mSKUID == null) || mSKUID.isEmpty() )
		mSKUID = mLibDeviceInfo.getSkuId();
		return mSKUID;
	}
	
	public String getSerialNumber() {
		return mSerialNumber;
	}
	
	public String getSubVersion() {
		return mSubVersion;
	}
	
	public String getVersion() {
		return mVersion;
	}
	
	/* may be null */
	protected String readInfoFromSutinfo() {
		String str = null;
		BufferedReader bufferedReader;
		try {
			bufferedReader = new BufferedReader(new FileReader("/proc/sutinfo"), 256);
			try {
				String line = bufferedReader.readLine();
				// Only the first line is checked, with a case-insensitive PIDINFO1 prefix; an
				// empty file makes line null, which throws and is handled by the catch below.
				if (line.toUpperCase(Locale.getDefault()).startsWith("PIDINFO1")) {
					// Project ID and PCBA ID are taken from fixed positions of the first line
					str = line.substring(22, 26) + ',' + 'C' + '|' + line.substring(34, 38) + ',' + 'O';
				} else {
					CMLog.i("CustManager", SUB_TAG + "Wrong Sutinfo format: " + line);
				}
			} finally {
				bufferedReader.close();
			}
		} catch (Exception localException) {
			// Any read or parse failure returns null, which sends the constructor to its
			// build_cust fallback.
			return null;
		}
		return str;
	}
	
}
