/*
 * Opens the debug screen through the secret-code broadcast, which should not enable eng mode. It
 * then types 46692 and checks the SIM box, and expects a saved simulation for slot 0 with mcc 466
 * and mnc 92 plus at least one check sent.
 */
package com.ralneza.custmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ralneza.custmanager.ui.MainActivity;
import com.ralneza.custmanager.utils.SimUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

public class DebugScreenTest extends HostTest {
    @Test
    public void secretCodeOpensItAndACheckedSimIsSimulatedAndChecked() throws Exception {
        // The broadcast carries data, so Host delivers it only to receivers whose filters match
        // it.
        host.broadcast(new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://2878")));
        Intent opened = Shadows.shadowOf(host.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // The default here is true, so the assertion holds only when the extra is present and
        // false.
        assertFalse(opened.getBooleanExtra(MainActivity.EXTRA_KEY_ENG_MODE, true));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        ((EditText) activity.findViewById(R.id.mccmnc)).setText("46692");
        ((CheckBox) activity.findViewById(R.id.cb_sim)).setChecked(true);
        // The screen's effect is driven through a minute of Host time, enough for the simulated
        // SIM to produce a check.
        host.run(60_000);

        assertEquals("466", SimUtils.readSimSimulation(0).mcc);
        assertEquals("92", SimUtils.readSimSimulation(0).mnc);
        assertTrue(Host.cm.checks.size() > 0);
    }
}
