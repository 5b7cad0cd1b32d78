package com.velnevik.lightapp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharePreferencesUtilsTest {

    @Test
    public void savingNullRemovesTheKey() {
        Context context = RuntimeEnvironment.getApplication();
        SharePreferencesUtils.save(context, "username", "bob");
        assertTrue(SharePreferencesUtils.contairn(context, "username"));
        assertEquals("bob", SharePreferencesUtils.getStringValue(context, "username"));

        SharePreferencesUtils.save(context, "username", (String) null);
        assertFalse(SharePreferencesUtils.contairn(context, "username"));
        assertNull(SharePreferencesUtils.getStringValue(context, "username"));
    }
}
