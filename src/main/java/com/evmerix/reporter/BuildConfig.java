package com.evmerix.reporter;

public final class BuildConfig {

    /** Public address of shared reports; ReportScreen appends "r/" + slug. A placeholder host. */
    public static final String REPORTER_BASE_URL = "https://reporter.example/";

    private BuildConfig() {
    }
}
