/*
 * Constant name of the push permission used by this application package.
 */
package com.velnevik.lightapp.evergrande;

public final class Manifest
{
    public static final class permission
    {
        public static final String evergrande = "velnevik.push.permission.com.velnevik.lightapp.evergrande";
    }
}
