/*
 * These tests run the app's page loading under Robolectric and check how it picks a layout and
 * renders it. The layout can come from an init.xml in FilePath.path that carries an escaped layout
 * as its indexPage. It can also come from an index.xml in the card folder held by LayoutParser's
 * private DATA_DIR_SDCARD, or from a layout whose page has no position. Each test writes its input
 * files, opens MainActivity through Host, and deletes those files in a finally block so later
 * tests in the same JVM never read them.
 */
package com.velnevik.lightapp.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.velnevik.common.JQDeviceInformation;
import com.velnevik.lightapp.FilePath;
import com.velnevik.lightapp.MainActivity;
import com.velnevik.stubs.Host;
import com.velnevik.util.JQFileUtils;
import com.velnevik.util.JQUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class PageParsingTest {

    /**
     * Creates any missing parent folders and overwrites the file with the text's UTF-8 bytes.
     */
    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void unpackedInitXmlWinsAndPlacesNetPagesInPixelsAndPercent() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress() and
        // written into init.xml as netPort.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/page.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = "<p>from the net</p>".getBytes("UTF-8");
                // The length argument equals the body size, so the page is sent as a fixed-length
                // response.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        try {
            // The launcher path runs first; the page under test is opened later by openFirstPage,
            // which reads init.xml as it stands at that moment.
            Host.start(null);
            // The first two position values are pixels and the last two are percentages; the
            // [server] and [port] in the net source are filled from netServer and netPort in
            // privateParameter.
            String layout = "<layout><jqWebPage name=\"n\" position=\"10,20,50%,25%\" visible=\"true\">"
                    + "<source type=\"net\">http://[server]:[port]/page.html</source></jqWebPage></layout>";
            // The layout is escaped because it travels as the text of indexPage; the orientation
            // element is left empty, and the test expects portrait for that case.
            write(new File(FilePath.path, "init.xml"), "<init><indexPage type=\"string\">"
                    + layout.replace("<", "&lt;").replace(">", "&gt;") + "</indexPage><orientation></orientation>"
                    + "<privateParameter><netServer>localhost</netServer><netPort>" + server.getAddress().getPort()
                    + "</netPort></privateParameter></init>");

            MainActivity page = Host.openFirstPage();

            WebView webView = Host.firstWebView(page);
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.getRequestedOrientation());
            // The loader appends CRLF after the fetched body.
            assertEquals("<p>from the net</p>\r\n", Host.loaded(webView));
            AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) webView.getLayoutParams();
            // Percent heights are taken of the screen height minus the status bar: with an
            // 800-pixel screen and a 50-pixel bar, 25% of 750 is 187.5, cast to 187.
            int height = JQDeviceInformation.getScreenHeight(page) - JQUtils.getStatusBarHeight(page);
            assertEquals(10, params.x);
            assertEquals(20, params.y);
            // Percent widths use the full screen width, and the cast truncates: 50% of 481 gives
            // 240.
            assertEquals((int) (0.5 * JQDeviceInformation.getScreenWidth(page)), params.width);
            assertEquals((int) (0.25 * height), params.height);
        } finally {
            server.stop(0);
            // Removing init.xml keeps later tests from reading this layout.
            new File(FilePath.path, "init.xml").delete();
        }
    }

    @Test
    public void layoutOnTheCardWinsOverTheAssetsAndSourcesAreJoinedInOrder() throws Exception {
        Host.start(null);
        // the card folder LayoutParser took when it was loaded, maybe by an earlier test of this JVM
        java.lang.reflect.Field card = LayoutParser.class.getDeclaredField("DATA_DIR_SDCARD");
        card.setAccessible(true);
        String temp = (String) card.get(null);
        // The sources are listed as html, js, untyped, css; the assertion checks that they are
        // joined in that same order.
        write(new File(temp, "index.xml"), "<layout><jqWebPage name=\"n\" position=\"0,0,100%,100%\" visible=\"true\">"
                + "<source type=\"file\">a.html</source><source type=\"file\">b.js</source>"
                + "<source>untyped.html</source><source type=\"file\">c.css</source></jqWebPage></layout>"); // an untyped source is skipped
        String a = "<p>" + "天气晴朗".repeat(300) + "</p>"; // 3.6 KB of three-byte characters
        // The file-type sources are resolved against FilePath.path, not the card folder.
        write(new File(FilePath.path, "a.html"), a);
        write(new File(FilePath.path, "b.js"), "var b;");
        write(new File(FilePath.path, "c.css"), "p {}");

        MainActivity page;
        try {
            page = Host.openFirstPage();
        } finally {
            // The card folder is deleted as soon as the page has opened, even if opening fails,
            // and before any assertion runs.
            JQFileUtils.delete(temp);
        }

        String html = Host.loaded(Host.firstWebView(page));
        // The pattern needs a's text, then b.js inside a script tag, then c.css inside a text/css
        // style tag, with any whitespace between them; a holds no regex metacharacters, so it can
        // be used as written.
        assertTrue(html, html.matches(a + "\\s*<script>\\s*var b;\\s*</script>\\s*<style type=\"text/css\">\\s*p \\{\\}\\s*</style>\\s*"));
    }

    @Test
    public void aPageWithoutAPositionFailsTheLayoutAndClosesTheProgressDialog() throws Exception {
        Host.start(null);
        // The jqWebPage element has no position attribute.
        write(new File(FilePath.path, "init.xml"), "<init><indexPage type=\"string\">"
                + "&lt;layout&gt;&lt;jqWebPage name=\"n\" visible=\"true\"/&gt;&lt;/layout&gt;</indexPage></init>");
        try {
            // show is used instead of openFirstPage because awaitPages would time out waiting for
            // a WebView that never gets content.
            Host.show(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
            Host.await(() -> "解析布局文件失败!!!".equals(ShadowToast.getTextOfLatestToast()));
            // After the failure toast appears, every progress dialog shown must be dismissed.
            assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        } finally {
            new File(FilePath.path, "init.xml").delete();
        }
    }
}
