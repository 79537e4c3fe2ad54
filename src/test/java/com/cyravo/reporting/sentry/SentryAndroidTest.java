/*
 * Robolectric tests of Sentry reporting as the game drives it through SentryAndroidUnityWrapper.
 * Each test runs init, which installs a SentryAndroid instance as the default uncaught exception
 * handler, and a send callback collects every event in _events instead of sending it. The tests
 * read each event's level, tags, user, breadcrumbs, stack frames and exceptions, and the handler
 * saved at construction is restored after each test.
 */
package com.cyravo.reporting.sentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.wifi.WifiManager;

import io.sentry.Sentry;
import io.sentry.event.Breadcrumb;
import io.sentry.event.Event;
import io.sentry.event.interfaces.ExceptionInterface;
import io.sentry.event.interfaces.SentryException;
import io.sentry.event.interfaces.SentryStackTraceElement;
import io.sentry.event.interfaces.StackTraceInterface;
import io.sentry.event.interfaces.UserInterface;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class SentryAndroidTest {
    /**
     * Captured when JUnit builds the test instance, before init replaces the handler, so that
     * restoreHandler can put it back.
     */
    private final Thread.UncaughtExceptionHandler _originalHandler = Thread.getDefaultUncaughtExceptionHandler();
    /**
     * Events are kept in the order they were built.
     */
    private final List<Event> _events = new ArrayList<Event>();
    private Application _application;

    @Before
    public void init() {
        _application = RuntimeEnvironment.getApplication();
        // init creates the client that Sentry.getStoredClient() returns. ArrayList.add always
        // returns true, so the callback's !add answers false for every event after keeping it.
        SentryAndroidUnityWrapper.init(_application);
        // Events are seen here and dropped before they reach the network.
        Sentry.getStoredClient().addShouldSendEventCallback(event -> !_events.add(event));
    }

    @After
    public void restoreHandler() {
        // Without this, SentryAndroid would stay the default handler for later tests.
        Thread.setDefaultUncaughtExceptionHandler(_originalHandler);
    }

    private Event logHandled(String severity) {
        SentryAndroidUnityWrapper.logHandledException("Boom", severity, "game", "Level.cs", null, null, null, null, null);
        // Reads the last event right after the call, so the callback must have run before
        // logHandledException returned.
        return _events.get(_events.size() - 1);
    }

    @Test
    public void initStartsTheClientAndInstallsTheHandler() {
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof SentryAndroid);

        // With the earlier handler back and the manifest meta-data removed, createWithContext
        // gives null and leaves the handler untouched.
        Thread.setDefaultUncaughtExceptionHandler(_originalHandler);
        shadowOf(_application.getPackageManager()).getInternalMutablePackageInfo(_application.getPackageName()).applicationInfo.metaData = null;
        assertNull(SentryAndroid.createWithContext(_application));
        assertSame(_originalHandler, Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void handledExceptionCarriesTheGameData() {
        // Three tag keys against two values, an exception string that is not JSON, and a frame
        // with no declaringClass. The size checks below show that each unusable item is left out
        // of the event.
        SentryAndroidUnityWrapper.logHandledException("Boom", "Warning", "game", "Level.cs",
            new String[] {"mode", "level", "unpaired"}, new String[] {"arcade", "3"},
            new String[] {"{\"message\":\"bad index\",\"type\":\"IndexOutOfRangeException\",\"module\":\"System\"}", "not json"},
            new String[] {"{\"declaringClass\":\"Board\",\"function\":\"Move\",\"filename\":\"Board.cs\",\"line\":42}", "{\"function\":\"NoClass\"}"},
            "board-move");
        Event event = _events.get(0);
        assertEquals("Boom", event.getMessage());
        assertEquals(Event.Level.WARNING, event.getLevel());
        assertEquals("game", event.getLogger());
        assertEquals("Level.cs", event.getCulprit());
        assertEquals("arcade", event.getTags().get("mode"));
        assertEquals("3", event.getTags().get("level"));
        assertFalse(event.getTags().containsKey("unpaired"));
        assertEquals(Arrays.asList("board-move"), event.getFingerprint());

        SentryStackTraceElement[] frames = ((StackTraceInterface) event.getSentryInterfaces().get(StackTraceInterface.STACKTRACE_INTERFACE)).getStackTrace();
        assertEquals(1, frames.length);
        // The frame's declaringClass becomes its module.
        assertEquals("Board", frames[0].getModule());
        assertEquals("Move", frames[0].getFunction());
        assertEquals("Board.cs", frames[0].getFileName());
        assertEquals(42, frames[0].getLineno());

        ExceptionInterface exceptions = (ExceptionInterface) event.getSentryInterfaces().get(ExceptionInterface.EXCEPTION_INTERFACE);
        assertEquals(1, exceptions.getExceptions().size());
        SentryException exception = exceptions.getExceptions().getFirst();
        assertEquals("bad index", exception.getExceptionMessage());
        assertEquals("IndexOutOfRangeException", exception.getExceptionClassName());
        assertEquals("System", exception.getExceptionPackageName());

        // Severity names map to levels: Warning becomes WARNING and Severe becomes ERROR.
        assertEquals(Event.Level.ERROR, logHandled("Severe").getLevel());
    }

    private List<String> breadcrumbMessages() {
        List<String> messages = new ArrayList<String>();
        // Each call logs a new Info event and lists its breadcrumbs oldest first.
        for (Breadcrumb breadcrumb : logHandled("Info").getBreadcrumbs()) {
            messages.add(breadcrumb.getMessage());
        }
        return messages;
    }

    @Test
    public void theNewestBreadcrumbsStay() {
        // With a limit of 3 and five breadcrumbs, steps 1 and 2 are dropped.
        SentryAndroidUnityWrapper.setMaxBreadcrumbs(3);
        for (int i = 1; i <= 5; i++) {
            SentryAndroidUnityWrapper.leaveBreadcrumb("step " + i);
        }
        assertEquals(Arrays.asList("step 3", "step 4", "step 5"), breadcrumbMessages());

        // Lowering the limit to 2 also trims the breadcrumbs already kept, from steps 3–5 down to
        // steps 4–5.
        SentryAndroidUnityWrapper.setMaxBreadcrumbs(2);
        assertEquals(Arrays.asList("step 4", "step 5"), breadcrumbMessages());
    }

    @Test
    public void userWithTagsAndWifiIpUntilCleared() throws Exception {
        ShadowWifiInfo wifi = shadowOf(_application.getSystemService(WifiManager.class).getConnectionInfo());
        // This setUser form takes no IP, so the user's IP is expected to come from this Wi-Fi
        // address.
        wifi.setInetAddress(InetAddress.getByName("192.0.2.17"));
        SentryAndroidUnityWrapper.setUser("42", "ana", "ana@example.com", new String[] {"tier"}, new String[] {"gold"});
        Event event = logHandled("Info");
        UserInterface user = (UserInterface) event.getSentryInterfaces().get(UserInterface.USER_INTERFACE);
        assertEquals("42", user.getId());
        assertEquals("ana", user.getUsername());
        assertEquals("ana@example.com", user.getEmail());
        assertEquals("192.0.2.17", user.getIpAddress());
        assertEquals("gold", event.getTags().get("tier"));

        // init installed the SentryAndroid instance as the default handler, and that instance
        // exposes clearUser and getUser.
        SentryAndroid sentry = (SentryAndroid) Thread.getDefaultUncaughtExceptionHandler();
        sentry.clearUser();
        assertNull(sentry.getUser());
        event = logHandled("Info");
        // After clearUser, the event carries neither the user nor the user's tag.
        assertFalse(event.getSentryInterfaces().containsKey(UserInterface.USER_INTERFACE));
        assertFalse(event.getTags().containsKey("tier"));
    }

    @Test
    public void uncaughtExceptionIsFatalAndPassedOn() throws Exception {
        List<Throwable> passedOn = new ArrayList<Throwable>();
        // Installed before init runs again, so the new SentryAndroid finds this handler as the one
        // it passes the exception on to.
        Thread.setDefaultUncaughtExceptionHandler((crashed, thrown) -> passedOn.add(thrown));
        init();
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("lost");
        });
        thread.start();
        // The handler runs on the dying thread before it ends, so after join the event and the
        // passed-on throwable are both in place.
        thread.join();
        Event event = _events.get(0);
        assertEquals(Event.Level.FATAL, event.getLevel());
        assertEquals("unhandled_java_exception", event.getLogger());
        assertEquals("lost", event.getMessage());
        // The handler from before init still ends the app, once.
        assertEquals(1, passedOn.size());
        assertEquals("lost", passedOn.get(0).getMessage());
        // Exactly one event was kept, so the crash was reported only once.
        assertEquals(1, _events.size());
    }

    @Test
    public void eventsAreTaggedWithTheInstallingStore() {
        // No installer is recorded at first, so no tag is added.
        assertFalse(logHandled("Info").getTags().containsKey("installer"));
        // The helper looks the installer up on every event, so setting it mid-test changes the
        // very next event.
        _application.getPackageManager().setInstallerPackageName(_application.getPackageName(), "com.amazon.venezia");
        assertEquals("com.amazon.venezia", logHandled("Info").getTags().get("installer"));
    }
}
