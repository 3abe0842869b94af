/*
 * Boots the app and opens the main screen in eng mode. It then drives the action spinner one label
 * at a time and checks each action's effect: server switch, reboot cancelable, MCFG log, test
 * reset, the system log view, and the app's self factory reset with its restore, thread stop, data
 * wipe and uninstall.
 */
package com.ralneza.custmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralneza.custmanager.ui.MainActivity;
import com.ralneza.custmanager.utils.SharedPrefHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

public class DebugActionsTest extends HostTest {
    private MainActivity activity;

    /**
     * Every item whose text equals the label is selected. If none matches, the click below runs
     * whatever is selected already.
     */
    private void choose(String label) {
        Spinner spinner = activity.findViewById(R.id.cust_action);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (label.equals(spinner.getItemAtPosition(i).toString())) {
                spinner.setSelection(i);
            }
        }
        activity.findViewById(R.id.trigger_cust_button).performClick();
    }

    @Test
    public void engModeRunsTheSpinnerActionsAndShowsTheSystemLog() throws Exception {
        host.boot();
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra(MainActivity.EXTRA_KEY_ENG_MODE, true)).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.eng_mode).getVisibility());
        // The spinner offers seven actions.
        assertEquals(7, ((Spinner) activity.findViewById(R.id.cust_action)).getCount());

        choose("Switch to Lab(QA) Server");
        assertEquals("http://lab-qa.cloud.example",
                SharedPrefHelper.getSharedPreference(activity, "check_server_address", ""));
        // Switching the server also shows a dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        choose("Toggle Reboot Cancelable");
        assertTrue(SharedPrefHelper.getSharedPreference(activity, "reboot_cancelable", false));

        // The debug log is written first so that the MCFG action has a line to copy into the
        // system log.
        Host.write("/data/misc/fih_mcfg/mcfg_debug.log", "mcfg line");
        choose("MCFG Debug");
        assertTrue(host.appLog().contains("[SystemLog]mcfg line"));

        choose("Test Reset");
        assertEquals("cmservice.TEST_RESET", Shadows.shadowOf(host.app).getNextStartedService().getAction());

        // The log is flushed and the main looper moved 5 s on, so the system log view has
        // refreshed before its text is read.
        com.ralneza.custmanager.utils.CMLog.sync();
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        assertTrue(((TextView) activity.findViewById(R.id.systemlog)).getText().toString().contains("CM: idle"));

        Host.write("/data/misc/fih_atl/modem_config/mcfg_sw_btl_backup/mbn_sw.dig", "dig");
        choose("App Self Factory Reset");
        assertFalse(activity.findViewById(R.id.app_reset).isEnabled());
        // The reset finishes off the test thread. The loop polls for the process kill up to 100
        // times 100 ms, which is 10 s.
        for (int i = 0; i < 100 && !ShadowProcess.wasKilled(android.os.Process.myPid()); i++) {
            Thread.sleep(100);
        }
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertTrue(new java.io.File("/data/misc/fih_atl/modem_config/mcfg_sw/mbn_sw.dig").isFile());
        assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("PhoneState")));
        // The reset leaves the pack folder empty and asks to uninstall the carrier config package
        // that boot installed.
        assertEquals(0, new java.io.File("/data/misc/cust").list().length);
        assertTrue(Shadows.shadowOf(host.app.getPackageManager().getPackageInstaller())
                .getLastUninstalledStatusReceiver("com.example.carrier.config") != null);
    }
}
