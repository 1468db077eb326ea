package com.nordenia.network;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.nordenia.network";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 44;
    public static final String VERSION_NAME = "0.6.37";
    public static final String API_BASE = "https://api.example";
    public static final String ENV = "live";
    public static final String WEB_BASE = "https://web.example";
}
