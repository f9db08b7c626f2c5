// Stand-in for the Google Play services client library (outside service, not rebuilt here).
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;

    /**
     * Drops errorCode; the real class keeps it.
     */
    public ConnectionResult(int errorCode) {
    }
}
