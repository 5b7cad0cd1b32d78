package com.velnevik.lightapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.velnevik.common.JQFrameworkConfig;
import com.velnevik.lightapp.common.CustomJavaScript;
import com.velnevik.stubs.Host;
import com.velnevik.stubs.XmasServer;
import com.velnevik.util.JQFileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;

/** Requests, uploads and downloads a page starts, against the stand-in xmas server. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    private static final String LOGIN = "xmas-json={\"sys\":{\"method\":\"login\"},\"biz\":{\"username\":\"zhangsan\",\"password\":\"spring2024\"}}";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private XmasServer server;
    private MainActivity page;
    private CustomJavaScript jq;

    @Before
    public void start() throws Exception {
        server = new XmasServer(8080, tmp.getRoot());
        page = Host.start(null);
        jq = (CustomJavaScript) Host.bridge(Host.firstWebView(page));
    }

    @After
    public void stop() {
        server.close();
        JQFileUtils.delete(FilePath.path + "/attachments");
        JQFileUtils.delete(FilePath.path + "/transfer");
    }

    /** The server the config names: domain + webServerPath. */
    private static String base() {
        return JQFrameworkConfig.getInst().getDomain() + JQFrameworkConfig.getInst().getConfigValue("webServerPath");
    }

    /** Waits for the page's callback and returns its argument. */
    private String callback(final String name) {
        final WebView webView = Host.firstWebView(page);
        Host.await(() -> String.valueOf(Host.lastScript(webView)).startsWith("javascript:" + name + "("));
        String script = Host.lastScript(webView);
        return script.substring(name.length() + 12, script.length() - 1);
    }

    private JsonObject answer(String name) {
        return JsonParser.parseString(callback(name)).getAsJsonObject();
    }

    private static Intent awaitStarted() {
        final Intent[] started = new Intent[1];
        Host.await(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    private static byte[] bytes(int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (i * 7);
        }
        return bytes;
    }

    private byte[] serve(String name, int size) throws Exception {
        byte[] bytes = bytes(size);
        Files.write(new File(server.files, name).toPath(), bytes);
        return bytes;
    }

    private static void assertOpened(Intent viewer, File file, String type, byte[] content) throws Exception {
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(Uri.fromFile(file), viewer.getData());
        assertEquals(type, viewer.getType());
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void ajaxLogsInAndTheEnvelopeGoesPlainOrEncryptedWithTheSessionAndAnswersTheSame() {
        jq.ajax(base() + "/login", LOGIN, "", false, "onLogin");
        JsonObject login = answer("onLogin");
        assertEquals("yes", login.get("result").getAsString());
        assertEquals("welcome zhangsan", login.get("message").getAsString());
        String session = login.get("sessionid").getAsString();
        assertEquals(16, session.length());
        String params = "xmas-json={\"sys\":{\"method\":\"\"},\"biz\":{\"name\":\"张三\",\"n\":2}}";

        jq.ajax(base() + "/getProfile", params, session, false, "plain");
        JsonObject plain = answer("plain");
        jq.ajax(base() + "/getProfile", params, session, true, "secret");

        assertEquals(plain, answer("secret"));
        assertEquals("{\"result\":\"yes\",\"method\":\"getProfile\",\"user\":\"zhangsan\",\"biz\":{\"name\":\"张三\",\"n\":2}}", plain.toString());
    }

    @Test
    public void wrongPasswordIsAnsweredNoAndABrokenEnvelopeShowsTheServerError() {
        jq.ajax(base() + "/login", LOGIN.replace("spring2024", "winter"), "", false, "onLogin");
        assertEquals("{\"result\":\"no\",\"message\":\"wrong user or password\"}", callback("onLogin"));

        jq.ajax(base() + "/login", "xmas-json={\"biz\":", "", false, "onBroken");
        Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("找不到服务器"));
        assertTrue(Host.lastScript(Host.firstWebView(page)).startsWith("javascript:onLogin("));
    }

    @Test
    public void uploadPhotosPostsTheFilesAndCallsBackOnThePage() throws Exception {
        File a = new File(FilePath.path, "transfer/a.jpg");
        File b = new File(FilePath.path, "transfer/b.jpg");
        a.getParentFile().mkdirs();
        Files.write(a.toPath(), bytes(1234));
        Files.write(b.toPath(), bytes(300));

        jq.uploadPhotos(base() + "/upload", "", "xmas-json={\"sys\":{\"method\":\"upload\"},\"biz\":{}}",
                new String[] {a.getPath(), b.getPath()}, "onUpload");

        assertEquals("\"a.jpg:1234,b.jpg:300\"", callback("onUpload"));
        assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(new File(server.uploads, "a.jpg").toPath()));

        HttpServer json = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0); // an upload server that answers JSON
        json.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] answer = "{\"saved\":1}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        json.start();
        jq.uploadPhotos("http://127.0.0.1:" + json.getAddress().getPort() + "/upload", "", "xmas-json={\"biz\":{}}", new String[] {a.getPath()}, "onSaved");
        assertEquals("\"{\\\"saved\\\":1}\"", callback("onSaved"));
        json.stop(0);
    }

    @Test
    public void downloadSavesTheFileAndOpensIt() throws Exception {
        byte[] pdf = serve("report.pdf", 20000);

        jq.download(base() + "/files/report.pdf", "", FilePath.path + "/transfer", true);

        assertOpened(awaitStarted(), new File(FilePath.path, "transfer/report.pdf"), "application/pdf", pdf);
    }

    @Test
    public void aFileMissingOnTheServerShowsTheDownloadErrorLeavesNoFileAndFreesTheServer() throws Exception {
        jq.download(base() + "/files/missing.pdf", "", FilePath.path + "/transfer", true);
        Host.await(() -> ShadowToast.shownToastCount() == 1);
        shadowOf(Host.firstWebView(page)).getDownloadListener().onDownloadStart(base() + "/files/gone.txt", "WebView", null, "text/plain", 0);
        Host.await(() -> ShadowToast.shownToastCount() == 2);

        assertEquals("URL出错，请检查能否正常访问到下载URL", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        assertFalse(new File(FilePath.path, "transfer/missing.pdf").exists());
        assertTrue(Files.walk(new File(FilePath.path, "attachments").toPath()).allMatch(Files::isDirectory));
        jq.ajax(base() + "/login", LOGIN, "", false, "onLogin");
        assertEquals("yes", answer("onLogin").get("result").getAsString());
    }

    @Test
    public void downloadExPostsTheEncryptedEnvelopeWithItsHeadersAndOpensTheFile() throws Exception {
        byte[] sheet = serve("plan.xls", 5000);
        File target = new File(FilePath.path, "attachments/plan-copy.xls");

        jq.downloadEx(base() + "/download", "xmas-json={\"sys\":{\"appcode\":\"lightapp\"},\"biz\":{\"fileName\":\"plan.xls\",\"token\":\"YWJjZA==\"}}",
                "true", "[{\"key\":\"X-Page\",\"value\":\"index\"}]", target.getPath(), "true");

        assertOpened(awaitStarted(), target, "application/vnd.ms-excel", sheet);
        assertEquals("index", server.last().getRequestHeaders().getFirst("X-Page"));

        File plain = new File(FilePath.path, "attachments/plan-raw.xls"); // the envelope as raw JSON, without its key
        jq.downloadEx(base() + "/download", "{\"biz\":{\"fileName\":\"plan.xls\"}}", "false", "", plain.getPath(), "false");
        Host.await(() -> plain.length() == sheet.length);
    }

    @Test
    public void aNameWithASpaceBeforeAQueryWithASlashIsFetchedByDownloadExAndByALink() throws Exception {
        byte[] sheet = serve("my plan.xls", 900);
        String url = base() + "/files/my plan.xls?from=a/b";
        File target = new File(FilePath.path, "attachments/my plan.xls");

        jq.downloadEx(url, "", "false", "", target.getPath(), "true");
        assertOpened(awaitStarted(), target, "application/vnd.ms-excel", sheet);
        shadowOf(Host.firstWebView(page)).getDownloadListener().onDownloadStart(url, "WebView", "attachment; filename=\"my plan.xls\"", "application/octet-stream", 0);

        Intent viewer = awaitStarted();
        assertOpened(viewer, new File(viewer.getData().getPath()), "application/vnd.ms-excel", sheet);
    }

    @Test
    public void aDownloadCutOffMidwayShowsTheErrorAndLeavesNoFileToOpen() throws Exception {
        try (ServerSocket cut = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"))) {
            // answers two requests with 100 of the 5000 bytes it announces, then ends the connection
            new Thread(() -> {
                try {
                    for (int i = 0; i < 2; i++) {
                        Socket socket = cut.accept();
                        BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                        while (!request.readLine().isEmpty()) {
                        }
                        socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 5000\r\n\r\n".getBytes());
                        socket.getOutputStream().write(bytes(100));
                        socket.shutdownOutput();
                        while (request.read() != -1) {
                        }
                        socket.close();
                    }
                } catch (IOException e) {
                    // the test has ended
                }
            }).start();
            String url = "http://127.0.0.1:" + cut.getLocalPort() + "/cut.pdf";
            File target = new File(FilePath.path, "attachments/cut.pdf");

            jq.download(url, "", FilePath.path + "/transfer", true);
            Host.await(() -> ShadowToast.shownToastCount() == 1);
            jq.downloadEx(url, "", "false", "", target.getPath(), "true");
            Dialog dialog = ShadowDialog.getLatestDialog();
            Host.await(() -> !dialog.isShowing());

            assertEquals("文件下载失败", ShadowToast.getTextOfLatestToast());
            assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
            assertFalse(new File(FilePath.path, "transfer/cut.pdf").exists());
            assertFalse(target.exists());
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        }
    }

    @Test
    public void linkTheWebViewDownloadsLandsInTheAttachmentsFolderAndOpens() throws Exception {
        byte[] text = serve("manual.txt", 700);
        String url = base() + "/files/manual.txt?v=2";
        // what the WebView reads of the link before it hands it to its DownloadListener
        HttpURLConnection link = (HttpURLConnection) new URL(url).openConnection();
        String disposition = link.getHeaderField("Content-Disposition");
        String type = link.getContentType();
        link.disconnect();

        shadowOf(Host.firstWebView(page)).getDownloadListener().onDownloadStart(url, "WebView", disposition, type, text.length);

        Intent viewer = awaitStarted();
        File saved = new File(viewer.getData().getPath());
        assertEquals(new File(FilePath.path, "attachments").getPath(), saved.getParentFile().getParent());
        assertOpened(viewer, saved, "text/plain", text);
        assertEquals("manual.txt", saved.getName());

        // a long link keeps its folder name short enough to create
        shadowOf(Host.firstWebView(page)).getDownloadListener().onDownloadStart(url + "0123456789".repeat(40), "WebView", disposition, type, text.length);
        File longLink = new File(awaitStarted().getData().getPath());
        assertEquals(200, longLink.getParentFile().getName().length());
        assertArrayEquals(text, Files.readAllBytes(longLink.toPath()));
        // a file name without quotes is not read; the link's name is used
        shadowOf(Host.firstWebView(page)).getDownloadListener().onDownloadStart(base() + "/files/manual.txt", "WebView", "attachment; filename=manual.txt", type, text.length);
        assertEquals("manual.txt", new File(awaitStarted().getData().getPath()).getName());
    }
}
