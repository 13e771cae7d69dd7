/*
 * Calls ReactNativeBridge methods as JavaScript would and checks their effects on storage, the
 * window, started intents and permission requests. Each test calls start first (and restartWith
 * first when it needs stored data). It then waits on an Answer or idles the main looper before
 * asserting, because some results arrive through work posted to the main thread.
 */
package com.galberia.caferio;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.util.Base64;
import android.view.WindowManager;

import com.facebook.react.bridge.ReactMethod;
import com.galberia.app.GalberiaApplication;
import com.galberia.caferio.react.ReactNativeBridge;
import com.galberia.services.LocalStorage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BridgeTest extends AppHarness {

    @Test
    public void pendingPushDataIsHandedOverOnceThenCleared() throws Exception {
        // Two stored push entries: the first has an extra key x and a flag f, and the second has
        // other keys.
        Application application = restartWith("pn_data", "[{\"title\":\"Hi\",\"u\":\"/menu\",\"f\":\"1\",\"x\":\"no\"},"
                + "{\"payload\":\"p\",\"rd\":\"2\"}]");
        start();
        Answer answer = new Answer();
        module(ReactNativeBridge.class).getPendingPNData(answer);
        List<?> pnArray = (List<?>) ((Map<?, ?>) answer.await()).get("pn_array");
        // Expected mapping of the first entry: x is dropped, and the value of f is also given as
        // isFirstVisitString.
        assertEquals(Map.of("title", "Hi", "u", "/menu", "f", "1", "isFirstVisitString", "1"), pnArray.get(0));
        // The second entry passes through unchanged.
        assertEquals(Map.of("payload", "p", "rd", "2"), pnArray.get(1));
        // The stored list is cleared after it is handed over, so the next call gets an empty
        // pn_array.
        assertEquals("", LocalStorage.getInstance(application).getString("pn_data"));

        Answer empty = new Answer();
        module(ReactNativeBridge.class).getPendingPNData(empty);
        assertEquals(List.of(), ((Map<?, ?>) empty.await()).get("pn_array"));
    }

    @Test
    public void qrCodeImageIsAPngOfTheText() throws Exception {
        start();
        Answer answer = new Answer();
        module(ReactNativeBridge.class).getQRCodeImage("order 42", answer);
        // The answer is Base64 PNG data; decoding the image and reading the code back with ZXing
        // proves it encodes exactly the given text.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.decode((String) answer.await(), Base64.DEFAULT)));
        int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        RGBLuminanceSource source = new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels);
        assertEquals("order 42", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
    }

    @Test
    public void versionNotesDescribeTheApp() throws Exception {
        start();
        Answer answer = new Answer();
        module(ReactNativeBridge.class).getVersionNotesData(answer);
        Map<?, ?> notes = (Map<?, ?>) answer.await();
        // The build number of the test build, the same 43 that the x-app-build header carries in
        // ServerJobsTest.
        assertEquals("43", notes.get("version"));
        assertEquals("android", notes.get("os"));
        // storeID is the package name.
        assertEquals("com.example.orderapp", notes.get("storeID"));
    }

    @Test
    public void fullBrightnessIsUndoneByOriginalBrightness() {
        MainActivity activity = start();
        float before = activity.getWindow().getAttributes().screenBrightness;
        // Before the call, the window has no brightness override.
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, before, 0);
        module(ReactNativeBridge.class).setFullBrightness();
        // The brightness change is applied through the main looper, so the looper is idled before
        // the window is read.
        ShadowLooper.idleMainLooper();
        assertEquals(1F, activity.getWindow().getAttributes().screenBrightness, 0);
        module(ReactNativeBridge.class).setOrignalBrightness();
        ShadowLooper.idleMainLooper();
        // Restoring gives back exactly the earlier value, not a fixed default.
        assertEquals(before, activity.getWindow().getAttributes().screenBrightness, 0);
    }

    @Test
    public void settingsAndStoreAreOpened() {
        start();
        ReactNativeBridge bridge = module(ReactNativeBridge.class);
        Application application = (Application) context.getApplicationContext();
        bridge.openGPSSettings();
        // getNextStartedActivity consumes intents in order, so each read returns the intent from
        // the call just before it.
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(application).getNextStartedActivity().getAction());
        bridge.openSettings();
        Intent settings = shadowOf(application).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        // App details settings open for this package, named by a package: URI.
        assertEquals("package:com.example.orderapp", settings.getDataString());
        bridge.launchPlayStoreForRating();
        assertEquals("market://details?id=com.example.orderapp", shadowOf(application).getNextStartedActivity().getDataString());
    }

    @Test
    public void writeStoragePermissionIsRequestedWhenDenied() throws Exception {
        MainActivity activity = start();
        // When the permission is denied, the check returns false and also requests it with code 2,
        // which differs from the phone state code 1.
        assertFalse(module(ReactNativeBridge.class).isWriteStoragePermissionGranted());
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        controller.pause();
        // While paused, the method still answers false.
        assertFalse(module(ReactNativeBridge.class).isWriteStoragePermissionGranted());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once the permission is granted, the same call returns true without a new request being
        // needed.
        assertTrue(module(ReactNativeBridge.class).isWriteStoragePermissionGranted());
        // The method must be a blocking synchronous React method, so JavaScript receives the
        // boolean directly instead of through a callback.
        assertTrue(ReactNativeBridge.class.getMethod("isWriteStoragePermissionGranted").getAnnotation(ReactMethod.class)
                .isBlockingSynchronousMethod());
    }

    @Test
    public void theSessionComesFromTheStoredUserAndIsCleared() {
        Application application = restartWith("userData", USER, "last_card", "{\"id\":1}");
        // The auth header is built at startup from auth_token.token in the stored user.
        assertEquals("Bearer tok", AuthHelper.getAuthHeader());
        GalberiaApplication.getInstance().clearSession();
        assertEquals("", LocalStorage.getInstance(application).getString("userData"));
        assertEquals("", LocalStorage.getInstance(application).getString("last_card"));
        // clearSession empties both stored keys and the in-memory header.
        assertEquals("", AuthHelper.getAuthHeader());
    }
}
