/*
 * Runs the SIM-check service twice. With force_maintain set, the modem config's .dig file must be
 * copied into the backup folder. Once /data/vendor/cust exists, the 46692-1 pack must move there
 * from /data/misc/cust, leaving no copy behind.
 */
package com.ralneza.custmanager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ralneza.custmanager.services.CMService;

import java.io.File;

import org.junit.Test;

public class MaintenanceTest extends HostTest {
    @Test
    public void forcedMaintenanceBacksUpTheModemConfigAndTheCustFolderMovesOnce() throws Exception {
        Host.write("/data/misc/fih_atl/modem_config/mcfg_sw/mbn_sw.dig", "dig");
        host.startService(new Intent(host.app, CMService.class).setAction("cmservice.SIM_CHECK")
                .putExtra("force_maintain", true));
        assertTrue(new File("/data/misc/fih_atl/modem_config/mcfg_sw_btl_backup/mbn_sw.dig").isFile());

        new File("/data/vendor/cust").mkdirs();
        host.startService(new Intent(host.app, CMService.class).setAction("cmservice.SIM_CHECK"));
        assertTrue(new File("/data/vendor/cust/46692-1/0002_apns-conf.xml.zip").isFile());
        assertFalse(new File("/data/misc/cust/46692-1").exists());
    }
}
