/*
 * Registers the app's push notification channel on Android 8.0 and later. The channel id is built
 * from the package name, and the channel name is chosen from the first locale of the current
 * configuration: a Chinese name for Chinese locales and English for all others.
 */
package com.melrolia.push_system.lib.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

public class NotificationUtil {

    private static final String NOTIFICATION_CHANNEL_NAME_CHT = "推送通知";
    private static final String NOTIFICATION_CHANNEL_NAME_CHS = "推送通知";
    private static final String NOTIFICATION_CHANNEL_NAME_ENG = "Push notifications";
    
    public static void createNotificationChannel(Context context) {
        // Notification channels only exist from API 26, so below that nothing is created and
        // notifications need no channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        String channelName = getNotificationChannelName(context);
        NotificationChannel channel = new NotificationChannel(getNotificationChannelId(context), channelName, NotificationManager.IMPORTANCE_DEFAULT);
        channel.enableLights(true);
        channel.enableVibration(true);

        // Calling this again with the same id does not duplicate the channel; Android keeps the
        // existing one and only updates its name.
        notificationManager.createNotificationChannel(channel);
    }

    public static String getNotificationChannelId(Context context) {
        // The id depends only on the package name, e.g. package a.b gives a.b_PUSH, so code that
        // posts notifications must use this method to reach the channel.
        return new StringBuilder().append(context.getPackageName()).append("_PUSH").toString();
    }

    public static String getNotificationChannelName(Context context) {
        String channelName = NOTIFICATION_CHANNEL_NAME_ENG;
        LocaleList localeList = context.getResources().getConfiguration().getLocales();
        if(localeList.size() > 0) {
            Locale locale = localeList.get(0);
            // Only the first, preferred locale decides. zh-CN picks the simplified-Chinese
            // constant, any other Chinese region or no region picks the traditional one, and every
            // non-Chinese locale keeps the English default.
            if(locale.getLanguage().equals(Locale.CHINESE.getLanguage())) {
                if(locale.getCountry().equals(Locale.CHINA.getCountry())){
                    channelName = NOTIFICATION_CHANNEL_NAME_CHS;
                }else {
                    channelName = NOTIFICATION_CHANNEL_NAME_CHT;
                }
            }
        }

        return channelName;
    }

}
