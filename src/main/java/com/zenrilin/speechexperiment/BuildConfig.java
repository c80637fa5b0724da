package com.zenrilin.speechexperiment;

public final class BuildConfig {
    public static boolean DEBUG;
}
