/*
 * Plain holder of upload fields, all public and mutable, with empty, zero, null and false defaults
 * that toString prints on one line.
 */
package com.ralneza.custmanager.aprdirectupload;

import java.io.File;

public class UploadFileInfo {
    public String filename = "";
    public long ContentLength = 0;
    public long CheckSum = 0;
    public File file = null;
    public boolean isUploadSuccess = false;
    
    public UploadFileInfo() {
        
    }
    
    @Override
    public String toString() {
        return "UploadFileInfo{" + "filename='" + filename + '\'' + ", ContentLength=" + ContentLength + ", CheckSum=" + CheckSum + ", file=" + file + ", isUploadSuccess=" + isUploadSuccess + '}';
    }
}
