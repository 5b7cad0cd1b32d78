/*
 * Tests the PIN lock. A PIN set from the page bridge or on PinCodeSetActivity is stored as a
 * lowercase hex MD5 under "pinPassword". When the app goes to the background and returns, resuming
 * starts PinLoginActivity once. Typing the right four digits finishes that screen and clears
 * LightApplication.isToBackStage, a wrong PIN keeps it open, and reset clears the saved PIN and
 * login and starts MainActivity. The helpers fake ActivityManager's process list so the app can
 * tell leaving the app apart from moving between its own screens. Order matters: background is
 * reported before the stop, and foreground before the resume.
 */
package com.velnevik.lightapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Instrumentation;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.webkit.WebView;
import android.widget.EditText;

import com.velnevik.lightapp.frame.LightApplication;
import com.velnevik.lightapp.util.SharePreferencesUtils;
import com.velnevik.stubs.Host;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PinCodeTest {

    /**
     * IDs of the four one-digit boxes. GROUP1 takes the PIN and GROUP2 its repetition on the set
     * screen, while the login screen reads GROUP1 alone.
     */
    private static final int[] GROUP1 = {R.id.setting_pin_et_group1_item1, R.id.setting_pin_et_group1_item2,
            R.id.setting_pin_et_group1_item3, R.id.setting_pin_et_group1_item4};
    private static final int[] GROUP2 = {R.id.setting_pin_et_group2_item1, R.id.setting_pin_et_group2_item2,
            R.id.setting_pin_et_group2_item3, R.id.setting_pin_et_group2_item4};

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * %032x pads with zeros, because BigInteger drops leading zero digits, giving the 32-character
     * hex string the app stores.
     */
    private static String md5(String text) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
    }

    /**
     * Puts digit i in box i. digits must have at least four characters or substring throws. On the
     * login screen, filling the fourth box is enough to submit, with no button press.
     */
    private static void type(Activity screen, int[] boxes, String digits) {
        for (int i = 0; i < boxes.length; i++) {
            ((EditText) screen.findViewById(boxes[i])).setText(digits.substring(i, i + 1));
        }
    }

    private static void setPin(MainActivity page, String pin) {
        Host.jq(page).setPinCode(pin);
    }

    /** What the device reports about the app's process: in the foreground or behind another app. */
    private void appInForeground(boolean foreground) {
        // A single process entry for this package and pid, so the importance set below is all the
        // device reports about the app.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    }

    /** The app goes to the background and comes back to the page. */
    private void leaveAndComeBack(Activity page) {
        // Background is reported before onStop and foreground before the resume, so the stop
        // counts as leaving the app and the resume as coming back.
        Instrumentation device = InstrumentationRegistry.getInstrumentation();
        appInForeground(false);
        device.callActivityOnStop(page);
        appInForeground(true);
        resume(page);
    }

    /** Resumes the page as the device does: onResume, then onPostResume. */
    private static void resume(Activity page) {
        // Calls the framework's performResume rather than onResume, so the full resume path runs
        // as it does on a device.
        ReflectionHelpers.callInstanceMethod(Activity.class, page, "performResume",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "resume"));
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void pinIsStoredAsItsMd5FromThePageAndFromItsScreen() throws Exception {
        MainActivity page = Host.start(null);
        setPin(page, "1234");
        // The stored value is the MD5 of the digits, never the digits themselves.
        assertEquals(md5("1234"), SharePreferencesUtils.getStringValue(app, "pinPassword"));

        Activity screen = Host.show(new Intent(app, PinCodeSetActivity.class));
        type(screen, GROUP1, "5678");
        type(screen, GROUP2, "5678");
        // Both groups hold the same digits, so confirming replaces the stored PIN and closes the
        // screen.
        screen.findViewById(R.id.pin_btn_confirm).performClick();

        assertEquals(md5("5678"), SharePreferencesUtils.getStringValue(app, "pinPassword"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void comingBackFromTheBackgroundAsksForThePinOnceAndTheRightOneLetsTheUserIn() {
        setPin(Host.start(null), "1234");
        // A screen other than MainActivity, to show that the check does not depend on the page
        // screen. setup has already created, started and resumed it.
        ActivityController<AddCityActivity> screen = Robolectric.buildActivity(AddCityActivity.class).setup();

        appInForeground(false);
        screen.pause().stop();
        appInForeground(true);
        screen.restart().resume();

        Activity pin = Host.show(nextStarted());
        // Only one PIN screen is started for the return; the second read finds nothing.
        assertNull(nextStarted());
        assertEquals(PinLoginActivity.class, pin.getClass());
        type(pin, GROUP1, "1234");
        assertTrue(pin.isFinishing());
        // A correct PIN clears the background flag, so the next resume does not ask again.
        assertFalse(LightApplication.isToBackStage);
    }

    @Test
    public void aPinThePageSetGuardsThePageWhenTheAppComesBack() {
        MainActivity page = Host.start(null);
        leaveAndComeBack(page);
        // Without a stored PIN, coming back starts nothing.
        assertNull(nextStarted());

        setPin(page, "2580");
        leaveAndComeBack(page);

        Activity pin = Host.show(nextStarted());
        assertEquals(PinLoginActivity.class, pin.getClass());
        type(pin, GROUP1, "1111");
        assertFalse(pin.isFinishing());
        type(pin, GROUP1, "2580");
        assertTrue(pin.isFinishing());
        // Resuming the page after a correct PIN starts no second PIN screen and leaves the page
        // open.
        resume(page);
        assertNull(nextStarted());
        assertFalse(page.isFinishing());
    }

    @Test
    public void aDirectLoginFromAnotherAppSkipsThePin() {
        MainActivity page = Host.start(null);
        setPin(page, "2580");
        appInForeground(false);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(page);
        appInForeground(true);

        // A second MainActivity started with login extras while a PIN is set and the app has come
        // back. No PIN screen is started for it.
        WebView webView = Host.firstWebView(Host.start(new Intent().putExtra("userName", "bob").putExtra("passWord", "s3cret")));
        assertNull(nextStarted());
        // onPageFinished is called by hand. The page then receives both values in single quotes in
        // the jqDiretLogin call.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, null); // as the WebView engine does
        assertEquals("javascript:jqDiretLogin('bob','s3cret')", Host.lastScript(webView));
    }

    @Test
    public void aWrongPinKeepsTheScreenAndResetClearsThePinAndTheSavedLogin() {
        setPin(Host.start(null), "1234");
        SharePreferencesUtils.save(app, "username", "bob");
        SharePreferencesUtils.save(app, "password", "s3cret");
        // The flag is set directly so the login screen behaves as after a return from the
        // background.
        LightApplication.isToBackStage = true;
        Activity pin = Host.show(new Intent(app, PinLoginActivity.class));

        type(pin, GROUP1, "4321");
        assertFalse(pin.isFinishing());
        assertEquals("PIN码错误！", ShadowToast.getTextOfLatestToast());
        // The wrong PIN is answered with a toast, and at least the last box is emptied for another
        // try.
        assertEquals("", ((EditText) pin.findViewById(GROUP1[3])).getText().toString());

        // Reset removes all three keys, clears the flag, finishes the screen and starts
        // MainActivity.
        pin.findViewById(R.id.pin_btn_reset).performClick();
        for (String key : new String[] {"pinPassword", "username", "password"}) {
            assertFalse(key, SharePreferencesUtils.contains(app, key));
        }
        assertFalse(LightApplication.isToBackStage);
        assertTrue(pin.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void onlyLeavingTheAppOrTurningTheScreenOffCountsAsGoingToTheBackground() {
        setPin(Host.start(null), "1234");
        ActivityController<BaseActivity> screen = Robolectric.buildActivity(BaseActivity.class).setup();

        // Stopping and restarting without the helpers reporting the app behind another app neither
        // sets the flag nor starts the PIN screen.
        screen.pause().stop();
        screen.restart().resume();
        assertFalse(LightApplication.isToBackStage);
        assertNull(nextStarted());

        screen.pause();
        // A screen-off broadcast while paused sets the flag, once the main looper has run the
        // receiver. The next resume then starts PinLoginActivity.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LightApplication.isToBackStage);
        screen.resume();
        assertEquals(PinLoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
