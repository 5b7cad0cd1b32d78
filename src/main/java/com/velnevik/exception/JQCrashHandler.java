package com.velnevik.exception;

import android.content.Context;
import android.os.Process;
import android.util.Log;

import com.velnevik.log.JQLogger;

/**
 * Process-wide handler for uncaught exceptions: logs the trace (logcat and the JQLogger error
 * file), then hands the exception to the handler that was installed before it.
 */
public class JQCrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "JQCrashHandler";

    private static JQCrashHandler inst;

    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;

    private JQCrashHandler() {
    }

    public static synchronized JQCrashHandler getInst() {
        if (inst == null) {
            inst = new JQCrashHandler();
        }
        return inst;
    }

    public void init(Context context) {
        this.context = context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // A second init must not make this handler its own successor.
        if (current != this) {
            defaultHandler = current;
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        String msg = "Uncaught exception in " + context.getPackageName() + ", thread " + thread.getName();
        try {
            JQLogger.getLogger(JQCrashHandler.class, true).e(msg, ex);
        } catch (Throwable t) {
            Log.e(TAG, msg, ex);
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        } else {
            Process.killProcess(Process.myPid());
            System.exit(1);
        }
    }
}
