package com.elravo.bbdeluxedebug;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
