/*
 * With a radio modem_config folder and SIM 50502, booting must report the MCFG module and send the
 * download-complete broadcast only to the mcfg package.
 */
package com.ralneza.custmanager;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class MtkMcfgTest extends HostTest {
    @Test
    public void anAnnouncedMcfgGoesToTheMcfgPackageOnly() throws Exception {
        new File("/data/vendor/radio/modem_config").mkdirs();
        host.setSim("50502");
        host.boot();

        assertEquals("MCFG", Host.cm.reports.get(0).getString("modules"));
        assertEquals("com.melrolia.mcfg",
                host.lastBroadcast("com.melrolia.mcfg.MCFG_DOWNLOAD_COMPLETE").getPackage());
    }
}
