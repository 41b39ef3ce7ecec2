/*
 * Wraps NetworkUtils GET and POST calls and turns their raw string responses into outcomes for
 * subclasses. The constructor builds one header map, every request sends it, and each request
 * passes this object as the NetworkCallback. onSuccess reads the JSON "code" field. A code of 1
 * sends the "data" field to the subclass's onDealSuccess; any other code sends the code, the "msg"
 * field and the data to the error callback. onFailure reports transport errors to that same
 * callback. A dialog given to the Dialog-taking post overload is kept until a result arrives, then
 * dismissed if it is showing.
 */
package com.game.usdk.xutils.http.net;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;

import com.game.usdk.xutils.tools.log.LoggerU;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseApi implements NetworkCallback {

    private Map<String, String> mHeader;

    /**
     * Set only by the post overload that takes a Dialog. It is cleared once a result dismisses it;
     * if it is not showing at that point, it stays set.
     */
    private Dialog mDialog;

    private final static int SUCCESS = 1;

    protected NetworkErrorCallback mErrorCallBack;

    private final static String PLATFORM = "platform";
    private final static String AGENT = "agent";
    private final static String VERSION_CODE = "versionCode";
    private final static String VERSION_NAME = "versionName";

    public abstract void onDealSuccess(int code, String result);


    public BaseApi(Context context, NetworkErrorCallback callback) {
        mErrorCallBack = callback;
        mHeader = new HashMap<>();
        mHeader.put(PLATFORM, "android");
        // The agent value joins the device model and the OS release with a slash.
        mHeader.put(AGENT, Build.MODEL+"/"+ Build.VERSION.RELEASE);
    }

    protected void get(String url) {
        NetworkUtils.getInstance().get(url, mHeader, null, this);
    }

    protected void get(String url, Map<String, String> param) {
        NetworkUtils.getInstance().get(url, mHeader, param, this);
    }

    protected void post(String url) {
        NetworkUtils.getInstance().post(url, mHeader, null, this);
    }


    protected void post(String url, Map<String, String> param) {
        NetworkUtils.getInstance().post(url, mHeader, param, this);
    }

    protected void post(String url, Map<String, String> param, Dialog dialog) {
        mDialog = dialog;
        NetworkUtils.getInstance().post(url, mHeader, param, this);
    }


    protected void post(String url, Map<String, String> param, byte[] content) {
        NetworkUtils.getInstance().post(url, mHeader, param, content, this);
    }

    private String getMessage(String result) {
        String msg = "";
        try {
            JSONObject obj = new JSONObject(result);
            msg = obj.optString("msg");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return msg;
    }

    @Override
    public void onSuccess(String result) {
        if (mDialog != null && mDialog.isShowing()) {
            LoggerU.e("onDealSuccess: code: "  + " mDialog:" + result);
            mDialog.dismiss();
            mDialog = null;
        } else if (mDialog == null){
            LoggerU.e("onDealSuccess: no "  + " mDialog:" + result);
        }

        // -1 means the body did not parse as a JSON object. A parsed body with no "code" gives 0
        // from optInt, which also takes the error branch. For the body "oops", code is -1,
        // typedData is null and onError receives (-1, "", null).
        int code = getServerResponseCode(result);
        // Skips fastjson parsing when org.json has already rejected the body, so typedData simply
        // comes out null.
        com.alibaba.fastjson.JSONObject jsonObject = code == -1 ? new com.alibaba.fastjson.JSONObject() : com.alibaba.fastjson.JSONObject.parseObject(result);
        String typedData = jsonObject.getString("data");
        LoggerU.e("onDealSuccess: code:" + code +" result:" + result);
        // Example: {"code":1,"data":{"a":2}} passes code 1 and the string {"a":2} to
        // onDealSuccess.
        if (code == SUCCESS) {
            LoggerU.e("onDealSuccess: code:" + code +" data:" + typedData);
            onDealSuccess(code, typedData);
        }
        else {
            String msg = getServerResponseMsg(result);
            mErrorCallBack.onError(code, msg, typedData);
        }
    }

    @Override
    public void onFailure(String msg) {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
        // mErrorCallBack is used without a null check on both paths, so the constructor's callback
        // must not be null.
        mErrorCallBack.onNetworkError(msg);
    }

    protected int getServerResponseCode(final String string) {
        int code = -1;
        try {
            JSONObject jObject = new JSONObject(string);
            code = jObject.optInt("code");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return code;
    }

    protected String getServerResponseMsg(final String string) {
        String msg = "";
        try {
            JSONObject jObject = new JSONObject(string);
            msg = jObject.optString("msg");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return msg;
    }
}
