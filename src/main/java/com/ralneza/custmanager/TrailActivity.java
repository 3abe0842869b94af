/*
 * Turns the launching intent's data URI into a test request for CMService and closes immediately.
 * The first three characters of the URI are replaced with https and passed as the TEST_URL extra.
 * A URI starting with atl selects the CP test action, and anything else selects the BP test
 * action. Without a data URI, the activity just finishes.
 */
package com.ralneza.custmanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralneza.custmanager.services.CMService;
import com.ralneza.custmanager.utils.CMLog;

public class TrailActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String url = getIntent().getDataString();
        if (url == null) {
            finish();
            return;
        }
        Intent testIntent = new Intent(this, CMService.class);
        // Replace the 3-letter scheme prefix with "https"
        StringBuilder sb = new StringBuilder();
        sb.append("https");
        sb.append(url.substring(3));
        String secureUrl = sb.toString();
        testIntent.putExtra("TEST_URL", secureUrl);

        if (url.startsWith("atl")) {
            CMLog.i(CustManagerApp.TAG, "TrailActivity Receives ATL TEST : " + url);
            testIntent.setAction("cmservice.TEST_CP");
        } else {
            CMLog.i(CustManagerApp.TAG, "TrailActivity Receives BTL TEST : " + url);
            testIntent.setAction("cmservice.TEST_BP");
        }
        startService(testIntent);
        // Finishes without waiting for the service, so the activity never shows any content.
        finish();
    }
}
