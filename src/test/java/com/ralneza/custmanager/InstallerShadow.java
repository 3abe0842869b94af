/*
 * Replaces Robolectric's session commit so an install finishes at once. The session id is read
 * from the shadow's private field, and the package named in the session is added to the shadow
 * package manager. The session is then abandoned and a success status intent is sent to the
 * caller's receiver.
 */
package com.ralneza.custmanager;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

/**
 * Android's part in an install: a committed session ends, its package is installed, and its
 * status receiver gets the status, session id and package name, which Robolectric leaves out.
 */
@Implements(PackageInstaller.Session.class)
public class InstallerShadow extends ShadowPackageInstaller.ShadowSession {
    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
        // The id is read by reflection from the shadow's sessionId field.
        int id = ReflectionHelpers.getField(this, "sessionId");
        PackageInstaller installer = RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller();
        Intent status = new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, id)
                .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, installer.getSessionInfo(id).getAppPackageName());
        // The package is registered before the status is sent, so a receiver that looks it up on
        // success finds it installed.
        android.content.pm.PackageInfo installed = new android.content.pm.PackageInfo();
        installed.packageName = installer.getSessionInfo(id).getAppPackageName();
        installed.applicationInfo = new android.content.pm.ApplicationInfo();
        installed.applicationInfo.packageName = installed.packageName;
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .installPackage(installed);
        // Both getSessionInfo reads come before this call, because the status extras and the
        // installed package name depend on the session info.
        installer.abandonSession(id);
        try {
            statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0, status, null, null);
        } catch (IntentSender.SendIntentException e) {
            // A failed send becomes an unchecked exception, so the test fails rather than waiting
            // for a status that never arrives.
            throw new IllegalStateException(e);
        }
    }
}
