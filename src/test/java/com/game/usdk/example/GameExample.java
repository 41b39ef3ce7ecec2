/*
 * On creation, the activity asks PermissionManager for its permissions. When the result comes
 * back, it shows the permission dialog if the init request was not fully granted, then posts a
 * login through SDKNetworkApi. The test plays this in order: it reads the recorded permission
 * request, answers it with all denials, prints the visible texts of the first dialog shown, then
 * pumps the main looper until the login callback has stored a result. Each step is printed, not
 * asserted.
 */
package com.game.usdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.game.usdk.DialogTexts;
import com.game.usdk.xutils.http.net.SDKNetworkApi;
import com.game.usdk.xutils.tools.PermissionManager;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The library's example: a game that asks for the SDK's permissions and logs in through the SDK,
 * under Robolectric as its Android host, against the stand-in server (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    private static final String SERVER = "http://localhost:8090";

    public static class GameActivity extends Activity {

        /**
         * Stays null until one of the login callbacks runs on the main looper; the test polls it.
         */
        String loginResult;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            PermissionManager.getInstance(this).initPermissions();
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            PermissionManager manager = PermissionManager.getInstance(this);
            // The dialog appears only for the init request code and only when some result is not
            // granted. The login below is posted whatever the outcome.
            if (requestCode == PermissionManager.PERMISSION_REQUEST_CODE_INIT && !manager.hasAllPermissionsGranted(grantResults)) {
                manager.showPermissionDialog(this, "游戏需要存储和电话权限。");
            }
            HashMap<String, String> params = new HashMap<>();
            params.put("user", "player1");
            new SDKNetworkApi(this, true, new SDKNetworkApi.SDKNetworkCallback() {
                public void onSuccess(int code, String result) {
                    loginResult = "onSuccess(" + code + ", " + result + ")";
                }

                public void onError(int code, String msg, String data) {
                    loginResult = "onError(" + code + ", " + msg + ")";
                }

                public void onNetworkError(String msg) {
                    loginResult = "onNetworkError(" + msg + ")";
                }
            }).postRequest(SERVER + "/login", params);
        }
    }

    @Test
    public void run() throws InterruptedException {
        // setup() drives the activity through onCreate to resumed, so initPermissions has already
        // made its request when get() returns.
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        System.out.println("1. permissions asked for (code " + request.requestCode + "): "
                + Arrays.toString(request.requestedPermissions));

        // A new int array is zero-filled, and zero is PERMISSION_GRANTED, so the fill with
        // PERMISSION_DENIED is what turns every entry into a denial.
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        System.out.println("2. the player denies them all");
        // Calling the callback directly stands in for the player's answer to the system prompt.
        game.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);

        System.out.print("3. dialog shown:");
        // Index 0 is the permission dialog, because the loading dialog is shown after it. isShown
        // filters out hidden views, such as a button that was given no text.
        for (TextView text : DialogTexts.of(ShadowDialog.getShownDialogs().get(0))) {
            System.out.print(text.isShown() ? " [" + text.getText() + "]" : "");
        }
        System.out.println();

        // By now the latest dialog is the loading dialog that the login post opened.
        System.out.println("4. login posted to " + SERVER + "/login, loading dialog showing: "
                + ShadowDialog.getLatestDialog().isShowing());
        // Up to 500 rounds of idling the main looper and sleeping 10 ms, about 5 s, let the worker
        // thread finish and its posted callback run. The loop stops as soon as loginResult is set.
        for (int i = 0; i < 500 && game.loginResult == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("5. the callback got " + game.loginResult + ", loading dialog showing: "
                + ShadowDialog.getLatestDialog().isShowing());
    }
}
