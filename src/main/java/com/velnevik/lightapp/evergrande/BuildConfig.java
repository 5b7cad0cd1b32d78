package com.velnevik.lightapp.evergrande;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.velnevik.lightapp.evergrande";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Prod";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "3.0.5";
}
