/*
 * Checks and requests the SDK's runtime permissions for the current Activity, and sends the user
 * to system settings to grant them by hand. One shared instance is rebound to whichever Activity
 * getInstance receives, and every check and request runs against that Activity. initPermissions
 * reports the public PERMISSIONS array as a tracking event, then asks Android only for the entries
 * still missing, using request code 9000. The grant results return to that Activity, where
 * hasAllPermissionsGranted can judge them. showPermissionDialog opens the app's settings page with
 * request code 9100.
 */
package com.game.usdk.xutils.tools;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.view.View;

import com.game.usdk.manager.DataReportManager;
import com.game.usdk.model.TrackEventEnum;
import com.game.usdk.weidget.GameUSDKCommonDialog;
import com.game.usdk.xutils.tools.log.LoggerU;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 权限申请
 */
public class PermissionManager {

    private static final String TAG = "PermissionManager";

    /**
     * Request code passed with the runtime-permission request; the Activity's
     * onRequestPermissionsResult receives it back.
     */
    public static final int PERMISSION_REQUEST_CODE_INIT = 9000;

    /**
     * Request code for the settings screen opened from showPermissionDialog; it comes back through
     * that Activity's onActivityResult.
     */
    public static final int PERMISSION_REQUEST_CODE_SETTING = 9100;

    /**
     * 权限列表
     */
    public static String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};

    private static PermissionManager instance;

    private Activity activity;

    private PermissionManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Each call binds the one instance to the Activity passed in.
     */
    public static PermissionManager getInstance(Activity activity) {
        if (instance == null) {
            instance = new PermissionManager(activity);
        }
        instance.activity = activity;
        return instance;
    }

    /**
     * Returns true when a system request was started, and false when every listed permission was
     * already granted.
     */
    public boolean initPermissions() {
        reportRequestPermissionEvent(PERMISSIONS);
        return requestPermissions();
    }

    /**
     * This class only stores and returns the flag; none of its other methods read it.
     */
    private boolean isForceRequestPermissions = false;

    public boolean isForceRequestPermissions() {
        return isForceRequestPermissions;
    }

    public void setForceRequestPermissions(boolean forceRequestPermissions) {
        isForceRequestPermissions = forceRequestPermissions;
    }

    /**
     * 权限适配
     */
    public boolean requestPermissions() {
        // Collects only the missing permissions so the system prompt names just those. With none
        // missing, no request is made.
        boolean isPermissionRequested = false;
        ArrayList<String> PERMISSIONS_LACK = new ArrayList<String>();
        for (int i = 0; i < PERMISSIONS.length; i++) {
            if (lacksPermission(PERMISSIONS[i])) {
                PERMISSIONS_LACK.add(PERMISSIONS[i]);
            }
        }

        LoggerU.i("已经获取必要权限，直接上报权限结果事件，当前 OSVersion:" + PERMISSIONS_LACK.toString());

        if (PERMISSIONS_LACK.size() > 0) {
            isPermissionRequested = true;
            requestRealPermissions(activity, PERMISSIONS_LACK.toArray(new String[PERMISSIONS_LACK.size()]), PERMISSION_REQUEST_CODE_INIT);
        }
        return isPermissionRequested;
    }

    /**
     * 判断是否所有的权限都已经授予了
     */
    public boolean hasAllPermissionsGranted(int[] grantResults) {
        // An empty array gives true; a single PERMISSION_DENIED gives false.
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 判断是否缺少权限
     */
    public boolean lacksPermissions(String... permissions) {
        // Starts true and ANDs in each check, so the result is true only when every listed
        // permission is missing. One granted permission makes it false, and calling with no
        // arguments gives true.
        boolean lack = true;
        for (String permission : permissions) {
            lack = lack && lacksPermission(permission);
        }
        return lack;
    }

    public boolean lacksPermission(String permission) {
        return !selfPermissionGranted(activity, permission);
    }

    /**
     * Same computation as lacksPermissions: true only when all listed permissions are missing.
     */
    public boolean permissionsGrand(String... permissions) {
        boolean lack = true;
        for (String permission : permissions) {
            lack = lack && lacksPermission(permission);
        }
        return lack;
    }


    /**
     * 检测是否拥有指定权限
     */
    public static boolean selfPermissionGranted(Context context, String permission) {
        // For Android < Android M, self permissions are always granted.
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
                // targetSdkVersion >= Android M, we can
                // use Context#checkSelfPermission
                result = context.checkSelfPermission(permission)
                        == PackageManager.PERMISSION_GRANTED;
            } else {
                // targetSdkVersion < Android M, we have to use PermissionChecker
                result = PermissionChecker.checkSelfPermission(context, permission)
                        == PermissionChecker.PERMISSION_GRANTED;
            }
        }
        LoggerU.i("permission：" + permission + " granted: " + result);
        return result;
    }

    /**
     * The answer reaches this Activity's onRequestPermissionsResult with the same code.
     */
    public void requestRealPermissions(Activity context, String[] permission, int code) {
        ActivityCompat.requestPermissions(context, permission, code);
    }

    /**
     * One dialog is reused while calls come from the same Activity.
     */
    private GameUSDKCommonDialog normalDialog = null;

    public void showPermissionDialog(Context context, String str) {
        try {
            // Other contexts get no dialog, because the button below must call
            // startActivityForResult on an Activity.
            if (context instanceof Activity) {
                if (null == normalDialog || normalDialog.getOwnerActivity() != context) {
                    normalDialog = new GameUSDKCommonDialog(context);
                }
                normalDialog.show();
                normalDialog.setTitle("权限申请");
                normalDialog.setMessage(str + " 请放心，我们保证权限仅用于必要功能");
                normalDialog.setButton1(null, null);
                // The dialog's only action opens this app's details page in system settings, where
                // the user can grant permissions by hand.
                normalDialog.setButton2("好的", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 跳转到应用设置页修改权限
                        ((Activity) context).startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName())), PermissionManager.PERMISSION_REQUEST_CODE_SETTING);
                        normalDialog.dismiss();
                    }
                });
                // With back-press and outside-touch cancelling turned off, the button is the only
                // way out shown here.
                normalDialog.setCancelable(false);
                normalDialog.setCanceledOnTouchOutside(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 上报申请权限事件
     */
    public void reportRequestPermissionEvent(String[] permissions) {
        LoggerU.i("[Platform] => reportRequestPermissionEvent");
        // Reporting errors are printed and swallowed, so a tracking failure cannot stop
        // initPermissions from requesting. The payload is the Arrays.toString form, such as
        // "[perm1, perm2]".
        try {
            DataReportManager.getInstance().reportEvent(TrackEventEnum.SDK_INVOKE_PERMISSION, Arrays.toString(permissions));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
