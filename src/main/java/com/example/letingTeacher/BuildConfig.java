package com.example.letingTeacher;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
