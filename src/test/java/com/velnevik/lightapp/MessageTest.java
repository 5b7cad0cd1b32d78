/*
 * Drives the message inbox under Robolectric: each test stores messages straight through
 * MessageDao, builds MessageActivity, taps rows to open MessageDetail through Host.show, and
 * checks what the XmasServer on port 8080 recorded (receipts, replies) and which toast or alert
 * appeared. Host.start runs before every test, and afterwards the server is closed and the stored
 * session and any written init.xml are removed.
 */
package com.velnevik.lightapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velnevik.common.JQFrameworkConfig;
import com.velnevik.common.JQObjectStores;
import com.velnevik.lightapp.data.entity.message.MessageEntity;
import com.velnevik.lightapp.db.MessageDao;
import com.velnevik.stubs.Host;
import com.velnevik.stubs.XmasServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The message inbox: the list, the message screen, and the receipt and reply the stand-in xmas server records. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private XmasServer server;

    @Before
    public void start() throws Exception {
        server = new XmasServer(8080, tmp.getRoot());
        Host.start(null);
    }

    @After
    public void stop() {
        server.close();
        // Removing the sessionId object and the init.xml written by the error test keeps its
        // expired session from reaching the other tests.
        JQObjectStores.getInst().removeObject("sessionId");
        new File(FilePath.path, "init.xml").delete();
    }

    /** A message as the push receiver would store it. */
    private static void put(String title, String content, String type, String messageId, int isRead) {
        MessageEntity message = new MessageEntity();
        message.mtitle = title;
        message.mcontent = content;
        message.mtype = type;
        message.mmessageID = messageId;
        message.isRead = isRead;
        // A new DAO per call is closed right after the insert, so no database handle stays open
        // between steps.
        MessageDao dao = new MessageDao(RuntimeEnvironment.getApplication());
        dao.insertMessageInfo(message);
        dao.close();
    }

    private static List<String> titles(MessageActivity inbox) {
        // Pending main-looper tasks run first so the list has built its rows; only rows that exist
        // as children are read, which covers the few messages used here.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) inbox.findViewById(R.id.message_lv_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.message_tv_title)).getText().toString());
        }
        return titles;
    }

    /** Taps the row with that title and shows the message screen it starts. */
    private static MessageDetail open(MessageActivity inbox, String title) {
        int row = titles(inbox).indexOf(title);
        ListView list = (ListView) inbox.findViewById(R.id.message_lv_list);
        // The row index is passed as both position and id.
        list.performItemClick(list.getChildAt(row), row, row);
        // The activity the tap started is taken from the inbox's shadow and brought up by
        // Host.show, which returns it.
        return (MessageDetail) Host.show(shadowOf(inbox).getNextStartedActivity());
    }

    private static String text(MessageDetail screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Waits for an alert that is not the waiting dialog and returns its message. */
    private static String alert() {
        // ProgressDialog extends AlertDialog, so while a request runs the waiting dialog would
        // otherwise count as the latest alert.
        Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void listShowsTheUnreadMessagesNewestFirst() {
        // Old notice is stored already read (isRead 1), so only the two unread ones may appear,
        // with the later-stored Holiday first.
        put("Old notice", "done", "1", "m0", 1);
        put("Meeting", "At ten", "1", "m1", 0);
        put("Holiday", "Friday off", "1", "m2", 0);

        MessageActivity inbox = Robolectric.buildActivity(MessageActivity.class).setup().get();

        assertEquals(Arrays.asList("Holiday", "Meeting"), titles(inbox));
    }

    @Test
    public void tappingAMessageShowsItAndTakesItOffTheList() {
        put("Meeting", "At ten", "1", "m1", 0);
        put("Holiday", "Friday off", "1", "m2", 0);
        ActivityController<MessageActivity> inbox = Robolectric.buildActivity(MessageActivity.class).setup();

        MessageDetail screen = open(inbox.get(), "Meeting");

        assertEquals("Meeting", text(screen, R.id.message_detail_tv_title));
        assertEquals("At ten", text(screen, R.id.message_detail_tv_content));
        // Pausing and resuming makes the inbox reload, and the opened message, now read, is gone
        // from it.
        inbox.pause().resume();
        assertEquals(Arrays.asList("Holiday"), titles(inbox.get()));
    }

    @Test
    public void readingAType2MessageSendsItsReadReceipt() {
        put("Survey", "Please read", "2", "m2", 0);

        open(Robolectric.buildActivity(MessageActivity.class).setup().get(), "Survey");

        // Opening a type 2 message sends a receipt, which the server records under the message id
        // with an empty string as its value.
        Host.await(() -> server.receipts.containsKey("m2"));
        assertEquals("", server.receipts.get("m2"));
    }

    @Test
    public void theReplyToAType3MessageReachesTheServer() {
        put("Dinner", "Who comes?", "3", "m3", 0);
        MessageDetail screen = open(Robolectric.buildActivity(MessageActivity.class).setup().get(), "Dinner");

        ((EditText) screen.findViewById(R.id.message_et_comment)).setText("Count me in");
        screen.findViewById(R.id.message_btn_ok).performClick();

        // The screen finishes itself once the reply is sent, so waiting for that means the request
        // has completed.
        Host.await(screen::isFinishing);
        assertEquals("Count me in", server.replies.get("m3"));
        assertEquals("发送表评论成功！！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void errorAnswersAreShownAndAnUnknownSessionAsksToLogIn() throws Exception {
        // A message with no id gets the error text "no message id given" back, which the app shows
        // in an alert.
        put("No id", "from the system", "2", null, 0);
        MessageActivity inbox = Robolectric.buildActivity(MessageActivity.class).setup().get();
        open(inbox, "No id");
        assertEquals("no message id given", alert());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // a session that init.xml hands over as a private parameter, unknown to the server
        String init = new String(Files.readAllBytes(new File("src/main/assets/init.xml").toPath()), StandardCharsets.UTF_8);
        // The bundled init.xml is written to FilePath.path with an added private sessionId;
        // Host.openFirstPage then takes that session into use for the next request.
        Files.write(new File(FilePath.path, "init.xml").toPath(), init.replace("</init>",
                "<privateParameter><sessionId>expired</sessionId></privateParameter></init>").getBytes(StandardCharsets.UTF_8));
        Host.openFirstPage();
        put("Survey", "Please read", "2", "m2", 0);
        open(Robolectric.buildActivity(MessageActivity.class).setup().get(), "Survey");

        // The server does not know that session, so the app shows the session-not-found text and
        // no receipt is recorded.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.session_notfound_name), alert());
        assertTrue(server.receipts.isEmpty());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // a path the server does not know, which it answers with its own 404 page, not JSON
        String config = new String(Files.readAllBytes(new File("src/main/assets/config.xml").toPath()), StandardCharsets.UTF_8);
        // Reloading the config with /xmas replaced by /elsewhere sends the next request to a path
        // the server answers with a non-JSON 404 page, reported as an invalid data format.
        JQFrameworkConfig.getInst(new ByteArrayInputStream(config.replace("\"/xmas\"", "\"/elsewhere\"").getBytes(StandardCharsets.UTF_8)));
        put("Notice", "Read me", "2", "m4", 0);
        open(Robolectric.buildActivity(MessageActivity.class).setup().get(), "Notice");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.resp_data_format_invalid), alert());
    }

    @Test
    public void onlyType2SendsOnOpeningAndType3OnlyAWrittenReply() {
        put("Notice", "Read me", "1", "m1", 0);
        put("Dinner", "Who comes?", "3", "m3", 0);
        MessageActivity inbox = Robolectric.buildActivity(MessageActivity.class).setup().get();
        // The latest dialog before any tap is kept; a request started by either message would show
        // its waiting dialog and replace it.
        Dialog before = ShadowDialog.getLatestDialog();

        open(inbox, "Notice");
        MessageDetail dinner = open(inbox, "Dinner");
        dinner.findViewById(R.id.message_btn_ok).performClick();

        // An empty comment is refused with a toast before any request is made.
        assertEquals("评论不能为空", ShadowToast.getTextOfLatestToast());
        // a request shows the waiting dialog as it starts: none did
        assertSame(before, ShadowDialog.getLatestDialog());
        // A null last() shows the server received no request at all.
        assertNull(server.last());
    }
}
