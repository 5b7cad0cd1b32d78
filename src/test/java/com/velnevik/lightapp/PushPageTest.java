package com.velnevik.lightapp;

import static com.velnevik.mpc2.service.PushFixture.ACTION;
import static com.velnevik.mpc2.service.PushFixture.PKG;
import static com.velnevik.mpc2.service.PushFixture.notifications;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.velnevik.mpc2.service.MessagePushService;
import com.velnevik.mpc2.service.PushFixture;
import com.velnevik.stubs.Host;
import com.velnevik.stubs.PushServer;

import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push jobs through the page: token and unregister by jq, pushes in front and from a notification. */
@RunWith(RobolectricTestRunner.class)
public class PushPageTest {
    /**
     * Created in setUp and closed in tearDown, so no service or connection outlives a test.
     */
    private PushFixture fixture;
    private Application app;

    @Before
    public void setUp() throws Exception {
        fixture = new PushFixture();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        fixture.close();
    }

    @Test
    public void pageGetsItsTokensAndUnregisters() {
        MainActivity page = Host.start(null);
        // connect runs before register, so a bind with ACTION is answered by the fixture's binder.
        String token = connect();
        SharedPreferences mpc2 = app.getSharedPreferences("mpc2", Context.MODE_PRIVATE);

        // The callback carries 'true', the package and the token, each in single quotes.
        assertEquals("javascript:onToken('true','" + PKG + "','" + token + "')", register(page));
        assertTrue(mpc2.getBoolean(PKG, false));
        // Registration is kept as a flag under PKG in the "mpc2" preferences, and the server maps
        // the stored deviceCode to the same token.
        assertEquals(token, PushServer.token("android", mpc2.getString("deviceCode", null)));

        Host.jq(page).unRegister();
        // Unregistering completes asynchronously. The default true means a missing key keeps the
        // wait going, so only an explicit false ends it.
        Host.await(() -> !mpc2.getBoolean(PKG, true));
    }

    @Test
    public void pushWithTheAppInFrontGoesToTheFirstPage() throws Exception {
        MainActivity page = Host.start(null);
        String token = connect();
        register(page);
        // The page's own MainActivity is the top activity, so the app counts as in front.
        inFront(new ComponentName(page, MainActivity.class));

        fixture.push(token, "{\"note\":\"Meeting\"}");

        WebView web = Host.firstWebView(page);
        Host.await(() -> Host.lastScript(web).startsWith("javascript:onJQMessage("));
        assertOnJQMessage(Host.lastScript(web), "{\"note\":\"Meeting\"}");
        // A push delivered to the page in front posts no notification.
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void pushWithTheAppInTheBackgroundIsANotificationThatOpensTheMessage() throws Exception {
        MainActivity page = Host.start(null);
        String token = connect();
        register(page);
        // Another app's activity on top puts this app in the background.
        inFront(new ComponentName("com.android.launcher", "com.android.launcher.Launcher"));

        String seq = fixture.push(token, "{\"note\":\"Meeting\",\"message\":\"at ten\"}");

        Host.await(() -> !notifications().isEmpty());
        // The server must have recorded the acknowledgement "token:seq" for exactly this push.
        Host.await(() -> fixture.admin("ACKS").contains(token + ":" + seq));
        Notification notification = notifications().get(0);
        // The content's note becomes the title and its message the text.
        assertEquals("Meeting", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("at ten", notification.extras.getString(Notification.EXTRA_TEXT));
        // The page's last script is still the token callback, so the push did not reach the page
        // in the background.
        assertTrue(Host.lastScript(Host.firstWebView(page)).startsWith("javascript:onToken("));

        notification.contentIntent.send(); // the tap
        Intent tap = shadowOf(app).getNextStartedActivity();
        // The tap first opens PKG's LoadingActivity, and Host.follow goes on to the MainActivity
        // it starts.
        assertEquals(PKG + ".LoadingActivity", tap.getComponent().getClassName());
        MainActivity opened = (MainActivity) Host.follow(Host.show(tap));
        WebView web = Host.firstWebView(opened);
        Thread.sleep(1500); // the message waits a second, then reaches the page on the main thread, held here
        // While the test sleeps, the delayed delivery cannot reach the page, so the callback must
        // not be there yet. The await below gives it the chance to run.
        assertFalse(String.valueOf(Host.lastScript(web)).startsWith("javascript:onJQMessage("));
        Host.await(() -> String.valueOf(Host.lastScript(web)).startsWith("javascript:onJQMessage("));
        assertOnJQMessage(Host.lastScript(web), "{\"note\":\"Meeting\",\"message\":\"at ten\"}");
    }

    /**
     * Starts MessagePushService with the intent LightApplication sent, waits for its device token
     * and push listener, and lets the device hand its binder to whoever binds with that action.
     */
    private String connect() {
        // Other services may have been started too. The loop skips them until the intent with
        // ACTION, and it fails with an exception if it reaches null first.
        Intent start = shadowOf(app).getNextStartedService();
        while (!ACTION.equals(start.getAction())) {
            start = shadowOf(app).getNextStartedService();
        }
        String token = fixture.start(start, 10000);
        Intent bind = new Intent(ACTION).setPackage(PKG);
        ComponentName name = new ComponentName(app, MessagePushService.class);
        // The bind intent must resolve through the package manager to MessagePushService before
        // Robolectric is told which binder answers it.
        assertEquals(name, app.getPackageManager().resolveService(bind, 0).getComponentInfo().getComponentName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, fixture.service().onBind(bind));
        return token;
    }

    /** The page asks for its tokens (which registers it) and gets its callback. */
    private static String register(MainActivity page) {
        WebView web = Host.firstWebView(page);
        Host.jq(page).getMPCToken("onToken");
        // String.valueOf keeps the check from failing while the WebView has run no script yet.
        Host.await(() -> String.valueOf(Host.lastScript(web)).startsWith("javascript:onToken("));
        return Host.lastScript(web);
    }

    private static void inFront(ComponentName top) {
        // A single task, so `top` is the only top activity the app can see.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = top;
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));
    }

    /** The script with its \\uXXXX escapes read back, as the page's JavaScript reads its arguments. */
    private static void assertOnJQMessage(String script, String content) {
        Matcher escape = Pattern.compile("\\\\u([0-9a-f]{4})").matcher(script);
        StringBuffer plain = new StringBuffer();
        while (escape.find()) {
            escape.appendReplacement(plain, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(escape.group(1), 16))));
        }
        escape.appendTail(plain);
        // Expects the package, 'user1', the content, then a quoted positive number with no leading
        // zero before the closing parenthesis.
        String expected = "javascript:onJQMessage('" + PKG + "','user1','" + content + "','";
        assertTrue(plain.toString(), plain.toString().startsWith(expected));
        assertTrue(plain.toString(), plain.substring(expected.length()).matches("[1-9][0-9]*'\\)"));
        // The raw script holds no double quote, so the content's quotes reached the page only as
        // escapes.
        assertFalse(script.contains("\""));
    }
}
