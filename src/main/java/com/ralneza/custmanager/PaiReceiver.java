/*
 * Records in shared preferences whether the launcher's PAI flow is running. A start broadcast
 * stores PAI_START and a finish broadcast stores PAI_END under the pai key; any other action is
 * ignored. The write goes through CustManagerApp.getAppContext() rather than the receiver's
 * context, so it depends on the Application's onCreate having run.
 */
package com.ralneza.custmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralneza.custmanager.utils.CMLog;
import com.ralneza.custmanager.utils.SharedPrefHelper;

public class PaiReceiver extends BroadcastReceiver {

    public static String SUB_TAG = "[" + PaiReceiver.class.getSimpleName() + "] ";

    private static String ACTION_PAI_START = "com.android.launcher3.intent.ACTION_PAI_START";

    private static String ACTION_PAI_END = "com.android.launcher3.intent.ACTION_PAI_FINISH";

    public static final String PREF_KEY_PAI = "pai";

    public static String PAI_START = "1";

    public static String PAI_END = "0";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        CMLog.i(CustManagerApp.TAG, SUB_TAG + "onReceiver() action=" + action);

        if (ACTION_PAI_START.equals(action)) {
            SharedPrefHelper.setSharedPreference(CustManagerApp.getAppContext(), PREF_KEY_PAI, PAI_START);
        } else if(ACTION_PAI_END.equals(action)){
            SharedPrefHelper.setSharedPreference(CustManagerApp.getAppContext(), PREF_KEY_PAI, PAI_END);
        }
    }
}
