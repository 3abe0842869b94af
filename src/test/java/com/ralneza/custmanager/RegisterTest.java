/*
 * Verifies that a refused registration is retried within an hour once its path is accepted again,
 * and that a later start of RegisterService registers nothing more.
 */
package com.ralneza.custmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ralneza.custmanager.services.RegisterService;

import org.junit.Test;

public class RegisterTest extends HostTest {
    @Test
    public void registersOnceAndRetriesAFailedRegistration() throws Exception {
        Intent register = new Intent(host.app, RegisterService.class);
        Host.cm.refused.add("/api/v1/PushService/Register");
        host.startService(register);
        assertTrue(Host.cm.registrations.isEmpty());

        Host.cm.refused.clear();
        host.run(60 * 60_000);
        assertEquals(1, Host.cm.registrations.size());

        // The count staying at 1 shows that a device already registered does not register twice.
        host.startService(register);
        assertEquals(1, Host.cm.registrations.size());
    }
}
