// Stand-in for Google Play services (play-services-base): names an API a GoogleApiClient uses.
package com.google.android.gms.common.api;

public final class Api<O> {
}
