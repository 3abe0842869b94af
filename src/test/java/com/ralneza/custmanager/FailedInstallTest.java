/*
 * With SIM 46601 a boot applies only APN, and the report lists CC as the failed module.
 */
package com.ralneza.custmanager;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class FailedInstallTest extends HostTest {
    @Test
    public void anApkThatCannotBeInstalledIsReportedAsFailed() throws Exception {
        host.setSim("46601");
        host.boot();

        JSONObject report = Host.cm.reports.get(0);
        assertEquals("APN", report.getString("modules"));
        assertEquals("CC", report.getString("failedModules"));
    }
}
