/*
 * These tests check that JQLogger drops messages less severe than the global level, and that a
 * level set on one logger applies even when the global level is DEBUG. The output goes to an
 * in-memory UTF-8 writer.
 */
package com.velnevik.log;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;

@RunWith(RobolectricTestRunner.class)
public class JQLoggerTest {

    @After
    public void restoreLevel() {
        // The global level is static and shared by every test in the JVM, so it is reset to DEBUG
        // after each test.
        JQLogger.setGlobalLogLevel(LogLevel.LOG_LEVEL_DEBUG);
    }

    @Test
    public void globalAndLoggerLevelsLetThroughOnlyMessagesAsSevereAsThemselves() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8");
        JQLogger logger = JQLogger.getLogger(JQLoggerTest.class, false);
        logger.setLogWriter(writer);

        JQLogger.setGlobalLogLevel(LogLevel.LOG_LEVEL_WARN);
        logger.w("warned");
        logger.d("debugged");
        // OutputStreamWriter buffers encoded text, so it must be flushed before the byte stream is
        // read.
        writer.flush();

        String written = out.toString("UTF-8");
        assertTrue(written.contains("warned"));
        assertFalse(written.contains("debugged"));

        // A level that logger.json gives the class holds while the global level is DEBUG.
        JQLogger.setGlobalLogLevel(LogLevel.LOG_LEVEL_DEBUG);
        logger.setLogLevel(LogLevel.LOG_LEVEL_WARN);
        logger.d("configured away");
        writer.flush();
        // The logger's own WARN level drops this debug message even though the global level allows
        // it.
        assertFalse(out.toString("UTF-8").contains("configured away"));
    }
}
