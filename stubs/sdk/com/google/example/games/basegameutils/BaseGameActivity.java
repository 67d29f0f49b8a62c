// Stand-in for Google's BaseGameUtils BaseGameActivity: sign-in succeeds with the player a test put in Games.player, else fails.
package com.google.example.games.basegameutils;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

public abstract class BaseGameActivity extends FragmentActivity {
    private final GoogleApiClient mClient = new GoogleApiClient();
    private final GameHelper mHelper = new GameHelper(this);
    private final Handler mMain = new Handler(Looper.getMainLooper());

    /** Every client is available here. */
    protected void setRequestedClients(int requestedClients) { }

    public GameHelper getGameHelper() { return mHelper; }

    protected GoogleApiClient getApiClient() { return mClient; }

    protected boolean isSignedIn() { return mClient.isConnected(); }

    /**
     * No sign-in screen appears here: the outcome is posted to the main looper and depends only on
     * Games.player.
     */
    protected void beginUserInitiatedSignIn() {
        mMain.post(() -> {
            if (Games.player == null) {
                onSignInFailed();
                return;
            }
            mClient.connect();
            onSignInSucceeded();
        });
    }

    protected void signOut() {
        if (!mClient.isConnected()) return;
        mClient.disconnect();
        mMain.post(this::onSignOutCompleted);
    }

    public abstract void onSignInFailed();

    public abstract void onSignInSucceeded();

    public abstract void onSignOutCompleted();
}
