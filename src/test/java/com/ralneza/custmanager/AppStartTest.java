/*
 * Checks app start after a BTL change. Packs older than the new BTL are removed, the applied SIMs
 * are cleared, and the stored version is moved to the new BTL.
 */
package com.ralneza.custmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralneza.custmanager.utils.SharedPrefHelper;
import com.ralneza.custmanager.utils.SimUtils;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

public class AppStartTest extends HostTest {
    /** The BTL of this start is 0003. */
    @BeforeClass
    public static void newBtl() throws Exception {
        // This runs once before the class's tests, so onCreate sees BTL 0003 instead of Host's
        // 0001.
        Host.write("/system/vendor/cust/custVersion", "0003");
    }

    @Test
    public void aChangedBtlRemovesOlderPacksAndTheAppliedSims() throws Exception {
        // 0002 is older than BTL 0003 and is expected to go. 0004 is newer and is expected to
        // stay.
        Host.write("/data/misc/cust/46692-1/0002_apns-conf.xml.zip", "old");
        Host.write("/data/misc/cust/46692-1/0004_apns-conf.xml.zip", "new");
        SimUtils.saveSimApplied(SimUtils.loadSystemSimData());
        // The stored version 0001 differs from 0003, which is what makes onCreate treat the BTL as
        // changed.
        SharedPrefHelper.setSharedPreference(host.app, "cust_version", "0001");

        host.app.onCreate();

        assertFalse(new File("/data/misc/cust/46692-1/0002_apns-conf.xml.zip").exists());
        assertTrue(new File("/data/misc/cust/46692-1/0004_apns-conf.xml.zip").exists());
        assertNull(SimUtils.getSimApplied());
        assertEquals("0003", SharedPrefHelper.getSharedPreference(host.app, "cust_version", ""));
    }
}
