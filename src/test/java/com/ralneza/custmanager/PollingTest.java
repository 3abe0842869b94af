/*
 * After boot, the recorded server calls are cleared. A POLLING start must then send one check with
 * reason POLLING and the installed version 0002, download nothing, and set the next polling alarm
 * in the future.
 */
package com.ralneza.custmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ralneza.custmanager.services.CMService;

import org.junit.Test;

public class PollingTest extends HostTest {
    @Test
    public void pollingChecksWithoutASimChangeAndSetsTheNextPolling() throws Exception {
        host.boot();
        Host.cm.clear();

        host.startService(new Intent(host.app, CMService.class).setAction("cmservice.POLLING"));

        assertEquals("POLLING", Host.cm.checks.get(0).getString("reason"));
        assertEquals("0002", Host.cm.checks.get(0).getString("custVersion"));
        assertTrue(Host.cm.downloads.isEmpty());
        assertTrue(host.alarmTime("cmservice.POLLING") > System.currentTimeMillis());
    }
}
