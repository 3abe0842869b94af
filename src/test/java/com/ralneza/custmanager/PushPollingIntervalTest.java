/*
 * A pushed UpdatePollingInterval must store the cycle and the offset in preferences and set the
 * polling alarm to exactly the pushed time.
 */
package com.ralneza.custmanager;

import static org.junit.Assert.assertEquals;

import com.ralneza.custmanager.utils.SharedPrefHelper;

import org.junit.Test;

public class PushPollingIntervalTest extends HostTest {
    @Test
    public void storesThePollingSettingsAndSetsThePollingAlarm() {
        long pollingTime = System.currentTimeMillis() + 3_600_000L;
        host.push("UpdatePollingInterval",
                "{\"pollingCycle\":2,\"maxPollingOffset\":0,\"pollingTime\":" + pollingTime + "}");

        // pollingCycle 2 is stored as 2 × 86,400,000 ms, which is two days in milliseconds.
        assertEquals(2 * 86_400_000L, SharedPrefHelper.getSharedPreference(host.app, "polling_period", 0L));
        assertEquals(0f, SharedPrefHelper.getSharedPreference(host.app, "polling_offset", -1f), 0f);
        assertEquals(Long.valueOf(pollingTime), host.alarmTime("cmservice.POLLING"));
    }
}
