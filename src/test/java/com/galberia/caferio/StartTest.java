/*
 * Starts MainActivity under different stored data, build values, network states and permissions,
 * and checks what startup does. That covers which native modules React hosts, which base URL
 * ServerConfig receives, and which verification dialog or logged event appears. It also covers
 * when the hashed device id and push notifications reach JavaScript. Shadow settings made before
 * start decide which path DeviceVerifier takes.
 */
package com.galberia.caferio;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.bridge.NativeModule;
import com.galberia.config.ServerConfig;
import com.galberia.services.LocalStorage;
import com.galberia.util.DeviceIdHasher;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppHarness {

    @Test
    public void startHostsReactWithTheAppsModules() {
        restartWith("userData", USER);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification posted with id 7 and then named in the launch intent must be gone after
        // setup.
        notifications.notify(7, new Notification());
        // setup runs create, start and resume without the harness's start, so no events are
        // recorded in this test.
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("notification_id", 7)).setup();
        MainActivity activity = controller.get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof RNGestureHandlerEnabledRootView);
        List<String> names = new ArrayList<>();
        for (NativeModule module : ((MainApplication) activity.getApplication()).getReactNativeHost()
                .getReactInstanceManager().getCurrentReactContext().getNativeModules()) {
            names.add(module.getName());
        }
        // getNativeModules must return exactly these three names, in this order.
        assertEquals(List.of("ReactNativeBridge", "GalberiaNativeBridge", "APIGuard"), names);
        // A stored user makes startup log its email as the first message under that log tag.
        assertEquals("user email: ann@example.com", ShadowLog.getLogsForTag("Crashlytics").get(0).msg);
        assertEquals(0, shadowOf(notifications).size());
        // A normal device gets no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void startDropsACachedServerOnlyWithoutAnAdminUrl() {
        // With the saved flag set and no admin URL, both the cached server and the flag are
        // removed, and the production URL is used.
        restartWith("SP_CACHE_SERVER", "http://staging.example", "SP_CACHE_IS_SERVER_SAVED", "true");
        LocalStorage storage = LocalStorage.getInstance(RuntimeEnvironment.getApplication());
        assertEquals("", storage.getString("SP_CACHE_SERVER"));
        assertEquals("", storage.getString("SP_CACHE_IS_SERVER_SAVED"));
        assertEquals("https://mobile-login-api.example", ServerConfig.getBaseUrl());

        // Without the saved flag, the cached value is kept and used unchanged, letter case
        // included.
        restartWith("SP_CACHE_SERVER", "HTTPS://MOBILE-LOGIN-API.EXAMPLE");
        assertEquals("HTTPS://MOBILE-LOGIN-API.EXAMPLE", ServerConfig.getBaseUrl());

        // With an admin URL stored, the cached server stays in storage and becomes the base URL.
        restartWith("SP_CACHE_SERVER", "http://staging.example", "GALBERIA_ADMIN_URL", "http://admin.example");
        assertEquals("http://staging.example", storage.getString("SP_CACHE_SERVER"));
        assertEquals("http://staging.example", ServerConfig.getBaseUrl());
    }

    @Test
    public void withoutNetworkTheNoInternetDialogExits() {
        // No active network sends DeviceVerifier down its first branch.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity activity = start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Internet", shadowOf(dialog).getTitle());
        // The positive button finishes the activity once the main looper runs.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anEmulatorFailsVerification() {
        // A fingerprint starting with generic makes isEmulator true, and the root check finds
        // nothing first.
        ShadowBuild.setFingerprint("generic/sdk_phone/generic:15/test");
        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Device Verification Failed", shadowOf(dialog).getTitle());
        assertEquals("This app cannot run on an emulator.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void aRootedDeviceIsLoggedWithoutADialog() {
        // test-keys makes isRooted true, so the emulator check is never reached.
        ShadowBuild.setTags("test-keys");
        start();
        // The rooted case shows no dialog, but the device_rooted event is logged first.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.startsWith("device_rooted"));
    }

    @Test
    public void aPhoneStatePermissionGrantedBeforeResumeSendsTheNewDeviceId() {
        // The permission and the telephony id are set before start, so the first check already
        // finds the permission granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        start();
        // A second resume sends nothing more, because the checker recorded the grant on the first
        // one.
        controller.pause().resume();
        // The event carries the MD5 of the telephony id, not of ANDROID_ID.
        assertEquals(Collections.singletonList("onDeviceIdUpdate " + AuthHelper.md5Hex("356938035643809")), events);
        assertEquals(AuthHelper.md5Hex("356938035643809"), DeviceIdHasher.getDeviceId(context));
    }

    @Test
    public void aDeniedPermissionIsRequestedOnceAndAGrantedAnswerSendsTheDeviceId() {
        MainActivity activity = start();
        // The first resume requests the permission.
        Object request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        controller.pause().resume();
        // The same request object after another resume shows that no second request was made.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        assertTrue(events.isEmpty());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Request code 1 is the phone state code, so the result is handled and exactly one event
        // is sent.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, events.size());
        assertTrue(events.get(0).startsWith("onDeviceIdUpdate "));
    }

    @Test
    public void aTappedPushNotificationIsSentToJavaScript() {
        start();
        // A new intent without pn_intent sends nothing.
        controller.newIntent(new Intent());
        assertTrue(events.isEmpty());
        controller.newIntent(new Intent().putExtra("pn_intent", true));
        // With pn_intent set, onPNReceived is sent with null data.
        assertEquals(Collections.singletonList("onPNReceived null"), events);
    }
}
