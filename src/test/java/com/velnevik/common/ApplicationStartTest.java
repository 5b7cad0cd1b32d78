/*
 * Checks under Robolectric what application startup already did before each test: file endings
 * loaded, a JQCrashHandler set as default handler, and config.xml copied into the files dir, from
 * which later starts read the domain.
 */
package com.velnevik.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.velnevik.exception.JQCrashHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ApplicationStartTest {

    @Test
    public void startReadsFileEndingsAndSetsTheCrashHandler() {
        assertTrue(Arrays.asList(JQFileEndings.getFileEndingsByName("fileEndingPdf")).contains(".pdf"));
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof JQCrashHandler);
    }

    @Test
    public void startCopiesBundledConfigAndLaterReadsTheSavedCopy() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File saved = new File(app.getFilesDir(), "config.xml");
        assertTrue(saved.exists());
        assertEquals("http://lightapp.example:8080", JQFrameworkConfig.getInst().getDomain());

        // Overwriting the saved copy and running onCreate again shows that the saved file, not the
        // bundled asset, supplies the domain from then on.
        FileOutputStream out = new FileOutputStream(saved);
        out.write("<config><item key=\"domain\" value=\"http://changed.example\"/></config>".getBytes("UTF-8"));
        out.close();
        app.onCreate();
        assertEquals("http://changed.example", JQFrameworkConfig.getInst().getDomain());
    }
}
