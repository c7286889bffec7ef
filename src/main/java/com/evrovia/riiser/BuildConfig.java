package com.evrovia.riiser;

public final class BuildConfig {
    public static final String BUILD_TYPE = "debug";
}
