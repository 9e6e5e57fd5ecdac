package com.garnorex.autoweek;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
