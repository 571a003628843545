package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Api: names one API a client is built with.
 */
public final class Api<O> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
