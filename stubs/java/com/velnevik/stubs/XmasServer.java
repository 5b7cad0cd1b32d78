/*
 * Stand-in for the xmas HTTP server the pages talk to (config.xml's domain + webServerPath,
 * http://lightapp.example:8080/xmas; stubs/hosts points the name at this machine). Tests start it
 * in-process on 127.0.0.1:8080 and close it. It reads the xmas-json envelope (form-encoded or raw,
 * biz plain or encrypted with the app's JQEncrypt, answering encrypted when biz came encrypted) and
 * answers by method (sys.method, else the last path segment): "login" checks stubs/users and issues
 * a session carried by the xmas-session header or cookie, "download" sends the file biz.fileName
 * names, "readConfirm_v11" and "phoneReply_v11" record a message's read receipt and reply by
 * biz.messageid, any other method answers with what it received. Errors are answered as 404 with
 * {code, message}: 4003 for a session it never issued. Under /xmas/files/ it serves the files of
 * its folder's files/, and a multipart post is stored in uploads/ and answered with names and sizes.
 * It is also the update server that a run or test names in init.xml's updateUrl: /xmas/update.xml
 * lists the APK (NAME-VERSION.apk) and the page package (a folder source-VERSION/) that the field
 * updates holds, with their versions taken from the names, and /xmas/updates/ serves the APK and
 * the package zipped at request time.
 */
package com.velnevik.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.velnevik.util.JQEncrypt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class XmasServer implements AutoCloseable {

    /** A request read from its envelope, and the ways to answer it. */
    public final class Call {
        public final HttpExchange exchange;
        public final String method;
        public final JsonObject sys;
        public final JsonElement biz;
        public final boolean encrypted;
        public final String user;

        Call(HttpExchange exchange, String method, JsonObject sys, JsonElement biz, boolean encrypted) {
            this.exchange = exchange;
            this.method = method;
            this.sys = sys;
            this.biz = biz;
            this.encrypted = encrypted;
            this.user = sessions.get(session(exchange));
        }

        public void json(JsonObject answer) throws IOException {
            String text = answer.toString();
            send(exchange, 200, encrypted ? encrypt(text) : text, "application/json");
        }

        /** An error answer, read by the app as an XmasStatusMsg. */
        public void status(int code, String message) throws IOException {
            JsonObject answer = new JsonObject();
            answer.addProperty("code", code);
            answer.addProperty("message", message);
            String text = answer.toString();
            send(exchange, 404, encrypted ? encrypt(text) : text, "application/json");
        }
    }

    public static final File USERS = new File("stubs/users");
    /** Message id to the user who confirmed reading it ("" without a session). */
    public final Map<String, String> receipts = new ConcurrentHashMap<>();
    /** Message id to the reply written to it. */
    public final Map<String, String> replies = new ConcurrentHashMap<>();
    public final File files;
    public final File uploads;
    /** The APK and the page package the update XML offers; tests may point it at another folder. */
    public File updates = new File("stubs/updates");
    /** Whether the update XML asks for a forced update. */
    public volatile boolean forceUpdate;
    private final Map<String, String> sessions = new HashMap<>();
    private final HttpServer server;
    private volatile HttpExchange last;

    /** Starts on 127.0.0.1:port, serving files/ and storing uploads/ under the folder. */
    public XmasServer(int port, File folder) throws IOException {
        files = new File(folder, "files");
        uploads = new File(folder, "uploads");
        files.mkdirs();
        uploads.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/xmas/", this::handle);
        server.start();
    }

    /** The last request that reached the server (its headers, for tests). */
    public HttpExchange last() {
        return last;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        last = exchange;
        try {
            String path = exchange.getRequestURI().getPath();
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path.startsWith("/xmas/files/")) {
                file(exchange, new File(files, path.substring("/xmas/files/".length())));
            } else if (path.equals("/xmas/update.xml")) {
                updateXml(exchange);
            } else if (path.startsWith("/xmas/updates/")) {
                update(exchange, path.substring("/xmas/updates/".length()));
            } else if (type.startsWith("multipart/form-data")) {
                upload(exchange, body, type.substring(type.indexOf("boundary=") + 9).split(";")[0]);
            } else {
                envelope(exchange, path.substring(path.lastIndexOf('/') + 1), new String(body, StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            error(exchange, 400, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private void envelope(HttpExchange exchange, String name, String text) throws Exception {
        if (text.startsWith("xmas-json%3D")) {
            text = URLDecoder.decode(text, "UTF-8");
        }
        if (text.startsWith("xmas-json=")) {
            text = text.substring("xmas-json=".length());
        }
        if (!text.startsWith("{")) {
            text = URLDecoder.decode(text, "UTF-8");
        }
        JsonObject json = JsonParser.parseString(text).getAsJsonObject();
        JsonObject sys = json.has("sys") ? json.getAsJsonObject("sys") : new JsonObject();
        JsonElement biz = json.get("biz");
        boolean encrypted = biz != null && biz.isJsonPrimitive();
        if (encrypted) {
            biz = JsonParser.parseString(JQEncrypt.decrypt(biz.getAsString()));
        }
        String method = sys.has("method") && !sys.get("method").getAsString().isEmpty() ? sys.get("method").getAsString() : name;
        Call call = new Call(exchange, method, sys, biz, encrypted);
        switch (method) {
            case "login":
                login(call);
                break;
            case "readConfirm_v11":
                message(call, receipts, call.user == null ? "" : call.user);
                break;
            case "phoneReply_v11":
                message(call, replies, null);
                break;
            case "download":
                file(exchange, new File(files, biz.getAsJsonObject().get("fileName").getAsString()));
                break;
            default:
                echo(call);
        }
    }

    private void login(Call call) throws IOException {
        JsonObject biz = call.biz.getAsJsonObject();
        String user = biz.get("username").getAsString();
        Properties users = new Properties();
        try (InputStream in = new FileInputStream(USERS)) {
            users.load(in);
        }
        JsonObject answer = new JsonObject();
        if (!biz.get("password").getAsString().equals(users.getProperty(user))) {
            answer.addProperty("result", "no");
            answer.addProperty("message", "wrong user or password");
        } else {
            String session = digest(user + ":" + sessions.size());
            sessions.put(session, user);
            call.exchange.getResponseHeaders().add("Set-Cookie", "xmas-session=" + session + "; Path=/");
            answer.addProperty("result", "yes");
            answer.addProperty("message", "welcome " + user);
            answer.addProperty("sessionid", session);
        }
        call.json(answer);
    }

    /** Records a receipt (the reader) or a reply (biz.message) under biz.messageid. */
    private void message(Call call, Map<String, String> records, String reader) throws IOException {
        JsonObject biz = call.biz.getAsJsonObject();
        if (call.user == null && !"null".equals(session(call.exchange))) {
            call.status(4003, "session not found");
        } else if (!biz.has("messageid") || biz.get("messageid").getAsString().isEmpty()) {
            call.status(400, "no message id given");
        } else {
            String id = biz.get("messageid").getAsString();
            records.put(id, reader != null ? reader : biz.get("message").getAsString());
            JsonObject answer = new JsonObject();
            answer.addProperty("result", "yes");
            answer.addProperty("message", (reader != null ? "read " : "reply stored for ") + id);
            call.json(answer);
        }
    }

    private void echo(Call call) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("result", "yes");
        answer.addProperty("method", call.method);
        answer.addProperty("user", call.user);
        answer.add("biz", call.biz);
        call.json(answer);
    }

    private void upload(HttpExchange exchange, byte[] body, String boundary) throws IOException {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        StringBuilder answer = new StringBuilder();
        for (String part : text.split("--" + boundary)) {
            int name = part.indexOf("filename=\"");
            int data = part.indexOf("\r\n\r\n");
            if (name < 0 || data < 0) {
                continue;
            }
            File file = new File(uploads, new File(part.substring(name + 10, part.indexOf('"', name + 10))).getName());
            Files.write(file.toPath(), part.substring(data + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            answer.append(answer.length() == 0 ? "" : ",").append(file.getName()).append(':').append(file.length());
        }
        send(exchange, 200, answer.toString(), "text/plain");
    }

    private void file(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile() || !file.getParentFile().equals(files)) {
            error(exchange, 404, "no file " + file.getName());
            return;
        }
        exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
        exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private void updateXml(HttpExchange exchange) throws IOException {
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/xmas/updates/";
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<update>\n");
        for (File file : updates.listFiles()) {
            String name = file.getName();
            String version = name.substring(name.lastIndexOf('-') + 1).replaceFirst("\\.apk$", "");
            if (name.endsWith(".apk")) {
                xml.append(tag("androidClientVersion", version)).append(tag("androidClientUpdateUrl", base + name));
            } else if (file.isDirectory() && name.startsWith("source-")) {
                xml.append(tag("androidResourceVersion", version)).append(tag("androidResourceUpdateUrl", base + name + ".zip"));
            }
        }
        send(exchange, 200, xml.append(tag("androidForceUpdate", String.valueOf(forceUpdate))).append("</update>\n").toString(), "text/xml");
    }

    private static String tag(String name, String text) {
        return "    <" + name + ">" + text + "</" + name + ">\n";
    }

    /** The APK as it is, or the page package folder zipped. */
    private void update(HttpExchange exchange, String name) throws IOException {
        File file = new File(updates, name.replaceFirst("\\.zip$", ""));
        if (!file.exists() || !file.getParentFile().equals(updates)) {
            error(exchange, 404, "no update " + name);
            return;
        }
        byte[] bytes = file.isFile() ? Files.readAllBytes(file.toPath()) : zip(file);
        exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] zip(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File file : folder.listFiles()) {
                zip.putNextEntry(new ZipEntry(file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
            }
        }
        return bytes.toByteArray();
    }

    private void error(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", status);
        answer.addProperty("message", message);
        send(exchange, status, answer.toString(), "application/json");
    }

    private String session(HttpExchange exchange) {
        String session = exchange.getRequestHeaders().getFirst("xmas-session");
        String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
        int at = cookie.indexOf("xmas-session=");
        if (session == null && at >= 0) {
            session = cookie.substring(at + 13).split(";")[0];
        }
        return String.valueOf(session);
    }

    private static void send(HttpExchange exchange, int status, String text, String type) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String encrypt(String text) throws IOException {
        try {
            return JQEncrypt.encrypt(text);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static String digest(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.substring(0, 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
