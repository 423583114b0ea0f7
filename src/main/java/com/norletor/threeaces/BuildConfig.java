package com.norletor.threeaces;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
