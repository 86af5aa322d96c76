package cn.cytero.xf8;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
