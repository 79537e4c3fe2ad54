/*
 * Robolectric tests for the static AndroidDeviceUtils helpers: popups, share choosers, URL and
 * store opening, and the advertising and Android IDs. The helpers are called with no context, and
 * each test runs after a fresh PlusActivity has been set up. Started intents are read from that
 * activity's shadow, so the helpers must start them through it. The main looper is idled after
 * each action so that posted work runs before the asserts.
 */
package com.cyravo.androiddeviceutilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.cyravo.plus.PlusActivity;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AndroidDeviceUtilsTest {
    private PlusActivity _game;
    /**
     * Counts popup callbacks across every popup in one test. JUnit builds a new instance per test,
     * so the count starts at 0 each time.
     */
    private int _presses;

    @Before
    public void startGame() {
        // setup() drives the activity through create, start and resume, so each test begins with a
        // live activity.
        _game = Robolectric.buildActivity(PlusActivity.class).setup().get();
    }

    private static void idle() {
        // In Robolectric's paused looper mode, posted runnables wait until this call, so without
        // it a dialog or a click result might not exist yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog showPopup(String title, boolean isDismissible) {
        AndroidDeviceUtils.showPopupWithCallback(title, "Message", "OK", isDismissible, () -> _presses++);
        idle();
        // This is the latest dialog Robolectric recorded, which is still the earlier popup when
        // the new one was dropped; the Dropped check relies on that.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void press(AlertDialog dialog) {
        // Clicks the positive button, then idles so that a posted close or callback can run.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void popupRunsItsCallbackAndClosesWhenDismissible() {
        AlertDialog popup = showPopup("Title", true);
        ShadowAlertDialog shown = shadowOf(popup);
        assertEquals("Title", shown.getTitle().toString());
        assertEquals("Message", shown.getMessage().toString());
        assertEquals("OK", popup.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        press(popup);
        assertEquals(1, _presses);
        assertFalse(popup.isShowing());

        // A non-dismissible popup runs its callback on every press and stays open, so two presses
        // bring _presses from 1 to 3.
        AlertDialog fixed = showPopup("Fixed", false);
        press(fixed);
        press(fixed);
        assertEquals(3, _presses);
        assertTrue(fixed.isShowing());
        // A second popup while one shows is dropped.
        assertSame(fixed, showPopup("Dropped", true));

        // After this, a new popup shows again, so the one-at-a-time rule is released by
        // dismissing.
        AndroidDeviceUtils.DismissCurrentPopup();
        assertFalse(fixed.isShowing());
        assertTrue(showPopup("Next", true).isShowing());
    }

    private Intent sharedIntent(String chooserTitle) {
        // getNextStartedActivity removes the intent it returns, so each call sees a newer one, or
        // null once none are left.
        Intent chooser = shadowOf(_game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(chooserTitle, chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The real share intent is nested inside the chooser as EXTRA_INTENT.
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Subject", shared.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Text", shared.getStringExtra(Intent.EXTRA_TEXT));
        return shared;
    }

    @Test
    public void shareTextOpensAChooser() {
        AndroidDeviceUtils.shareText("Subject", "Text", "Share via");
        assertEquals("text/plain", sharedIntent("Share via").getType());
    }

    @Test
    public void shareImageStreamsACopyOfTheImage() throws Exception {
        File image = File.createTempFile("score", ".png");
        // Only the bytes are compared, never decoded as an image, so a few are enough.
        byte[] pixels = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        Files.write(image.toPath(), pixels);
        AndroidDeviceUtils.shareImage(image.getPath(), "Subject", "Text", "Share image");

        // The helper's copy is expected in the app's external files directory, under this fixed
        // name.
        File copy = new File(_game.getExternalFilesDir(null), "ShareImage.png");
        assertArrayEquals(pixels, Files.readAllBytes(copy.toPath()));
        Intent shared = sharedIntent("Share image");
        assertEquals("image/png", shared.getType());
        Uri stream = shared.getParcelableExtra(Intent.EXTRA_STREAM);
        // A content Uri, which other apps may read, as a file Uri leaving the app throws.
        assertEquals("content", stream.getScheme());
        // Reading through the ContentResolver shows that the Uri really serves the copied bytes,
        // not only that it has the right scheme.
        try (InputStream sharedCopy = _game.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(pixels, sharedCopy.readAllBytes());
        }

        // An image that can't be copied shares nothing.
        AndroidDeviceUtils.shareImage(new File(image.getParent(), "missing.png").getPath(), "Subject", "Text", "Share image");
        // The earlier chooser was already taken by sharedIntent, so null here means the failed
        // share started nothing.
        assertNull(shadowOf(_game).getNextStartedActivity());
    }

    /**
     * Registers an app whose activity answers ACTION_VIEW for the given schemes, so that
     * PackageManager resolution, and with it canOpenURL and openURL, finds a handler.
     * CATEGORY_DEFAULT is needed because implicit intents carry it and the filter must match.
     */
    private void installApp(String packageName, String... schemes) throws Exception {
        ComponentName activity = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String scheme : schemes) {
            filter.addDataScheme(scheme);
        }
        shadowOf(_game.getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(_game.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    private String openedLink() {
        // The data string of the next started intent, which is the link that was opened.
        return shadowOf(_game).getNextStartedActivity().getDataString();
    }

    @Test
    public void urlsOpenInTheFirstAppThatHandlesThem() throws Exception {
        installApp("com.example.browser", "https");
        assertTrue(AndroidDeviceUtils.canOpenURL("https://example.com/a"));
        assertFalse(AndroidDeviceUtils.canOpenURL("unknown://a"));
        assertFalse(AndroidDeviceUtils.canOpenURL(""));

        // openURL tries the first link and falls back to the second when the first doesn't resolve
        // or is null. It returns false and starts nothing only when neither link resolves.
        assertTrue(AndroidDeviceUtils.openURL("https://example.com/a", "https://example.com/b"));
        assertEquals("https://example.com/a", openedLink());
        assertTrue(AndroidDeviceUtils.openURL("unknown://a", "https://example.com/b"));
        assertEquals("https://example.com/b", openedLink());
        assertTrue(AndroidDeviceUtils.openURL(null, "https://example.com/b"));
        assertEquals("https://example.com/b", openedLink());
        assertFalse(AndroidDeviceUtils.openURL("unknown://a", ""));
        assertNull(shadowOf(_game).getNextStartedActivity());
    }

    @Test
    public void reviewOpensTheStoreAppOrItsWebPage() throws Exception {
        // With checkActivities(true), an intent that no installed app resolves cannot be started.
        // So until the store apps are installed, the store links give way to the http or https web
        // pages.
        shadowOf(_game.getApplication()).checkActivities(true);
        installApp("com.example.browser", "http", "https");
        AndroidDeviceUtils.openReviewOnPlaystore(false);
        assertEquals("https://play.google.com/store/apps/details?id=com.cyravo.plus", openedLink());
        AndroidDeviceUtils.openReviewOnPlaystore(true);
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.cyravo.plus", openedLink());

        // Once apps handle the market and amzn schemes, the store links take priority over the web
        // pages.
        installApp("com.android.vending", "market");
        installApp("com.amazon.venezia", "amzn");
        AndroidDeviceUtils.openReviewOnPlaystore(false);
        assertEquals("market://details?id=com.cyravo.plus", openedLink());
        AndroidDeviceUtils.openReviewOnPlaystore(true);
        assertEquals("amzn://apps/android?p=com.cyravo.plus", openedLink());
    }

    /**
     * Runs the call on a one-off thread and waits for it, which keeps the helper off the main
     * looper. Exceptions thrown by the call come back wrapped by get().
     */
    private static <T> T inBackground(Callable<T> call) throws Exception {
        ExecutorService background = Executors.newSingleThreadExecutor();
        try {
            return background.submit(call).get();
        } finally {
            background.shutdown();
        }
    }

    @Test
    public void advertisingIdComesFromABackgroundThread() throws Exception {
        String advertisingId = inBackground(AndroidDeviceUtils::getAdvertisingId);
        // The stub makes its ID once per run, so two calls must agree.
        assertNotEquals("", advertisingId);
        assertEquals(advertisingId, inBackground(AndroidDeviceUtils::getAdvertisingId));
        assertFalse(inBackground(AndroidDeviceUtils::isLimitedAdTrackingEnabled));
        // The setting is static in the stub, so finally resets it to keep it from leaking into
        // later tests.
        AdvertisingIdClient.setLimitAdTrackingEnabled(true);
        try {
            assertTrue(inBackground(AndroidDeviceUtils::isLimitedAdTrackingEnabled));
            // The main thread is refused.
            assertEquals("", AndroidDeviceUtils.getAdvertisingId());
            assertFalse(AndroidDeviceUtils.isLimitedAdTrackingEnabled());
        } finally {
            AdvertisingIdClient.setLimitAdTrackingEnabled(false);
        }
    }

    @Test
    public void androidIdIsTheDevicesSetting() {
        // The value is written to Robolectric's settings provider under ANDROID_ID, which is where
        // the helper is expected to read it.
        Settings.Secure.putString(_game.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60708");
        assertEquals("a1b2c3d4e5f60708", AndroidDeviceUtils.getAndroidId());
    }
}
