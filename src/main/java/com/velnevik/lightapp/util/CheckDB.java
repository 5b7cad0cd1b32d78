package com.velnevik.lightapp.util;

import android.content.Context;

import com.velnevik.lightapp.R;
import com.velnevik.log.JQLogger;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs the prebuilt database (raw resource appstore) as appstore.db in the standard databases
 * folder, where MessageDao and WeatherDao open it by name. An existing file is kept.
 */
public class CheckDB {

    private static final String DB_NAME = "appstore.db";

    private static final JQLogger LOG = JQLogger.getLogger(CheckDB.class);

    private Context context;

    public CheckDB(Context context) {
        this.context = context;
    }

    /**
     * Copies into a temporary file first and renames it, so a failed copy never leaves a partial
     * database behind. Errors are only logged.
     */
    public void check() {
        File dbFile = context.getDatabasePath(DB_NAME);
        if (dbFile.exists()) {
            return;
        }
        dbFile.getParentFile().mkdirs();
        File tmpFile = new File(dbFile.getPath() + ".tmp");
        InputStream is = null;
        OutputStream os = null;
        try {
            is = context.getResources().openRawResource(R.raw.appstore);
            os = new FileOutputStream(tmpFile);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = is.read(buffer)) != -1) {
                os.write(buffer, 0, n);
            }
            os.close();
            os = null;
            if (!tmpFile.renameTo(dbFile)) {
                throw new IOException("Cannot rename " + tmpFile + " to " + dbFile);
            }
        } catch (IOException e) {
            LOG.e(e);
        } finally {
            closeQuietly(is);
            closeQuietly(os);
            // No-op after a successful rename.
            tmpFile.delete();
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
