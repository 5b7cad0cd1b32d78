/*
 * Extracts zip and rar archives into a folder on disk, either in the calling thread or on an
 * AsyncTask, and can then show the result in dialogs. The file suffix picks an ICompressFile class
 * from a static map. That class is built by reflection, and open() writes its entries one by one
 * below a target folder. The asynchronous variants run that same synchronous open() in the
 * background and pass one result object to the UI thread. The variant with a Context also shows a
 * progress dialog, then an error dialog or a browsable list of the extracted files.
 */
package com.velnevik.helper;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.velnevik.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.activation.MimetypesFileTypeMap;

public class JQOpenCompressHelper {
	/**
	 * Keys are the text after the last '.' of a file name, in lower case.
	 */
	private static final Map<String, Class<? extends ICompressFile>> mapHelperImpl;
	
	/**
	 * Called on the UI thread after an asynchronous open. In the Context variant, returning true
	 * means the listener handled the outcome and the helper's own dialog is skipped, while false
	 * lets the helper show it. The variant without a Context ignores the return value.
	 */
	public static interface OnFileUncompressListener {
		boolean onUncompressCompleted(File target);
		boolean onUncompressFailed(UncompressException ex);
	}
	
	/**
	 * Carries the background outcome to onPostExecute. Exactly one of the two fields is non-null:
	 * target on success and ex on failure.
	 */
	private static class UncompressTaskResult {
		File target;
		UncompressException ex;
		
		UncompressTaskResult(File target, UncompressException ex) {
			this.target = target;
			this.ex = ex;
		}
	}
	
	static {
		// Each registered class needs a public constructor taking a File, because
		// createCompressFile looks that constructor up by reflection. Adding a key here also makes
		// isSupportedCompressFile accept that suffix.
		mapHelperImpl = new HashMap<String, Class<? extends ICompressFile>>();
		mapHelperImpl.put("zip", ZipCompressFile.class);
		mapHelperImpl.put("rar", RarCompressFile.class);
	}
	
    /**
     * Extracts next to the archive, as the two-argument version does when destDir is null.
     */
    public static File open(File compressedFile) throws UncompressException {
    	return open(compressedFile, null);
    }
    
	/**
	 * Extracts into destDir, or into the archive's own folder when destDir is null, under a
	 * subfolder named by the text before the last '.'. For example, "a.b.zip" gives "a.b"; a name
	 * without '.' is used whole. Any failure stops the loop, and files already written stay on disk.
	 */
	public static File open(File compressedFile, File destDir) throws UncompressException {
		File root = destDir == null ? compressedFile.getParentFile() : destDir;
		String filename = compressedFile.getName();
		if (filename.lastIndexOf('.') >= 0) {
			filename = filename.substring(0, filename.lastIndexOf('.'));
		}
		File target = new File(root, filename);
		// An existing folder of that name is reused, and its contents are not cleared first.
		if (!target.exists()) {
			target.mkdirs();
		}
		// Fails here, before any entry is read, when the suffix has no registered class or the
		// archive cannot be opened.
		ICompressFile file = createCompressFile(compressedFile);
		Enumeration<ICompressEntry> entries = file.getEntries();
		while (entries.hasMoreElements()) {
			ICompressEntry entry = entries.nextElement();
			String name = entry.getName();
			// Entry names can hold subfolders, such as "docs/a.txt", which resolve below target.
			File destFile = new File(target, name);
			// entries that would end up outside the target directory are skipped
			if (!isInsideDir(target, destFile)) {
				continue;
			}
			if (entry.isDirectory()) {
				if (!destFile.exists()) {
					destFile.mkdirs();
				}
			} else {
				OutputStream out = null;
				try {
					// A file that already exists is left as it is and not overwritten, so
					// repeating an extraction keeps the earlier copies.
					if (!destFile.exists()) {
						// Parents are made here too, because a file entry can come before its
						// folder entry, or have none.
						File dir = destFile.getParentFile();
						if (!dir.exists()) {
							dir.mkdirs();
						}

						destFile.createNewFile();
						out = new BufferedOutputStream(new FileOutputStream(destFile));

						file.extract(entry, out);
					}
				} catch (UncompressException ex) {
					throw ex;
				} catch (IOException ex) {
					throw new UncompressException(ex);
				} finally {
					// The stream is closed even when extraction fails. A failure on close is only
					// printed, so it neither hides an earlier exception nor stops the loop.
					if (out != null) {
						try {
							out.close();
						} catch (IOException ex) {
							ex.printStackTrace();
						}
					}
				}
			}
		}
		return target;
    }

	/**
	 * The added separator keeps a sibling such as "out2" from counting as inside "out". Canonical
	 * paths resolve "..", so an entry like "../x" is rejected, and so is an entry that resolves to
	 * dir itself. If either path cannot be resolved, the entry counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String dirPath = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(dirPath);
		} catch (IOException ex) {
			return false;
		}
	}
	
	@SuppressWarnings("unchecked")
	private static ICompressFile createCompressFile(File file) throws UncompressException {
		String name = file.getName();
		// With no '.', lastIndexOf gives -1 and the whole name becomes the suffix. "a.ZIP" gives
		// "ZIP", which is looked up as "zip".
		String suffix = name.substring(name.lastIndexOf('.') + 1);
		Class<? extends ICompressFile> clazz = mapHelperImpl.get(suffix.toLowerCase());
		if (clazz == null) {
			throw new UncompressException("No implement class for suffix \"" + suffix + "\"");
		}
		try {
			Constructor<?> cons = clazz.getConstructor(new Class<?>[] { File.class });
			// Any reflection failure, including an exception thrown inside the constructor,
			// becomes an UncompressException.
			return (ICompressFile) cons.newInstance(new Object[] { file });
		} catch (Exception ex) {
			throw new UncompressException(ex);
		}
	}
	
	/**
	 * Must be started from the UI thread, as AsyncTask requires. A null listener discards the
	 * result.
	 */
	public static void open(final File compressedFile, final File destDir, final OnFileUncompressListener listener) {
		final AsyncTask<Void, Void, UncompressTaskResult> task = new AsyncTask<Void, Void, UncompressTaskResult>() {

			@Override
			protected UncompressTaskResult doInBackground(Void... params) {
				try {
					File target = open(compressedFile, destDir);
					return new UncompressTaskResult(target, null);
				} catch (UncompressException ex) {
					return new UncompressTaskResult(null, ex);
				}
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
		};
		task.execute();
	}
	
	/**
	 * The progress dialog is shown in onPreExecute and dismissed in onPostExecute, both on the UI
	 * thread, so the Context must be able to show dialogs.
	 */
	public static void open(final Context context, final File compressedFile, final File destDir, final OnFileUncompressListener listener) {
		final AsyncTask<Void, Void, UncompressTaskResult> task = new AsyncTask<Void, Void, UncompressTaskResult>() {
			private ProgressDialog progress;

			@Override
			protected void onPreExecute() {
				progress = ProgressDialog.show(context, null, context.getResources().getText(R.string.waiting_uncompress));
			}

			@Override
			protected UncompressTaskResult doInBackground(Void... params) {
				try {
					File target = open(compressedFile, destDir);
					return new UncompressTaskResult(target, null);
				} catch (UncompressException ex) {
					return new UncompressTaskResult(null, ex);
				}
			}

			@Override
			protected void onPostExecute(UncompressTaskResult result) {
				progress.dismiss();
				// A null listener, or one that returns false, gets the default handling: an error
				// dialog on failure and the list of extracted files on success.
				if (result.ex != null) {
					if (listener == null || !listener.onUncompressFailed(result.ex))
						showErrorDialog(context, result.ex);
				} else {
					if (listener == null || !listener.onUncompressCompleted(result.target))
						showTargetFile(context, result.target, listener);
				}
			}
		};
		task.execute();
	}
	
	protected static void showErrorDialog(Context context, UncompressException ex) {
		new AlertDialog.Builder(context).setTitle(R.string.error_uncompress).setMessage(ex.getMessage()).setPositiveButton(android.R.string.ok, null).show();
	}
	
	private static void showTargetFile(final Context context, File file, final OnFileUncompressListener listener) {
		final TargetFileListAdapter adapter = new TargetFileListAdapter(context, file);
		// -1 leaves no row checked. Each pick dismisses this dialog before any new one opens, so
		// browsing deeper does not pile up dialogs.
		new AlertDialog.Builder(context).setTitle(file.getPath()).setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				File file = (File) adapter.getItem(which);

				if (file.isDirectory()) {
					showTargetFile(context, file, listener);
				} else {
					if (isSupportedCompressFile(file)) {
						// A nested archive is extracted next to itself with the same listener, so
						// the chain can go on.
						open(context, file, null, listener);
					} else {
						showNotCompressFile(context, file);
					}
				}
			}
		}).show();
	}
	
	private static void showNotCompressFile(Context context, File file) {
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		// NEW_TASK lets the viewer start from a Context that is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The MIME type is guessed from the file name only, with the table of META-INF/mime.types.
		intent.setDataAndType(Uri.fromFile(file), new MimetypesFileTypeMap().getContentType(file));
		context.startActivity(intent);
	}
	
	/**
	 * Uses the same suffix rule as createCompressFile, so it returns true exactly when that method
	 * would find a class.
	 */
	public static boolean isSupportedCompressFile(File file) {
		String name = file.getName();
		String suffix = name.substring(name.lastIndexOf('.') + 1);
		
		return mapHelperImpl.containsKey(suffix.toLowerCase());
	}
}
