/*
 * Checks SDKNetworkApi and BaseApi against a MockWebServer. Each callback appends one line to
 * calls, and awaitCalls pumps the main looper until a line arrives, then returns and clears the
 * list so a later request in the same test starts empty. The tests pin three things: the reply's
 * code field choosing onSuccess or onError, non-2xx statuses and refused connections going to
 * onNetworkError with the loading dialog dismissed, and how params, headers and bodies reach the
 * wire.
 */
package com.game.usdk.xutils.http.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SDKNetworkApiTest {

    /**
     * As a JUnit rule, the server starts before each test and shuts down after it, so every test
     * gets its own queue of replies.
     */
    @Rule
    public final MockWebServer server = new MockWebServer();

    /**
     * Written by the callbacks, which run when awaitCalls idles the main looper.
     */
    private final List<String> calls = new ArrayList<>();

    private final SDKNetworkApi.SDKNetworkCallback callback = new SDKNetworkApi.SDKNetworkCallback() {
        @Override
        public void onSuccess(int code, String result) {
            calls.add("onSuccess " + code + " " + result);
        }

        @Override
        public void onError(int code, String msg, String data) {
            calls.add("onError " + code + " " + msg + " " + data);
        }

        @Override
        public void onNetworkError(String msg) {
            // Records no message, so assertions do not depend on exception text.
            calls.add("onNetworkError");
        }
    };

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Runs the main looper until a callback arrives, for 5 s at most. */
    private String awaitCalls() throws InterruptedException {
        // Stops at the first recorded call. A call arriving later shows up in the next awaitCalls,
        // because the list is cleared only here.
        for (int i = 0; i < 500 && calls.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        String result = calls.toString();
        calls.clear();
        return result;
    }

    @Test
    public void postRequestShowsDialogAndPassesDataOnCodeOne() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"code\":1,\"msg\":\"ok\",\"data\":{\"id\":7}}"));
        HashMap<String, String> params = new HashMap<>();
        params.put("user", "a");
        params.put("pwd", null);
        new SDKNetworkApi(activity, true, callback).postRequest(server.url("/login").toString(), params);
        // Read right after postRequest returns, which shows the loading dialog is up before the
        // reply arrives.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // Blocks until the worker thread's request reaches the server.
        RecordedRequest request = server.takeRequest();
        // The null pwd entry is left out of the form body; only user=a is sent.
        assertEquals("user=a", request.getBody().readUtf8());
        assertEquals("android", request.getHeader("platform"));
        // agent is the device model and the Android release joined by a slash.
        assertEquals(Build.MODEL + "/" + Build.VERSION.RELEASE, request.getHeader("agent"));
        // Code 1 routes to onSuccess with the data field as raw JSON text, here {"id":7}.
        assertEquals("[onSuccess 1 {\"id\":7}]", awaitCalls());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void otherCodeReachesOnError() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"code\":0,\"msg\":\"bad\",\"data\":null}"));
        new SDKNetworkApi(activity, callback).postRequest(server.url("/").toString(), new HashMap<String, String>());
        assertEquals("[onError 0 bad null]", awaitCalls());

        // A body that is not JSON also reaches onError, with code -1, an empty msg and null data.
        server.enqueue(new MockResponse().setBody("<html>"));
        new SDKNetworkApi(activity, callback).postRequest(server.url("/").toString(), new HashMap<String, String>());
        assertEquals("[onError -1  null]", awaitCalls());
    }

    @Test
    public void failuresReachOnNetworkErrorAndDismissTheDialog() throws Exception {
        String url = server.url("/").toString();
        // A 500 goes to onNetworkError even though its body holds code 1, because NetworkUtils
        // fails any non-2xx status before the body is read.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("{\"code\":1}"));
        new SDKNetworkApi(activity, callback).postRequest(url, new HashMap<String, String>());
        assertEquals("[onNetworkError]", awaitCalls());

        // After shutdown, the connect is refused with an IOException, which exercises the
        // transport-failure path.
        server.shutdown();
        new SDKNetworkApi(activity, true, callback).postRequest(url, new HashMap<String, String>());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("[onNetworkError]", awaitCalls());
        // The loading dialog is dismissed on the failure path too.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void compatiblePostEncodesKeysAndDropsNulls() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"code\":1}"));
        HashMap<String, Object> params = new HashMap<>();
        // compatiblePost URL-encodes keys, so "a b" is sent as a+b. It turns the value 5 into the
        // text "5" and drops the null entry, which gives the body a+b=5.
        params.put("a b", 5);
        params.put("c", null);
        new SDKNetworkApi(activity, callback).compatiblePost(server.url("/").toString(), params);
        assertEquals("a+b=5", server.takeRequest().getBody().readUtf8());
    }

    /**
     * A minimal subclass that reaches BaseApi's get and post directly, with a null context.
     * onDealSuccess ignores the result because only the sent requests are checked.
     */
    static class Api extends BaseApi {
        Api(NetworkErrorCallback callback) {
            super(null, callback);
        }

        @Override
        public void onDealSuccess(int code, String result) {
        }
    }

    @Test
    public void baseApiSendsGetParamsInQueryAndBytesAsBody() throws Exception {
        // One reply is queued for each of the two requests below.
        server.enqueue(new MockResponse().setBody("{\"code\":1}"));
        server.enqueue(new MockResponse().setBody("{\"code\":1}"));
        Map<String, String> params = Collections.singletonMap("q", "x y");
        Api api = new Api(callback);

        api.get(server.url("/get").toString(), params);
        RecordedRequest request = server.takeRequest();
        // The GET carries params only in the query, so "x y" becomes q=x+y.
        assertEquals("GET /get?q=x+y", request.getMethod() + " " + request.getPath());

        api.post(server.url("/post").toString(), params, "raw".getBytes("UTF-8"));
        request = server.takeRequest();
        // The byte post puts the params in the query and the raw bytes in the body.
        assertEquals("POST /post?q=x+y", request.getMethod() + " " + request.getPath());
        assertEquals("raw", request.getBody().readUtf8());
    }
}
