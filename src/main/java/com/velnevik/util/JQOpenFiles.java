package com.velnevik.util;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Builds ACTION_VIEW intents that open a file with an outside app, one method per file kind.
 * NEW_TASK is set so the intents can also be started from a non-activity context.
 */
public class JQOpenFiles {

    public static Intent getImageFileIntent(File file) {
        return getViewIntent(file, "image/*");
    }

    public static Intent getHtmlFileIntent(File file) {
        return getViewIntent(file, "text/html");
    }

    public static Intent getApkFileIntent(File file) {
        return getViewIntent(file, "application/vnd.android.package-archive");
    }

    public static Intent getAudioFileIntent(File file) {
        return getViewIntent(file, "audio/*");
    }

    public static Intent getVideoFileIntent(File file) {
        return getViewIntent(file, "video/*");
    }

    public static Intent getTextFileIntent(File file) {
        return getViewIntent(file, "text/plain");
    }

    public static Intent getPdfFileIntent(File file) {
        return getViewIntent(file, "application/pdf");
    }

    public static Intent getWordFileIntent(File file) {
        return getViewIntent(file, "application/msword");
    }

    public static Intent getExcelFileIntent(File file) {
        return getViewIntent(file, "application/vnd.ms-excel");
    }

    public static Intent getPPTFileIntent(File file) {
        return getViewIntent(file, "application/vnd.ms-powerpoint");
    }

    /**
     * Uses a plain file:// uri.
     */
    private static Intent getViewIntent(File file, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(file), mimeType);
        return intent;
    }
}
