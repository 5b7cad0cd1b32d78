/*
 * Stand-in host's start command (the README's): runs the program on the stand-in host from its
 * launcher activity to its first page, prints what the screen shows and saves a screenshot to
 * target/screen.png.
 */
package com.velnevik.stubs;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

    @Test
    public void start() throws Exception {
        Activity page = Host.start(null);
        System.out.println(Host.describe(page));
        File screen = new File("target/screen.png");
        Host.screenshot(page, screen);
        System.out.println("screenshot: " + screen.getAbsolutePath());
    }
}
