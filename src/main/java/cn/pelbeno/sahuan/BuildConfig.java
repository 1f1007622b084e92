package cn.pelbeno.sahuan;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
