// Stand-in for Google Play services (play-services-base): why a GoogleApiClient failed to connect.
package com.google.android.gms.common;

public final class ConnectionResult {
}
