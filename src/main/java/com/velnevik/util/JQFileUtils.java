package com.velnevik.util;

import android.content.Context;

import com.velnevik.net.download.DownloadsFileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Static file helpers working on path strings.
 */
public class JQFileUtils {

    /**
     * Deletes a file, or a directory with everything in it. Does nothing if the path is absent.
     *
     * @return true if the path was deleted
     */
    public static boolean delete(String path) {
        return delete(new File(path));
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }

    /**
     * Creates the directory and any missing parents.
     */
    public static boolean createDir(String path) {
        return new File(path).mkdirs();
    }

    /**
     * Creates the parent directories and the file if missing.
     */
    public static File createFile(String path) throws IOException {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        file.createNewFile();
        return file;
    }

    public static boolean isExist(String path) {
        return new File(path).exists();
    }

    /**
     * Same as {@link DownloadsFileUtils#detectPath(Context, String)}: creates the missing
     * directories and an empty file, and returns the file.
     */
    public static File detectPath(Context context, String filePath) throws IOException {
        return DownloadsFileUtils.detectPath(context, filePath);
    }
}
