/*
 * Robolectric tests for the login form that MainActivity builds when the first page in init.xml,
 * under FilePath.path, carries a loginCallback element. Each test writes init.xml, and one also
 * writes auto.html, before opening a page. removeFiles deletes both files after every test. A
 * login is performed by filling the two fields, setting the remember box and clicking the button.
 * It is then checked through the script sent to the first web view, the services started, what the
 * next page fills in and which keys remain in shared preferences.
 */
package com.velnevik.lightapp.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.velnevik.lightapp.FilePath;
import com.velnevik.lightapp.MainActivity;
import com.velnevik.lightapp.R;
import com.velnevik.lightapp.service.WeatherService;
import com.velnevik.lightapp.util.SharePreferencesUtils;
import com.velnevik.stubs.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Layout template. The first %s takes the elements placed before the main web page, the second
     * %s the file that page loads; %% becomes a single percent sign after String.format.
     */
    private static final String PAGE = "<layout>%s<jqWebPage name=\"main\" position=\"0,0,100%%,100%%\" visible=\"true\">"
            + "<source type=\"file\">%s</source></jqWebPage></layout>";

    /**
     * The Robolectric application, used to look at started services and at preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** InitParser keeps the folder of the first test that loads it, so no init.xml may stay behind. */
    @After
    public void removeFiles() {
        new File(FilePath.path, "init.xml").delete();
        new File(FilePath.path, "auto.html").delete();
    }

    private static void write(File file, String text) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    /**
     * Only the angle brackets are escaped, so a layout can sit as text inside an init.xml element.
     * The layouts built here contain no ampersand.
     */
    private static String escaped(String xml) {
        return xml.replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Starts the program, then gives it an init.xml whose first page has a login form (and the given web pages before it). */
    private MainActivity openLoginPage(String pages) throws IOException {
        Host.start(null);
        // The indexPage is of type string, so it carries the escaped layout inline; the auto-login
        // test instead names a file.
        write(new File(FilePath.path, "init.xml"), "<init><indexPage type=\"string\">"
                + escaped(String.format(PAGE, "<loginCallback>onLogin</loginCallback>" + pages, "index.html"))
                + "</indexPage><orientation>1</orientation></init>");
        return showPage();
    }

    private MainActivity showPage() {
        final MainActivity page = Host.openFirstPage();
        // The form exists only once the page has built it, so the wait is for the login button.
        Host.await(() -> page.findViewById(R.id.login_btn_login) != null);
        return page;
    }

    private static String text(MainActivity page, int id) {
        return ((EditText) page.findViewById(id)).getText().toString();
    }

    private static void logIn(MainActivity page, String user, String password, boolean remember) {
        ((EditText) page.findViewById(R.id.login_et_user_name)).setText(user);
        ((EditText) page.findViewById(R.id.login_et_password)).setText(password);
        ((CheckBox) page.findViewById(R.id.login_cb_remember_password)).setChecked(remember);
        // The fields and the checkbox are set before the click.
        page.findViewById(R.id.login_btn_login).performClick();
    }

    @Test
    public void loginFormOfAPageWithTwoWebPagesCallsTheFirstBackWithUserAndPasswordAndStartsTheWeatherService() throws IOException {
        MainActivity page = openLoginPage("<jqWebPage name=\"top\" position=\"0,0,100%,10%\" visible=\"true\">"
                + "<source type=\"file\">index.html</source></jqWebPage>");

        logIn(page, "bob", "s3cret", false);

        // The name given in loginCallback is called with the user and the password quoted, in that
        // order. The script goes to the first web view even though this page has two.
        assertEquals("javascript:onLogin('bob','s3cret')", Host.lastScript(Host.firstWebView(page)));
        // A started service counts only if its Intent names WeatherService as the component;
        // Intents without a component are skipped.
        assertTrue(shadowOf(app).getAllStartedServices().stream().anyMatch(
                i -> i.getComponent() != null && WeatherService.class.getName().equals(i.getComponent().getClassName())));
    }

    @Test
    public void rememberedLoginIsFilledInOnTheNextStartAndChangeUserForgetsItWithThePin() throws IOException {
        MainActivity page = openLoginPage("");
        logIn(page, "bob", "s3cret", true);
        // Sets a PIN, so the change-user action has one to forget; the key check below covers
        // pinPassword.
        Host.jq(page).setPinCode("1234");

        // Opens the first page again without writing a new init.xml, as on the next start.
        MainActivity next = showPage();
        assertEquals("bob", text(next, R.id.login_et_user_name));
        assertEquals("s3cret", text(next, R.id.login_et_password));
        assertTrue(((CheckBox) next.findViewById(R.id.login_cb_remember_password)).isChecked());

        next.findViewById(R.id.login_tv_btn_changeuser).performClick();
        assertEquals("", text(next, R.id.login_et_user_name));
        assertEquals("", text(next, R.id.login_et_password));
        assertFalse(((CheckBox) next.findViewById(R.id.login_cb_remember_password)).isChecked());
        // Change user removes all four keys, the PIN included.
        for (String key : new String[] {"username", "password", "remember_password", "pinPassword"}) {
            assertFalse(key, SharePreferencesUtils.contains(app, key));
        }
    }

    @Test
    public void withoutRememberOnlyTheUserNameIsKept() throws IOException {
        logIn(openLoginPage(""), "bob", "s3cret", false);

        // Without remember, the next start fills in the user name but leaves the password empty
        // and the box unchecked.
        MainActivity next = showPage();
        assertEquals("bob", text(next, R.id.login_et_user_name));
        assertEquals("", text(next, R.id.login_et_password));
        assertFalse(((CheckBox) next.findViewById(R.id.login_cb_remember_password)).isChecked());
    }

    @Test
    public void anotherAppLogsInDirectlyOnTheLoginAutoPageOnceItHasLoaded() throws IOException {
        Host.start(null);
        // auto.html is the file the loginAutoPage layout loads. Here indexPage names a file,
        // unlike in the other tests.
        write(new File(FilePath.path, "auto.html"), "<p>auto</p>");
        write(new File(FilePath.path, "init.xml"), "<init><indexPage type=\"file\">index.xml</indexPage>"
                + "<loginAutoPage type=\"string\">" + escaped(String.format(PAGE, "", "auto.html"))
                + "</loginAutoPage><orientation>1</orientation></init>");

        // Started with userName and passWord extras, the program shows the loginAutoPage layout.
        MainActivity page = Host.start(new Intent().putExtra("userName", "bob").putExtra("passWord", "s3cret"));
        WebView webView = Host.firstWebView(page);
        assertEquals("<p>auto</p>", Host.loaded(webView).trim());

        shadowOf(webView).getWebViewClient().onPageFinished(webView, null); // as the WebView engine does
        // The direct-login script passes the two extras, user first.
        assertEquals("javascript:jqDiretLogin('bob','s3cret')", Host.lastScript(webView));
    }
}
