package com.example.leddpf;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
