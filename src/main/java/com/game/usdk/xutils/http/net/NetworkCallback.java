package com.game.usdk.xutils.http.net;

/**
 * What NetworkUtils calls on the main thread when a request ends.
 */
public interface NetworkCallback {

    /** The raw reply body of a 2xx reply. */
    void onSuccess(String result);

    void onFailure(String msg);
}
