/*
 * Uploads files to a server over a TLS socket on port 8788 using a line-based text protocol, then
 * asks the server for checksums to confirm what arrived. For each file, a Type 3 head carries its
 * length and CRC32, and the server's one-line reply tells how many bytes it already holds, so only
 * the rest of the file is streamed. After all files are sent, a Type 4 head lists their names, and
 * the checksums in the reply are compared with the local CRC32 values to set each file's
 * isUploadSuccess flag. Transfers through one instance are serialized by locking on that instance.
 */
package com.ralneza.custmanager.aprdirectupload;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class AduCore {
    public static final String TAG = "ADU";

    public AduCore() {

    }

    /**
     * Computes the CRC32 of the whole file by pulling it through a CheckedInputStream in 128-byte
     * reads until end of stream, and returns 0 if opening or reading fails.
     */
    public static long getFileCRCValue(String srcPath){
        long ckvalue=0;
        CheckedInputStream cis=null;
        try {
            cis =
                    new CheckedInputStream(
                            new FileInputStream(srcPath),
                            new CRC32());
            byte[] buf = new byte[128];
            // The loop body is empty because reading alone feeds the bytes into the CRC32.
            while(cis.read(buf) >= 0) {
            }

            ckvalue = cis.getChecksum().getValue();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Closing is placed after the catch so the stream is released whether or not reading
        // failed.
        if(cis != null){
            try {
                cis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ckvalue;
    }

    /**
     * Builds the single-line, CRLF-terminated Type 3 head for one file with semicolon-separated
     * fields, for example
     * Type=3;Content-Length=2048;CRC-CheckSum=12345;filename=a.log;project=P;sw=S;isForceUpload=Y,
     * where the force-upload flag is always Y.
     */
    private String getType3Message(String platformInfo, String SWVer,
                           UploadFileInfo uploadFile){
        StringBuffer sbf = new StringBuffer();
        sbf.append("Type=3");
        sbf.append(";Content-Length=");
        sbf.append(uploadFile.ContentLength);
        sbf.append(";CRC-CheckSum=");
        sbf.append(uploadFile.CheckSum);
        sbf.append(";filename=");
        sbf.append(uploadFile.filename);
        sbf.append(";project=");
        sbf.append(platformInfo);
        sbf.append(";sw=");
        sbf.append(SWVer);
        sbf.append(";isForceUpload=");
        sbf.append("Y");
        sbf.append("\r\n");


        return  sbf.toString();
    }

    /**
     * Parsed Type 3 reply; the defaults mean start from byte 0 and treat the file as not finished.
     */
    public class Type3Response{
        long position = 0;
        String resourceID = null;
        String isFinished = "N";
        String isMonitoring = "Y";

        public Type3Response(){

        }
    }

    /**
     * Splits the reply on semicolons and takes the text after the first '=' of the first three
     * fields in order, ignoring their keys; for a=1024;b=N;c=Y it yields position 1024, isFinished
     * N and isMonitoring Y.
     */
    private Type3Response getType3Response(String responseMessage){
        StringBuilder logitem = new StringBuilder();
        logitem.append("getType3Response : ");
        logitem.append(responseMessage);
        Log.i(TAG, logitem.toString());

        String responses[] = responseMessage.split(";");
        Type3Response type3Response = new Type3Response();
        try {
            String position = responses[0].substring(responses[0].indexOf("=")+1);
            type3Response.position = Long.parseLong(position);
        } catch (Exception e) {
            // A position that is not a number falls back to 0, so the whole file is sent again.
            e.printStackTrace();
            type3Response.position = 0;
        }
        type3Response.isFinished =
                responses[1].substring(responses[1].indexOf("=")+1);

        type3Response.isMonitoring =
                responses[2].substring(responses[2].indexOf("=")+1);


        return type3Response;
    }

    private class Type4Response{
        HashMap<String, Long> checkSumHM = null;

        public Type4Response(){

        }
    }

    /**
     * Joins the names of all files in list order with commas into one CRLF-terminated line, e.g.
     * Type=4;filename=a.log,b.log; with an empty list, appending the null buffer adds the text
     * null.
     */
    private String getType4Message(ArrayList<UploadFileInfo> uploadFiles){
        StringBuffer sbf = new StringBuffer();
        sbf.append("Type=4");
        sbf.append(";filename=");
        StringBuffer filenames = null;
        for(UploadFileInfo uploadFile : uploadFiles){
            if(filenames == null){
                filenames = new StringBuffer();
                filenames.append(uploadFile.file.getName());
            } else {
                filenames.append(",");
                filenames.append(uploadFile.file.getName());
            }
        }
        sbf.append(filenames);
        sbf.append("\r\n");
        return sbf.toString();
    }

    /**
     * Expects the first field to hold comma-separated names and the second the matching
     * comma-separated checksums, pairing them by index; for n=a.log,b.log;c=123,x it maps a.log to
     * 123 and b.log to 0, because an unparseable checksum becomes 0.
     */
    private Type4Response getType4Response(String responseMessage){
        StringBuilder logitem = new StringBuilder();
        logitem.append("getType4Response : ");
        logitem.append(responseMessage);
        Log.i(TAG, logitem.toString());

        String responses[] = responseMessage.split(";");
        Type4Response type4Response = new Type4Response();
        if(responses.length >0 ){
            // first, we get the filenames
            String filenames = responses[0].substring(responses[0].indexOf("=") + 1);
            // second, we get the checksums
            String checksums = responses[1].substring(responses[1].indexOf("=") + 1);

            String[] filenameSplit = filenames.split(",");
            String[] checksumSplit = checksums.split(",");
            HashMap<String, Long> hm = new HashMap<>();
            for(int i = 0; i < filenameSplit.length; i++){
                long checkResult = 0;
                try {
                    checkResult = Long.parseLong(checksumSplit[i]);
                } catch (Exception e){
                    e.printStackTrace();
                    checkResult = 0;
                }
                hm.put(filenameSplit[i], checkResult);
            }

            type4Response.checkSumHM = hm;

        }
        return type4Response;
    }

    /**
     * Uploads a single file: the name sent to the server is the text after the last slash in
     * uploadPath, and the CRC32 and length are read from disk before connecting.
     */
    public String upload(String platformInfo, String SWVer, String uploadPath, String apaUrl) {
        UploadFileInfo uploadFile = new UploadFileInfo();
        uploadFile.filename = uploadPath.substring(uploadPath.lastIndexOf('/') + 1);
        uploadFile.file = new File(uploadPath);
        uploadFile.CheckSum = getFileCRCValue(uploadFile.file.toString());
        uploadFile.ContentLength = uploadFile.file.length();
        StringBuilder logItem = new StringBuilder();
        logItem.append("info=");
        logItem.append(uploadFile);
        Log.w(TAG, logItem.toString());

        ArrayList<UploadFileInfo> uploadFiles = new ArrayList<>();
        uploadFiles.add(uploadFile);
        // Only a null result, meaning an exception during the transfer, counts as failure here;
        // the per-file isUploadSuccess flags are logged but do not change the returned string.
        if(uploadAPRLogsSSL(platformInfo, SWVer, uploadFiles, apaUrl) != null){
            for(UploadFileInfo result : uploadFiles){
                Log.w(TAG, "result = " + result);
            }
            Log.w(TAG, "upload successed");
            return "successed";
        } else {
            // The error text lists every file's description after error:, each followed by a
            // semicolon.
            String errors = "error:";
            for(UploadFileInfo result : uploadFiles){
                Log.w(TAG, "result = " + result);
                errors = errors +  result + ";";
            }
            return errors;
        }
    }

    /**
     * Returns the same list with isUploadSuccess set for each file, or null if any step throws;
     * locking on this makes a second caller on the same instance wait until the first transfer and
     * its cleanup are done.
     */
    public ArrayList<UploadFileInfo> uploadAPRLogsSSL(String platformInfo, String SWVer, ArrayList<UploadFileInfo> uploadFiles, String apaUrl){
        OutputStream outStream = null;
        PushbackInputStream inStream = null;
        SSLSocket socket = null;
        RandomAccessFile randomAccessFile = null;
        HashMap<String, Long> fileChecksumLocalHM = new HashMap<String, Long>();

        synchronized (this) {

            try {
                StringBuilder logitem = new StringBuilder();
                logitem.append("Server Location : ");
                logitem.append(apaUrl);
                Log.i(TAG, logitem.toString());
                StringBuilder msg = new StringBuilder();
                msg.append("Start upload:");
                msg.append("uploadAPRLogs ");
                msg.append("uploadFiles.size(): ");
                msg.append(uploadFiles.size());
                Log.i(TAG, msg.toString());

                SSLSocketFactory sslSocketFactory =
                        (SSLSocketFactory) SSLSocketFactory.getDefault();
                socket = (SSLSocket) sslSocketFactory.createSocket();
                // The apaUrl value is used as a host name with the fixed port 8788; connecting and
                // each read time out after 60 seconds.
                InetSocketAddress inetSocketAddress = new InetSocketAddress(apaUrl, 8788);
                socket.setUseClientMode(true);
                socket.setSoTimeout(60000);
                socket.connect(inetSocketAddress, 60000);
                // The handshake is forced before the host name check so that a session holding the
                // peer certificate exists; a mismatch throws and ends the whole upload through the
                // catch below.
                socket.startHandshake();
                HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
                if (!hostnameVerifier.verify(apaUrl, socket.getSession())) {
                    throw new SSLPeerUnverifiedException("Hostname mismatch: " + apaUrl);
                }
                outStream = socket.getOutputStream();

                for(UploadFileInfo uploadFile : uploadFiles){
                    // Entries without a File are skipped; the rest record their local CRC32 under
                    // the name later used to look up the server's checksum.
                    if(uploadFile.file == null){
                        continue;
                    } else {
                        fileChecksumLocalHM.put(uploadFile.filename, uploadFile.CheckSum);
                    }
                    String head = getType3Message(platformInfo, SWVer, uploadFile);
                    logitem = new StringBuilder();
                    logitem.append("head : ");
                    logitem.append(head);
                    Log.i(TAG, logitem.toString());

                    outStream.write(head.getBytes());

                    // The server answers each head with one line, read through StreamTool.readLine
                    // from a pushback stream over the socket input.
                    inStream = new PushbackInputStream(socket.getInputStream());

                    // 服务器收到客户端请求之后，响应服务器
                    String response = StreamTool.readLine(inStream);
                    logitem = new StringBuilder();
                    logitem.append("response : ");
                    logitem.append(response);
                    Log.i(TAG, logitem.toString());

                    Type3Response type3Response = getType3Response(response);
                    // This flag is provisional, because the Type 4 step below overwrites
                    // isUploadSuccess for every file.
                    if("Y".equals(type3Response.isFinished)){
                        uploadFile.isUploadSuccess = true;
                    }
                    randomAccessFile = new RandomAccessFile(uploadFile.file, "r");
                    // resume from the position the server already has
                    randomAccessFile.seek(type3Response.position);
                    // Bytes go out in 4 KB chunks from the server's offset to the end of the file;
                    // for example, a 10,000-byte file with position 4096 sends 4096 and then 1808
                    // bytes.
                    byte[] time = new byte[1024*4];
                    int len = -1;
                    long length = type3Response.position;
                    int testTime = 0;
                    logitem = new StringBuilder();
                    logitem.append("length = ");
                    logitem.append(length);
                    Log.i(TAG, logitem.toString());
                    Log.i(TAG, "start write file");
                    while((len = randomAccessFile.read(time)) != -1){
                        outStream.write(time, 0, len);
                        outStream.flush();
                        // Yields on the first chunk and on every 8000th chunk after it, roughly
                        // every 32 MB (8000 x 4096 bytes).
                        if(testTime % 8000 == 0) {
                            Thread.yield();
                        }
                        testTime += 1;
                    }
                    // Closed once per file; the variable keeps the last reference, so the finally
                    // block can close it as well if a later step fails.
                    randomAccessFile.close();
                    Log.i(TAG, "End write file");
                }
                Log.i(TAG, "Upload end");
                // finish sending the files

                // then we send check head (type 4)
                String head = getType4Message(uploadFiles);
                logitem = new StringBuilder();
                logitem.append("Type 4 checkhead: ");
                logitem.append(head);
                Log.i(TAG, logitem.toString());
                outStream.write(head.getBytes());
                Log.i(TAG, "End Wrote Type 4 checkhead");

                // compare the server's checksums with the local ones
                inStream = new PushbackInputStream(socket.getInputStream());
                Type4Response type4Response = getType4Response(StreamTool.readLine(inStream));
                // A file is marked successful only when the server returned a checksum for its
                // name that equals the local CRC32; a missing map, a missing name or a different
                // value all mark it failed.
                for(UploadFileInfo uploadFile : uploadFiles) {
                    if(type4Response.checkSumHM != null) {
                        if (type4Response.checkSumHM.containsKey(uploadFile.filename)) {
                            logitem = new StringBuilder();
                            logitem.append("uploadFile: ");
                            logitem.append(uploadFile.filename);
                            logitem.append(" type4Response = ");
                            logitem.append(type4Response.checkSumHM.get(uploadFile.filename));
                            logitem.append(" local check sum= ");
                            logitem.append(fileChecksumLocalHM.get(uploadFile.filename));
                            Log.i(TAG, logitem.toString());
                            if (type4Response.checkSumHM.get(uploadFile.filename).
                                    equals(fileChecksumLocalHM.get(uploadFile.filename))) {
                                uploadFile.isUploadSuccess = true;
                            } else {
                                uploadFile.isUploadSuccess = false;
                            }
                            continue;
                        }
                    }
                    uploadFile.isUploadSuccess = false;
                }

            }catch(Exception e){
                StringBuilder msg = new StringBuilder();
                msg.append("Upload fail: ");
                msg.append(e.toString());
                Log.i(TAG, msg.toString());

                e.printStackTrace();
                // Returning null here still runs the finally block, which closes whatever was
                // opened.
                return null;
            }finally{
                Log.i(TAG, "Close connect");
                // Each resource is closed only if it was created before the point where the
                // transfer stopped.
                try {
                    if(randomAccessFile != null){
                        randomAccessFile.close();
                    }
                    if(outStream != null) {
                        outStream.close();
                    }
                    if(inStream != null) {
                        inStream.close();
                    }
                    if(socket != null) {
                        socket.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return uploadFiles;
    }


}
