package jp.callator.googleplay.ra0001_test;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
