/*
 * With a radio modem_config folder and SIM 50501, booting must report the MBN module and write a
 * single line naming unzip/50501___0002_mcfg_sw.mbn into mbn_ota.txt.
 */
package com.ralneza.custmanager;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class OlderModemModeTest extends HostTest {
    @Test
    public void anAppliedMbnIsReported() throws Exception {
        new File("/data/vendor/radio/modem_config").mkdirs();
        host.setSim("50501");
        host.boot();

        assertEquals("MBN", Host.cm.reports.get(0).getString("modules"));
        assertEquals("unzip/50501___0002_mcfg_sw.mbn\n", new String(Files.readAllBytes(
                Paths.get("/data/vendor/radio/modem_config/mbn_ota.txt")), StandardCharsets.UTF_8));
    }
}
