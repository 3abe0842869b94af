/*
 * A provisioning boot that waits for PAI sets an alarm for RebootDialogService. The PAI-finish
 * broadcast must then show the reboot prompt at once and cancel that alarm.
 */
package com.ralneza.custmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.ralneza.custmanager.ui.RebootDialogService;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

public class PaiEndTest extends HostTest {
    @Test
    public void whenPaiEndsThePromptShowsAndTheLauncherChecksStop() throws Exception {
        host.provisioningWithPai();
        host.boot();
        // alarmTime gives null when no alarm exists for the name, which the final assertNull
        // relies on.
        assertNotNull(host.alarmTime(RebootDialogService.class.getName()));

        host.broadcast(new Intent("com.android.launcher3.intent.ACTION_PAI_FINISH"));

        assertEquals(host.app.getText(R.string.reboot_mg),
                Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(host.alarmTime(RebootDialogService.class.getName()));
    }
}
