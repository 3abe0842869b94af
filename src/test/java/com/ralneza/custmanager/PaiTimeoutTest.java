/*
 * In a provisioning boot with PAI, the pai preference holds PAI_START and no prompt is shown. Once
 * the clock moves 8 hours and 1 minute, the preference becomes PAI_END and the reboot prompt
 * appears.
 */
package com.ralneza.custmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import com.ralneza.custmanager.utils.SharedPrefHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PaiTimeoutTest extends HostTest {
    @Test
    public void inAProvisioningBootThePromptWaitsForPaiUntilItTimesOut() throws Exception {
        host.provisioningWithPai();

        host.boot();
        assertEquals(PaiReceiver.PAI_START, SharedPrefHelper.getSharedPreference(host.app, "pai", ""));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // 8 × 3,600,000 ms is 8 hours; the extra 60,000 ms moves the clock past that point.
        host.run(8 * 3_600_000L + 60_000);
        assertEquals(PaiReceiver.PAI_END, SharedPrefHelper.getSharedPreference(host.app, "pai", ""));
        assertEquals(host.app.getText(R.string.reboot_mg),
                org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
