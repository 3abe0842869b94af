/*
 * Stand-in for the log upload agent: zips files, reads the connection state from
 * ConnectivityManager and starts the given upload service with the files' paths ("files") and
 * the tag ("tag").
 */
package com.melrolia.UploadAgentService;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UploadAgent implements IUploadAgent {

    public static IUploadAgent getUploadAgent(Context context) {
        return new UploadAgent();
    }

    @Override
    public File filesToZip(File[] files, String dir, String name) {
        File zip = new File(dir, name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File file : files) {
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    in.transferTo(out);
                }
                out.closeEntry();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return zip;
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    @Override
    public boolean checkConnectedStatus(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    @Override
    public boolean checkWifiStatus(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    @Override
    public boolean check3GStatus(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected()
                && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    @Override
    public void startAgentUpload(Context context, Class<?> service, File[] files, String tag,
            boolean isForce) {
        String[] paths = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            paths[i] = files[i].getAbsolutePath();
        }
        Intent intent = new Intent(context, service);
        intent.putExtra("files", paths);
        intent.putExtra("tag", tag);
        context.startService(intent);
    }
}
