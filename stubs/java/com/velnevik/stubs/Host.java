/*
 * Stand-in for the device that runs the app, on Robolectric: starts the program from its launcher
 * activity, follows the activities it starts, waits for the work it hands to threads and the main
 * looper, and reads what the screen shows. Tests and the README's start command use it.
 */
package com.velnevik.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.velnevik.lightapp.MainActivity;
import com.velnevik.lightapp.common.CustomJavaScript;
import com.velnevik.lightapp.evergrande.LoadingActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

public final class Host {

    private Host() {
    }

    /** Starts the launcher activity with the given extras (or none) and returns the page it opens. */
    public static MainActivity start(Intent extras) {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), LoadingActivity.class);
        if (extras != null) {
            launch.putExtras(extras);
        }
        Activity loading = Robolectric.buildActivity(LoadingActivity.class, launch).setup().get();
        return (MainActivity) follow(loading);
    }

    /** Creates and shows the activity that the given one started last, then waits for its pages. */
    public static Activity follow(Activity from) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(from).getNextStartedActivity();
        }
        Activity activity = show(next);
        if (activity instanceof MainActivity) {
            awaitPages((MainActivity) activity);
        }
        return activity;
    }

    /** Creates, starts and resumes the activity that the intent names. */
    @SuppressWarnings("unchecked")
    public static Activity show(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens MainActivity on the current init.xml and waits for its pages. */
    public static MainActivity openFirstPage() {
        MainActivity page = (MainActivity) show(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        awaitPages(page);
        return page;
    }

    /** Waits until every WebView of the page has its content. */
    public static void awaitPages(final MainActivity page) {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page.contentPage.getChildCount() > 0 && loaded(firstWebView(page)) != null;
            }
        });
    }

    /** Waits until the app starts an activity and returns the intent it started it with. */
    public static Intent awaitStarted() {
        final Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    public static void await(Callable<Boolean> condition) {
        await(condition, 10000);
    }

    /** Runs the main looper until the condition holds, for up to the given milliseconds. */
    public static void await(Callable<Boolean> condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for the app");
                }
                Thread.sleep(20);
            }
        } catch (AssertionError | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the action and the main looper, and fails unless the app ends the process on the way. */
    @SuppressWarnings("removal")
    public static void expectProcessEnd(Runnable action) {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            action.run();
            shadowOf(Looper.getMainLooper()).idle();
            throw new AssertionError("the process did not end");
        } catch (SecurityException e) {
            if (!"exit 0".equals(e.getMessage())) {
                throw e;
            }
        } finally {
            System.setSecurityManager(previous);
        }
    }

    public static WebView firstWebView(MainActivity page) {
        return (WebView) page.contentPage.findViewById(0);
    }

    /** The object a page reaches as {@code jq}. */
    public static Object bridge(WebView webView) {
        return shadowOf(webView).getJavascriptInterface("jq");
    }

    /** The bridge object of the page's first WebView. */
    public static CustomJavaScript jq(MainActivity page) {
        return (CustomJavaScript) bridge(firstWebView(page));
    }

    /** The HTML a WebView was given, or null. */
    public static String loaded(WebView webView) {
        if (webView == null) {
            return null;
        }
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(webView).getLastLoadDataWithBaseURL();
        return data == null ? null : data.data;
    }

    /** The last {@code javascript:} URL the WebView received. */
    public static String lastScript(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** What the screen shows: the texts of the visible views and the page in each WebView. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getName()).append('\n');
        describe(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            out.append("WebView #").append(view.getId()).append(":\n").append(loaded((WebView) view)).append('\n');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(view.getClass().getSimpleName()).append(": ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
