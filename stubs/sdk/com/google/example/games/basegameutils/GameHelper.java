// Stand-in for Google's BaseGameUtils GameHelper: a sign-out made in a Games screen signs out here too.
package com.google.example.games.basegameutils;

public class GameHelper {
    private final BaseGameActivity mActivity;

    GameHelper(BaseGameActivity activity) { mActivity = activity; }

    public void HOTHEADUserSignedOut() { mActivity.signOut(); }
}
