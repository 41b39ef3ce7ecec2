/*
 * Reports one tracked event as a POST whose params are the enum constant's name and a free-text
 * ext. Nothing is returned to the caller, and the three callbacks only log the outcome. The URL is
 * looked up on each call, so setting the property before a report, as PermissionManagerTest does,
 * redirects it. Without the property, DEFAULT_REPORT_URL is used.
 */
package com.game.usdk.manager;

import com.game.usdk.model.TrackEventEnum;
import com.game.usdk.xutils.http.net.SDKNetworkApi;
import com.game.usdk.xutils.tools.log.LoggerU;

import java.util.HashMap;

/**
 * Reports the SDK's events to the server at the system property usdk.report.url.
 */
public class DataReportManager {

    private static final String DEFAULT_REPORT_URL = "http://localhost:8090/report";

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static DataReportManager instance;

    public static DataReportManager getInstance() {
        if (instance == null) {
            instance = new DataReportManager();
        }
        return instance;
    }

    public void reportEvent(final TrackEventEnum event, String ext) {
        HashMap<String, String> params = new HashMap<>();
        // name() gives the constant's declared name, for example SDK_INVOKE_PERMISSION, so
        // renaming a constant changes what the server receives.
        params.put("event", event.name());
        params.put("ext", ext);
        // BaseApi does not use the context, and no dialog is shown.
        new SDKNetworkApi(null, new SDKNetworkApi.SDKNetworkCallback() {
            @Override
            public void onSuccess(int code, String result) {
                LoggerU.i("reportEvent " + event + " ok: " + result);
            }

            @Override
            public void onError(int code, String msg, String data) {
                LoggerU.e("reportEvent " + event + " failed: " + code + " " + msg);
            }

            @Override
            public void onNetworkError(String msg) {
                LoggerU.e("reportEvent " + event + " failed: " + msg);
            }
        }).postRequest(System.getProperty("usdk.report.url", DEFAULT_REPORT_URL), params);
    }
}
