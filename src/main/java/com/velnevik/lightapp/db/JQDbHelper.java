/*
 * Opens SQLite databases in two ways. As a SQLiteOpenHelper, it creates a new database by running
 * the one statement set with setCreateTableSQL, and it changes nothing on upgrade. The static
 * methods instead work on prebuilt database files in the app's private db directory, whose path is
 * kept in the shared static mCustomDbDir and resolved on first use. copyDbFile2AppPath copies a
 * raw resource there once per app version name, recorded in SharedPreferences. getWritableDatabase
 * and getReadableDatabase then open that file and throw FileNotFoundException when it is absent,
 * so the copy must come first.
 */
package com.velnevik.lightapp.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.velnevik.log.JQLogger;
import com.velnevik.util.JQUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class JQDbHelper extends SQLiteOpenHelper {

    //默认数据库名
    private static final String mDefaultDatabaseName = "velnevik.db";

    private static String mCustomDbDir = "";

    //静态变量保存存储的配置文件名key
    private final static String SP_KEY_DB_VERSION_INFO = "DB_VERSION_INFO";
    private final static String SP_KEY_DB_VERSION = "DB_VERSION";

    private final static String DB_DIR = "db";

    private static final JQLogger LOG = JQLogger.getLogger(JQDbHelper.class);

    /**
     * onCreate reads this only when the database file is first created, so it must be set before
     * the helper first opens the database.
     */
    private String mCreateTableSQL = "";


    public JQDbHelper(Context context, int version){
        super(context, mDefaultDatabaseName, null, version);
    }

    public JQDbHelper(Context context, String databaseName, int version) {
        super(context, databaseName, null, version);
    }

    public void setCreateTableSQL(String createTableSQL){
        mCreateTableSQL = createTableSQL;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if(!TextUtils.isEmpty(mCreateTableSQL)){
            // execSQL runs a single statement, so the string should hold one CREATE statement
            // rather than several separated by semicolons.
            db.execSQL(mCreateTableSQL);
        }
    }

    public static SQLiteDatabase getWritableDatabase(Context context, String dbName) throws FileNotFoundException {
        SQLiteDatabase database = null;
        if (TextUtils.isEmpty(mCustomDbDir)) {
            // getDir returns the private db directory, creating it if needed; all the static
            // methods then share this path.
            mCustomDbDir = context.getDir(DB_DIR, Context.MODE_PRIVATE).getPath();
        }
        File dbFile = new File(mCustomDbDir + "/"+dbName);
        if(dbFile.exists()){
            database = SQLiteDatabase.openDatabase(dbFile.getPath(), null,
                    SQLiteDatabase.OPEN_READWRITE);
        }else{
            throw new FileNotFoundException("Database file: "+dbName+"does not exists in the app"
                    + " database folder.");
        }
        return database;
    }

    public static SQLiteDatabase getReadableDatabase(Context context, String dbName) throws FileNotFoundException {
        SQLiteDatabase database = null;
        if (TextUtils.isEmpty(mCustomDbDir)) {
            mCustomDbDir = context.getDir(DB_DIR, Context.MODE_PRIVATE).getPath();
        }
        File dbFile = new File(mCustomDbDir + "/"+dbName);
        if(dbFile.exists()){
            database = SQLiteDatabase.openDatabase(dbFile.getPath(), null,
                    SQLiteDatabase.OPEN_READWRITE);
        }else{
            throw new FileNotFoundException("Database file: "+dbName+"does not exists in the app"
                    + " database folder.");
        }
        return database;
    }

    public static boolean copyDbFile2AppPath(Context context, int resId, String dbName){
        if (TextUtils.isEmpty(mCustomDbDir)) {
            mCustomDbDir = context.getDir(DB_DIR, Context.MODE_PRIVATE).getPath();
        }
        File dbFile = new File(mCustomDbDir + "/"+dbName);

        try {
            String versionName = JQUtils.getVersionName(context);
            SharedPreferences sp = context.getSharedPreferences(SP_KEY_DB_VERSION_INFO, Context.MODE_PRIVATE);
            //如果自记版本号有差异，则重新预制数据库
            if(!versionName.equals(sp.getString(SP_KEY_DB_VERSION, "0.0.0"))){
                //版本号有差异，则删除已有的数据库
                dbFile.delete();
                // The old file was deleted first, so any rows written to it since the last copy
                // are lost. A failed copy leaves no file and keeps the old version, so the next
                // call copies again.
                if (copyFile(context, resId, dbFile)) {
                    //更新版本信息sp
                    sp.edit().putString(SP_KEY_DB_VERSION, versionName).commit();
                } else {
                    dbFile.delete();
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            // If the version name cannot be read, nothing is copied, and the result only reports
            // whether a file already exists.
            e.printStackTrace();
        }

        // True whenever a file is present, whether it was copied on this call or kept from an
        // earlier version.
        return dbFile.exists();
    }

    /**
     * Streams the raw resource into dstFile in 8192-byte chunks and returns true only after the
     * final flush succeeds; any IOException gives false, and a partly written file may remain for
     * the caller to delete.
     */
    private static boolean copyFile(Context context, int resId, File dstFile) {
        InputStream is = null;
        BufferedInputStream bis = null;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try {
            is = context.getResources().openRawResource(resId);
            if (is != null) {
                bis = new BufferedInputStream(is);
                fos = new FileOutputStream(dstFile);
                bos = new BufferedOutputStream(fos);
                byte[] buffer = new byte[8192];
                int n = 0;
                // read returns -1 at end of stream, which ends the loop.
                while ((n = bis.read(buffer)) > 0) {
                    bos.write(buffer, 0, n);
                }
                bos.flush();
                return true;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            LOG.e(e);
        } catch (IOException e) {
            LOG.e(e);
        } finally {
            // Each stream is closed in its own try, so a failing close does not stop the others
            // from closing.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Left empty, so raising the version number keeps existing tables and data as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
