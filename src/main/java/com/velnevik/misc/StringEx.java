/*
 * Treats null and a zero-length string as empty; a string of spaces is not.
 */
package com.velnevik.misc;

public class StringEx {

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
