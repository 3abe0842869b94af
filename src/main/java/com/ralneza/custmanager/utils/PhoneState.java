/*
 * Blocks the calling thread until no SIM slot is in a call. An instance reads the active
 * subscription of slot 0 and, on multi-SIM devices, of slot 1, then creates one call-state
 * listener per present subscription, with callbacks run on a private HandlerThread.
 * waitPhoneCallEnd checks the call states and, only if one is not idle, registers the listeners
 * and waits on the instance monitor. A listener notifies that monitor once every tracked state is
 * idle. The HandlerThread is quit after a single wait, so each call of the static entry point
 * builds a new instance.
 */
package com.ralneza.custmanager.utils;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

public class PhoneState {
    private static final String SUB_TAG = "[" + PhoneState.class.getSimpleName() +"] ";
    /**
     * Last known call state per slot. The default 0 equals CALL_STATE_IDLE, so a slot with no
     * subscription always counts as idle. The listener thread writes these values and the waiting
     * thread reads them.
     */
    private int mTelephonyState_0;
    private int mTelephonyState_1;

    /**
     * Integer.MIN_VALUE marks a slot that has no active subscription.
     */
    private int mSubId_0 = Integer.MIN_VALUE;
    private int mSubId_1 = Integer.MIN_VALUE;

    private boolean mIsMultiSim;

    private TelephonyManager mTelephonyManager;
    private SubscriptionManager mSubscriptionManager;

    private SubscriptionInfo mSubscriptionInfo_0;
    private SubscriptionInfo mSubscriptionInfo_1;

    /**
     * Gives the listeners their own looper, so callbacks still run while the calling thread is
     * blocked in wait().
     */
    private final HandlerThread mHandlerThread;

    private PhoneStateChangeListener mListener_0;
    private PhoneStateChangeListener mListener_1;

    public PhoneState(Context context) {
        mSubscriptionManager = SubscriptionManager.from(context);
        mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        mHandlerThread = new HandlerThread(PhoneState.class.getSimpleName());
        mHandlerThread.start();

        mIsMultiSim = mTelephonyManager.isMultiSimEnabled();

        if(mIsMultiSim) {
            // Slot 1 is looked up only on multi-SIM devices; otherwise its listener stays null and
            // its state stays idle.
            mSubscriptionInfo_1 = mSubscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(1);
            if(mSubscriptionInfo_1 != null) {
                mSubId_1 = mSubscriptionInfo_1.getSubscriptionId();
                mListener_1 = new PhoneStateChangeListener(mSubId_1, mHandlerThread.getLooper(), 1);
                mTelephonyState_1 = mTelephonyManager.getCallState(mSubId_1);
                CMLog.i("CustManager", SUB_TAG + "init() mSubId_1=" + mSubId_1 + " mTelephonyState_1=" + mTelephonyState_1);
            }
        }

        mSubscriptionInfo_0 = mSubscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(0);
        if(mSubscriptionInfo_0 != null) {
            mSubId_0 = mSubscriptionInfo_0.getSubscriptionId();
            mListener_0 = new PhoneStateChangeListener(mSubId_0, mHandlerThread.getLooper(), 0);
            mTelephonyState_0 = mTelephonyManager.getCallState(mSubId_0);
            CMLog.i("CustManager", SUB_TAG + "init() mSubId_0=" + mSubId_0 + " mTelephonyState_0=" + mTelephonyState_0);
        }

        CMLog.i("CustManager", SUB_TAG + "init() mIsMultiSim="+mIsMultiSim);
    }

    /**
     * Registers each existing listener for call-state changes. It is called with the monitor held,
     * so a callback cannot notify before the wait begins.
     */
    private void startTelephonyListener() {
        if (mIsMultiSim) {
            if(mListener_1 != null) {
                mTelephonyManager.listen(mListener_1, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }

        if(mListener_0 != null) {
            mTelephonyManager.listen(mListener_0, PhoneStateListener.LISTEN_CALL_STATE);
        }

        CMLog.i("CustManager", SUB_TAG + "startTelephonyListener()");
    }

    private void stopTelephonyListener() {
        if (mIsMultiSim) {
            if(mListener_1 != null) {
                mTelephonyManager.listen(mListener_1, PhoneStateListener.LISTEN_NONE);
            }
        }

        if(mListener_0 != null) {
            mTelephonyManager.listen(mListener_0, PhoneStateListener.LISTEN_NONE);
        }

        // Quitting ends the listener looper, so this instance cannot listen again.
        mHandlerThread.quit();

        CMLog.i("CustManager", SUB_TAG + "stopTelephonyListener()");
    }

    /**
     * Uses a fresh instance each time because the previous instance's HandlerThread has been quit.
     */
    public static void waitPhoneCallEnd(Context context, String tag) {
        CMLog.i("CustManager", SUB_TAG +tag+" waitPhoneCallEnd() ~~ start");
        new PhoneState(context).waitPhoneCallEnd(tag);
        CMLog.i("CustManager", SUB_TAG +tag+" waitPhoneCallEnd() ~~ end");
    }

    private void waitPhoneCallEnd(String tag) {
        try {
            if(mSubscriptionInfo_0 != null) {
                mTelephonyState_0 = mTelephonyManager.getCallState(mSubId_0);
            }
            if(mSubscriptionInfo_1 != null) {
                mTelephonyState_1 = mTelephonyManager.getCallState(mSubId_1);
            }
            CMLog.i("CustManager", SUB_TAG + "waitPhoneCallEnd() mTelephonyState_0=" + mTelephonyState_0 + " mTelephonyState_1=" + mTelephonyState_1);
            // When both slots are already idle, no listener is registered and the method returns
            // at once.
            if (mTelephonyState_0 != TelephonyManager.CALL_STATE_IDLE
                    || mTelephonyState_1 != TelephonyManager.CALL_STATE_IDLE) {
                // Holding the monitor while registering and rechecking makes a listener's notify
                // block until wait() releases the monitor. A call that ends in between is
                // therefore either seen by the recheck or delivered as the notify.
                synchronized (this) {
                    startTelephonyListener();

                    //recheck state from Telephony
                    if (mSubscriptionInfo_0 != null) {
                        mTelephonyState_0 = mTelephonyManager.getCallState(mSubId_0);
                    }
                    if (mSubscriptionInfo_1 != null) {
                        mTelephonyState_1 = mTelephonyManager.getCallState(mSubId_1);
                    }
                    if (mTelephonyState_0 != TelephonyManager.CALL_STATE_IDLE
                            || mTelephonyState_1 != TelephonyManager.CALL_STATE_IDLE) {
                        CMLog.i("CustManager", SUB_TAG + tag + ": into waiting");
                        // Waits with no timeout and returns when a listener sees every tracked
                        // slot idle.
                        this.wait();
                        CMLog.i("CustManager", SUB_TAG + tag + ": out waiting");
                    }
                }
                stopTelephonyListener();
            }
        } catch (Exception e) {
            e.printStackTrace();
            CMLog.e("CustManager", SUB_TAG + "got exception at waitPhoneCallEnd() : " + e.getMessage());
            CMLog.e("CustManager", SUB_TAG + Log.getStackTraceString(e));
        } finally {
            // also when no wait was needed
            mHandlerThread.quit();
        }
    }

    /**
     * One listener per subscription; mSlot is used only in log output.
     */
    private class PhoneStateChangeListener extends PhoneStateListener {
        int mSubId;
        int mSlot;

        PhoneStateChangeListener(int subscriptionId, Looper looper, int slot) {
            // Passes the subscription id and the HandlerThread looper to the superclass, so this
            // listener follows that subscription and is called on that looper.
            super(Integer.valueOf(subscriptionId), looper);
            mSubId = subscriptionId;
            mSlot = slot;
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            CMLog.i("CustManager", SUB_TAG + "onCallStateChanged() state="+state+" subId="+mSubId);

            // Matches by subscription id to update that slot's state; an id that matches neither
            // slot leaves both states unchanged.
            if (mSubId == mSubId_0) {
                mTelephonyState_0 = state;
            } else if (mSubId == mSubId_1) {
                mTelephonyState_1 = state;
            }

            CMLog.i("CustManager", SUB_TAG + "mSlot="+mSlot + " mTelephonyState_0=" + mTelephonyState_0 + " mTelephonyState_1=" + mTelephonyState_1);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    synchronized (PhoneState.this) {
                        // Notifies only when both slots are idle. For example, slot 0 going IDLE
                        // while slot 1 is OFFHOOK wakes nothing, and the waiter stays blocked
                        // until slot 1 also reports IDLE.
                        if ((mTelephonyState_0 == TelephonyManager.CALL_STATE_IDLE)
                                && (mTelephonyState_1 == TelephonyManager.CALL_STATE_IDLE)) {
                            PhoneState.this.notify();
                            CMLog.i("CustManager", SUB_TAG + "IDLE and then notify");
                        }
                    }
                    break;
                // Ringing and off-hook states need no action here; the waiter keeps waiting.
                case TelephonyManager.CALL_STATE_RINGING:
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    CMLog.i("CustManager", SUB_TAG + "RINGING / OFFHOOK");
                    break;
            }
        }
    }
}
