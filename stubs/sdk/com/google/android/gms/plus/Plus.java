// Stand-in for Google Play services' Plus: its account and people APIs.
package com.google.android.gms.plus;

public final class Plus {
    public static final Account AccountApi = new Account();
    public static final People PeopleApi = new People();
}
