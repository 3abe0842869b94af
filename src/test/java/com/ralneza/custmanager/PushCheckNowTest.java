/*
 * A pushed CheckNow carrying the MD5 of a new 46692 zip must, once a minute runs, apply and report
 * CP-46692-0003 without any server check, and broadcast the unzipped APN path.
 */
package com.ralneza.custmanager;

import static org.junit.Assert.assertEquals;

import com.ralneza.standin.CmServer;

import org.junit.Test;

public class PushCheckNowTest extends HostTest {
    @Test
    public void fetchesThePushedResultAndAppliesAndReportsIt() throws Exception {
        host.boot();
        Host.cm.clear();

        host.push("CheckNow", host.checkNow(CmServer.md5(Host.cm.pushZip("46692-push"))).toString());
        host.run(60_000);

        assertEquals(0, Host.cm.checks.size());
        assertEquals("CP-46692-0003", Host.cm.reports.get(0).getString("packageId"));
        assertEquals("/data/misc/cust/46692-1/unzip/apns-conf.xml",
                host.lastBroadcast("com.ralneza.custmanager.UPDATE_CARRIER_APN").getStringExtra("apn_path_1"));
    }
}
