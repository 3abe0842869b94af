/*
 * Starts and binds services, sends broadcasts and launches activities so that callers need not
 * care whether the process runs as the system UID. Under that UID each call uses the per-user
 * variant aimed at UserHandle.CURRENT, so the target runs for the foreground user instead of the
 * system user. Any other UID uses the ordinary Context call.
 */
package com.melrolia.push_system.lib.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Process;
import android.os.UserHandle;

public class SystemAppUtil {

    public static boolean bindService(Context context, Intent intent, ServiceConnection conn) {
        // BIND_AUTO_CREATE creates the service if it is not running. The returned boolean only
        // says whether the bind was accepted, not that onServiceConnected has already run.
        if (Process.myUid() == Process.SYSTEM_UID) {
            return context.bindServiceAsUser(intent, conn,
                    Context.BIND_AUTO_CREATE, UserHandle.CURRENT);
        } else {
            return context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
        }
    }

    public static ComponentName startService(Context context, Intent intent) {
        if (Process.myUid() == Process.SYSTEM_UID) {
            // Returns the started service's component, or null when no service matches the intent.
            return context.startServiceAsUser(intent, UserHandle.CURRENT);
        } else {
            return context.startService(intent);
        }
    }

    public static void sendBroadcast(Context context, Intent intent) {
        if (Process.myUid() == Process.SYSTEM_UID) {
            context.sendBroadcastAsUser(intent, UserHandle.CURRENT);
        } else {
            context.sendBroadcast(intent);
        }
    }

    public static void startActivity(Context context, Intent intent){
        if (Process.myUid() == Process.SYSTEM_UID){
            context.startActivityAsUser(intent, UserHandle.CURRENT);
        }else {
            context.startActivity(intent);
        }
    }
}
