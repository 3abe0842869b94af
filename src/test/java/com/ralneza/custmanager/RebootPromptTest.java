/*
 * Checks that the reboot prompt stays hidden while a call is off-hook and appears once the call
 * state turns idle. It then checks that the prompt's neutral button reboots the phone with the
 * reason for new operator settings.
 */
package com.ralneza.custmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

public class RebootPromptTest extends HostTest {
    @Test
    public void thePromptWaitsForTheCallToEndAndItsButtonReboots() {
        // The call state is set before boot, so that the boot-time prompt meets a call already in
        // progress.
        Shadows.shadowOf(host.app.getSystemService(TelephonyManager.class))
                .setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        host.boot();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Shadows.shadowOf(host.app.getSystemService(TelephonyManager.class))
                .setCallState(TelephonyManager.CALL_STATE_IDLE);
        // The dialog is looked for only after host.run(0), so the test allows the prompt to come
        // from work run later rather than inside setCallState.
        host.run(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.app.getText(R.string.reboot_mg), Shadows.shadowOf(dialog).getMessage());

        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        host.run(0);
        // ShadowPowerManager records every reason passed to reboot, and only the first one is
        // checked.
        assertEquals("for new operator settings",
                Shadows.shadowOf(host.app.getSystemService(PowerManager.class)).getRebootReasons().get(0));
    }
}
