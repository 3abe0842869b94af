/*
 * Opens InfoActivity through a secret-code broadcast and checks the version views. Three taps on
 * the version line reveal a log view, which is then used to collect a log record, upload it to the
 * log server and swipe it away.
 */
package com.ralneza.custmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralneza.custmanager.aprdirectupload.AduView;
import com.ralneza.custmanager.ui.InfoActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

public class InfoScreenTest extends HostTest {
    @Test
    public void showsVersionsAndCollectsUploadsAndDeletesALogRecord() throws Exception {
        host.boot();
        Host.startLogServer();
        host.broadcast(new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://2883")));
        // The activity the app started is taken from the shadow and rebuilt by Robolectric with
        // that same intent.
        Intent opened = Shadows.shadowOf(host.app).getNextStartedActivity();
        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class, opened).setup().get();

        assertEquals("(Sample) version 0002", ((TextView) activity.findViewById(R.id.tv_pack1_version)).getText());
        TextView btl = activity.findViewById(R.id.tv_btl_version);
        assertTrue(btl.getText().toString().endsWith("preload 0001"));

        LinearLayout parent = activity.findViewById(R.id.parent_layout);
        for (int i = 0; i < 3; i++) {
            btl.performClick();
        }
        // The log view is expected as the last child of parent_layout; its first child holds the
        // rows, and row 0 collects logs.
        LinearLayout records = (LinearLayout) ((AduView) parent.getChildAt(parent.getChildCount() - 1)).getChildAt(0);
        records.getChildAt(0).performClick();
        Button record = (Button) records.getChildAt(1);
        assertTrue(record.getText().toString().contains("logs collected"));

        record.performClick();
        // The upload finishes off the main thread, so the loop waits at most 300 × 100 ms = 30 s,
        // idling the main looper each turn so posted text changes reach the button.
        for (int i = 0; i < 300 && !record.getText().toString().contains("upload sucessed"); i++) {
            Thread.sleep(100);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(record.getText().toString().contains("upload sucessed"));
        String name = Host.log.files.keySet().iterator().next();
        assertTrue(name.contains("_CMR_") && Host.log.files.get(name).size() > 0);

        long now = SystemClock.uptimeMillis();
        // A down at x 0 and an up at x 500 form a swipe that should remove the record and leave
        // the _adu_ folder empty.
        record.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        record.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 500, 0, 0));
        assertEquals(1, records.getChildCount());
        assertFalse(new File(activity.getFilesDir(), "_adu_").list().length > 0);
    }
}
