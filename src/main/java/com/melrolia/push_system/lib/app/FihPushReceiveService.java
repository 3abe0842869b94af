/*
 * Abstract push-receiving Service. The subclass supplies the access credentials, the default
 * notification icons and the push info through the abstract getters, and it handles each delivered
 * message in newPushMessage. Every start passes its intent extras on and then stops the service
 * for that start id. Binding is not offered.
 */
package com.melrolia.push_system.lib.app;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Base of the app's push receiver. The push system delivers a message by starting the service
 * with an intent whose extras are the message (pType, title, content); they are handed to
 * newPushMessage.
 */
public abstract class FihPushReceiveService extends Service {

    public abstract String getAccessId();

    public abstract String getAccessKey();

    public abstract String getSecretKey();

    public abstract int getDefaultNotificationSmallIcon();

    public abstract Bitmap getDefaultNotificationBigIcon();

    public abstract Bundle getPushInfos();

    public abstract boolean newPushMessage(Bundle bundle);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start with no intent or no extras delivers nothing, but the start is still stopped
        // below.
        if (intent != null && intent.getExtras() != null) {
            newPushMessage(intent.getExtras());
        }
        // Stopping with this start id ends the service only if no newer start has arrived since
        // then. START_NOT_STICKY keeps the system from restarting the service after it is killed.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
