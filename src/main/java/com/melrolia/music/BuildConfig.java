package com.melrolia.music;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
