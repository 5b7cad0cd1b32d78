/*
 * Exercises the bridge's network calls against an XmasServer started on port 8080: ajax envelopes
 * and sessions, photo uploads, GET helpers, read timeouts, NetworkRequestTaskExt error codes, and
 * downloads through download, downloadEx and the WebView's DownloadListener. Each test gets a
 * fresh server, MainActivity and CustomJavaScript in start. stop closes the server and deletes the
 * attachments and transfer folders under FilePath.path, so files from one test cannot satisfy
 * another. Results reach the test as the last javascript: script given to the page's WebView, as
 * toasts and dialogs, or as intents that open a file, and all of them are polled with Host.await.
 */
package com.velnevik.lightapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.velnevik.baseclass.net.ext.JQNetworkHelperExt;
import com.velnevik.baseclass.net.ext.NetworkRequestTaskExt;
import com.velnevik.baseclass.xmas.data.XMasRequestExt;
import com.velnevik.common.JQFrameworkConfig;
import com.velnevik.common.ResultData;
import com.velnevik.helper.JQNetworkHelper;
import com.velnevik.lightapp.common.CustomJavaScript;
import com.velnevik.stubs.Host;
import com.velnevik.stubs.XmasServer;
import com.velnevik.util.JQFileUtils;
import com.velnevik.xmas.NetworkRequestListener;
import com.velnevik.xmas.data.ResponseDataFormat;
import com.velnevik.xmas.data.XMasResponse;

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
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;

/** Requests, uploads and downloads a page starts, against the stand-in xmas server. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    /**
     * Form body of a login: the xmas-json field holds a sys part naming the method and a biz part
     * with the credentials. Tests use replace on it to get a wrong password.
     */
    private static final String LOGIN = "xmas-json={\"sys\":{\"method\":\"login\"},\"biz\":{\"username\":\"zhangsan\",\"password\":\"spring2024\"}}";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Recreated before each test, so no server, page or bridge state carries over from a previous
     * test.
     */
    private XmasServer server;
    private MainActivity page;
    private CustomJavaScript jq;

    @Before
    public void start() throws Exception {
        // The server keeps its files under the TemporaryFolder root, which the rule deletes after
        // each test.
        server = new XmasServer(8080, tmp.getRoot());
        page = Host.start(null);
        jq = Host.jq(page);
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
        // Polls until the WebView's last script calls the named function. String.valueOf turns a
        // missing script into "null", so the check does not throw before any script has run.
        Host.await(() -> String.valueOf(Host.lastScript(webView)).startsWith("javascript:" + name + "("));
        String script = Host.lastScript(webView);
        // The argument starts after "javascript:" (11 characters), the name and the opening
        // parenthesis, hence name.length() + 12; the closing parenthesis is cut off. For
        // javascript:onLogin({...}) this leaves {...}.
        return script.substring(name.length() + 12, script.length() - 1);
    }

    private JsonObject answer(String name) {
        return JsonParser.parseString(callback(name)).getAsJsonObject();
    }

    /**
     * Deterministic content: byte i is i * 7 cut to a byte, so i = 37 gives 259, which wraps to 3.
     * Copies can then be compared byte for byte.
     */
    private static byte[] bytes(int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (i * 7);
        }
        return bytes;
    }

    private byte[] serve(String name, int size) throws Exception {
        byte[] bytes = bytes(size);
        // Written into the server's files folder, which the tests then fetch as base() + "/files/"
        // + name.
        Files.write(new File(server.files, name).toPath(), bytes);
        return bytes;
    }

    /**
     * A file counts as opened when the started intent is ACTION_VIEW on a file URI of that very
     * file, carries the given MIME type, and the file holds exactly the expected bytes.
     */
    private static void assertOpened(Intent viewer, File file, String type, byte[] content) throws Exception {
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(Uri.fromFile(file), viewer.getData());
        assertEquals(type, viewer.getType());
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void ajaxLogsInAndTheEnvelopeGoesPlainOrEncryptedWithTheSessionAndAnswersTheSame() {
        // Arguments are the URL, the form, the session id (empty before login), the encrypt flag
        // and the name of the page callback.
        jq.ajax(base() + "/login", LOGIN, "", false, "onLogin");
        JsonObject login = answer("onLogin");
        assertEquals("yes", login.get("result").getAsString());
        assertEquals("welcome zhangsan", login.get("message").getAsString());
        String session = login.get("sessionid").getAsString();
        // The session id the server hands out has 16 characters and is passed as the session
        // argument of the calls that follow.
        assertEquals(16, session.length());
        String params = "xmas-json={\"sys\":{\"method\":\"\"},\"biz\":{\"name\":\"张三\",\"n\":2}}";

        jq.ajax(base() + "/getProfile", params, session, false, "plain");
        JsonObject plain = answer("plain");
        // The same request is sent again with encryption on. Its callback must get JSON equal to
        // the plain one, so the page sees the same decoded answer either way.
        jq.ajax(base() + "/getProfile", params, session, true, "secret");

        assertEquals(plain, answer("secret"));
        // The server echoes the biz part back, so the Chinese name and the number must pass
        // through the envelope unchanged.
        assertEquals("{\"result\":\"yes\",\"method\":\"getProfile\",\"user\":\"zhangsan\",\"biz\":{\"name\":\"张三\",\"n\":2}}", plain.toString());
    }

    @Test
    public void wrongPasswordIsAnsweredNoAndABrokenEnvelopeShowsTheServerError() {
        jq.ajax(base() + "/login", LOGIN.replace("spring2024", "winter"), "", false, "onLogin");
        // A wrong password still produces a normal answer, which reaches the callback with result
        // no.
        assertEquals("{\"result\":\"no\",\"message\":\"wrong user or password\"}", callback("onLogin"));

        // An envelope cut off after its biz key cannot be read. Instead of a callback, an alert
        // dialog with the server error text is expected.
        jq.ajax(base() + "/login", "xmas-json={\"biz\":", "", false, "onBroken");
        Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("找不到服务器"));
        // The broken request never called back: the last script is still the earlier onLogin call.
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

        // The server answers with each file's name and size, and the answer reaches the page as
        // one JSON string literal.
        assertEquals("\"a.jpg:1234,b.jpg:300\"", callback("onUpload"));
        assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(new File(server.uploads, "a.jpg").toPath()));

        HttpServer json = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0); // an upload server that answers JSON
        // Reads the whole body before answering so the client can finish sending, then answers
        // with a fixed JSON object.
        json.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] answer = "{\"saved\":1}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        json.start();
        jq.uploadPhotos("http://127.0.0.1:" + json.getAddress().getPort() + "/upload", "", "xmas-json={\"biz\":{}}", new String[] {a.getPath()}, "onSaved");
        // A JSON answer is handed to the page as a quoted string with its inner quotes escaped,
        // not as an object.
        assertEquals("\"{\\\"saved\\\":1}\"", callback("onSaved"));
        json.stop(0);

        // a server that refuses the upload
        jq.uploadPhotos(base() + "/files/none", "", "", new String[] {a.getPath()}, "onRefused");
        // Waits for the third toast shown in this test, which must be the upload error.
        Host.await(() -> ShadowToast.shownToastCount() == 3);
        assertEquals("上传文件过程中出现错误...", ShadowToast.getTextOfLatestToast());
        // The refused upload calls no function: the last script is still onSaved.
        assertTrue(Host.lastScript(Host.firstWebView(page)).startsWith("javascript:onSaved("));
    }

    @Test
    public void helpersSendByTheMethodTheyWereOpenedWithAndEachParameterWhole() throws Exception {
        // One slot per helper. Each slot is filled by its helper's callback and polled by
        // Host.await.
        final ResultData[] results = new ResultData[2];
        JQNetworkHelperExt ext = new JQNetworkHelperExt(page);
        ext.open("get", base() + "/search");
        // The value mixes &, =, spaces and non-ASCII text, so it arrives intact only if it is sent
        // as one whole encoded parameter.
        ext.addParam("q", "R&D = 研发");
        ext.setCallBack(result -> results[0] = result);
        ext.send();
        Host.await(() -> results[0] != null);
        // The helper was opened with get, so the request must be a GET whose xmas-json query
        // parameter decodes to this form.
        assertSentAsGet("q=" + URLEncoder.encode("R&D = 研发", "UTF-8"));

        JQNetworkHelper helper = new JQNetworkHelper(page);
        helper.open("get", base() + "/search");
        helper.addParam("body", "1+1=2 & more");
        helper.setCallBack(result -> results[1] = result);
        helper.send();
        Host.await(() -> results[1] != null);
        assertSentAsGet("body=" + URLEncoder.encode("1+1=2 & more", "UTF-8"));
    }

    /** The last request was a GET whose xmas-json query parameter holds the given form. */
    private void assertSentAsGet(String form) throws Exception {
        assertEquals("GET", server.last().getRequestMethod());
        String query = server.last().getRequestURI().getRawQuery();
        // The raw query is decoded once to recover the form. The form already holds its value
        // URL-encoded by the caller, so on the wire the value is encoded twice.
        assertEquals(form, URLDecoder.decode(query.substring("xmas-json=".length()), "UTF-8"));
    }

    @Test
    public void aRequestGivesUpAtTheReadTimeoutItWasMadeWith() throws Exception {
        // A backlog of one and no accept: the connection can be made, but nothing is ever written
        // back.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            final ResultData[] result = new ResultData[1];
            // The timeouts are passed to the constructor. REQ_TIME_OUT must arrive within the
            // test's own five-second wait, which holds only if the request uses those timeouts.
            JQNetworkHelperExt helper = new JQNetworkHelperExt(page, 2000, 500);
            helper.open("post", "http://127.0.0.1:" + silent.getLocalPort() + "/xmas/login");
            helper.setCallBack(r -> result[0] = r);
            helper.send(LOGIN);
            Host.await(() -> result[0] != null, 5000);
            assertEquals(JQNetworkHelperExt.REQ_TIME_OUT, result[0].error);
        }
    }

    @Test
    public void anAnswerThatIsNoJsonOrAnErrorIsReportedAndFreesTheConnection() throws Exception {
        Files.write(new File(server.files, "page.html").toPath(), "<html></html>".getBytes("UTF-8"));
        // An HTML page requested as Json must end in PARSE_JSON_ERROR.
        assertEquals(NetworkRequestTaskExt.PARSE_JSON_ERROR, request(base() + "/files/page.html", ResponseDataFormat.Json));
        // the server cannot read a login without a user: 400, three times over the shared client's two connections
        for (int i = 0; i < 3; i++) {
            // If an error answer kept its connection, a later request would wait for a free one,
            // and the loop would hang instead of returning HOST_ERROR.
            assertEquals(NetworkRequestTaskExt.HOST_ERROR, request(base() + "/login", ResponseDataFormat.Json));
        }
        // A missing file requested as Binary must map to URL_NOT_FOUND.
        assertEquals(NetworkRequestTaskExt.URL_NOT_FOUND, request(base() + "/files/none", ResponseDataFormat.Binary));
    }

    /** Runs a NetworkRequestTaskExt and returns the error code it reports (200 for success). */
    private int request(String url, ResponseDataFormat format) {
        // Anonymous subclass that supplies a fixed app code and an empty key code.
        XMasRequestExt request = new XMasRequestExt(url, "") {
            public String getAppCode() {
                return "lightapp";
            }

            public String getKeyCode() {
                return "";
            }
        };
        request.responseDataFormat = format;
        NetworkRequestTaskExt<XMasRequestExt, XMasResponse> task = new NetworkRequestTaskExt<>(page, request, XMasResponse.class);
        // 0 means no answer yet. Success is stored as 200 and an error as its code, so an error
        // code of 0 from the task would make the wait hang.
        final int[] error = new int[1];
        task.setNetworkRequestListener(new NetworkRequestListener<XMasResponse>() {
            public void onNetworkResponseSucceed(XMasResponse resultData) {
                error[0] = 200;
            }

            public void onNetworkRequestError(int errorCode, String message) {
                error[0] = errorCode;
            }

            public void beforeNetworkRequestStart() {
            }

            public void onNetworkRequestCancelled() {
            }
        });
        task.execute();
        Host.await(() -> error[0] != 0);
        return error[0];
    }

    @Test
    public void downloadSavesTheFileAndOpensIt() throws Exception {
        byte[] pdf = serve("report.pdf", 20000);

        // Downloads into the transfer folder. assertOpened then checks that the saved report.pdf
        // was opened as application/pdf with the served bytes.
        jq.download(base() + "/files/report.pdf", "", FilePath.path + "/transfer", true);

        assertOpened(Host.awaitStarted(), new File(FilePath.path, "transfer/report.pdf"), "application/pdf", pdf);
    }

    @Test
    public void aFileMissingOnTheServerShowsTheDownloadErrorLeavesNoFileAndFreesTheServer() throws Exception {
        // The first missing file comes through download and the second through the WebView's
        // DownloadListener; each one adds one toast.
        jq.download(base() + "/files/missing.pdf", "", FilePath.path + "/transfer", true);
        Host.await(() -> ShadowToast.shownToastCount() == 1);
        shadowOf(Host.firstWebView(page)).getDownloadListener().onDownloadStart(base() + "/files/gone.txt", "WebView", null, "text/plain", 0);
        Host.await(() -> ShadowToast.shownToastCount() == 2);

        assertEquals("URL出错，请检查能否正常访问到下载URL", ShadowToast.getTextOfLatestToast());
        // Every progress dialog must be closed again after the failures.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        assertFalse(new File(FilePath.path, "transfer/missing.pdf").exists());
        // The attachments folder may hold folders but no file, so a failed link download leaves
        // nothing behind.
        assertTrue(Files.walk(new File(FilePath.path, "attachments").toPath()).allMatch(Files::isDirectory));
        // A normal login afterwards must still succeed, showing that the failed downloads did not
        // tie up the server.
        jq.ajax(base() + "/login", LOGIN, "", false, "onLogin");
        assertEquals("yes", answer("onLogin").get("result").getAsString());
    }

    @Test
    public void downloadExPostsTheEncryptedEnvelopeWithItsHeadersAndOpensTheFile() throws Exception {
        byte[] sheet = serve("plan.xls", 5000);
        File target = new File(FilePath.path, "attachments/plan-copy.xls");

        // Arguments are the encrypt flag "true", one extra header as a key/value JSON array, the
        // target path and the open flag "true". The server must then see the X-Page header.
        jq.downloadEx(base() + "/download", "xmas-json={\"sys\":{\"appcode\":\"lightapp\"},\"biz\":{\"fileName\":\"plan.xls\",\"token\":\"YWJjZA==\"}}",
                "true", "[{\"key\":\"X-Page\",\"value\":\"index\"}]", target.getPath(), "true");

        assertOpened(Host.awaitStarted(), target, "application/vnd.ms-excel", sheet);
        assertEquals("index", server.last().getRequestHeaders().getFirst("X-Page"));

        File plain = new File(FilePath.path, "attachments/plan-raw.xls"); // the envelope as raw JSON, without its key
        jq.downloadEx(base() + "/download", "{\"biz\":{\"fileName\":\"plan.xls\"}}", "false", "", plain.getPath(), "false");
        // With the open flag "false" nothing is started, so the test waits for the file to reach
        // its full length instead.
        Host.await(() -> plain.length() == sheet.length);
    }

    @Test
    public void aNameWithASpaceBeforeAQueryWithASlashIsFetchedByDownloadExAndByALink() throws Exception {
        byte[] sheet = serve("my plan.xls", 900);
        // The space in the name and the slash in the query must change neither the file the server
        // sends nor the name it is saved under.
        String url = base() + "/files/my plan.xls?from=a/b";
        File target = new File(FilePath.path, "attachments/my plan.xls");

        jq.downloadEx(url, "", "false", "", target.getPath(), "true");
        assertOpened(Host.awaitStarted(), target, "application/vnd.ms-excel", sheet);
        // The same URL goes through the WebView's listener, this time with the file name quoted in
        // Content-Disposition.
        shadowOf(Host.firstWebView(page)).getDownloadListener().onDownloadStart(url, "WebView", "attachment; filename=\"my plan.xls\"", "application/octet-stream", 0);

        Intent viewer = Host.awaitStarted();
        // The link download's folder is not fixed by the test, so the saved file is located from
        // the viewer intent's URI.
        assertOpened(viewer, new File(viewer.getData().getPath()), "application/vnd.ms-excel", sheet);
    }

    @Test
    public void aDownloadCutOffMidwayShowsTheErrorAndLeavesNoFileToOpen() throws Exception {
        // A backlog of two lets both downloads connect.
        try (ServerSocket cut = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"))) {
            // answers two requests with 100 of the 5000 bytes it announces, then ends the connection
            new Thread(() -> {
                try {
                    for (int i = 0; i < 2; i++) {
                        Socket socket = cut.accept();
                        BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                        // Reads the request headers up to the blank line before answering.
                        while (!request.readLine().isEmpty()) {
                        }
                        // Content-Length promises 5000 bytes, but only 100 are sent before output
                        // is shut down, so the client sees the body end early.
                        socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 5000\r\n\r\n".getBytes());
                        socket.getOutputStream().write(bytes(100));
                        socket.shutdownOutput();
                        // Drains input until the client closes, so the socket is closed only after
                        // the client has given up.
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
            // downloadEx shows a dialog; the wait is for that dialog to close after the failure.
            Host.await(() -> !dialog.isShowing());

            assertEquals("文件下载失败", ShadowToast.getTextOfLatestToast());
            assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
            // Neither download may leave a partial file, and no viewer may be started for a cut
            // body.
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

        Intent viewer = Host.awaitStarted();
        File saved = new File(viewer.getData().getPath());
        // The saved file sits one folder below attachments, in a folder of its own for the link.
        assertEquals(new File(FilePath.path, "attachments").getPath(), saved.getParentFile().getParent());
        assertOpened(viewer, saved, "text/plain", text);
        assertEquals("manual.txt", saved.getName());

        // a long link keeps its folder name short enough to create
        shadowOf(Host.firstWebView(page)).getDownloadListener().onDownloadStart(url + "0123456789".repeat(40), "WebView", disposition, type, text.length);
        File longLink = new File(Host.awaitStarted().getData().getPath());
        // A link 400 characters longer still yields a folder name of exactly 200 characters, and
        // the file is still saved whole.
        assertEquals(200, longLink.getParentFile().getName().length());
        assertArrayEquals(text, Files.readAllBytes(longLink.toPath()));
        // a file name without quotes is not read; the link's name is used
        shadowOf(Host.firstWebView(page)).getDownloadListener().onDownloadStart(base() + "/files/manual.txt", "WebView", "attachment; filename=manual.txt", type, text.length);
        assertEquals("manual.txt", new File(Host.awaitStarted().getData().getPath()).getName());
    }
}
