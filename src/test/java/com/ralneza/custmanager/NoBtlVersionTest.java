/*
 * Deleting the preload custVersion file before boot must not stop the pack: the check still sends
 * custVersion 0001, reports CP-46692-0002 and broadcasts the unzipped APN path.
 */
package com.ralneza.custmanager;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class NoBtlVersionTest extends HostTest {
    @Test
    public void withoutABtlCustVersionTheCheckedPackIsStillAppliedAndReported() throws Exception {
        new File("/system/vendor/cust/custVersion").delete();
        host.boot();

        assertEquals("0001", Host.cm.checks.get(0).getString("custVersion"));
        assertEquals("CP-46692-0002", Host.cm.reports.get(0).getString("packageId"));
        assertEquals("/data/misc/cust/46692-1/unzip/apns-conf.xml",
                host.lastBroadcast("com.ralneza.custmanager.UPDATE_CARRIER_APN").getStringExtra("apn_path_1"));
    }
}
