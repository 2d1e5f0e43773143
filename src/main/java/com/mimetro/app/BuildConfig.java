package com.mimetro.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mimetro.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "mimetro";
  public static final int VERSION_CODE = 30;
  public static final String VERSION_NAME = "2.25.0";
  public static final boolean MERAKLI_EDITION = false;
  public static final boolean TEACHER_PREVIEW = false;
}
