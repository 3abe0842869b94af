/*
 * Verifies that moving to SIM 46601 and back to 46692 reapplies the stored 46692 pack with no
 * server check, pointing the APN broadcast at that pack's unzipped apns-conf.xml.
 */
package com.ralneza.custmanager;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;

public class SimSwapTest extends HostTest {
    @Test
    public void aSwappedBackSimGetsItsStoredPackWithoutACheck() throws Exception {
        host.boot();
        host.setSim("46601");
        host.broadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
        host.run(60_000);
        // Whatever the server received for the first two SIMs is forgotten, so the check count
        // covers only the swap back.
        Host.cm.clear();

        host.setSim("46692");
        host.broadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
        host.run(60_000);

        assertEquals(0, Host.cm.checks.size());
        assertEquals("/data/misc/cust/46692-1/unzip/apns-conf.xml",
                host.lastBroadcast("com.ralneza.custmanager.UPDATE_CARRIER_APN").getStringExtra("apn_path_1"));
    }
}
