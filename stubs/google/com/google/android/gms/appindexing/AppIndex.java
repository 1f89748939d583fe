// Stand-in for Google Play services' App Indexing API: only the API token passed to GoogleApiClient.Builder.
package com.google.android.gms.appindexing;

public final class AppIndex {
    public static final Object API = "AppIndex.API";

    private AppIndex() {
    }
}
