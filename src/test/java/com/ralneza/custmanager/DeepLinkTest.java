/*
 * Opens TrailActivity with two links. The atl link, built from the CM server's https URL, must
 * send an ATL_TEST check and apply the APN. The btl link must start CMService with TEST_BP and the
 * same address under https.
 */
package com.ralneza.custmanager;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

public class DeepLinkTest extends HostTest {
    @Test
    public void atlLinkChecksThatUrlAndAppliesAndBtlLinkQueuesABtlTest() throws Exception {
        // The link is the server's own URL with its https scheme replaced by atl.
        String link = Host.cm.url().replace("https", "atl") + "/api/v1/ApprovedCp/Check";
        Robolectric.buildActivity(TrailActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).create();
        host.run(60_000);
        assertEquals("ATL_TEST", Host.cm.checks.get(0).getString("reason"));
        assertEquals("/data/misc/cust/46692-1/unzip/apns-conf.xml",
                host.lastBroadcast("com.ralneza.custmanager.UPDATE_CARRIER_APN").getStringExtra("apn_path_1"));

        Robolectric.buildActivity(TrailActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("btl://127.0.0.1/pack.zip"))).create();
        Intent started = Shadows.shadowOf(host.app).getNextStartedService();
        assertEquals("cmservice.TEST_BP", started.getAction());
        // The btl scheme is expected to come back as https, with host and path kept.
        assertEquals("https://127.0.0.1/pack.zip", started.getStringExtra("TEST_URL"));
    }
}
