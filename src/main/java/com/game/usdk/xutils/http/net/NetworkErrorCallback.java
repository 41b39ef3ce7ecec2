package com.game.usdk.xutils.http.net;

public interface NetworkErrorCallback {

    /** The server answered with a code other than 1. */
    void onError(int code, String msg, String data);

    /** The request failed in transport or with a non-2xx status. */
    void onNetworkError(String msg);
}
