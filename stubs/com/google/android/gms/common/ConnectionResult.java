package com.google.android.gms.common;

/** Stand-in for Play services' ConnectionResult: the one result the app reads. */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}
