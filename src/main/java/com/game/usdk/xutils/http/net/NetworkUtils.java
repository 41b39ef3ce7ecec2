/*
 * get, the form post and the byte post differ only in where the params go and which body and
 * Content-Type they pass. All three end in request, which opens the connection, writes any body,
 * reads the status and hands a success flag plus a text to the callback. The failure text is
 * either "HTTP <status>" or the caught IOException's toString. getInstance caches a single object,
 * and that object keeps no per-request state.
 */
package com.game.usdk.xutils.http.net;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Does the HTTP for BaseApi over HttpURLConnection. Each request runs on its own thread, and the
 * callback is called on the main thread: onSuccess with the body of a 2xx reply, else onFailure.
 */
public class NetworkUtils {

    private static NetworkUtils instance;

    public static NetworkUtils getInstance() {
        if (instance == null) {
            instance = new NetworkUtils();
        }
        return instance;
    }

    public void get(String url, Map<String, String> header, Map<String, String> param, NetworkCallback callback) {
        request("GET", withQuery(url, param), header, null, null, callback);
    }

    /** The params go in a form body. */
    public void post(String url, Map<String, String> header, Map<String, String> param, NetworkCallback callback) {
        // With a null or empty map, encode returns "", but the body is still non-null, so request
        // sends an empty form body with doOutput and Content-Type set.
        request("POST", url, header, encode(param).getBytes(), "application/x-www-form-urlencoded", callback);
    }

    /** The content is the body, and the params go in the query string. */
    public void post(String url, Map<String, String> header, Map<String, String> param, byte[] content, NetworkCallback callback) {
        request("POST", withQuery(url, param), header, content, "application/octet-stream", callback);
    }

    private static String withQuery(String url, Map<String, String> param) {
        String query = encode(param);
        // With no params the URL is returned unchanged, so no stray '?' is added. For example, {q:
        // "x y"} on /get gives /get?q=x+y.
        return query.isEmpty() ? url : url + "?" + query;
    }

    /**
     * Keys are sent as given, since compatiblePost encodes them itself; values are URL-encoded.
     */
    private static String encode(Map<String, String> param) {
        StringBuilder sb = new StringBuilder();
        // A null map is treated like an empty one and yields no pairs.
        if (param == null) {
            return "";
        }
        for (Map.Entry<String, String> entry : param.entrySet()) {
            try {
                // The separator depends on the builder's length, so the first pair gets no '&'.
                // URLEncoder turns a space into '+' and throws NullPointerException on a null
                // value, so values must be non-null.
                sb.append(sb.length() > 0 ? "&" : "").append(entry.getKey()).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every JVM must support, so this only turns the checked
                // exception into an unchecked one.
                throw new IllegalStateException(e);
            }
        }
        return sb.toString();
    }

    private void request(final String method, final String url, final Map<String, String> header,
                         final byte[] body, final String type, final NetworkCallback callback) {
        // The calling thread returns at once, and the outcome arrives later through the main
        // looper.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result;
                boolean success = false;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod(method);
                    // header must be non-null. A NullPointerException here is not an IOException,
                    // so it escapes the catch and the callback is never called.
                    for (Map.Entry<String, String> entry : header.entrySet()) {
                        conn.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                    // Only a request with a body enables output, so a GET never opens the output
                    // stream. Because setRequestProperty replaces, this Content-Type overrides one
                    // passed in header.
                    if (body != null) {
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", type);
                        OutputStream out = conn.getOutputStream();
                        out.write(body);
                        out.close();
                    }
                    // Sends the request if it has not gone out yet and blocks until the status
                    // line arrives.
                    int status = conn.getResponseCode();
                    success = status >= 200 && status < 300;
                    // For a non-2xx status the body is not read. A 500 reply, for example, gives
                    // the text "HTTP 500" whatever its body holds.
                    result = success ? read(conn.getInputStream()) : "HTTP " + status;
                } catch (IOException e) {
                    // Refused connections, timeouts and read errors all land here, and the text is
                    // the exception's class name with its message.
                    result = e.toString();
                }
                // The anonymous Runnable can only capture effectively final locals, and result is
                // assigned on several paths, so both values are copied.
                final boolean ok = success;
                final String reply = result;
                // Posting to a Handler on the main looper moves the callback off the worker
                // thread. Under Robolectric it runs only when the test idles the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            callback.onSuccess(reply);
                        } else {
                            callback.onFailure(reply);
                        }
                    }
                });
            }
        }).start();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at end of stream, and only the n bytes actually read are copied.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        // Decodes the whole body as UTF-8, ignoring any charset the reply's Content-Type names.
        return out.toString("UTF-8");
    }
}
