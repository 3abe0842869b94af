/*
 * Verifies that a refused apn file download at boot holds back the report, and that within four
 * minutes of the file coming back all six modules are applied and reported.
 */
package com.ralneza.custmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RetryTest extends HostTest {
    @Test
    public void aFailedDownloadIsRetriedAndAppliedWhenTheFileIsBack() throws Exception {
        Host.cm.refused.add("/files/46692/apn");
        host.boot();
        assertTrue(Host.cm.reports.isEmpty());

        Host.cm.refused.clear();
        host.run(4 * 60_000);
        assertEquals("APN, Wallpaper, Bookmark, Homepage, RRO, CC", Host.cm.reports.get(0).getString("modules"));
    }
}
