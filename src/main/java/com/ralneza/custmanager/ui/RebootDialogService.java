/*
 * Decides when to show a system-level reboot prompt and shows it. onCreate reads the stored "pai"
 * status, the "reboot_cancelable" and "inProvisionBoot" flags, and the call state of up to two SIM
 * slots, then registers listeners for preference and call-state changes. onStartCommand re-arms a
 * launcher-check alarm with a growing count; once the count reaches its limit it clears and
 * persists the provisioning flag. Each trigger (a "pai" change, a call going idle, the count
 * limit) passes through needPopUpDialog, so the dialog appears only when none is showing, both
 * slots are idle and provisioning no longer blocks it. onDestroy dismisses the dialog and
 * unregisters every listener that onCreate registered.
 */
package com.ralneza.custmanager.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.telephony.PhoneStateListener;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.ralneza.custmanager.PaiReceiver;
import com.ralneza.custmanager.R;
import com.ralneza.custmanager.utils.AlarmUtils;
import com.ralneza.custmanager.utils.CMLog;
import com.ralneza.custmanager.utils.DeviceInfos;
import com.ralneza.custmanager.utils.FileUtil;
import com.ralneza.custmanager.utils.SharedPrefHelper;
import com.ralneza.custmanager.utils.Utils;

public class RebootDialogService extends Service {
    public static final String SUB_TAG = "[RebootDialogService] ";

    public static final int NOKIA_LAUNCHER_CHECK_TIME = 96; // 96 checks * 5 min = 8 hr
    /**
     * Count limit used when the launcher check in onStartCommand returns false; at CHECK_INTERVAL
     * that is 5 x 5 min = 25 minutes before the dialog path.
     */
    public static final int NON_NOKIA_LAUNCHER_CHECK_TIME = 5;
    public static final int CHECK_INTERVAL = 300000; // 5 min = 300sec = 300000ms;

    private SharedPreferences mPreference;
    private SharedPreferences.OnSharedPreferenceChangeListener mPreferenceListener;
    private TelephonyManager mTelephonyManager;
    private SubscriptionManager mSubscriptionManager;
    private SubscriptionInfo mSubscriptionInfo_0;
    private SubscriptionInfo mSubscriptionInfo_1;
    /**
     * Stays at MIN_VALUE when the slot has no active subscription, so no listener is created for
     * that slot.
     */
    private int mSubId_0 = Integer.MIN_VALUE;
    private int mSubId_1 = Integer.MIN_VALUE;
    private PhoneStateChangeListener mListener_0;
    private PhoneStateChangeListener mListener_1;
    private String mPaiStatus = "";
    private boolean mCancelable;
    /**
     * Slot states default to 0, which is TelephonyManager.CALL_STATE_IDLE, so a slot with no
     * subscription never holds back the dialog.
     */
    private int mTelephonyState_0;
    private int mTelephonyState_1;
    private boolean mIsMultiSim;
    private boolean mInProvisionBoot;
    private boolean mIsRightLauncher;
    private AlertDialog mAlertDialog;

    /**
     * Taken from the "check_count" intent extra and passed on, incremented, to the next check
     * alarm.
     */
    private int mCheckCount;


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mPaiStatus = SharedPrefHelper.getSharedPreference(this, "pai", "");
        CMLog.i("CustManager", SUB_TAG + "onCreate()"
                + "  mPaiStatue=" + mPaiStatus);

        // The preference listener is registered only while the status is empty or PAI_START; any
        // other stored value leaves mPreference null, and onDestroy then skips unregistering.
        if (mPaiStatus.isEmpty() || mPaiStatus.equals(PaiReceiver.PAI_START)) {
            mPreference = PreferenceManager.getDefaultSharedPreferences(this);
            mPreferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    if (key.equals("pai")) {
                        mPaiStatus = SharedPrefHelper.getSharedPreference(RebootDialogService.this, "pai", "");
                        CMLog.i("CustManager", SUB_TAG + "onSharedPreferenceChanged() mPaiStatue=" + mPaiStatus);

                        // A "pai" change re-evaluates the dialog at once, so reaching PAI_END
                        // during provisioning can show it without waiting for the next alarm.
                        if (needPopUpDialog())
                            mAlertDialog = showRebootDialog();
                    }
                }
            };
            mPreference.registerOnSharedPreferenceChangeListener(mPreferenceListener);
        }

        mCancelable = SharedPrefHelper.getSharedPreference(this, "reboot_cancelable", false);

        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        mSubscriptionManager = SubscriptionManager.from(this);
        mIsMultiSim = mTelephonyManager.isMultiSimEnabled();

        // Slot 1 is queried only on multi-SIM devices; otherwise mSubId_1 stays MIN_VALUE and
        // mTelephonyState_1 stays idle.
        if (mIsMultiSim) {
            mSubscriptionInfo_1 = mSubscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(1);
            if (mSubscriptionInfo_1 != null) {
                mSubId_1 = mSubscriptionInfo_1.getSubscriptionId();
                mListener_1 = new PhoneStateChangeListener(mSubId_1, 1);
                // The current call state is read before listening, so needPopUpDialog has a real
                // value even before the first callback.
                mTelephonyState_1 = mTelephonyManager.getCallState(mSubId_1);
                CMLog.i("CustManager", SUB_TAG + "onCreate() mSubId_1=" + mSubId_1
                        + " mTelephonyState_1=" + mTelephonyState_1);

                mTelephonyManager.listen(mListener_1, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }

        mSubscriptionInfo_0 = mSubscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(0);
        if (mSubscriptionInfo_0 != null) {
            mSubId_0 = mSubscriptionInfo_0.getSubscriptionId();
            mListener_0 = new PhoneStateChangeListener(mSubId_0, 0);
            mTelephonyState_0 = mTelephonyManager.getCallState(mSubId_0);
            CMLog.i("CustManager", SUB_TAG + "onCreate() mSubId_0=" + mSubId_0
                    + " mTelephonyState_0=" + mTelephonyState_0);

            mTelephonyManager.listen(mListener_0, PhoneStateListener.LISTEN_CALL_STATE);
        }

        CMLog.i("CustManager", SUB_TAG + "onCreate() mIsMultiSim=" + mIsMultiSim);


        // the update folder slot is the second-to-last character of the overlay target dir
        int length = FileUtil.OVERLAY_APK_TARGET_DIR.length();
        // substring(length - 2, length - 1) yields exactly one character; for a 10-character path
        // that is index 8. A path shorter than two characters throws
        // StringIndexOutOfBoundsException and onCreate fails.
        String updateSlot = FileUtil.OVERLAY_APK_TARGET_DIR.substring(length - 2, length - 1);
        DeviceInfos.setSystemProperty(FileUtil.SYS_PROPERTY_UPDATE_FOLDER, updateSlot);
        CMLog.i("CustManager", SUB_TAG + "update folder = "+ updateSlot);

        // Defaults to true, so the first run with no stored value counts as a provisioning boot
        // and goes through the launcher counting.
        mInProvisionBoot = SharedPrefHelper.getSharedPreference(RebootDialogService.this, "inProvisionBoot", true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CMLog.i("CustManager", SUB_TAG + "onDestroy()");
        if (mAlertDialog != null)
            mAlertDialog.dismiss();

        if (mPreference != null)
            mPreference.unregisterOnSharedPreferenceChangeListener(mPreferenceListener);

        if (mListener_0 != null)
            mTelephonyManager.listen(mListener_0, PhoneStateListener.LISTEN_NONE);

        if (mListener_1 != null)
            mTelephonyManager.listen(mListener_1, PhoneStateListener.LISTEN_NONE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        CMLog.i("CustManager", SUB_TAG + "onStartCommand()");
        mCheckCount = intent.getIntExtra("check_count", 0);

        if (mInProvisionBoot) {

            mIsRightLauncher = Utils.isNokiaLauncher(this);
            CMLog.i("CustManager", SUB_TAG + "mIsRightLauncher=" + mIsRightLauncher
                    + "  mCheckCount=" + mCheckCount);

            int checkTime = mIsRightLauncher ? NOKIA_LAUNCHER_CHECK_TIME
                    : NON_NOKIA_LAUNCHER_CHECK_TIME;

            // Trace with the 5-check limit: starts with counts 0 to 4 each set an alarm carrying 1
            // to 5; the start carrying 5 takes the else branch.
            if (mCheckCount < checkTime) {
                // Pre-increment, so the count stored in the alarm is one more than this start's
                // count.
                AlarmUtils.setCheckLauncherAlarm(CHECK_INTERVAL, ++mCheckCount);
            } else { // over check time, show reboot dialog
                CMLog.i("CustManager", SUB_TAG + "over max count " + checkTime);

                mInProvisionBoot = false;
                // Persisted so later instances of the service read false in onCreate and skip the
                // counting entirely.
                SharedPrefHelper.setSharedPreference(RebootDialogService.this, "inProvisionBoot", mInProvisionBoot);

                if (needPopUpDialog())
                    mAlertDialog = showRebootDialog();
            }
        }

        // START_NOT_STICKY: a killed service is not restarted by the system; the next start comes
        // from the alarm or another caller.
        return Service.START_NOT_STICKY;
    }


    /**
     * One listener per active subscription; mSlot is kept for logging only.
     */
    private class PhoneStateChangeListener extends PhoneStateListener {
        int mSlot;
        int mSubId;

        PhoneStateChangeListener(int subId, int slot) {
            super(Integer.valueOf(subId));
            mSubId = subId;
            mSlot = slot;
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            CMLog.i("CustManager", SUB_TAG + "onCallStateChanged()"
                    + "   state=" + state + " subId=" + mSubId
            );
            // The state is stored by matching the subscription id against the ids captured in
            // onCreate, not by slot.
            if (mSubId == mSubId_0)
                mTelephonyState_0 = state;
            else if (mSubId == mSubId_1)
                mTelephonyState_1 = state;

            CMLog.i("CustManager", SUB_TAG + "mSlot=" + mSlot
                    + " mTelephonyState_0=" + mTelephonyState_0 + " mTelephonyState_1=" + mTelephonyState_1);


            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    CMLog.i("CustManager", SUB_TAG + "RINGING / OFFHOOK");
                    // Dismissing keeps mAlertDialog non-null but no longer showing, which lets
                    // needPopUpDialog allow a new dialog once the call ends.
                    if (mAlertDialog != null) {
                        mAlertDialog.dismiss();
                        CMLog.i("CustManager", SUB_TAG + "RINGING / OFFHOOK " + mAlertDialog);
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    CMLog.i("CustManager", SUB_TAG + "IDLE");
                    CMLog.i("CustManager", SUB_TAG + mAlertDialog
                            + " isShowing " + (mAlertDialog == null ? "" : mAlertDialog.isShowing()));
                    // Returning to idle re-checks both slots, so the dialog only comes back when
                    // the other slot is idle too.
                    if (needPopUpDialog())
                        mAlertDialog = showRebootDialog();
                    break;
            }
        }
    }

    private boolean needPopUpDialog() {
        CMLog.i("CustManager", SUB_TAG + "mPaiStatue=" + mPaiStatus
                        + "  mTelephonyState_0=" + mTelephonyState_0
                        + " mTelephonyState_1=" + mTelephonyState_1
                        + "  mInProvisionBoot=" + mInProvisionBoot
                        + "  mCheckCount=" + mCheckCount
                        + "  mAlertDialog=" + mAlertDialog
        );

        // Since && binds tighter than ||, the last clause reduces to "not provisioning, or pai
        // equals PAI_END". Example: provisioning true with pai "" gives false; after the count
        // limit sets provisioning false, any pai value passes.
        return (mAlertDialog == null || !mAlertDialog.isShowing())
                && (mTelephonyState_0 == TelephonyManager.CALL_STATE_IDLE)
                && (mTelephonyState_1 == TelephonyManager.CALL_STATE_IDLE)
                && (!mInProvisionBoot || mPaiStatus.equals(PaiReceiver.PAI_END) && mInProvisionBoot);
    }

    private AlertDialog showRebootDialog() {
        //do not need to check anymore
        AlarmUtils.cancelCheckLauncherAlarm();

        // A new dialog is built on every call; the caller stores it in mAlertDialog so later
        // checks and onDestroy use the newest one.
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        alertDialog.setCanceledOnTouchOutside(mCancelable);
        alertDialog.setCancelable(mCancelable);
        // A Service has no activity window, so the dialog needs a system alert window type to be
        // displayed at all.
        alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        alertDialog.setMessage(getText(R.string.reboot_mg));
        alertDialog.setButton(Dialog.BUTTON_NEUTRAL,
                getText(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CMLog.i("CustManager", SUB_TAG + "onClick() reboot");
                        // The log is synced first because a successful PowerManager.reboot does
                        // not return.
                        CMLog.sync();
                        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                        pm.reboot("for new operator settings");
                        // Reached only if reboot returns without rebooting the device.
                        stopSelf();
                    }
                });

        // Cancelling is only possible when mCancelable is true; stopSelf then leads to onDestroy,
        // which removes the listeners.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                stopSelf();
            }
        });

        alertDialog.show();
        return alertDialog;
    }
}
