/*
 * IntentService that uploads the given file paths one by one on its worker thread. Each upload is
 * labelled with the device's internal model and a software version made of the version, image id
 * and sub-version joined by underscores.
 */
package com.ralneza.custmanager.services;

import android.app.IntentService;
import android.content.Intent;

import com.ralneza.custmanager.aprdirectupload.AduCore;
import com.ralneza.custmanager.utils.CMLog;
import com.ralneza.custmanager.utils.DeviceInfos;

/**
 * Started by the upload agent with the zipped logs ("files": their paths, "tag"); uploads each
 * file to the log server through AduCore.
 */
public class LogUploadService extends IntentService {

    private static final String TAG = "CustManager";
    private static final String SUB_TAG = "[LogUploadService] ";

    public LogUploadService() {
        super("LogUploadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String[] files = intent.getStringArrayExtra("files");
        // Without a files extra nothing is uploaded or logged.
        if (files == null) {
            return;
        }
        DeviceInfos deviceInfos = DeviceInfos.GetInstance(this);
        String swVer = deviceInfos.getVersion() + "_" + deviceInfos.getImageID() + "_"
                + deviceInfos.getSubVersion();
        for (String file : files) {
            // A new AduCore is made for each file. The result is only logged, so a failed upload
            // does not stop the rest.
            String result = new AduCore().upload(deviceInfos.getInternalModel(), swVer, file,
                    "upload.example");
            CMLog.i(TAG, SUB_TAG + intent.getStringExtra("tag") + " upload " + file + ": " + result);
        }
    }
}
