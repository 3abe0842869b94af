/*
 * Stand-in for the CM server, which can't be had here. It answers the calls CustManager makes,
 * over HTTPS on 127.0.0.1, from a folder of carrier packs: one folder per pack with a pack.json
 * ({mcc, mnc, spn?, gid1?, carrierId, moName, latestCustVersion, packageId, process?,
 * components: [{type, version, custVersion, filename, dir}], push?}; each component is the zip of
 * its dir; a "push" pack is only served as a push zip. It keeps the registrations and reports it receives.
 */
package com.ralneza.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CmServer {
    private final File mPacks;
    private final HttpsServer mServer;
    public final List<JSONObject> registrations = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> reports = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> checks = Collections.synchronizedList(new ArrayList<>());
    public final List<String> downloads = Collections.synchronizedList(new ArrayList<>());
    /** Paths answered with 503 while listed. */
    public final List<String> refused = Collections.synchronizedList(new ArrayList<>());

    public CmServer(File packs, SSLContext ssl, int port) throws IOException {
        mPacks = packs;
        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String url() {
        return "https://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** Forgets what it received. */
    public void clear() {
        registrations.clear();
        reports.clear();
        checks.clear();
        downloads.clear();
        refused.clear();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (refused.contains(path)) {
                send(ex, 503, new byte[0], false);
            } else if (path.equals("/api/v1/ApprovedCp/Check")) {
                JSONObject request = body(ex);
                checks.add(request);
                json(ex, check(request));
            } else if (path.equals("/api/v1/ApprovedCp/UpdateResult")) {
                reports.add(body(ex));
                json(ex, new JSONObject().put("status", "Ok").put("message", "stored"));
            } else if (path.equals("/api/v1/PushService/Register")) {
                registrations.add(body(ex));
                json(ex, new JSONObject().put("status", "Ok").put("message", "registered"));
            } else if (path.startsWith("/files/")) {
                downloads.add(path);
                file(ex, path.substring("/files/".length()));
            } else if (path.startsWith("/push/")) {
                send(ex, 200, pushZip(path.substring("/push/".length())), false);
            } else {
                send(ex, 404, new byte[0], false);
            }
        } catch (JSONException | RuntimeException e) {
            send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), false);
        }
    }

    /** What /push/<pack> serves: a zip whose first entry is the JSON of the pack's check result. */
    public byte[] pushZip(String pack) throws IOException, JSONException {
        byte[] json = result(pack).toString().getBytes(StandardCharsets.UTF_8);
        return zip(Collections.singletonList(new Entry("result.json", json)));
    }

    private JSONObject check(JSONObject request) throws IOException, JSONException {
        String pack = findPack(request);
        if (pack == null) {
            return new JSONObject().put("status", "Error").put("message", "No carrier pack for this SIM");
        }
        JSONObject result = result(pack);
        Object latest = result.get("latestCustVersion");
        return new JSONObject().put("status", "Ok").put("message", "")
                .put("result", latest.equals(request.optString("custVersion")) ? JSONObject.NULL : result);
    }

    /** The pack whose mcc and mnc, and spn and gid1 where it names them, match the SIM. */
    private String findPack(JSONObject request) throws IOException, JSONException {
        String[] names = mPacks.list();
        Arrays.sort(names);
        for (String name : names) {
            JSONObject pack = pack(name);
            boolean match = !pack.optBoolean("push");
            for (String key : new String[] {"mcc", "mnc", "spn", "gid1"}) {
                if (pack.has(key) && !pack.getString(key).equalsIgnoreCase(request.optString(key))) {
                    match = false;
                }
            }
            if (match) {
                return name;
            }
        }
        return null;
    }

    private JSONObject pack(String name) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(new File(mPacks, name + "/pack.json").toPath()),
                StandardCharsets.UTF_8));
    }

    /** The check result of a pack: its fields, each component with URL and MD5 of its zip. */
    private JSONObject result(String name) throws IOException, JSONException {
        JSONObject result = pack(name);
        JSONArray components = result.getJSONArray("components");
        for (int i = 0; i < components.length(); i++) {
            JSONObject component = components.getJSONObject(i);
            String file = name + "/" + component.getString("dir");
            String md5 = md5(componentZip(file));
            component.put("downloadUrl", url() + "/files/" + file);
            component.put("checksum", md5);
            component.put("fileChecksum", md5);
            component.remove("dir");
        }
        return result;
    }

    /** GET of a component's zip: ETag, and Range with If-Match for a resumed download. */
    private void file(HttpExchange ex, String file) throws IOException {
        byte[] data;
        try {
            data = componentZip(file);
        } catch (IOException e) {
            send(ex, 404, new byte[0], false);
            return;
        }
        String etag = "\"" + md5(data) + "\"";
        ex.getResponseHeaders().set("ETag", etag);
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && etag.equals(ex.getRequestHeaders().getFirst("If-Match"))) {
            int from = Integer.parseInt(range.substring(6, range.indexOf('-')));
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            send(ex, 206, Arrays.copyOfRange(data, from, data.length), false);
        } else {
            send(ex, 200, data, false);
        }
    }

    private byte[] componentZip(String file) throws IOException {
        File dir = new File(mPacks, file);
        File[] files = dir.listFiles();
        if (files == null) {
            throw new IOException("no component " + file);
        }
        Arrays.sort(files);
        List<Entry> entries = new ArrayList<>();
        for (File f : files) {
            entries.add(new Entry(f.getName(), Files.readAllBytes(f.toPath())));
        }
        return zip(entries);
    }

    private static final class Entry {
        final String name;
        final byte[] data;

        Entry(String name, byte[] data) {
            this.name = name;
            this.data = data;
        }
    }

    /** A zip with fixed times, so that the same content gives the same MD5. */
    private static byte[] zip(List<Entry> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Entry entry : entries) {
                ZipEntry ze = new ZipEntry(entry.name);
                ze.setTime(0);
                zip.putNextEntry(ze);
                zip.write(entry.data);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    public static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject body(HttpExchange ex) throws IOException, JSONException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }

    private static void json(HttpExchange ex, JSONObject reply) throws IOException {
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, 200, reply.toString().getBytes(StandardCharsets.UTF_8), accept != null && accept.contains("gzip"));
    }

    private static void send(HttpExchange ex, int code, byte[] data, boolean gzip) throws IOException {
        if (gzip) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
                out.write(data);
            }
            data = bytes.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
