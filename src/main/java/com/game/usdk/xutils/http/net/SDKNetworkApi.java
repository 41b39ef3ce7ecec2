/*
 * Sends POST requests through BaseApi and forwards successful results to an SDKNetworkCallback,
 * which also receives the error callbacks. The showDialog constructor builds the optional loading
 * dialog once. postRequest shows it and hands it to BaseApi, which dismisses it when the response
 * or the failure comes back. Both post methods skip null values and convert every other value to a
 * string before sending.
 */
package com.game.usdk.xutils.http.net;

import android.app.Dialog;
import android.content.Context;

import com.game.usdk.xutils.http.utils.LoadingBuilder;
import com.game.usdk.xutils.tools.log.LoggerU;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKNetworkApi extends BaseApi {

    public interface SDKNetworkCallback extends NetworkErrorCallback {
        void onSuccess(int code, String result);
    }

    private SDKNetworkCallback mCallback;
    private Dialog dialog;
    private Context context;

    public SDKNetworkApi(Context context, SDKNetworkCallback callback) {
        super(context, callback);
        mCallback = callback;
    }

    public SDKNetworkApi(Context context, boolean showDialog, SDKNetworkCallback callback) {
        super(context, callback);
        mCallback = callback;
        if (showDialog) {
            dialog = LoadingBuilder.createDialog(context,"加载中...");
            dialog.setCancelable(false);
        }
    }

    /**
     * The finally block runs even after the catch returns, so mCallback.onSuccess receives the
     * data string whether or not it parses as a JSON object. The parse only decides whether a
     * stack trace is printed.
     */
    @Override
    public void onDealSuccess(int code, String result) {
        try {
            new JSONObject(result);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        finally {
            mCallback.onSuccess(code, result);
        }
    }

    public void postRequest(String url, HashMap<String, String> params) {

        try {
            // A dialog still showing from an earlier request is dismissed and shown again. Any
            // exception from showing it is printed, and the request still goes out.
            if (null != dialog) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // temp feeds only the log line below. For {a=1, b=null} it ends as "a=1", and data holds
        // just a mapped to "1". Entry order follows HashMap iteration.
        String temp = "";
        Map<String, String> data = new HashMap<>();
        Set<Map.Entry<String, String>> entries = params.entrySet();
        Iterator<Map.Entry<String, String>> iterator = entries.iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            Object value = next.getValue();
            if (null == value) {
                continue;
            }
            if(temp.isEmpty()){
                temp = next.getKey() + "=" + value.toString();
            }else{
                temp = temp + "&" + next.getKey() + "=" + value.toString();
            }

            data.put(next.getKey(), value.toString());
        }

        LoggerU.d("--loadurl-- " + url + temp);

        super.post(url, data, dialog);
    }

    /**
     * Unlike postRequest, keys are URL-encoded as UTF-8 while values are sent unchanged. The
     * dialog is passed along without being shown, so BaseApi dismisses it only if it is already
     * showing.
     */
    public void compatiblePost(String url, HashMap<String, Object> params) {
        Map<String, String> data = new HashMap<>();
        Set<Map.Entry<String, Object>> entries = params.entrySet();
        Iterator<Map.Entry<String, Object>> iterator = entries.iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, Object> next = iterator.next();
            Object value = next.getValue();
            if (null == value) {
                continue;
            }
            try {
                data.put(URLEncoder.encode(next.getKey(), "UTF-8"), value.toString());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        super.post(url, data, dialog);
    }
}
