/*
 * Extracts ZIP and RAR archives into a directory, builds ZIP archives from a single file or a
 * directory tree, and hands a path to another app through an Android intent. ZIP work uses Apache
 * Ant's zip classes, which take a charset for entry names (gbk by default); RAR extraction uses
 * junrar. Both extractors join each entry name onto the target directory and check the result with
 * isInsideDirectory before writing anything. Zipping recurses through a private overload that
 * shares one ZipOutputStream, and the public overload closes that stream when the recursion
 * finishes.
 */
package com.velnevik.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;

/**
 * 解压缩工具类<p>
 * 支持文件的压缩和解压缩，支持zip,rar文件的解压缩<br>
 */
public class ZipRarUtils {
    /**
     * Chunk size for copying file bytes into a ZIP; unzip copies one byte at a time through
     * buffered streams and does not use it.
     */
    private final static int BUFFER_SIZE = 1024;

    //unzipDirectory为解压目标路径
    public static void unzip(final String zipPath, final String unzipDirectory) throws Exception {
        // Delegates with "gbk" as the charset for decoding entry names.
        unzip(zipPath, unzipDirectory, "gbk");
    }

    /**
     * Same as unzip(zipPath, unzipDirectory), but entry names are decoded with the given charset.
     */
    public static void unzip(final String zipPath, final String unzipDirectory, final String charset) throws Exception {
        try {
            //解压目标文件夹，如果不存在就创建目标文件夹
            new File(unzipDirectory).mkdirs();
            File file = new File(zipPath);
            // Entry names are decoded with the given charset.
            ZipFile zipfile = new ZipFile(zipPath, charset);
            //判断原文件是否存在
            if (file.exists() || file.length() > 0) {
                //返回文件内所有目录对象
                Enumeration entries = zipfile.getEntries();
                ZipEntry zipEntry = null;
                // Absolute target path; every output path is this prefix, File.separator, then the
                // raw entry name.
                String parentPath = new File(unzipDirectory).getAbsolutePath();
                //循环读取所有目录
                while (entries.hasMoreElements()) {
                    zipEntry = ((ZipEntry) entries.nextElement());
                    String zipEntryName = zipEntry.getName();
                    // Canonical-path check; an entry such as "../x" resolves outside parentPath
                    // and throws, which stops the whole extraction, though files written for
                    // earlier entries remain.
                    if (!isInsideDirectory(new File(parentPath), new File(parentPath + File.separator + zipEntryName))) {
                        throw new IOException("Entry is outside of the target directory: " + zipEntryName);
                    }
                    //判断是否是文件夹
                    if (zipEntry.isDirectory()) {
                        //储存创建的文件夹目录
                        String name = parentPath + File.separator + zipEntryName;
                        new File(name).mkdirs();
                    }
                    //如果不是目录（文件夹）,即为文件,则先把它解压出来
                    else {
                        //将特定的入口写入输入流
                        InputStream in = zipfile.getInputStream(zipEntry);
                        BufferedInputStream bis = new BufferedInputStream(in);
                        String unzipFileName = zipEntry.getName();
                        String filePath = parentPath + File.separator + unzipFileName;
                        // Creates the directory for each "/" prefix of the name, shortest first,
                        // so the non-recursive mkdir works for nested paths: "a/b/c.txt" creates
                        // "a", then "a/b".
                        for (int k = 0; k < unzipFileName.length(); k++) {
                            if (unzipFileName.substring(k, k + 1).equalsIgnoreCase("/")) {
                                String dirPathName = parentPath + File.separator + unzipFileName.substring(0, k);
                                File catalogDir = new File(dirPathName);
                                if (!catalogDir.exists()) {
                                    catalogDir.mkdir();
                                }
                            }
                        }
                        // An existing file at this path is overwritten.
                        FileOutputStream fos = new FileOutputStream(filePath);
                        BufferedOutputStream bos = new BufferedOutputStream(fos);
                        int bt = 0;
                        while ((bt = bis.read()) != -1) {
                            bos.write((byte) bt);
                        }
                        bos.close();
                        fos.close();
                    }
                }
            } else {
                throw new FileNotFoundException("The to be unzipped doesn't exist!");
            }
        } catch (Exception e) {
            // Logs the error, then rethrows so the caller still receives it.
            e.printStackTrace();
            throw e;
        }
    }

    public static void zip(String sourceDirectory, String zipPath) throws IOException {
        File file = new File(sourceDirectory);
        zip(file, zipPath);
    }

    public static void zip(File sourceFile, String zipPath) throws IOException {
        // The stream is closed in the finally block whether or not the recursion throws.
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipPath));
        try {
            // An empty basePath marks the top-level call.
            zip(sourceFile, zos, "");
        } catch (IOException e) {
            throw e;
        } finally {
            zos.close();
        }
    }

    private static void zip(File source, ZipOutputStream zos, String basePath) throws IOException {
        if (source.isDirectory()) {
            File[] files = source.listFiles();
            // Each directory gets its own entry ending in "/"; at top level this is just "/".
            // Zipping a folder holding a.txt and sub/b.txt yields "/", "a.txt", "sub/" and
            // "sub/b.txt".
            zos.putNextEntry(new ZipEntry(basePath + "/"));
            // Avoids a leading slash on child names when recursing from the top level.
            String pathName = basePath.length() == 0 ? "" : basePath + "/";
            for (int i = 0; i < files.length; i++) {
                zip(files[i], zos, pathName + files[i].getName());
            }
        } else {
            // A non-empty basePath is the entry's relative path; a plain file passed at top level
            // is stored under its own name.
            if (basePath.length() > 0) {
                zos.putNextEntry(new ZipEntry(basePath));
            } else {
                zos.putNextEntry(new ZipEntry(source.getName()));
            }
            FileInputStream fis = new FileInputStream(source);
            try {
                byte[] buf = new byte[BUFFER_SIZE];
                int readLen = 0;
                while ((readLen = fis.read(buf)) != -1) {
                    zos.write(buf, 0, readLen);
                }
            } catch (IOException e) {
                throw e;
            } finally {
                fis.close();
            }
        }
    }

    /**
     * 解压rar
     *
     * @param zippedFile  压缩文件
     * @param unzipFolder 解压后存放的文件夹
     * @return 所有文件是否都解压成功
     * @throws Exception
     */
    public static boolean unrar(String zippedFile, String unzipFolder) throws Exception {
        File file = new File(zippedFile);
        //判断是否为文件
        if (!file.isFile()) {
            throw new IllegalArgumentException(
                    "The given file path to unRAR is not a file!");
        }
        //判断文件是否存在
        if (!file.exists()) {
            throw new FileNotFoundException(
                    "The given file to unRAR is not exist!");
        }
        /* 创建解压到的文件夹 */
        String destFolder = unzipFolder.replace("\\", "/");
        if (!destFolder.endsWith("/")) {
            destFolder += "/";
        }
        File destDir = new File(destFolder);
        if (!destDir.exists()) {
            // mkdir creates only the last level of destFolder.
            destDir.mkdir();
        }
        /* 开始解压 */
        Archive rarfile = new Archive(file);
        FileHeader entry = null;
        boolean flag = true;
        //取出rar中的文件头
        List<FileHeader> list = rarfile.getFileHeaders();
        for (FileHeader filehead : list) {
            entry = filehead;
            //-w为压缩包中文件路径(中文)
            String entryPath = destFolder + entry.getFileNameW().trim();
            //不是中文的情况
            if (!existZH(entry.getFileNameW())) {
                entryPath = destFolder + entry.getFileNameString().trim();
            }
            // Backslash separators inside RAR names become forward slashes, so "d\f.txt" lands in
            // a subfolder "d".
            entryPath = entryPath.replace("\\", "/");
            File destFile = new File(entryPath);
            // Unlike unzip, an entry resolving outside destDir is skipped and only recorded as a
            // failure in flag; extraction continues.
            if (!isInsideDirectory(destDir, destFile)) {
                flag = false;
                continue;
            }
            //若为文件夹，则直接建立文件夹
            if (entry.isDirectory()) {
                destFile.mkdir();
                continue;
            }
            //若为文件，先建立文件再写入
            File parentDir = destFile.getParentFile();
            // Creates any missing parent folders so nested entries can be written even if their
            // directory entries come later or are absent.
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }
            // 将文件流写出
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(entryPath);
                // A failure here is logged and clears flag, and the loop moves on to the next
                // entry.
                rarfile.extractFile(entry, fos);
                fos.flush();
            } catch (Exception e) {
                e.printStackTrace();
                flag = false;
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception e2) {
                    }
                }
            }
        }
        // True only if every entry stayed inside destDir and extracted without an exception.
        return flag;
    }

    /**
     * 判断字符串中是否包含中文
     *
     * @param str
     * @return
     */
    public static boolean existZH(String str) {
        // Matches one character in U+4E00 to U+9FA5, the basic CJK ideograph range; find()
        // succeeds on any single match, so "abc中" gives true and "abc" gives false.
        String regex = "[\\u4e00-\\u9fa5]";
        Matcher m = Pattern.compile(regex).matcher(str);
        return m.find();
    }

    private static boolean isInsideDirectory(File baseDir, File target) throws IOException {
        // Canonical paths resolve ".." segments and symbolic links before comparing.
        String base = baseDir.getCanonicalPath();
        String path = target.getCanonicalPath();
        // Appending the separator keeps a sibling such as "/data/out2" from passing as inside
        // "/data/out".
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

    /**
     * 打开压缩包文件
     *
     * @param context
     * @param path
     */
    public static void openZip(Context context, String path) {
        // Starts an activity for this action with a file Uri; startActivity throws
        // ActivityNotFoundException if no installed app handles the action.
        Intent intent = new Intent("com.estrongs.action.PICK_DIRECTORY");
        Uri uri = Uri.fromFile(new File(path));
        intent.setData(uri);
        context.startActivity(intent);
    }
}
