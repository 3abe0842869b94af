/*
 * With no network, booting and starting RegisterService must neither check nor register. After the
 * network is switched on and the host runs, there must be exactly one check, one registration and
 * one report.
 */
package com.ralneza.custmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ralneza.custmanager.services.RegisterService;

import org.junit.Test;

public class NetworkJobTest extends HostTest {
    @Test
    public void networkRestartsTheWaitingCheckRegistrationAndReport() {
        host.setNetwork(false);
        host.boot();
        host.startService(new Intent(host.app, RegisterService.class));
        assertTrue(Host.cm.checks.isEmpty() && Host.cm.registrations.isEmpty());


        host.setNetwork(true);
        host.run(0);

        assertEquals(1, Host.cm.checks.size());
        assertEquals(1, Host.cm.registrations.size());
        assertEquals(1, Host.cm.reports.size());
    }
}
