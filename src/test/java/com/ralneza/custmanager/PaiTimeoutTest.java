package com.ralneza.custmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.pm.PackageInstaller;
import android.provider.Settings;

import com.ralneza.custmanager.utils.SharedPrefHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PaiTimeoutTest extends HostTest {
    @Test
    public void inAProvisioningBootThePromptWaitsForPaiUntilItTimesOut() throws Exception {
        Settings.Global.putInt(host.app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0);
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName("com.example.pai");
        host.app.getPackageManager().getPackageInstaller().createSession(params);

        host.boot();
        assertEquals(PaiReceiver.PAI_START, SharedPrefHelper.getSharedPreference(host.app, "pai", ""));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        host.run(8 * 3_600_000L + 60_000);
        assertEquals(PaiReceiver.PAI_END, SharedPrefHelper.getSharedPreference(host.app, "pai", ""));
        assertEquals(host.app.getText(R.string.reboot_mg),
                org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
