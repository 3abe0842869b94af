package com.ralneza.custmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ralneza.custmanager.ui.RebootDialogService;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The start (README): boots the app on Robolectric against the CM stand-in and prints what
 * happened: the app's [SystemLog] lines and what the stand-in received.
 */
public class AppRun extends HostTest {
    @Test
    public void bootChecksDownloadsAppliesReportsAndAsksForReboot() throws Exception {
        host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.run(60_000);

        for (String line : host.appLog().split("\n")) {
            if (line.contains("[SystemLog]")) {
                System.out.println(line.substring(line.indexOf("[SystemLog]")));
            }
        }
        System.out.println("CM stand-in checks: " + Host.cm.checks);
        System.out.println("CM stand-in reports: " + Host.cm.reports);

        assertEquals("466", Host.cm.checks.get(0).getString("mcc"));
        JSONObject report = Host.cm.reports.get(0);
        assertEquals("CP-46692-0002", report.getString("packageId"));
        assertEquals("APN, Wallpaper, Bookmark, Homepage, RRO, CC", report.getString("modules"));
        assertTrue(host.service(RebootDialogService.class) != null);
    }
}
