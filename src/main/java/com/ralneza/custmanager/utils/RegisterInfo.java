/*
 * Decides whether the device must register again, and records what it registered with.
 * isRegisterNeeded builds the current snapshot from several sources: DeviceInfos, FileUtil, the
 * pack versions stored in default preferences, this app's package version, and the SimUtils values
 * for both slots. It then compares that snapshot key by key against the private "RegisterInfo"
 * preferences file. After registering, a caller builds an instance holding the values and calls
 * writeRegisterInfoPref, which replaces that file using the same key names the check reads.
 */
package com.ralneza.custmanager.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralneza.custmanager.services.RegisterService;

import java.util.Objects;

public class RegisterInfo
{
	private String  mRegisterPSN="";
	private String  mRegisterInternalModel="";
	private String  mRegisterImageID="";
	private String  mRegisterVersion="";
	private String  mRegisterSubVersion="";
    private String  mRegisterSKUID="";
	private String  mRegisterDeviceID="";
	private String  mRegisterCDAVersion="";
	private String  mRegisterMcc="";
	private String  mRegisterMnc="";
	private String  mRegisterSpn="";
	private String  mRegisterPnn="";
	private String  mRegisterGid1="";
    private String  mRegisterImsi="";
    private String  mRegisterMcc2="";
    private String  mRegisterMnc2="";
    private String  mRegisterSpn2="";
    private String  mRegisterPnn2="";
    private String  mRegisterGid12="";
    private String  mRegisterImsi2="";
    private int     mRegisterCMVersionCode;
    private String  mRegisterCMVersionName="";
    private String  mRegisterDeviceID2="";
    private String  mBtlVersion="";
    private String  mCustVersion="";
    private String  mCustVersion2="";
	/**
	 * Used only to open the "RegisterInfo" preferences file in writeRegisterInfoPref.
	 */
	private Context mContext;
	
	/**
	 * Arguments map one to one onto fields, but the order differs from the field order: for each
	 * SIM slot the IMSI comes before GID1. Passing them in field order would store the IMSI under
	 * GID1 and the GID1 under IMSI.
	 */
	public RegisterInfo(Context context, String RegisterPSN, String RegisterInternalModel, String RegisterImageID,
                        String RegisterVersion, String RegisterSubVersion, String RegisterSKUID, String RegisterDeviceID,
                        String RegisterCDAVersion, String RegisterMcc, String RegisterMnc, String RegisterSpn,
                        String RegisterPnn, String RegisterImsi, String RegisterGid1, String RegisterMcc2, String RegisterMnc2,
                        String RegisterSpn2, String RegisterPnn2, String RegisterImsi2, String RegisterGid12,
                        int RegisterCMVersionCode, String RegisterCMVersionName, String RegisterDeviceID2, String btlVersion, String custVersion, String custVersion2)
	{
		mContext=context;
		mRegisterPSN = RegisterPSN;
		mRegisterInternalModel = RegisterInternalModel;
		mRegisterImageID = RegisterImageID;
		mRegisterVersion = RegisterVersion;
		mRegisterSubVersion = RegisterSubVersion;
        mRegisterSKUID = RegisterSKUID;
		mRegisterDeviceID = RegisterDeviceID;
		// Stored by writeRegisterInfoPref but not compared in isRegisterNeeded, so a change in
		// this value alone does not make registration needed.
		mRegisterCDAVersion = RegisterCDAVersion;
		mRegisterMcc = RegisterMcc;
		mRegisterMnc = RegisterMnc;
		mRegisterSpn = RegisterSpn;
		mRegisterPnn = RegisterPnn;
		mRegisterImsi = RegisterImsi;
		mRegisterGid1= RegisterGid1;
        mRegisterMcc2 = RegisterMcc2;
        mRegisterMnc2 = RegisterMnc2;
        mRegisterSpn2 = RegisterSpn2;
        mRegisterPnn2 = RegisterPnn2;
        mRegisterImsi2 = RegisterImsi2;
        mRegisterGid12= RegisterGid12;
        mRegisterCMVersionCode = RegisterCMVersionCode;
        mRegisterCMVersionName= RegisterCMVersionName;
        mRegisterDeviceID2= RegisterDeviceID2;
        mBtlVersion= btlVersion;
        mCustVersion= custVersion;
        mCustVersion2= custVersion2;
	}
	
	/**
	 * Returns true when any current value differs from the stored snapshot, and false when the SIM
	 * is locked or every value matches. On a first run nothing is stored, so each read falls back
	 * to "" or 0. A device with a non-empty serial number then mismatches on PSN and the method
	 * returns true.
	 */
	public static boolean isRegisterNeeded(Context context)
	{
        DeviceInfos deviceInfo;

        // A locked SIM returns false before any preference or device value is read, so no
        // registration is requested while locked.
        if(SimUtils.isSimLocked())
        {
            return false;
        }

        SharedPreferences sp = context.getSharedPreferences("RegisterInfo", Context.MODE_PRIVATE);
        deviceInfo = DeviceInfos.GetInstance(context);
        String psn = deviceInfo.getSerialNumber();
        String internalModel = deviceInfo.getInternalModel();
        String ImageID = deviceInfo.getImageID();
        String version = deviceInfo.getVersion();
        String SubVersion = deviceInfo.getSubVersion();
        String skuid = deviceInfo.getSKUID();
        String DeviceID = deviceInfo.getDeviceID();
        String DeviceHmgID=deviceInfo.getDeviceID2();
        String BtlVersion = FileUtil.getBtlVersion();
        // Both pack versions are read from the default preferences with a "" default and passed
        // through RegisterService.getCustVersionFromPreference before comparison.
        String CustVersion = RegisterService.getCustVersionFromPreference(SharedPrefHelper.getSharedPreference(context, SharedPrefHelper.PREF_KEY_PACK_1_VERSION, ""));
        String CustVersion2 = RegisterService.getCustVersionFromPreference(SharedPrefHelper.getSharedPreference(context, SharedPrefHelper.PREF_KEY_PACK_2_VERSION, ""));

        // If the package lookup fails, this stays 0, which equals the getInt default used below.
        // An unreadable version code therefore compares equal to a never-stored one.
        int cmVersionCode = 0;

        try
        {
            cmVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // Starts as "" so a failed lookup compares equal to the getString default for
        // CMVersionName.
        String cmVersionName = "";

        try
        {
            cmVersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
		
		// Null device values become "" because the stored side defaults to "". Without this, a
		// null serial would never equal a missing or empty PSN entry, and the check would keep
		// returning true.
		if(psn==null)
            psn="";

        if(internalModel==null)
            internalModel="";

        if(ImageID==null)
            ImageID="";

        if(version==null)
            version="";

        if(SubVersion==null)
            SubVersion="";

        if(skuid==null)
            skuid="";

        if(DeviceID==null)
            DeviceID="";        

		if( DeviceHmgID==null)
			DeviceHmgID="";
			
        if( BtlVersion==null)
            BtlVersion="";

        // The && chain stops at the first mismatch, so later getters, including the SimUtils ones,
        // are not called once a difference is found. Objects.equals accepts a null on the current
        // side without throwing.
        if(Objects.equals(psn, sp.getString("PSN", ""))
            && Objects.equals(internalModel, sp.getString("InternalModel", ""))
            && Objects.equals(ImageID, sp.getString("ImageID", ""))
            && Objects.equals(version, sp.getString("Version", ""))
            && Objects.equals(SubVersion, sp.getString("SubVersion", ""))
			&& Objects.equals(skuid, sp.getString("SKUID", ""))
            && Objects.equals(DeviceID, sp.getString("DeviceID", ""))
			&& Objects.equals(SimUtils.getMcc(), sp.getString("MCC", ""))
            && Objects.equals(SimUtils.getMnc(), sp.getString("MNC", ""))
            && Objects.equals(SimUtils.getSpn(), sp.getString("SPN", ""))
            && Objects.equals(SimUtils.getPnn(), sp.getString("PNN", ""))
            && Objects.equals(SimUtils.getImsi(), sp.getString("IMSI", ""))
            && Objects.equals(SimUtils.getGid1(), sp.getString("GID1", ""))
            && Objects.equals(SimUtils.getMcc2(), sp.getString("MCC2", ""))
            && Objects.equals(SimUtils.getMnc2(), sp.getString("MNC2", ""))
            && Objects.equals(SimUtils.getSpn2(), sp.getString("SPN2", ""))
            && Objects.equals(SimUtils.getPnn2(), sp.getString("PNN2", ""))
            && Objects.equals(SimUtils.getImsi2(), sp.getString("IMSI2", ""))
            && Objects.equals(SimUtils.getGid12(), sp.getString("GID12", ""))
            && Objects.equals(BtlVersion, sp.getString("btlVersion", ""))
            && Objects.equals(CustVersion, sp.getString("custVersion", ""))
            && Objects.equals(CustVersion2, sp.getString("custVersion2", ""))
            && Objects.equals(DeviceHmgID, sp.getString("DeviceID2", ""))
            && cmVersionCode == sp.getInt("CMVersionCode", 0)
            && cmVersionName.equals(sp.getString("CMVersionName", "")))
		{
			return false;
		}
		else
		{
      		return true;
		}
	}

	/**
	 * Writes this instance's values as the new snapshot that isRegisterNeeded compares against.
	 */
	public void writeRegisterInfoPref()
	{
		SharedPreferences sp = mContext.getSharedPreferences("RegisterInfo", Context.MODE_PRIVATE);
		// clear() drops every existing key first, so any key left out of this chain disappears
		// from the file. commit() writes synchronously, so an isRegisterNeeded call made right
		// after sees the new values.
		sp.edit().clear()
				 .putString("PSN", mRegisterPSN)
				 .putString("InternalModel", mRegisterInternalModel)
				 .putString("ImageID", mRegisterImageID)
				 .putString("Version", mRegisterVersion)
				 .putString("SubVersion", mRegisterSubVersion)
                 .putString("SKUID", mRegisterSKUID)
                 .putString("DeviceID", mRegisterDeviceID)
				 .putString("CDAVersion", mRegisterCDAVersion)
				 .putString("MCC", mRegisterMcc)
                 .putString("MNC", mRegisterMnc)
                 .putString("SPN", mRegisterSpn)
                 .putString("PNN", mRegisterPnn)
				 .putString("IMSI", mRegisterImsi)
                 .putString("GID1", mRegisterGid1)
                 .putString("MCC2", mRegisterMcc2)
                 .putString("MNC2", mRegisterMnc2)
                 .putString("SPN2", mRegisterSpn2)
                 .putString("PNN2", mRegisterPnn2)
                 .putString("IMSI2", mRegisterImsi2)
                 .putString("GID12", mRegisterGid12)
                 .putInt("CMVersionCode", mRegisterCMVersionCode)
                 .putString("CMVersionName", mRegisterCMVersionName)
                 .putString("DeviceID2", mRegisterDeviceID2)
                 .putString("btlVersion", mBtlVersion)
                 .putString("custVersion", mCustVersion)
                 .putString("custVersion2", mCustVersion2)
				 .commit();
	}

}
