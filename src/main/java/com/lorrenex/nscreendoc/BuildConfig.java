package com.lorrenex.nscreendoc;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
