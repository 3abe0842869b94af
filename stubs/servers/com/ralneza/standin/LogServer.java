/*
 * Stand-in for the log server, which can't be had here: TLS on a port of 127.0.0.1, speaking
 * AduCore's lines. "Type=3;Content-Length=..;filename=.." is answered with the position it holds
 * for that file, then takes the bytes from there; "Type=4;filename=a,b" is answered with the CRC32
 * of what it holds for each.
 */
package com.ralneza.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

import javax.net.ssl.SSLContext;

public class LogServer {
    public final Map<String, ByteArrayOutputStream> files = new ConcurrentHashMap<>();
    private final ServerSocket mSocket;

    public LogServer(int port, SSLContext ssl) throws IOException {
        mSocket = ssl.getServerSocketFactory().createServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this::serve, "LogServer");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() throws IOException {
        mSocket.close();
    }

    private void serve() {
        while (!mSocket.isClosed()) {
            try (Socket socket = mSocket.accept()) {
                session(socket.getInputStream(), socket.getOutputStream());
            } catch (IOException e) {
                // the session or the server ended
            }
        }
    }

    private void session(InputStream in, OutputStream out) throws IOException {
        String line;
        while ((line = readLine(in)) != null) {
            Map<String, String> fields = new HashMap<>();
            for (String field : line.split(";")) {
                int eq = field.indexOf('=');
                if (eq > 0) {
                    fields.put(field.substring(0, eq), field.substring(eq + 1));
                }
            }
            if ("3".equals(fields.get("Type"))) {
                ByteArrayOutputStream held = files.computeIfAbsent(fields.get("filename"), k -> new ByteArrayOutputStream());
                long length = Long.parseLong(fields.get("Content-Length"));
                long position = Math.min(held.size(), length);
                write(out, "position=" + position + ";isFinished=" + (position == length ? "Y" : "N") + ";isMonitoring=N");
                for (long i = position; i < length; i++) {
                    int b = in.read();
                    if (b < 0) {
                        return;
                    }
                    held.write(b);
                }
            } else if ("4".equals(fields.get("Type"))) {
                String names = fields.getOrDefault("filename", "");
                StringBuilder sums = new StringBuilder();
                for (String name : names.split(",")) {
                    CRC32 crc = new CRC32();
                    ByteArrayOutputStream held = files.get(name);
                    if (held != null) {
                        crc.update(held.toByteArray());
                    }
                    sums.append(sums.length() > 0 ? "," : "").append(crc.getValue());
                }
                write(out, "filename=" + names + ";checksum=" + sums);
            }
        }
    }

    private static void write(OutputStream out, String line) throws IOException {
        out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return c < 0 && sb.length() == 0 ? null : sb.toString();
    }
}
