/*
 * Chooses a theme resource id for a screen kind given as a string. On API levels below 21 it reads
 * the theme entry name of the system settings app once, caches it, uses it to choose between light
 * DeviceDefault and Holo styles, and reads those fields by reflection. On level 21 and above it
 * returns one of three app styles without reading the settings theme. UseLightTheme applies the
 * same version split to the light-or-dark decision.
 */
package com.ralneza.custmanager.ui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;

import com.ralneza.custmanager.R;
import com.ralneza.custmanager.utils.CMLog;

public class ThemeControl {
    private static final int SDK_INT_LOLLIPOP = 21;
    /**
     * Cached entry name, shared across all callers; once set it is never recomputed, and "UNKNOWN"
     * marks a failed lookup.
     */
    private static String m_strSettingTheme;

    public static String GetSettingTheme(Context context) {
        // The class lock makes the lookup run at most once even when several threads call at the
        // same time.
        synchronized (ThemeControl.class) {
            if (m_strSettingTheme == null) {
                try {
                    PackageManager pckManager = context.getPackageManager();
                    String packageName = "com.android.settings";
                    Resources resources = pckManager.getResourcesForApplication(packageName);
                    ApplicationInfo applicationInfo =
                            pckManager.getPackageInfo(packageName, PackageManager.GET_META_DATA).applicationInfo;
                    int id = applicationInfo.theme;

                    // getResourceEntryName returns only the entry part of the name, without
                    // package or type.
                    m_strSettingTheme = resources.getResourceEntryName(id);

                    if (m_strSettingTheme == null) {
                        m_strSettingTheme = "UNKNOWN";
                    }

                    CMLog.d("CustManager",
                            "GetSettingTheme() - com.android.settings: " + m_strSettingTheme);
                } catch (Exception e) {
                    // Any failure, such as the settings package not being found, is cached as
                    // "UNKNOWN" instead of being retried.
                    m_strSettingTheme = "UNKNOWN";
                    CMLog.d("CustManager",
                            "GetSettingTheme() - exception: " + e.getMessage());
                }
            }

            return m_strSettingTheme;
        }
    }

    public static int GetTheme(Context context, String strActivityType) {
        if (Build.VERSION.SDK_INT < SDK_INT_LOLLIPOP)
            return GetThemeFor4X(context, strActivityType);

        return GetThemeFor5X(context, strActivityType);
    }

    private static int GetThemeFor4X(Context context, String strActivityType) {
        String strSettingTheme = GetSettingTheme(context);

        if (UseLightThemeFor4X(strSettingTheme)) {
            try {
                if (strActivityType.equals("ActivityDialog")) {
                    // Style fields are read by reflection; if a field is missing, the catch falls
                    // back to Theme_DeviceDefault_Light_DarkActionBar.
                    return android.R.style.class.getField("Theme_DeviceDefault_Light_Dialog").getInt(null);
                } else if (strActivityType.equals("SetupWizardSettingPage")) {
                    return android.R.style.class.getField("Theme_DeviceDefault_Light_NoActionBar").getInt(null);
                } else {
                    return android.R.style.class.getField("Theme_DeviceDefault_Light_DarkActionBar").getInt(null);
                }
            } catch (Exception e) {
                return android.R.style.Theme_DeviceDefault_Light_DarkActionBar;
            }
        } else {
            try {
                if (strActivityType.equals("ActivityDialog")) {
                    return android.R.style.class.getField("Theme_Holo_Dialog").getInt(null);
                } else if (strActivityType.equals("SetupWizardSettingPage")) {
                    return android.R.style.class.getField("Theme_Holo_NoActionBar").getInt(null);
                } else {
                    // The settings theme name is used directly as a field name; a name with no
                    // matching field, including "UNKNOWN", throws and falls back to Theme_Holo.
                    return android.R.style.class.getField(strSettingTheme).getInt(null);
                }
            } catch (Exception e) {
                return android.R.style.Theme_Holo;
            }
        }
    }

    private static int GetThemeFor5X(Context context, String strActivityType) {
        // The activity type is compared exactly and case-sensitively; any unmatched value gets
        // AppTheme.
        if (strActivityType.equals("ActivityDialog")) {
            CMLog.i("CustManager", "GetThemeFor5X(): " + "R.style.AppDialogTheme");
            return R.style.AppDialogTheme;
        }
        if (strActivityType.equals("SetupWizardSettingPage")) {
            CMLog.i("CustManager", "GetThemeFor5X(): " + "R.style.AppNoActionTheme");
            return R.style.AppNoActionTheme;
        }

        CMLog.i("CustManager", "GetThemeFor5X(): " + "R.style.AppTheme");
        return R.style.AppTheme;
    }

    public static boolean UseLightTheme(String strSettingTheme) {
        if (Build.VERSION.SDK_INT < SDK_INT_LOLLIPOP)
            return UseLightThemeFor4X(strSettingTheme);

        return UseLightThemeFor5X(strSettingTheme);
    }

    private static boolean UseLightThemeFor4X(String strSettingTheme) {
        if (strSettingTheme == null || strSettingTheme.equals(""))
            return false;

        // Both sides are lowercased, so the prefix checks ignore case; e.g.
        // "Theme.Holo.Light.DarkActionBar" returns true and "UNKNOWN" returns false.
        strSettingTheme = strSettingTheme.toLowerCase();

        if (strSettingTheme.startsWith("Theme.DeviceDefault.Light".toLowerCase()))
            return true;

        if (strSettingTheme.startsWith("Theme.Holo.Light".toLowerCase()))
            return true;

        if (strSettingTheme.startsWith("Theme.Light".toLowerCase()))
            return true;

        if (strSettingTheme.startsWith("Settings.Theme".toLowerCase()))
            return true;

        return false;
    }

    /**
     * The argument is ignored; every device at API 21 or above is treated as using a light theme.
     */
    private static boolean UseLightThemeFor5X(String strSettingTheme) {
        return true;
    }

}
