/*
 * Writes one zip archive from a list of files and directories. Entries from a directory are
 * prefixed with a flattened form of that directory's own path, while a lone file goes to the
 * archive root under its name. The third argument of process reaches the walk as pathExcluded, and
 * a directory whose path string equals it is not descended into.
 */
package com.ralneza.custmanager.aprdirectupload;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CompressZip {
    private static final String TAG = "CompressZip";

    /**
     * Turns a path into a single folder name: "/data/logs/" becomes "data_logs". An empty string
     * throws StringIndexOutOfBoundsException at charAt.
     */
    static private String extractPrefix(String str) {
        if(str.charAt(0) == '/') {
            str = str.substring(1);
        }
        if(str.charAt(str.length()-1) == '/') {
            str = str.substring(0, str.length() - 1);
        }
        return str.replace('/', '_');
    }

    public static boolean process(String compressTarget, String outputZipFileName, String pathToBeRemoved) throws Exception {
        ArrayList<String> listCompressTargets = new ArrayList<String>();

        listCompressTargets.add(compressTarget);
        return process(listCompressTargets, outputZipFileName, pathToBeRemoved);
    }

    /**
     * Overwrites outputZipFileName. Any failure is logged and rethrown after both streams are
     * closed, so the method either returns true or throws.
     */
    public static boolean process(ArrayList<String> listCompressTargets, String outputZipFileName, String pathToBeRemoved) throws Exception {
        boolean result = false;

        FileOutputStream fileOutputStream = new FileOutputStream(outputZipFileName, false);
        ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream);
        zipOutputStream.setLevel(Deflater.BEST_COMPRESSION);
        try {
            Log.i(TAG, "Creating " + outputZipFileName);
            for (String target : listCompressTargets) {
                Log.i(TAG, " compressing: " + target);
                zipTarget(zipOutputStream, target, pathToBeRemoved);
            }
            Log.i(TAG, "CompressZip.process() successed");
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "CompressZip.process() failed");
            throw e;
        } finally {
            zipOutputStream.close();
            fileOutputStream.close();
        }
        return result;
    }

    static private void recursiveZipTarget(ZipOutputStream zos, String mods, String pathToBeRemoved, String folder, String pathExcluded) throws Exception {
        File f = new File(mods);

        if (f.exists()) {
            if (f.isDirectory()) {
                if (pathExcluded.equals(f.toString())) {
                    return;
                }
                // The root directory itself gets no entry. A subdirectory "/data/logs/sub" under
                // the root "/data/logs" gets the entry "data_logs/sub/".
                if (!mods.equalsIgnoreCase(pathToBeRemoved)) {
                    String entryName = folder + '/' + mods.substring(pathToBeRemoved.length() + 1, mods.length()) + File.separatorChar;
                    
                    // With no prefix, the leading "/" added by the concatenation is dropped.
                    if (folder.isEmpty()) {
                        entryName = entryName.substring(1);
                    }
                    Log.i(TAG, "Adding folder entry " + entryName);
                    zos.putNextEntry(new ZipEntry(entryName));
                }
                // listFiles returns null for an unreadable directory, which is then skipped rather
                // than failing the whole archive.
                File[] dirList = f.listFiles();
                if(dirList != null) {
                    for (int i = 0; i < dirList.length; i++) {
                        recursiveZipTarget(zos, dirList[i].getAbsolutePath(), pathToBeRemoved, folder, pathExcluded);
                    }
                }
            } else {
                // Under root "/data/logs", the file "/data/logs/a.txt" becomes "data_logs/a.txt".
                String entryName = folder + '/' + mods.substring(pathToBeRemoved.length() + 1, mods.length());
                int nRC;
                
                if (folder.isEmpty()) {
                    entryName = entryName.substring(1);
                }
                try (FileInputStream fis = new FileInputStream(mods)) {
                    System.out.print("Adding file entry " + entryName + "...");
                    zos.putNextEntry(new ZipEntry(entryName));
                    byte[] buf = new byte[1024];

                    while ((nRC = fis.read(buf)) > 0) {
                        zos.write(buf, 0, nRC);
                    }
                }
                zos.closeEntry();
                Log.i(TAG, "OK!");
            }
        } else {
            // A missing path is only logged, so one absent configured path does not fail the zip.
            Log.i(TAG, "File or directory not found " + mods);
        }
    }

    //zipTarget(ZipOutputStream, compressTarget, pathExcluded)
    static private void zipTarget(ZipOutputStream zos, String mods, String pathExcluded) throws Exception {
        File f = new File(mods);
        // A directory keeps its own path as the part to strip and uses its flattened path as the
        // prefix. A file gets no prefix.
        String pathToBeRemoved = mods, entryName = (f.isFile() ? "" : extractPrefix(pathToBeRemoved));

        if (f.isFile()) { // if mods is a file
            // Stripping the parent directory leaves just the name, so "/x/_adu_/DUTInfo.txt"
            // becomes the root entry "DUTInfo.txt".
            pathToBeRemoved = mods.substring(0, mods.lastIndexOf('/'));
        }
        recursiveZipTarget(zos, mods, pathToBeRemoved, entryName, pathExcluded);
    }
}
