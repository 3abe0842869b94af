package com.ralneza.custmanager.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralneza.custmanager.services.RegisterService;

import java.util.Objects;

/**
 * Snapshot of device, SIM and package identity saved to the "RegisterInfo" preference file. A
 * later snapshot that differs in any compared field means registration must run again.
 */
public class RegisterInfo
{
	private String  mRigisterPSN="";
	private String  mRigisterInternalModel="";
	private String  mRigisterImageID="";
	private String  mRigisterVersion="";
	private String  mRigisterSubVersion="";
    private String  mRigisterSKUID="";
	private String  mRigisterDeviceID="";
	private String  mRigisterCDAVersion="";
	private String  mRigisterMcc="";
	private String  mRigisterMnc="";
	private String  mRigisterSpn="";
	private String  mRigisterPnn="";
	private String  mRigisterGid1="";
    private String  mRigisterImsi="";
    private String  mRigisterMcc2="";
    private String  mRigisterMnc2="";
    private String  mRigisterSpn2="";
    private String  mRigisterPnn2="";
    private String  mRigisterGid12="";
    private String  mRigisterImsi2="";
    private int     mRigisterCMVersionCode;
    private String  mRigisterCMVersionName="";
    private String  mRigisterDeviceID2="";
    private String  mBtlVersion="";
    private String  mCustVersion="";
    private String  mCustVersion2="";
	private Context mContext;
	
	/**
	 * Arguments list IMSI before GID1 for each SIM slot, unlike the field order, so callers must
	 * pass them in that sequence.
	 */
	public RegisterInfo(Context context, String RigisterPSN, String RigisterInternalModel, String RigisterImageID,
                        String RigisterVersion, String RigisterSubVersion, String RigisterSKUID, String RigisterDeviceID,
                        String RigisterCDAVersion, String RigisterMcc, String RigisterMnc, String RigisterSpn,
                        String RigisterPnn, String RigisterImsi, String RigisterGid1, String RigisterMcc2, String RigisterMnc2,
                        String RigisterSpn2, String RigisterPnn2, String RigisterImsi2, String RigisterGid12,
                        int RigisterCMVersionCode, String RigisterCMVersionName, String RigisterDeviceID2, String btlVersion, String custVersion, String custVersion2)
	{
		mContext=context;
		mRigisterPSN = RigisterPSN;
		mRigisterInternalModel = RigisterInternalModel;
		mRigisterImageID = RigisterImageID;
		mRigisterVersion = RigisterVersion;
		mRigisterSubVersion = RigisterSubVersion;
        mRigisterSKUID = RigisterSKUID;
		mRigisterDeviceID = RigisterDeviceID;
		mRigisterCDAVersion = RigisterCDAVersion;
		mRigisterMcc = RigisterMcc;
		mRigisterMnc = RigisterMnc;
		mRigisterSpn = RigisterSpn;
		mRigisterPnn = RigisterPnn;
		mRigisterImsi = RigisterImsi;
		mRigisterGid1= RigisterGid1;
        mRigisterMcc2 = RigisterMcc2;
        mRigisterMnc2 = RigisterMnc2;
        mRigisterSpn2 = RigisterSpn2;
        mRigisterPnn2 = RigisterPnn2;
        mRigisterImsi2 = RigisterImsi2;
        mRigisterGid12= RigisterGid12;
        mRigisterCMVersionCode = RigisterCMVersionCode;
        mRigisterCMVersionName= RigisterCMVersionName;
        mRigisterDeviceID2= RigisterDeviceID2;
        mBtlVersion= btlVersion;
        mCustVersion= custVersion;
        mCustVersion2= custVersion2;
	}
	
	/**
	 * Returns true when any current value differs from the one saved by writeRegisterInfoPref.
	 * With no saved file every key reads as "" or 0, so any non-empty current value makes this
	 * true.
	 */
	public static boolean isRegisterNeeded(Context context)
	{
        DeviceInfos deviceInfo;

        // A locked SIM always reports that no registration is needed, whatever else has changed.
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
        String CustVersion = RegisterService.getCustVersionFromPreference(SharedPrefHelper.getSharedPreference(context, SharedPrefHelper.PREF_KEY_PACK_1_VERSION, ""));
        String CustVersion2 = RegisterService.getCustVersionFromPreference(SharedPrefHelper.getSharedPreference(context, SharedPrefHelper.PREF_KEY_PACK_2_VERSION, ""));

        // Stays 0 if the package lookup fails, which is also the default read for a missing
        // CMVersionCode.
        int cmVersionCode = 0;

        try
        {
            cmVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        String cmVersionName = "";

        try
        {
            cmVersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
		
		// Saved strings default to "", and Objects.equals(null, "") is false, so a null here would
		// always look like a change.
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

        // Keys read here must match the ones written in writeRegisterInfoPref. CDAVersion is
        // written but not compared, so a change in it alone never triggers registration.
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
	 * clear() first drops every key not in this list, so the file holds only the latest snapshot.
	 * commit() writes synchronously, so isRegisterNeeded called right after sees the new values.
	 */
	public void writeRegisterInfoPref()
	{
		SharedPreferences sp = mContext.getSharedPreferences("RegisterInfo", Context.MODE_PRIVATE);
		sp.edit().clear()
				 .putString("PSN", mRigisterPSN)
				 .putString("InternalModel", mRigisterInternalModel)
				 .putString("ImageID", mRigisterImageID)
				 .putString("Version", mRigisterVersion)
				 .putString("SubVersion", mRigisterSubVersion)
                 .putString("SKUID", mRigisterSKUID)
                 .putString("DeviceID", mRigisterDeviceID)
				 .putString("CDAVersion", mRigisterCDAVersion)
				 .putString("MCC", mRigisterMcc)
                 .putString("MNC", mRigisterMnc)
                 .putString("SPN", mRigisterSpn)
                 .putString("PNN", mRigisterPnn)
				 .putString("IMSI", mRigisterImsi)
                 .putString("GID1", mRigisterGid1)
                 .putString("MCC2", mRigisterMcc2)
                 .putString("MNC2", mRigisterMnc2)
                 .putString("SPN2", mRigisterSpn2)
                 .putString("PNN2", mRigisterPnn2)
                 .putString("IMSI2", mRigisterImsi2)
                 .putString("GID12", mRigisterGid12)
                 .putInt("CMVersionCode", mRigisterCMVersionCode)
                 .putString("CMVersionName", mRigisterCMVersionName)
                 .putString("DeviceID2", mRigisterDeviceID2)
                 .putString("btlVersion", mBtlVersion)
                 .putString("custVersion", mCustVersion)
                 .putString("custVersion2", mCustVersion2)
				 .commit();
	}

}
