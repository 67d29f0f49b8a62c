// Stand-in for Google Play services' GoogleAuthUtil: getToken answers the consent screen or the token a test put in, else an error.
package com.google.android.gms.auth;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public final class GoogleAuthUtil {
    /** What getToken answers (set by a test): the consent screen while consentNeeded, else token; null is an error. */
    public static volatile String token;
    public static volatile boolean consentNeeded;

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException {
        if (consentNeeded)
            throw new UserRecoverableAuthException("NeedPermission",
                    new Intent("com.google.android.gms.auth.CONSENT").putExtra("scope", scope));
        String answer = token;
        if (answer == null) throw new IOException("NetworkError");
        return answer;
    }
}
