// Stand-in for Google Play services' GamesActivityResultCodes: the result of a Games screen that needs a new sign-in.
package com.google.android.gms.games;

public final class GamesActivityResultCodes {
    public static final int RESULT_RECONNECT_REQUIRED = 10001;
}
