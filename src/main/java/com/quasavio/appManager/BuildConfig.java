package com.quasavio.appManager;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
