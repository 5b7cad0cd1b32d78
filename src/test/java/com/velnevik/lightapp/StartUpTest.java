/*
 * Drives start-up and the JavaScript bridge through Robolectric. LoadingActivity is built first
 * and Host follows it to MainActivity; later tests get a page from Host.start and its
 * CustomJavaScript bridge from Host.jq. The tests check the unpacked pages and the installed
 * database, the script the back key sends, restart and exit through the bridge, the globals and
 * data the bridge keeps, and the background it sets from a file under FilePath.path.
 */
package com.velnevik.lightapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.velnevik.lightapp.common.CustomJavaScript;
import com.velnevik.lightapp.evergrande.LoadingActivity;
import com.velnevik.lightapp.frame.LightApplication;
import com.velnevik.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @Test
    public void firstStartUnpacksThePagesInstallsTheDatabaseAndShowsTheIndexPage() {
        // setup() runs the activity through create, start and resume, so the unpacking and the
        // database install that the assertions check must be finished by the time it returns.
        Activity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        assertEquals("版本:3.0.5", ((TextView) loading.findViewById(R.id.loading_version_tv)).getText().toString());
        assertTrue(new File(FilePath.path, "index.html").exists());
        assertTrue(loading.getDatabasePath("appstore.db").exists());

        // Host.follow is given the loading activity and its result is cast to MainActivity, so the
        // loading screen must hand over to that page.
        MainActivity page = (MainActivity) Host.follow(loading);
        String html = Host.loaded(Host.firstWebView(page));
        assertTrue(html.startsWith("<!DOCTYPE html>"));
        // The loaded HTML must carry its script and stylesheet text inline, not only references to
        // other files.
        assertTrue(html.contains("<script>\n// What the Java side calls on the page."));
        assertTrue(html.contains("<style type=\"text/css\">\nbody {"));
        assertTrue(Host.bridge(Host.firstWebView(page)) instanceof CustomJavaScript);
    }

    @Test
    public void backKeyAsksThePage() {
        MainActivity page = Host.start(null);
        // The back key is passed to the page: the test expects the page's jqOnBackKey function to
        // be called through a javascript: URL.
        page.onBackPressed();
        assertEquals("javascript:jqOnBackKey()", Host.lastScript(Host.firstWebView(page)));
    }

    @Test
    public void restartFinishesThePagesAndStartsFromTheLauncher() {
        MainActivity page = Host.start(null);
        CustomJavaScript jq = Host.jq(page);
        // A global set before restart lets the test prove afterwards that the restarted bridge
        // starts without it.
        jq.setGlobal("session", "s-123");
        jq.restart();
        assertTrue(page.isFinishing());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), next.getComponent().getClassName());
        // The started launcher intent is shown and followed to the next MainActivity, whose bridge
        // must no longer hold the session global.
        MainActivity again = (MainActivity) Host.follow(Host.show(next));
        assertNull(Host.jq(again).getGlobal("session"));
    }

    @Test
    public void exitFinishesEveryPageAndEndsTheProcess() {
        MainActivity page = Host.start(null);
        // exit() is expected to end the process, so it runs inside Host.expectProcessEnd;
        // afterwards the application's activity stack must be empty.
        Host.expectProcessEnd(() -> Host.jq(page).exit());
        assertTrue(page.isFinishing());
        assertTrue(LightApplication.getInst().activityStacks.isEmpty());
    }

    @Test
    public void bridgeKeepsGlobalValuesAndData() {
        MainActivity page = Host.start(null);
        CustomJavaScript jq = Host.jq(page);
        jq.setGlobal("token", "t1");
        jq.saveData("city", "101010100");
        assertEquals("t1", jq.getGlobal("token"));
        assertEquals("101010100", jq.getData("city"));
    }

    @Test
    public void backgroundIsShownAndItsNameKept() throws Exception {
        MainActivity page = Host.start(null);
        FileOutputStream out = new FileOutputStream(new File(FilePath.path, "bg.png"));
        // The bytes of the app's own drawable are copied so that the background file is a
        // decodable image.
        out.write(java.nio.file.Files.readAllBytes(new File("src/main/res/drawable/home_bg.png").toPath()));
        out.close();
        CustomJavaScript jq = Host.jq(page);

        jq.setBackGround("bg.png");

        assertNotNull(page.contentPage.getBackground());
        assertEquals("bg.png", jq.getBgName());
    }
}
