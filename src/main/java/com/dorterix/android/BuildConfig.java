package com.dorterix.android;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
