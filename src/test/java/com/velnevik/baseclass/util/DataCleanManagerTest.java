package com.velnevik.baseclass.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DataCleanManagerTest {

    @Test
    public void cleaningRemovesTheAppsDataAndTheGivenFolderOnly() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("login", 0).edit().putString("username", "bob").commit();
        app.openOrCreateDatabase("appstore.db", 0, null).close();
        assertTrue(new File(app.getCacheDir(), "c.tmp").createNewFile());
        assertTrue(new File(app.getFilesDir(), "f.txt").createNewFile());
        File attachments = new File(app.getExternalFilesDir(null), "attachments");
        assertTrue(new File(attachments, "sub").mkdirs());
        assertTrue(new File(attachments, "sub/a.pdf").createNewFile());
        File sibling = new File(app.getExternalFilesDir(null), "pages.html");
        assertTrue(sibling.createNewFile());

        DataCleanManager.cleanApplicationData(app, attachments.getPath());

        assertFalse(attachments.exists());
        assertTrue(sibling.exists());
        assertEquals(0, app.getCacheDir().list().length);
        assertEquals(0, app.getFilesDir().list().length);
        assertFalse(app.getDatabasePath("appstore.db").exists());
        assertFalse(new File(app.getDataDir(), "shared_prefs/login.xml").exists());
    }
}
