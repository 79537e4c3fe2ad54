/*
 * Runs one end-to-end pass. It starts a local Sentry server on the DSN's port, records a Google
 * Play install and a Wi-Fi address, and launches PlusActivity with a level link. It then does what
 * the game would through AppLinkHandler and SentryAndroidUnityWrapper, and waits up to 30 seconds
 * for an event to reach the server, which is stopped either way.
 */
package com.cyravo.plus;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;

import com.cyravo.applinks.AppLinkHandler;
import com.cyravo.reporting.sentry.SentryAndroidUnityWrapper;

import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SentryServer;

/**
 * The start (see README): the Sentry stand-in on the manifest's DSN port, then the game launched
 * by an app link, with the game's part done here. Not part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        PackageManager packageManager = application.getPackageManager();
        // The DSN is read from the manifest meta-data so that the server listens where the client
        // sends. Uri.getPort gives -1 when the DSN names no port, and InetSocketAddress rejects
        // -1, so the DSN must carry a port.
        String dsn = packageManager.getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("com.getsentry.raven.android.DSN");
        SentryServer sentryServer = new SentryServer(Uri.parse(dsn).getPort());

        // The device: installed from Google Play, on Wi-Fi.
        packageManager.setInstallerPackageName(application.getPackageName(), "com.android.vending");
        // This is the address IPHelper reads, just as the installer above is the one
        // DotsSentryBuilderHelper tags.
        shadowOf(application.getSystemService(WifiManager.class).getConnectionInfo()).setInetAddress(InetAddress.getByName("192.0.2.44"));

        // The level link arrives as the launch intent, so AppLinkHandler holds it once setup
        // returns.
        Activity game = Robolectric.buildActivity(PlusActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("com.cyravo.plus://level/7"))).setup().get();

        // The game's part.
        String appLink = AppLinkHandler.getAppLink();
        System.out.println("app link: " + appLink);
        SentryAndroidUnityWrapper.init(game.getApplicationContext());
        // The breadcrumb and the user are set before the exception is logged, so they ride on that
        // event.
        SentryAndroidUnityWrapper.leaveBreadcrumb("opened " + appLink);
        SentryAndroidUnityWrapper.setUser("42", "player42", "player42@example.com", new String[] {"tier"}, new String[] {"gold"});
        // Tags, exceptions and fingerprint are null; the single stack frame is given as JSON.
        SentryAndroidUnityWrapper.logHandledException("Level failed to load", "Error", "game", "LevelLoader.cs",
            null, null, null, new String[] {"{\"declaringClass\":\"LevelLoader\",\"function\":\"Load\",\"filename\":\"LevelLoader.cs\",\"line\":12}"}, null);

        try {
            // Only the first stored event is taken; if none arrives within 30 seconds, the message
            // names the failure.
            assertNotNull("no event reached the Sentry stand-in", sentryServer.awaitEvent(30));
        } finally {
            // Stopping in finally frees the port even when the assertion fails.
            sentryServer.stop();
        }
    }
}
