/*
 * Wraps PackageManager and PackageInstaller for this app's context: it reads a package name from
 * an APK file, checks whether a package is installed, installs an APK through an installer session
 * and uninstalls by name. Install and uninstall calls do not return the outcome; it arrives later
 * as a broadcast sent back to this app. A set of package names is cached in a static field, loaded
 * once as JSON from private SharedPreferences and written back by savePkgs, and
 * uninstallAllFullApk walks that set. The context and PackageManager are fetched when the class
 * loads and are shared by every method.
 */
package com.ralneza.custmanager.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;

import com.ralneza.custmanager.CustManagerApp;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Iterator;

public class PackageUtil {
    private static final String SUB_TAG = "[" + PackageUtil.class.getSimpleName() +"] ";
    private static final String PREFS_NAME = "pkg";
    private static final String KEY_PKGS_NAME = "pkg_names";

    public static final int UNINSTALL_REQUEST_CODE = 5;

    private static PackageManager sPm = null;

    /**
     * Cache of package names, null until loadPkgs first runs; loadPkgs and savePkgs read and
     * replace it only while holding the PackageUtil class lock.
     */
    private static HashSet<String> sPkgs = null;

    private static Context sContext;

    static {
        // Runs on first use of the class, so CustManagerApp must already hold its application
        // context by then; every method relies on the sContext and sPm set here.
        sContext = CustManagerApp.getAppContext();
        sPm = sContext.getPackageManager();
    }

    /**
     * The broadcast is limited to this app's package, and using the session id as the request code
     * gives each session its own PendingIntent instead of one shared with other sessions.
     */
    private static IntentSender createIntentSender(Context context, int sessionId) {
        Intent intent = new Intent("com.ralneza.custmanager.APK_INSTALL_COMPLETE");
        intent.setPackage(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, sessionId,
                intent, 0);
        return pendingIntent.getIntentSender();
    }

    /**
     * Returns null when no PackageManager is available or when the file cannot be parsed as a
     * package archive.
     */
    public static String getPackageName(String apkPath) {
        if (sPm != null) {
            final PackageInfo info = sPm.getPackageArchiveInfo(apkPath, PackageManager.GET_META_DATA);
            if (info != null) {
                return info.packageName;
            }
        }
        return null;
    }

    /**
     * Streams the APK into a new installer session and commits it. A true result only means the
     * commit was issued; the outcome arrives as the APK_INSTALL_COMPLETE broadcast. Any exception
     * abandons an opened session and returns false.
     */
    public static boolean installPackage(File apkPath, String packageName) {
        PackageInstaller.Session session = null;
        try (InputStream in = new FileInputStream(apkPath)) {
            final PackageInstaller packageInstaller = sPm.getPackageInstaller();
            final PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setInstallLocation(PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY);
            params.setAppPackageName(packageName);

            int sessionId = packageInstaller.createSession(params);
            session = packageInstaller.openSession(sessionId);
            // A length of -1 tells the session the size is not known in advance; the file is then
            // copied in 64 KiB chunks, and fsync flushes it before the commit.
            try (OutputStream out = session.openWrite("COSU", 0, -1)) {
                byte[] buffer = new byte[65536];
                int c;
                while ((c = in.read(buffer)) != -1) {
                    out.write(buffer, 0, c);
                }
                session.fsync(out);
            }

            session.commit(createIntentSender(sContext, sessionId));

        } catch(Exception e) {
            e.printStackTrace();
            if (session != null)
                session.abandon();
            return false;
        }
        return true;
    }

    public static boolean isPackageInstalled(String packageName) {
        try {
            sPm.getPackageInfo(packageName, 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException ignore) {
        }
        return false;
    }

    /**
     * Returns the cached set itself, not a copy, so changes callers make to it are what savePkgs
     * later persists.
     */
    public static HashSet<String> loadPkgs() {
        synchronized (PackageUtil.class) {
            if (sPkgs == null) {
                Gson gson = new Gson();
                SharedPreferences sharedPref = sContext.getSharedPreferences(
                        PREFS_NAME, Context.MODE_PRIVATE);
                Type hashSetType = new TypeToken<HashSet<String>>(){}.getType();
                // With no stored entry, the default empty string yields no set, and the step below
                // then puts an empty HashSet in its place.
                sPkgs = gson.fromJson(sharedPref.getString(KEY_PKGS_NAME, ""), hashSetType);
            }
            sPkgs = (sPkgs != null) ? sPkgs : new HashSet<String>();
            return sPkgs;
        }
    }

    public static void savePkgs() {
        synchronized (PackageUtil.class) {
            // sPkgs is expected to be loaded here; no new set is created if it is null
            Gson gson = new Gson();
            SharedPreferences.Editor editor = sContext.getSharedPreferences(PREFS_NAME,
                    Context.MODE_PRIVATE).edit();
            editor.putString(KEY_PKGS_NAME, gson.toJson(sPkgs));
            editor.commit();
        }
    }

    public static void uninstall(String packageName) {

        // Every uninstall uses the same fixed request code, so with flags 0 an existing matching
        // PendingIntent is reused; the result arrives later as the APK_UNINSTALL_COMPLETE
        // broadcast.
        Intent intent = new Intent("com.ralneza.custmanager.APK_UNINSTALL_COMPLETE");
        intent.setPackage(sContext.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(sContext,
                                                                 UNINSTALL_REQUEST_CODE,
                                                                 intent,
                                                                 0);

        sPm.getPackageInstaller().uninstall(packageName, pendingIntent.getIntentSender());
    }

    /**
     * Requests removal of each saved package that is still on the device, pausing 3 seconds after
     * each request because uninstall returns before the removal finishes. Names stay in the set,
     * and an interrupted sleep is only logged while the loop goes on.
     */
    public static void uninstallAllFullApk() {
        Iterator<String> it = loadPkgs().iterator();
        while (it.hasNext())  {
            String pn = it.next();
            if (isPackageInstalled(pn)) {
                CMLog.i("CustManager", SUB_TAG + "start to uninstall " + pn);
                uninstall(pn);
                try {
                    Thread.sleep(3000);
                }catch(InterruptedException e)  {
                    e.printStackTrace();
                }
            }
        }
    }
}
