/*
 * A CheckNow push whose checksum differs from the MD5 of the pushed zip must not be reported; a
 * RETRY alarm must be set instead once a minute runs.
 */
package com.ralneza.custmanager;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PushChecksumTest extends HostTest {
    @Test
    public void aPushedZipWithAnotherChecksumIsRetriedNotReported() throws Exception {
        host.boot();
        Host.cm.clear();

        host.push("CheckNow", host.checkNow("00000000000000000000000000000000").toString());
        host.run(60_000);

        assertTrue(Host.cm.reports.isEmpty());
        assertNotNull(host.alarmTime("cmservice.RETRY"));
    }
}
