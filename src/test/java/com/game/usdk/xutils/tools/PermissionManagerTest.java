/*
 * Each test gets the manager for a fresh activity and points the report URL at its own
 * MockWebServer, so the SDK_INVOKE_PERMISSION report sent by initPermissions can be read back. The
 * tests cover requesting only when something is missing, moving to a later activity, the grant
 * helpers, and the permission dialog's texts and its settings button.
 */
package com.game.usdk.xutils.tools;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.game.usdk.DialogTexts;

import java.net.URLDecoder;
import java.util.List;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {

    @Rule
    public final MockWebServer server = new MockWebServer();

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private PermissionManager manager;

    @Before
    public void setUp() {
        manager = PermissionManager.getInstance(activity);
        // Must be set before any report, because DataReportManager reads the property on each
        // call; without it the report would go to its default URL.
        System.setProperty("usdk.report.url", server.url("/report").toString());
    }

    @Test
    public void initPermissionsReportsAndRequestsTheMissing() throws Exception {
        // A fresh Robolectric app holds none of the permissions, so the request uses the init code
        // and the full PERMISSIONS array.
        assertTrue(manager.initPermissions());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(PermissionManager.PERMISSION_REQUEST_CODE_INIT, request.requestCode);
        assertArrayEquals(PermissionManager.PERMISSIONS, request.requestedPermissions);

        // The body is URL-decoded before matching, because the brackets, commas and spaces in ext
        // arrive encoded.
        String report = URLDecoder.decode(server.takeRequest().getBody().readUtf8(), "UTF-8");
        assertTrue(report, report.contains("event=SDK_INVOKE_PERMISSION"));
        // ext lists the missing permissions in PERMISSIONS order, in Java's list text form.
        assertTrue(report, report.contains("ext=[android.permission.WRITE_EXTERNAL_STORAGE, "
                + "android.permission.READ_EXTERNAL_STORAGE, android.permission.READ_PHONE_STATE]"));
    }

    @Test
    public void initPermissionsAsksNothingWhenAllGranted() {
        // With every permission granted, no request is recorded, so the last requested permission
        // is null.
        shadowOf(activity.getApplication()).grantPermissions(PermissionManager.PERMISSIONS);
        assertFalse(manager.initPermissions());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void aLaterActivityGetsTheRequestAndItsOwnDialog() {
        // Asserts that a later getInstance call moves both the permission request and the dialog's
        // owner to the newer activity.
        manager.showPermissionDialog(activity, "a");
        Activity later = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionManager.getInstance(later).requestPermissions();
        assertNotNull(shadowOf(later).getLastRequestedPermission());
        manager.showPermissionDialog(later, "b");
        assertEquals(later, ShadowDialog.getLatestDialog().getOwnerActivity());
    }

    @Test
    public void grantRules() {
        // An empty result array counts as all granted, while one denial among grants makes the
        // answer false.
        assertTrue(manager.hasAllPermissionsGranted(new int[0]));
        assertTrue(manager.hasAllPermissionsGranted(new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED}));
        assertFalse(manager.hasAllPermissionsGranted(new int[]{PERMISSION_GRANTED, PERMISSION_DENIED}));

        String[] all = PermissionManager.PERMISSIONS;
        // Grants only the first of the three permissions, so the helpers below run against a
        // partly granted state.
        shadowOf(activity.getApplication()).grantPermissions(all[0]);
        assertTrue(manager.lacksPermissions());
        assertTrue(manager.lacksPermissions(all[1], all[2]));
        assertFalse(manager.lacksPermissions(all[0], all[1]));
        assertFalse(manager.permissionsGrand(all[0], all[1]));
        assertTrue(PermissionManager.selfPermissionGranted(activity, all[0]));
    }

    @Test
    public void permissionDialogOpensSettingsOnlyFromAnActivity() {
        // An application context is not an Activity, so no dialog is shown at all.
        manager.showPermissionDialog(activity.getApplicationContext(), "text");
        assertNull(ShadowDialog.getLatestDialog());

        manager.showPermissionDialog(activity, "需要存储权限");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The texts follow the layout order: title, message, first button, second button.
        List<TextView> texts = DialogTexts.of(dialog);
        assertEquals("权限申请", texts.get(0).getText().toString());
        // The manager appends a space and a fixed sentence to the caller's text.
        assertEquals("需要存储权限 请放心，我们保证权限仅用于必要功能", texts.get(1).getText().toString());
        // The first button got no text and is hidden, so the only visible button is the second.
        assertEquals(View.GONE, texts.get(2).getVisibility());
        assertEquals("好的", texts.get(3).getText().toString());

        // Clicking the button must start the app's details settings page for result, with the
        // setting request code and this package's package: URI, and must dismiss the dialog.
        texts.get(3).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PermissionManager.PERMISSION_REQUEST_CODE_SETTING, started.requestCode);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), started.intent.getDataString());
        assertFalse(dialog.isShowing());
    }
}
