/*
 * Verifies that a SIM check is dropped without reaching the server while the SIM needs a PIN or
 * free storage is at 10 MB. Low storage sets a STORAGE_CHECK alarm, and once 1024 MB are free the
 * check runs within 61 minutes.
 */
package com.ralneza.custmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.telephony.TelephonyManager;

import com.ralneza.custmanager.services.CMService;

import org.junit.Test;
import org.robolectric.Shadows;

public class WorkDroppedTest extends HostTest {
    @Test
    public void aLockedSimOrLowStorageDropsTheWorkUntilStorageIsBack() {
        Intent simCheck = new Intent(host.app, CMService.class).setAction("cmservice.SIM_CHECK");
        // Slot 0 asks for a PIN and no SIM has been set yet, so the first start meets only the
        // locked SIM.
        Shadows.shadowOf(host.app.getSystemService(TelephonyManager.class))
                .setSimState(0, TelephonyManager.SIM_STATE_PIN_REQUIRED);
        host.startService(simCheck);
        assertTrue(Host.cm.checks.isEmpty());

        host.setSim("46692");
        host.setFreeMb(10);
        host.startService(simCheck);
        assertTrue(Host.cm.checks.isEmpty());
        assertNotNull(host.alarmTime("com.ralneza.custmanager.STORAGE_CHECK"));

        host.setFreeMb(1024);
        host.run(61 * 60_000);
        assertEquals(1, Host.cm.checks.size());
    }
}
