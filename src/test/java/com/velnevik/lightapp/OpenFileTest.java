/*
 * Exercises jq.openFile under Robolectric with files written into an "opened" folder under
 * FilePath.path, deleted after each test. An archive is expected to be unpacked beside itself into
 * a folder named without its last suffix and listed in an alert titled with that folder; tapping a
 * row opens it, a nested archive is unpacked and listed in turn, and other files start an
 * ACTION_VIEW intent whose type follows the file ending.
 */
package com.velnevik.lightapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.velnevik.lightapp.common.CustomJavaScript;
import com.velnevik.stubs.Host;
import com.velnevik.util.JQFileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** jq.openFile: the viewer chosen by the file's ending, archives unpacked and listed. */
@RunWith(RobolectricTestRunner.class)
public class OpenFileTest {

    private File folder;
    private CustomJavaScript jq;

    @Before
    public void start() {
        jq = Host.jq(Host.start(null));
        folder = new File(FilePath.path, "opened");
        folder.mkdirs();
    }

    @After
    public void clean() {
        // Deleting the folder with everything unpacked in it keeps one test's archives out of
        // another test's lists.
        JQFileUtils.delete(folder.getPath());
    }

    /** A zip of the given name/content pairs. */
    private static byte[] zip(String... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        // Arguments come as name/content pairs, so the loop steps by two; an odd count reads past
        // the array and throws.
        for (int i = 0; i < entries.length; i += 2) {
            zip.putNextEntry(new ZipEntry(entries[i]));
            // ISO-8859-1 maps each char to one byte and back, so a nested zip passed as a String,
            // as in the first test, keeps its exact bytes.
            zip.write(entries[i + 1].getBytes("ISO-8859-1"));
        }
        zip.close();
        return bytes.toByteArray();
    }

    private File write(String name, byte[] content) throws Exception {
        File file = new File(folder, name);
        Files.write(file.toPath(), content);
        return file;
    }

    /** Waits for the list of an unpacked folder and returns it with the names its rows show. */
    private static AlertDialog awaitList(File target, List<String> rows) {
        // The wait ends only once the showing alert's title equals the target folder path, so an
        // earlier list still on screen does not satisfy it.
        Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && target.getPath().equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        ListView view = list.getListView();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            // Row views are built from the adapter rather than read from ListView children, so
            // every row is read even before the dialog lays them out.
            rows.add(((TextView) view.getAdapter().getView(i, null, view).findViewById(R.id.file_name)).getText().toString());
        }
        return list;
    }

    private static Intent nextStarted() {
        // Each call consumes one started intent from the application's shadow; null means nothing
        // was started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void openFileUnpacksAZipListsItsEntriesAndOpensTheChosenOneOrTheArchiveInside() throws Exception {
        // PACK.ZIP holds readme.txt and INNER.ZIP, which holds plan.pdf; both suffixes are upper
        // case.
        File zip = write("PACK.ZIP", zip("readme.txt", "read me", "INNER.ZIP", new String(zip("plan.pdf", "%PDF"), "ISO-8859-1")));
        jq.openFile(zip.getPath());

        List<String> rows = new ArrayList<>();
        AlertDialog list = awaitList(new File(folder, "PACK"), rows);
        assertEquals(2, rows.size());
        shadowOf(list).clickOnItem(rows.indexOf("INNER.ZIP"));

        List<String> inner = new ArrayList<>();
        // Tapping INNER.ZIP unpacks it into PACK/INNER inside the outer folder, and its single row
        // is plan.pdf, which is then tapped.
        shadowOf(awaitList(new File(folder, "PACK/INNER"), inner)).clickOnItem(0);
        assertEquals(Collections.singletonList("plan.pdf"), inner);

        Intent viewer = nextStarted();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(Uri.fromFile(new File(folder, "PACK/INNER/plan.pdf")), viewer.getData());
        assertEquals("application/pdf", viewer.getType());
        assertEquals("read me", new String(Files.readAllBytes(new File(folder, "PACK/readme.txt").toPath()), "UTF-8"));
    }

    @Test
    public void eachArchiveUnpacksIntoItsNameWithoutTheLastSuffix() throws Exception {
        jq.openFile(write("report.2020.zip", zip("readme.txt", "2020")).getPath());
        awaitList(new File(folder, "report.2020"), new ArrayList<>());
        jq.openFile(write("report.2021.zip", zip("readme.txt", "2021")).getPath());
        awaitList(new File(folder, "report.2021"), new ArrayList<>());
        // Only the last suffix is dropped, so report.2020 and report.2021 stay separate folders
        // and each readme keeps its own text.
        assertEquals("2021", new String(Files.readAllBytes(new File(folder, "report.2021/readme.txt").toPath()), "UTF-8"));

        // The helper of the lightapp tools package, with an upper-case suffix.
        File target = com.velnevik.lightapp.tools.JQOpenCompressHelper.open(write("notes.2021.ZIP", zip("a.txt", "a")));
        // JQOpenCompressHelper.open returns the target folder directly, dropping the upper-case
        // .ZIP suffix the same way.
        assertEquals(new File(folder, "notes.2021"), target);
        assertEquals("a", new String(Files.readAllBytes(new File(target, "a.txt").toPath()), "UTF-8"));
    }

    @Test
    public void entriesThatWouldLeaveTheTargetFolderAreNotUnpacked() throws Exception {
        // Two entries climb out of the target with "..", one directly and one after a docs step;
        // only docs/kept.txt stays inside, so the list shows just docs.
        File zip = write("trap.zip", zip("../escaped.txt", "out", "docs/../../escaped2.txt", "out", "docs/kept.txt", "in"));
        jq.openFile(zip.getPath());

        List<String> rows = new ArrayList<>();
        awaitList(new File(folder, "trap"), rows);
        assertEquals(Collections.singletonList("docs"), rows);
        assertFalse(new File(folder, "escaped.txt").exists());
        assertFalse(new File(folder, "escaped2.txt").exists());
    }

    @Test
    public void theViewerIsChosenByTheFileEnding() throws Exception {
        // Endings are matched regardless of case (photo.JPG), and docx and xlsx map to the same
        // types as doc and xls.
        String[][] kinds = {{"photo.JPG", "image/*"}, {"page.html", "text/html"}, {"app.apk", "application/vnd.android.package-archive"},
                {"song.mp3", "audio/*"}, {"clip.mp4", "video/*"}, {"notes.txt", "text/plain"}, {"book.pdf", "application/pdf"},
                {"letter.docx", "application/msword"}, {"sheet.xlsx", "application/vnd.ms-excel"}, {"talk.ppt", "application/vnd.ms-powerpoint"}};
        for (String[] kind : kinds) {
            jq.openFile(write(kind[0], new byte[] {1}).getPath());
            // The file name is the assertion message, so a failure names the ending that was
            // wrong.
            assertEquals(kind[0], kind[1], nextStarted().getType());
        }

        // An unknown ending starts nothing and shows a toast, and a missing file shows the
        // file-not-exists text instead.
        jq.openFile(write("data.bin", new byte[] {1}).getPath());
        assertNull(nextStarted());
        assertEquals("无法打开，请安装相应的软件！", ShadowToast.getTextOfLatestToast());
        jq.openFile(new File(folder, "missing.pdf").getPath());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.message_file_not_exists), ShadowToast.getTextOfLatestToast());
    }
}
