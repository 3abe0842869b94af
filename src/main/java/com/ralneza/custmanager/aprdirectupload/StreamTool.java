/*
 * Static helpers that read one line or a whole stream from an input stream, and write a byte array
 * to a file.
 */
package com.ralneza.custmanager.aprdirectupload;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.Arrays;

public class StreamTool {
    
    /**
     * 從inputStream讀取字元，當讀到指定的結束碼時，就停止讀取，返回數據;
     */
    public static String readLine(PushbackInputStream in) throws IOException {
        char[] buf = new char[128];
        int room = buf.length;
        int offset = 0;
        int c;
        loop: while (true) {
            switch (c = in.read()) {
            case -1:
            case '\n':
                break loop;
            case '\r':
                int c2 = in.read();
                if ((c2 != '\n') && (c2 != -1))
                    in.unread(c2);
                break loop;
            default:
                // room counts free slots. At the 129th char it goes to -1, the buffer grows to
                // 256, and room becomes 256 - 128 - 1 = 127, which counts the slot about to be
                // used.
                if (--room < 0) {
                    buf = Arrays.copyOf(buf, offset + 128);
                    room = buf.length - offset - 1;
                }
                buf[offset++] = (char) c;
                break;
            }
        }
        if ((c == -1) && (offset == 0))
            return null;
        return String.copyValueOf(buf, 0, offset);
    }
    
    /**
     * 從輸入流中讀取全部byte字節，封裝成byte[]數組，讀取完畢後會close input stream
     * 
     * @return 從流中讀取的byte字節。注意：需要在使用ByteArrayOutputStream.toString
     *         方法是指定編碼，例如：out.toString("UTF-8");
     */
    public static byte[] readStream(InputStream inStream) throws Exception {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = -1;
        while ((len = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        outStream.close();
        inStream.close();
        return outStream.toByteArray();
    }
    
    /**
     * write byte array to file
     */
    public static void save(File file, byte[] data) throws Exception {
        // Replaces any existing content of the file.
        try (FileOutputStream outStream = new FileOutputStream(file)) {
            outStream.write(data);
        }
    }
}
