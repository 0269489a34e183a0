package com.quavefen.shouldifly;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
