/*
 * Sends one install result and one uninstall result as broadcasts, then checks that each shows up
 * in the app's log with its package name and status.
 */
package com.ralneza.custmanager;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageInstaller;

import org.junit.Test;

public class ApkResultTest extends HostTest {
    @Test
    public void installAndUninstallResultsAreLogged() throws Exception {
        host.broadcast(new Intent("com.ralneza.custmanager.APK_INSTALL_COMPLETE")
                .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, "com.example.a")
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        host.broadcast(new Intent("com.ralneza.custmanager.APK_UNINSTALL_COMPLETE")
                .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, "com.example.b")
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE));

        String log = host.appLog();
        // The expected lines show the package name followed directly by "null". The status follows
        // as 0 for success and 1 for failure.
        assertTrue(log.contains("[CustManagerReceiver] install : com.example.anull 0"));
        assertTrue(log.contains("[CustManagerReceiver] uninstall : com.example.bnull 1"));
    }
}
