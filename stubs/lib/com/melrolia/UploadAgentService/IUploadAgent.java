/*
 * Stand-in for the log upload agent's interface (the agent library is not served).
 */
package com.melrolia.UploadAgentService;

import android.content.Context;

import java.io.File;

public interface IUploadAgent {

    File filesToZip(File[] files, String dir, String name);

    boolean checkConnectedStatus(Context context);

    boolean checkWifiStatus(Context context);

    boolean check3GStatus(Context context);

    void startAgentUpload(Context context, Class<?> service, File[] files, String tag,
            boolean isForce);
}
