/*
 * Extracts zip and rar archives into a folder and can show the result in dialogs. The format is
 * chosen from the lowercase file suffix, which maps to an ICompressFile implementation built by
 * reflection through its File constructor. The synchronous open creates a folder named after the
 * archive without its extension, then walks the entries and writes each directory and file beneath
 * it. The asynchronous overloads run that work in an AsyncTask and report to an
 * OnFileUncompressListener on the UI thread. The Context overload also shows progress, error and
 * file-list dialogs and lets the user browse the result and open nested archives.
 */
package com.velnevik.lightapp.tools;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.velnevik.lightapp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/*
 * 提供用户查看一些常见类型的压缩文件
 */
public class JQOpenCompressHelper {

    /**
     * Keys are lowercase suffixes without the dot. createCompressFile and isSupportedCompressFile
     * both look them up here, so adding a format takes one entry plus a class with a public File
     * constructor.
     */
    private static final Map<String, Class<? extends ICompressFile>> mapHelperImpl
        = new HashMap<String, Class<? extends ICompressFile>>();
    
    static {
        mapHelperImpl.put("zip",  ZipCompressFile.class);
        mapHelperImpl.put("rar", RarCompressFile.class);
    }
    
    /**
     * 解压压缩文件的回调接口
     *
     */
    public static interface OnFileUncompressListener {
        /**
         * 调用此方法用于查看解压后的文件，默认解压文件位于压缩文件的所在目录下
         * 返回true表示用户自己处理解压后的文件，否则自动显示解压后的文件列表
         * @param target
         * @return
         */
        boolean onUncompressCompleted(File target);
        /**
         * As with onUncompressCompleted, returning true means the listener handled the event; the
         * Context overload then skips its own error dialog.
         */
        boolean onUncompressFailed(UncompressException e);
    }
    
    public static File open(File compressedFile) throws UncompressException {
        return open(compressedFile, null);
    }
    
    /**
     * A null descDir means the archive is extracted next to itself. For example, /sd/docs/pack.zip
     * with a null descDir goes into /sd/docs/pack, and a name without a dot is kept whole.
     */
    public static File open(File compressedFile, File descDir) throws UncompressException {
        File descParent = descDir;
        if (descParent == null) {
            descParent = compressedFile.getParentFile();
        }
        
        String compressedName = compressedFile.getName();
        if (compressedName.lastIndexOf('.') >= 0) {
            compressedName = compressedName.substring(0, compressedName.lastIndexOf('.'));
        }
        // Create the directory which uncompress into
        File targetDirectory = new File(descParent, compressedName);
        // An existing target folder is reused, so a repeated extraction merges into it.
        if (! targetDirectory.exists()) {
            targetDirectory.mkdirs();
        }
        
        ICompressFile compressFile = createCompressFile(compressedFile);
        Enumeration<ICompressEntry> enumCompressedEntries = compressFile.getEntries(); 
        while (enumCompressedEntries.hasMoreElements()) {
            ICompressEntry entry = enumCompressedEntries.nextElement();
            
            String entryName = entry.getName();
            File descFile = new File(targetDirectory, entryName);
            // Skip entries that would be written outside the target directory
            if (!isInsideDirectory(targetDirectory, descFile)) {
                continue;
            }
            if (entry.isDirectory()) {
                if (! descFile.exists()) {
                    descFile.mkdirs();
                }
            } else {
                OutputStream output = null;
                try {
                    // Files that are already present are left as they are and not extracted again;
                    // the output stream is opened only for new files.
                    if (!descFile.exists()) {
                        File parentFile = descFile.getParentFile();
                        if (!parentFile.exists()) {
                            parentFile.mkdirs();
                        }
                        descFile.createNewFile();
                        output = new FileOutputStream(descFile);
                        compressFile.extract(entry, output);
                    }
                } catch (IOException e) {
                    // Creation and stream errors become UncompressException, while failures inside
                    // extract already have that type and pass through. Either way the finally
                    // block closes the stream and ignores any error from closing.
                    throw new UncompressException(e);
                } finally {
                    if (output != null) {
                        try {
                            output.close();
                        } catch (IOException e) {
                            // Ignore
                        }
                    }
                }
            }
        }
        
        return targetDirectory;
    }

    private static boolean isInsideDirectory(File directory, File file) {
        try {
            // The appended separator makes the prefix test exact: "/a/pack2/f" is not inside
            // "/a/pack". An entry that resolves to targetDirectory itself also returns false, and
            // a failed canonicalization counts as outside.
            return file.getCanonicalPath().startsWith(directory.getCanonicalPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private static ICompressFile createCompressFile(File compressedFile) throws UncompressException {
        String filename = compressedFile.getName();
        // The suffix is the text after the last dot, or the whole name if there is no dot; for
        // example, "Pack.RAR" maps through "rar" to RarCompressFile.
        String suffix = filename.substring(filename.lastIndexOf('.') + 1);
        Class<? extends ICompressFile> clazzCompressFile = mapHelperImpl.get(suffix.toLowerCase());
        if (clazzCompressFile == null) {
            throw new UncompressException("No implement class for suffix \"" + suffix + "\"");
        }
        
        try {
            // Implementations need a public constructor that takes one File. Any reflection or
            // constructor error, including the constructor's own UncompressException, is wrapped
            // in a new UncompressException.
            Constructor<? extends ICompressFile> constructor = clazzCompressFile.getConstructor(new Class[]{ File.class });
            return constructor.newInstance(compressedFile);
        } catch (Exception e) {
            throw new UncompressException(e);
        }
    }
    
    public static void open (
            File compressedFile,
            final File descDir,
            OnFileUncompressListener listener) {
        // In this variant the listener's return values are ignored, and nothing is reported when
        // the listener is null; onPostExecute runs on the UI thread.
        new AsyncTask<Void, Void, UncompressTaskResult>() {

            @Override
            protected UncompressTaskResult doInBackground(Void... params) {
                File target = null;
                UncompressException ex = null;
                try {
                    target = open(compressedFile, descDir);
                } catch (UncompressException e) {
                    ex = e;
                }
                return new UncompressTaskResult(target, ex);
            }

            @Override
            protected void onPostExecute(UncompressTaskResult result) {
                if (listener != null) {
                    if (result.ex != null) {
                        listener.onUncompressFailed(result.ex);
                    } else {
                        listener.onUncompressCompleted(result.target);
                    }
                }
            }
            
        }.execute();
    }

    public static void open (
            final Context context,
            File compressedFile,
            final File descDir,
            final OnFileUncompressListener listener) {
        
        new AsyncTask<Void, Void, UncompressTaskResult>() {
            private ProgressDialog progress;
            
            @Override
            protected void onPreExecute() {
                // The dialog is shown before the background work starts and is dismissed first
                // thing in onPostExecute.
                progress = ProgressDialog.show(
                        context,
                        null,
                        context.getResources().getText(R.string.waiting_uncompress));
            }
            
            @Override
            protected UncompressTaskResult doInBackground(Void... params) {
                try {
                    File target = open(compressedFile, descDir);
                    return new UncompressTaskResult(target, null);
                } catch (UncompressException e) {
                    return new UncompressTaskResult(null, e);
                }
            }

            @Override
            protected void onPostExecute(UncompressTaskResult result) {
                progress.dismiss();
                if (result.ex != null) {
                    // When the listener is null or returns false, the built-in error dialog or
                    // folder list is shown.
                    if (listener != null && listener.onUncompressFailed(result.ex)) {
                        // The event was handled by the listener
                    } else {
                        showErrorDialog(context, result.ex);
                    }
                } else {
                    if (listener != null && listener.onUncompressCompleted(result.target)) {
                        // The event was handled by the listener
                    } else {
                        showTargetFile(context, result.target, listener);
                    }
                }
            }
            
        }.execute();
    }

    /**
     * Carries a single outcome, either the extracted folder or the exception; both overloads set
     * one and leave the other null.
     */
    private static class UncompressTaskResult {
        File target;
        UncompressException ex;
        
        UncompressTaskResult(File target, UncompressException ex) {
            this.target = target;
            this.ex = ex;
        }
    }
    
    protected static void showErrorDialog(Context context, UncompressException e) {
        AlertDialog.Builder b;
        b = new AlertDialog.Builder(context)
            .setTitle(R.string.error_uncompress)
            .setMessage(e.getMessage())
            .setPositiveButton(android.R.string.ok, null);
        b.show();
    }

    /**
     * Lists the folder contents in a single-choice dialog, where -1 means nothing is preselected.
     * Choosing a folder opens a new list for it, a supported archive is extracted beside itself
     * with the same listener, and any other file goes to JQFileOpenHelper. The dialog is dismissed
     * before the choice is acted on.
     */
    private static void showTargetFile(final Context context, File folder, final OnFileUncompressListener listener) {
        final TargetFileListAdapter adapter = new TargetFileListAdapter(context, folder);
        new AlertDialog.Builder(context)
            .setTitle(folder.getPath())
            .setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    File selected = (File) adapter.getItem(which);
                    if (selected.isDirectory()) {
                        showTargetFile(context, (File)adapter.getItem(which), listener);
                    } else {
                        if (isSupportedCompressFile(selected)) {
                            open(context, selected, null, listener);
                        } else {
                            showNotCompressFile(context, selected);
                        }
                    }
                }
            })
            .show();
    }

    private static void showNotCompressFile(Context context, File selected) {
        JQFileOpenHelper.open(context, selected);
    }

    public static boolean isSupportedCompressFile(File selected) {
        String filename = selected.getName();
        // Uses the same suffix rule as createCompressFile, so a file accepted here resolves to an
        // implementation class there.
        String suffix = filename.substring(filename.lastIndexOf('.') + 1);
        return mapHelperImpl.containsKey(suffix.toLowerCase());
    }

}
