package com.velnevik.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

public class FileAndCipherTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void deleteRemovesAFolderWithAllItHoldsAndLeavesItsSiblings() throws Exception {
        File dir = tmp.newFolder("attachments");
        JQFileUtils.createFile(dir + "/a/b/c.txt");
        File sibling = tmp.newFile("keep.txt");

        JQFileUtils.delete(dir.getPath());

        assertFalse(dir.exists());
        assertTrue(sibling.exists());
    }

    @Test
    public void encryptThenDecryptGivesTheTextBack() throws Exception {
        String text = "{\"biz\":{\"name\":\"张三\",\"n\":42}}";
        String cipher = JQEncrypt.encrypt(text);
        assertNotEquals(text, cipher);
        assertEquals(text, JQEncrypt.decrypt(cipher));
    }
}
