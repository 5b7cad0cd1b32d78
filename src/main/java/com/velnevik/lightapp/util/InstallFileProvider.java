/*
 * Declares a FileProvider subclass that adds no behaviour of its own.
 */
package com.velnevik.lightapp.util;

import android.support.v4.content.FileProvider;

public class InstallFileProvider extends FileProvider {
}
