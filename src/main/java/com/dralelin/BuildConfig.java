package com.dralelin;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
