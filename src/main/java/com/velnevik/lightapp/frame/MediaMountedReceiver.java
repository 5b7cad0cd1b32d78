/*
 * Configures log4j through a shared static LogConfigurator when the app starts and, in principle,
 * on storage mount changes. APP_START from LightApplication sets appInited and always
 * reconfigures. Other actions return until that has happened, and they also return while
 * isSupportSdOut is false, which it always is. As a result, file logging stays off and only the
 * logcat appender at ERROR level is set up.
 */
package com.velnevik.lightapp.frame;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.log4j.Level;

/**
 * SD卡检测
 */
public class MediaMountedReceiver extends BroadcastReceiver {
    public static final String ACTION_APP_START = "com.velnevik.intent.action.APP_START";

    public static final String ACTION_APP_READY = "com.velnevik.intent.action.APP_READY";

    public static final String ACTION_APP_STOP = "com.velnevik.intent.action.APP_STOP";

    private static final int MAX_BACKUP_SIZE = 3;
    /**
     * 5 * 1024 * 1024 bytes, which is 5,242,880 bytes per log file before it rolls over into one
     * of the three backups.
     */
    private static final long MAX_FILE_SIZE = 5 * 1024 * 1024L;

    /**
     * log4j patterns: logcat shows the message with source file and line, and the file form adds
     * the level padded to five characters, a millisecond timestamp and the caller location.
     */
    private static final String LOGCAT_PATTERN = "%m (%F:%L)%n";
    private static final String FILE_PATTERN = "%-5p %d{yyyy-MM-dd HH:mm:ss:SSS} %m %l%n";

    private static String DEFAULT_LOG_FILE_NAME;
    private static LogConfigurator logConfigurator = new LogConfigurator();

    /**
     * Per instance, so only the receiver that got APP_START will act on mount events.
     */
    private boolean appInited = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_APP_START.equals(intent.getAction())) {
            if (!appInited) {
                appInited = true;
            }
            configure();
        } else {
            if (!appInited) {
                return;
            }
            if (!isSupportSdOut()) {
                return;
            }
            if (Intent.ACTION_MEDIA_UNMOUNTED.equals(intent.getAction()) || Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
                configure();
            }
        }

    }

    private void configure() {
        // Reset makes each call replace the appenders from any earlier configure call instead of
        // adding to them.
        logConfigurator.setResetConfiguration(true);
        logConfigurator.setImmediateFlush(true);

        // Only ERROR and FATAL events reach the appenders.
        logConfigurator.setRootLevel(Level.ERROR);

        // logcat
        logConfigurator.setUseLogCatAppender(true);
        logConfigurator.setLogCatPattern(LOGCAT_PATTERN);

        if (isSupportSdOut() && existSDCard()) {
            // FileAppender
            logConfigurator.setUseFileAppender(true);
            logConfigurator.setFilePattern(FILE_PATTERN);
            logConfigurator.setMaxBackupSize(MAX_BACKUP_SIZE);
            logConfigurator.setMaxFileSize(MAX_FILE_SIZE);
            logConfigurator.setFileName(toNameAppendTodayDate(DEFAULT_LOG_FILE_NAME));
        } else {
            logConfigurator.setUseFileAppender(false);
        }
        logConfigurator.configure();
    }

    /**
     * Inserts a dash and the yyyyMMdd date before the last dot, so "app.log" becomes "app-" plus
     * the eight-digit date plus ".log". With no dot, the index falls back to 0 and the dash and
     * date are put in front of the whole name.
     */
    private static String toNameAppendTodayDate(String baseName) {
        int dotIndex = baseName.lastIndexOf('.');
        if (dotIndex < 0) {
            dotIndex = 0;
        }
        return baseName.substring(0, dotIndex) + "-" + getTodayDate() + baseName.substring(dotIndex);
    }

    private static String getTodayDate() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        return simpleDateFormat.format(new Date(System.currentTimeMillis()));
    }


    private static boolean existSDCard() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else
            return false;
    }

    private boolean isSupportSdOut() {


        return false;
    }
}
