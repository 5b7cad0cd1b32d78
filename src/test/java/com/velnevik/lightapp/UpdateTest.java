/*
 * Exercises the update check made on opening the first page, and the downloads behind it, against
 * an XmasServer on port 8080 whose updates folder a test fills with an APK and a page package.
 * startWithUpdateUrl writes an init.xml with a resource version and an update URL, and
 * Host.openFirstPage then triggers the check. The outcome is read from the AlertDialog, the
 * started intents and the files under FilePath.path. ReDownloadTask and JQUpdateHelper are also
 * driven directly. stop removes init.xml and the APK folder so later tests start without them.
 */
package com.velnevik.lightapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.velnevik.baseclass.util.ReDownloadTask;
import com.velnevik.helper.JQUpdateHelper;
import com.velnevik.lightapp.evergrande.LoadingActivity;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/** The app update and the page-package update the first page offers, against the stand-in update server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * Prebuilt update files: the APK the install test expects and the source-1.0.1 page package
     * that updates copies.
     */
    private static final File UPDATES = new File("stubs/updates");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private XmasServer server;

    @Before
    public void start() throws Exception {
        server = new XmasServer(8080, tmp.getRoot());
    }

    @After
    public void stop() {
        // A test may close the server itself and set the field to null.
        if (server != null) {
            server.close();
        }
        new File(FilePath.path, "init.xml").delete();
        JQFileUtils.delete(apk().getParent());
    }

    private static File apk() {
        // The APK lands in a folder named after the package on external storage; stop deletes that
        // whole folder.
        return new File(Environment.getExternalStorageDirectory(), RuntimeEnvironment.getApplication().getPackageName() + "/lightapp.apk");
    }

    /** Starts the program and gives its init.xml the stand-in's updateUrl and the resource version. */
    private static MainActivity startWithUpdateUrl(String resVersion) throws Exception {
        MainActivity page = Host.start(null);
        // The resVersion written here is the local page version the server's package version is
        // compared with.
        Files.write(new File(FilePath.path, "init.xml").toPath(), ("<init><resVersion>" + resVersion + "</resVersion>"
                + "<updateUrl>http://lightapp.example:8080/xmas/update.xml</updateUrl>"
                + "<indexPage type=\"file\">index.xml</indexPage><orientation>1</orientation></init>").getBytes("UTF-8"));
        return page;
    }

    /** The server's folder holding the given APK version and a copy of the stubs' page package under the given version. */
    private File updates(String apkVersion, String sourceVersion) throws Exception {
        File folder = tmp.newFolder("updates");
        // A one-byte APK is enough, since only the version in its name is compared.
        Files.write(new File(folder, "lightapp-" + apkVersion + ".apk").toPath(), new byte[] {1});
        File source = new File(folder, "source-" + sourceVersion);
        source.mkdir();
        // Every file of source-1.0.1 is copied, so only the version in the folder name differs
        // from the prebuilt package.
        for (File file : new File(UPDATES, "source-1.0.1").listFiles()) {
            Files.copy(file.toPath(), new File(source, file.getName()).toPath());
        }
        return folder;
    }

    /** The update dialog (the pages' loading dialogs left aside). */
    private static AlertDialog awaitDialog() {
        final AlertDialog[] shown = new AlertDialog[1];
        Host.await(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // ProgressDialog extends AlertDialog, so it has to be left out explicitly; when
                // several dialogs match, the last one wins.
                if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                    shown[0] = (AlertDialog) dialog;
                }
            }
            return shown[0] != null;
        });
        return shown[0];
    }

    /** Waits until the check of the update XML has ended and its answer reached the page. */
    private static void awaitUpdateCheck() {
        // Polls until no thread's stack has an UpdateParser frame, then idles the main looper so
        // that any answer posted to the page is handled before the asserts.
        Host.await(() -> Thread.getAllStackTraces().values().stream().noneMatch(s -> Arrays.toString(s).contains("UpdateParser")));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newerAppIsDownloadedWithItsProgressAndHandedToTheInstaller() throws Exception {
        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
        IntentFilter apks = new IntentFilter(Intent.ACTION_VIEW);
        apks.addDataType("application/vnd.android.package-archive");
        // Registers an activity that accepts APK views, so the install intent has somewhere to
        // resolve.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(installer);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(installer, apks);
        startWithUpdateUrl("1.0.0");
        MainActivity page = Host.openFirstPage();
        AlertDialog dialog = awaitDialog();
        assertEquals("有新的安装包，是否要更新？", shadowOf(dialog).getMessage());
        assertEquals("取消", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        // Accepting the dialog starts the APK download.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Intent install = Host.awaitStarted();
        byte[] bytes = Files.readAllBytes(new File(UPDATES, "lightapp-3.0.6.apk").toPath());
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The progress dialog ends at the APK's full length, as both maximum and progress.
        assertEquals(bytes.length, progress.getMax());
        assertEquals(bytes.length, progress.getProgress());
        assertArrayEquals(bytes, Files.readAllBytes(apk().toPath()));
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is handed over as a content URI from the file provider with read permission
        // granted, not as a file URI.
        assertEquals("content://com.velnevik.lightapp.evergrande.fileprovider/external/com.velnevik.lightapp.evergrande/lightapp.apk",
                install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void newerPagePackageIsUnpackedOverThePagesAndTheProgramStartsAgainWithThem() throws Exception {
        // The server offers APK 3.0.5, the version the loading screen shows, and pages 1.0.1
        // against init's 1.0.0, so only the pages are newer.
        server.updates = updates("3.0.5", "1.0.1");
        Host.jq(startWithUpdateUrl("1.0.0")).setGlobal("session", "s-123");
        // A file that is not in the package; the listing below shows that the old pages were
        // replaced, not merged.
        Files.write(new File(FilePath.path, "old.html").toPath(), new byte[] {1});
        MainActivity page = Host.openFirstPage();

        // After unpacking, the program finishes the current page and starts again through
        // LoadingActivity.
        Intent launcher = Host.awaitStarted();
        assertTrue(page.isFinishing());
        assertEquals(LoadingActivity.class.getName(), launcher.getComponent().getClassName());
        String[] files = new File(FilePath.path).list();
        Arrays.sort(files);
        // Only the package's files remain, and init.xml is the package's own copy.
        assertEquals(Arrays.asList("home.html", "index.css", "index.js", "index.xml", "init.xml"), Arrays.asList(files));
        assertArrayEquals(Files.readAllBytes(new File(UPDATES, "source-1.0.1/init.xml").toPath()),
                Files.readAllBytes(new File(FilePath.path, "init.xml").toPath()));
        // The downloaded zip is removed from the cache after unpacking.
        assertFalse(new File(FilePath.cachePath, "source.zip").exists());

        MainActivity again = (MainActivity) Host.follow(Host.show(launcher));
        assertTrue(Host.loaded(Host.firstWebView(again)).contains("<p>Pages 1.0.1</p>"));
        assertNull(Host.jq(again).getGlobal("session"));
    }

    @Test
    public void equalOrOlderVersionsOrNoAnswerLeaveTheAppOnItsPage() throws Exception {
        // Pages 1.0.9 must count as older than 1.0.10. This holds only when the parts are compared
        // as numbers, because as text 1.0.10 sorts before 1.0.9.
        server.updates = updates("3.0.5", "1.0.9");
        startWithUpdateUrl("1.0.10");
        MainActivity page = Host.openFirstPage();
        awaitUpdateCheck();
        // The check did reach the server.
        assertEquals("/xmas/update.xml", server.last().getRequestURI().getPath());

        // The second run has no server at all and must also end without a dialog.
        server.close();
        server = null;
        MainActivity unanswered = Host.openFirstPage();
        awaitUpdateCheck();

        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(page.isFinishing() || unanswered.isFinishing());
        assertFalse(new File(FilePath.cachePath, "source.zip").exists());
    }

    @Test
    public void pagePackageDownloadClosesItsDialogAndTellsTheListenerWhenDoneOrFailed() throws Exception {
        MainActivity page = Host.start(null);
        // Any bytes serve as the zip, since only the download is checked.
        byte[] zip = Files.readAllBytes(new File(UPDATES, "lightapp-3.0.6.apk").toPath());
        Files.write(new File(server.files, "source.zip").toPath(), zip);
        final List<String> told = new ArrayList<>();
        ReDownloadTask.JQDownloaderListener listener = new ReDownloadTask.JQDownloaderListener() {
            public void onError(int time) {
                told.add("error " + time);
            }

            public void completeDownload() {
                told.add("done");
            }

            public void cancelDownload() {
                told.add("cancel");
            }
        };
        File target = new File(tmp.getRoot(), "source.zip");
        // One existing and one missing file, downloaded one after the other with the same listener
        // and the same target.
        for (String name : new String[] {"source.zip", "missing.zip"}) {
            ReDownloadTask task = new ReDownloadTask(page);
            task.setDownloaderListener(listener);
            task.download("http://lightapp.example:8080/xmas/download", "xmas-json={\"biz\":{\"fileName\":\"" + name + "\"}}", target.getPath());
            Dialog progress = ShadowDialog.getLatestDialog();
            // Each download shows a progress dialog; the next one starts only after it closes.
            Host.await(() -> !progress.isShowing());
        }

        // The missing file reports onError with 5 and no cancel, and the target still holds the
        // first file's bytes.
        assertEquals(Arrays.asList("done", "error 5"), told);
        assertArrayEquals(zip, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void forcedUpdateCannotBePutOffAndOffersExit() throws Exception {
        // The server marks the update as forced.
        server.forceUpdate = true;
        startWithUpdateUrl("1.0.0");
        Host.openFirstPage();

        AlertDialog dialog = awaitDialog();
        // A forced update dialog cannot be dismissed, and its negative button ends the process
        // instead of putting the update off.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("退出", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        Host.expectProcessEnd(() -> dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick());
    }

    @Test
    public void versionsWithTextAroundThemOrAFourthPartAreCompared() throws Exception {
        server.updates = updates("3.0.5.1", "v1.0.0");
        startWithUpdateUrl("1.0.0");
        Host.openFirstPage();

        assertEquals("有新的安装包，是否要更新？", shadowOf(awaitDialog()).getMessage());
    }

    @Test
    public void aDownloadNamedWithASpaceAndASlashInTheQueryIsSavedUnderItsNameAndACutOneReportsItsError() throws Exception {
        MainActivity page = Host.start(null);
        server.updates = tmp.newFolder("named");
        Files.write(new File(server.updates, "release notes.txt").toPath(), new byte[] {1, 2, 3});
        File folder = apk().getParentFile();
        // The file name has a space and the query a slash; the file must still be saved as release
        // notes.txt in the folder.
        new JQUpdateHelper(page).update("http://lightapp.example:8080/xmas/updates/release notes.txt?from=a/b", folder.getPath(), false, false, null);
        Host.await(() -> "文件下载完成".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(folder, "release notes.txt").toPath()));

        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket client = socket.accept()) {
                    client.getInputStream().read(new byte[4096]);
                    // Announces chunked transfer and sends one 3-byte chunk, then closes without
                    // the final zero-length chunk, so the body ends incomplete.
                    client.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n3\r\nabc\r\n".getBytes("UTF-8"));
                } catch (IOException e) {
                    // the download sees the connection end
                }
            }).start();
            new JQUpdateHelper(page).update("http://127.0.0.1:" + socket.getLocalPort() + "/cut.apk", folder.getPath(), false, false, null);
            Host.await(() -> "文件下载失败".equals(ShadowToast.getTextOfLatestToast()));
        }
        // The failed download leaves no file under its name and closes its dialog.
        assertFalse(new File(folder, "cut.apk").exists());
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    @Test
    public void anInterruptableUpdateStartsOverOnAWholeFileAnswerAndAFailedOneOpensNothing() throws Exception {
        MainActivity page = Host.start(null);
        // External storage is marked as mounted for the interruptable download.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File folder = apk().getParentFile();
        folder.mkdirs();
        byte[] bytes = Files.readAllBytes(new File(UPDATES, "lightapp-3.0.6.apk").toPath());
        // an earlier download stopped after three bytes; the stand-in answers the Range with the whole file
        Files.write(new File(folder, "lightapp-3.0.6.apk.td").toPath(), new byte[] {9, 9, 9});
        // Saved state of the earlier download: the network file name, 3 bytes downloaded and the
        // full content length.
        Properties saved = new Properties();
        saved.put("_KEY_FILENAME_NETWORK", "lightapp-3.0.6.apk");
        saved.put("_KEY_LENGTH_DOWNLOAD", "3");
        saved.put("_KEY_LENGTH_CONTENT", String.valueOf(bytes.length));
        try (FileOutputStream out = new FileOutputStream(new File(folder, "lightapp-3.0.6.apk.td.cfg"))) {
            saved.store(out, null);
        }

        // The interruptable flag is true, so the helper picks up the .td file and its .cfg.
        // Because the server answers with the whole file, the result must be exactly the APK, not
        // the three 9 bytes followed by the file.
        new JQUpdateHelper(page).update("http://lightapp.example:8080/xmas/updates/lightapp-3.0.6.apk", folder.getPath(), true, false, null);
        Dialog progress = ShadowDialog.getLatestDialog();
        Host.await(() -> !progress.isShowing());
        assertArrayEquals(bytes, Files.readAllBytes(new File(folder, "lightapp-3.0.6.apk").toPath()));

        // Drains the started intents so the check below sees only what the failed update starts.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the viewer and the installer the completed download opened
        }
        // lightapp-9.9.9.apk is not on the server, so this update fails and must open nothing.
        new JQUpdateHelper(page).update("http://lightapp.example:8080/xmas/updates/lightapp-9.9.9.apk", folder.getPath(), true, false, null);
        Dialog failing = ShadowDialog.getLatestDialog();
        Host.await(() -> !failing.isShowing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
