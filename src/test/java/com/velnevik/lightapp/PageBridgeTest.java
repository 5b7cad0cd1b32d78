/*
 * Robolectric tests that drive the page bridge, reached through Host.jq on a started MainActivity,
 * and check the Android side of each job. They cover which pages open and which finish, dialogs
 * whose confirm runs a javascript callback in the page's first WebView, intents for the camera,
 * dialler, SMS and mail, and erasure of stored data and files. Each test starts its own page with
 * Host.start(null). The helpers open named pages in a chain, read recorded intents, confirm
 * dialogs and create files. Dialog callbacks are read only after confirm has idled the main
 * looper.
 */
package com.velnevik.lightapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TimePicker;

import com.velnevik.lightapp.frame.LightApplication;
import com.velnevik.lightapp.service.WeatherService;
import com.velnevik.lightapp.ui.wheelview.WheelView;
import com.velnevik.stubs.Host;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The jobs a page runs through the jq bridge: pages, dialogs, camera, call/SMS/mail, wipe, delete. */
@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest {

    /**
     * Opens the page named name from `from` with an empty parameter string and the flag false,
     * then follows the started intent to the new activity. Chained calls such as open(open(root,
     * "a"), "b") therefore build the stack root, a, b in that order.
     */
    private static MainActivity open(MainActivity from, String name) {
        Host.jq(from).openPage("file", "index.xml", "", name, false);
        return (MainActivity) Host.follow(from);
    }

    /**
     * Each call takes one intent off the application's record of started activities, so successive
     * calls return successive intents and null once none are left.
     */
    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Clicking the positive button alone is not enough. Idling the main looper lets any work the
     * click posts run before the test reads the page's last script.
     */
    private static void confirm(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Parent folders are made first. The assertion fails the test if the file already existed, so
     * a leftover file cannot make a later "was deleted" check pass by accident.
     */
    private static File touch(File file) throws Exception {
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        return file;
    }

    // pages

    @Test
    public void openPageShowsTheLayoutWithItsParametersSlideAndDialogTheme() {
        MainActivity first = Host.start(null);
        // The seven-argument form passes the JSON parameters, "bottom" and true. The assertions
        // expect the bottom slide-in animation on the opener, a floating window on the new page,
        // and the opener left running.
        Host.jq(first).openPage("file", "index.xml", "{\"id\":7}", "detail", false, "bottom", true);
        assertEquals(R.anim.slide_in_bottom, shadowOf(first).getPendingTransitionEnterAnimationResourceId());

        MainActivity page = (MainActivity) Host.follow(first);
        // The new page's WebView must have loaded index.xml, whose content holds this heading.
        assertTrue(Host.loaded(Host.firstWebView(page)).contains("<h1>LightApp</h1>"));
        assertEquals("{\"id\":7}", Host.jq(page).getParameter());
        assertTrue(page.getWindow().isFloating());
        assertFalse(first.isFinishing());
    }

    @Test
    public void goBackClosesAsManyPagesAsAsked() {
        MainActivity root = Host.start(null);
        MainActivity a = open(root, "a");
        MainActivity b = open(a, "b");
        MainActivity c = open(b, "c");

        // goBack(2) from c finishes c and b only, counting from the calling page downward.
        Host.jq(c).goBack(2);
        assertTrue(c.isFinishing() && b.isFinishing());
        assertFalse(a.isFinishing());

        // Without a count, goBack closes just the calling page.
        Host.jq(a).goBack();
        assertTrue(a.isFinishing());
        assertFalse(root.isFinishing());
    }

    @Test
    public void eachPageIsListedOnceUnderItsNameForGoBackToRemovePageBetweenAndRemoveAllPage() {
        MainActivity root = Host.start(null);
        MainActivity a = open(root, "a");
        MainActivity b = open(a, "b");
        MainActivity c = open(b, "c");
        MainActivity d = open(c, "d");
        // activityStacks is the application's live list of pages. Only the part from root onward
        // is compared, in opening order.
        List<Activity> pages = LightApplication.getInst().activityStacks;
        assertEquals(Arrays.asList(root, a, b, c, d), pages.subList(pages.indexOf(root), pages.size()));

        // Pages strictly between a and d are finished and removed from the list, while both named
        // ends stay.
        assertTrue(Host.jq(d).removePageBetween("a", "d"));
        assertTrue(b.isFinishing() && c.isFinishing());
        assertEquals(Arrays.asList(root, a, d), pages.subList(pages.indexOf(root), pages.size()));

        // Every page above the one named "root" is finished, here a and d, which leaves root last
        // in the list.
        Host.jq(d).goBackTo("root");
        assertTrue(a.isFinishing() && d.isFinishing());
        assertFalse(root.isFinishing());
        assertEquals(root, pages.get(pages.size() - 1));

        MainActivity e = open(root, "e");
        MainActivity f = open(e, "f");
        MainActivity g = open(f, "g");
        // Called from g, this finishes every other listed page, root included, so the list holds
        // only the caller.
        Host.jq(g).removeAllPage();
        assertTrue(root.isFinishing() && e.isFinishing() && f.isFinishing());
        assertEquals(Arrays.asList(g), pages);
    }

    // dialogs

    @Test
    public void selectDialogCallsBackWithTheChosenIndex() {
        MainActivity page = Host.start(null);
        // The flag false selects a single-choice list. Confirming reports the chosen index, not
        // its label, so picking "blue" gives onPick(2).
        Host.jq(page).openSelectDialog(new String[]{"red", "green", "blue"}, false, "onPick");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(2);
        confirm(dialog);
        assertEquals("javascript:onPick(2)", Host.lastScript(Host.firstWebView(page)));
    }

    @Test
    public void multiChoiceCallsBackWithTheCheckedIndexesInTheOrderChecked() {
        MainActivity page = Host.start(null);
        Host.jq(page).openSelectDialog(new String[]{"red", "green", "blue"}, true, "onPick");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The clicks check 2, check 0, check 1, then uncheck 0. The remaining checked indexes, in
        // the order they were first checked, are 2 and 1, written like a List's toString as [2,
        // 1].
        shadowOf(dialog).clickOnItem(2);
        shadowOf(dialog).clickOnItem(0);
        shadowOf(dialog).clickOnItem(1);
        shadowOf(dialog).clickOnItem(0);
        confirm(dialog);
        assertEquals("javascript:onPick([2, 1])", Host.lastScript(Host.firstWebView(page)));
    }

    @Test
    public void dateDialogCallsBackWithTheDateTurnedOnItsWheelsInThePagesFormat() {
        MainActivity page = Host.start(null);
        // The date is parsed with the page's own pattern. Turning the year wheel from 2024 to 2025
        // leaves 29 February invalid, so the day falls back to 28. The result comes back formatted
        // with the same pattern as "28.02.2025".
        Host.jq(page).openDateDialog("29.02.2024", "dd.MM.yyyy", "onDate");
        Dialog dialog = ShadowDialog.getLatestDialog();
        WheelView year = (WheelView) dialog.findViewById(R.id.year);
        year.setCurrentItem(year.getCurrentItem() + 1);
        dialog.findViewById(R.id.btn_datetime_sure).performClick();
        assertEquals("javascript:onDate(\"28.02.2025\")", Host.lastScript(Host.firstWebView(page)));
    }

    @Test
    public void timeDialogCallsBackWithTheTimeSetInThePagesFormat() {
        MainActivity page = Host.start(null);
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // "8:30 AM" read with "h:mm a" sets the picker's hour to 8. After 21:05 is set, formatting
        // back with the same pattern gives "9:05 PM", in 12-hour form with no leading zero on the
        // hour.
        Host.jq(page).openTimeDialog("8:30 AM", "h:mm a", "onTime");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TimePicker picker = (TimePicker) shadowOf(dialog).getView();
        assertEquals(8, picker.getHour());
        picker.setHour(21);
        picker.setMinute(5);
        confirm(dialog);
        assertEquals("javascript:onTime(\"9:05 PM\")", Host.lastScript(Host.firstWebView(page)));
    }

    // camera, call, SMS, mail

    /** The device's media provider as the camera job meets it: Android hands it the photo file
     *  (scan_file) and gives the camera app the content Uri it answers for that file. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Paths in the order call received them. A path's position in this list is the last
         * segment of the Uri handed back for it, which lets the test map the camera's output Uri
         * back to a file.
         */
        final List<String> files = new ArrayList<String>();

        @Override
        public Bundle call(String method, String path, Bundle extras) {
            files.add(path);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + (files.size() - 1)));
            return out;
        }

        @Override
        public boolean onCreate() {
            // Returning true lets the provider be created for the test.
            return true;
        }

        /**
         * The other operations return null or zero, and only call records anything.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void cameraTakesAPhotoIntoTheFileAndCallsBackWithItsPath() throws Exception {
        // Registered under the authority "media", so resolver calls to that authority reach this
        // instance, which the test keeps in order to read its recorded files.
        MediaProvider media = Robolectric.buildContentProvider(MediaProvider.class).create("media").get();
        MainActivity page = Host.start(null);
        File photo = new File(FilePath.path, "photos/p1.jpg");
        Host.jq(page).openCamera(photo.getParent(), "p1.jpg", "onPhoto");

        // The capture request is started for a result from the page itself.
        ShadowActivity.IntentForResult request = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        // Exactly one path reached the provider before the camera request, and it is the photo's
        // full path.
        assertEquals(Arrays.asList(photo.getPath()), media.files);
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Plays the camera app. It turns the EXTRA_OUTPUT Uri's last segment ("0") back into the
        // recorded path and writes two bytes there.
        FileOutputStream camera = new FileOutputStream(media.files.get(Integer.parseInt(output.getLastPathSegment())));
        camera.write(new byte[]{(byte) 0xFF, (byte) 0xD8});
        camera.close();
        // The result intent is empty, so the page can only know the photo from the file it named
        // itself.
        shadowOf(page).receiveResult(request.intent, Activity.RESULT_OK, new Intent());

        // The two bytes written through the Uri's path are found at the photo's own path.
        assertEquals(2, photo.length());
        assertEquals("javascript:onPhoto(\"" + photo + "\")", Host.lastScript(Host.firstWebView(page)));
    }

    @Test
    public void callOpensTheDiallerWithTheNumber() {
        Host.jq(Host.start(null)).doCall("10086");
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
    }

    @Test
    public void smsOpensMessagingWithTheNumbersAndText() {
        Host.jq(Host.start(null)).openSMS(new String[]{"10086", "10010"}, "hello");
        Intent sms = started();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The numbers are joined with ";" after smsto:, and the text travels in the "sms_body"
        // extra.
        assertEquals("smsto:10086;10010", sms.getDataString());
        assertEquals("hello", sms.getStringExtra("sms_body"));
    }

    @Test
    public void mailOpensTheComposerWithWhatThePageGave() {
        // The arguments are, in order, to, cc, bcc, subject and text, as the assertions below map
        // them onto the mail intent's extras.
        Host.jq(Host.start(null)).openMail(new String[]{"a@x.cn"}, new String[]{"c@x.cn"}, new String[]{"b@x.cn"}, "Hi", "Text");
        Intent mail = started();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"a@x.cn"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[]{"c@x.cn"}, mail.getStringArrayExtra(Intent.EXTRA_CC));
        assertArrayEquals(new String[]{"b@x.cn"}, mail.getStringArrayExtra(Intent.EXTRA_BCC));
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Text", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    // clearing, wiping, deleting

    @Test
    public void erasureClearsTheDataAndAttachmentsAndStopsTheWeatherService() throws Exception {
        MainActivity page = Host.start(null);
        Application app = RuntimeEnvironment.getApplication();
        File attachment = touch(new File(Host.jq(page).getAttachmentPath(), "mail/a.pdf"));
        // The database must exist beforehand, so its absence afterwards is the erasure's doing.
        assertTrue(app.getDatabasePath("appstore.db").exists());
        Host.jq(page).saveData("lastCity", "Harbin");
        Host.jq(page).setGlobal("token", "t-5521");

        assertTrue(Host.jq(page).erasureData());
        // Storing a value still works after erasure. The value saved before it, and the global,
        // are gone.
        Host.jq(page).saveData("city", "101010100");
        assertNull(Host.jq(page).getData("lastCity"));
        assertNull(Host.jq(page).getGlobal("token"));

        assertFalse(attachment.getParentFile().getParentFile().exists());
        assertFalse(app.getDatabasePath("appstore.db").exists());
        // Erasure also stops WeatherService, seen as the next stop the application recorded.
        assertEquals(WeatherService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void deviceErasureIsBroadcastAndTheReceiverClearsAndEndsTheProcess() throws Exception {
        MainActivity page = Host.start(null);
        File attachment = touch(new File(Host.jq(page).getAttachmentPath(), "a.pdf"));
        // expectProcessEnd runs the confirm and expects it to end the process. Afterwards the
        // attachment is gone, the page is finishing and no page remains listed.
        Host.expectProcessEnd(() -> Host.jq(page).deviceErasureConfirm());
        assertFalse(attachment.exists());
        assertTrue(page.isFinishing());
        assertTrue(LightApplication.getInst().activityStacks.isEmpty());
    }

    @Test
    public void deleteLocalFolderRemovesItWithAllItHolds() throws Exception {
        MainActivity page = Host.start(null);
        File folder = new File(FilePath.path, "downloads");
        touch(new File(folder, "a.txt"));
        touch(new File(folder, "sub/b.txt"));

        // The folder is removed with its nested sub folder.
        Host.jq(page).deleteLocalFolder(folder.getPath());

        assertFalse(folder.exists());
        // A file beside the folder in FilePath.path survives, so only the named folder is deleted.
        assertTrue(new File(FilePath.path, "index.html").exists());
    }
}
