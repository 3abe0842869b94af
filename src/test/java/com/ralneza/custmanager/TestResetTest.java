/*
 * Verifies that the TEST_RESET action deletes a test file left in the pack folder and reapplies
 * the stored pack. It also verifies that CP_SELECTED then reapplies the pack with no queued work
 * left and no reboot asked for.
 */
package com.ralneza.custmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ralneza.custmanager.services.CMService;
import com.ralneza.custmanager.table.WorkTable;

import java.io.File;

import org.junit.Test;
import org.robolectric.Shadows;

public class TestResetTest extends HostTest {
    @Test
    public void testResetRemovesTestDataAndCpSelectedReappliesWithoutReboot() throws Exception {
        host.boot();
        // A file written next to the pack's own files is what TEST_RESET is expected to delete.
        File test = new File("/data/misc/cust/46692-1/9999_apns-conf.xml.zip");
        Host.write(test.getPath(), "test");
        // The broadcasts sent during boot are cleared, so lastBroadcast can only find the APN
        // broadcast sent by the reset.
        Shadows.shadowOf(host.app).clearBroadcastIntents();

        host.startService(new Intent(host.app, CMService.class).setAction("cmservice.TEST_RESET"));
        assertFalse(test.exists());
        assertEquals("/data/misc/cust/46692-1/unzip/apns-conf.xml",
                host.lastBroadcast("com.ralneza.custmanager.UPDATE_CARRIER_APN").getStringExtra("apn_path_1"));

        // Clearing again makes the non-null check below prove that CP_SELECTED sent its own APN
        // broadcast.
        Shadows.shadowOf(host.app).clearBroadcastIntents();
        host.startService(new Intent(host.app, CMService.class).setAction("cmservice.CP_SELECTED"));
        assertTrue(host.lastBroadcast("com.ralneza.custmanager.UPDATE_CARRIER_APN") != null);
        assertNull(WorkTable.getWork());
        // The app's log is the only place the test reads whether a reboot was asked for.
        assertTrue(host.appLog().contains("reboot=false"));
    }
}
