package com.ralneza.custmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.provider.Settings;

import com.ralneza.custmanager.ui.RebootDialogService;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

public class PaiEndTest extends HostTest {
    @Test
    public void whenPaiEndsThePromptShowsAndTheLauncherChecksStop() throws Exception {
        Settings.Global.putInt(host.app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0);
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName("com.example.pai");
        host.app.getPackageManager().getPackageInstaller().createSession(params);
        host.boot();
        assertNotNull(host.alarmTime(RebootDialogService.class.getName()));

        host.broadcast(new Intent("com.android.launcher3.intent.ACTION_PAI_FINISH"));

        assertEquals(host.app.getText(R.string.reboot_mg),
                Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(host.alarmTime(RebootDialogService.class.getName()));
    }
}
