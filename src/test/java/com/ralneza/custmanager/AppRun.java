/*
 * Runs the full boot flow once and prints the app's system log lines along with the checks and
 * reports the CM server received. It then asserts on the check's mcc, the report's package and
 * modules, the APN broadcast, the placed overlay and wallpaper files, the installed carrier
 * package, and a running reboot dialog service.
 */
package com.ralneza.custmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralneza.custmanager.ui.RebootDialogService;
import com.ralneza.custmanager.utils.PackageUtil;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The start (README): boots the app on Robolectric against the CM stand-in and prints what
 * happened: the app's [SystemLog] lines and what the stand-in received.
 */
public class AppRun extends HostTest {
    @Test
    public void bootChecksDownloadsAppliesReportsAndAsksForReboot() throws Exception {
        host.boot();

        // Each line is printed from its [SystemLog] marker on, dropping the prefix before it.
        for (String line : host.appLog().split("\n")) {
            if (line.contains("[SystemLog]")) {
                System.out.println(line.substring(line.indexOf("[SystemLog]")));
            }
        }
        System.out.println("CM stand-in checks: " + Host.cm.checks);
        System.out.println("CM stand-in reports: " + Host.cm.reports);

        // The mcc 466 comes from the SIM 46692 that Host sets by default.
        assertEquals("466", Host.cm.checks.get(0).getString("mcc"));
        JSONObject report = Host.cm.reports.get(0);
        assertEquals("CP-46692-0002", report.getString("packageId"));
        // This order matches the modules the sample pack applies.
        assertEquals("APN, Wallpaper, Bookmark, Homepage, RRO, CC", report.getString("modules"));
        assertEquals("/data/misc/cust/46692-1/unzip/bookmarks.xml", host.lastBroadcast(
                "com.ralneza.custmanager.UPDATE_CARRIER_BOOKMARK").getStringExtra("bookmark_path"));
        assertTrue(new File("/data/app-overlay/B/carrier_overlay.apk").isFile());
        assertTrue(new File("/data/app-overlay/wallpaper/carrier_wallpaper.png").isFile());
        assertTrue(PackageUtil.loadPkgs().contains("com.example.carrier.config"));
        // The reboot dialog service is still running because the overlay checksums changed on this
        // first apply.
        assertTrue(host.service(RebootDialogService.class) != null);
    }
}
