/*
 * Verifies that an update report refused at boot stays unsent with a ReportService alarm about
 * fifteen minutes ahead, and that it is sent once the path is accepted.
 */
package com.ralneza.custmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralneza.custmanager.services.ReportService;

import org.junit.Test;

public class ReportTest extends HostTest {
    @Test
    public void aRefusedReportStaysQueuedAndIsSentAfterFifteenMinutes() throws Exception {
        Host.cm.refused.add("/api/v1/ApprovedCp/UpdateResult");
        host.boot();
        assertTrue(Host.cm.reports.isEmpty());
        long wait = host.alarmTime(ReportService.class.getName()) - System.currentTimeMillis();
        // The alarm is read after boot has already taken some time, so anything from just over 14
        // minutes up to 15 minutes passes.
        assertTrue(wait > 14 * 60_000L && wait <= 15 * 60_000L);

        Host.cm.refused.clear();
        host.run(16 * 60_000);
        assertEquals("CP-46692-0002", Host.cm.reports.get(0).getString("packageId"));
    }
}
