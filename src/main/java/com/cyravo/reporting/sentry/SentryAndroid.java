package com.cyravo.reporting.sentry;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.cyravo.reporting.sentry.utilities.DotsSentryBuilderHelper;
import com.cyravo.reporting.sentry.utilities.IPHelper;
import com.cyravo.reporting.sentry.utilities.SentryDataHelper;
import com.cyravo.reporting.sentry.utilities.SentryExceptionBuilder;

import io.sentry.Sentry;
import io.sentry.android.AndroidSentryClientFactory;
import io.sentry.event.Breadcrumb;
import io.sentry.event.BreadcrumbBuilder;
import io.sentry.event.Event;
import io.sentry.event.EventBuilder;
import io.sentry.event.interfaces.ExceptionInterface;
import io.sentry.event.interfaces.UserInterface;

import java.util.Date;
import java.util.LinkedList;

/***
 * Implementation of Android-specific functionality used by Sentry.
 */
public final class SentryAndroid
  implements
    Thread.UncaughtExceptionHandler
{
  private static final String _LOG_TAG = "SentryAndroid";
  private SentryDataHelper _sentryDataHelper;
  
  /*** How many breadcrumbs do we store, max? */
  private int _maxBreadcrumbs = 100;
  
  /*** The breadcrumbs themselves. */
  private LinkedList<Breadcrumb> _breadcrumbs = new LinkedList<Breadcrumb>();
  
  /*** The default handler from before init, handed each uncaught exception once it is reported. */
  private Thread.UncaughtExceptionHandler _previousExceptionHandler;
  
  /**
   * Instances come only from createWithContext, so the default exception handler is registered
   * only alongside an initialized Sentry client.
   */
  private SentryAndroid(Context androidContext) {
    _sentryDataHelper = new SentryDataHelper(androidContext);
  }
  
  /***
   * Factory method for creating the interface. Should get called as soon as possible in the app's lifecycle. Only
   * call when app crashes are OK to have reported.
   * 
   * @param context The application (a.k.a. Global) context to use.
   * @return Handle to the SentryAndroid instance, or null if failed to initialize.
   */
  public static SentryAndroid createWithContext(Context context)
  {
    SentryAndroid interface_ = null;
    
    // Any failure here, such as a missing meta-data bundle, leaves no handler registered and
    // returns null. The order matters: the builder helper needs the client created by Sentry.init,
    // and the handler is installed last.
    try
    {
      ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(
          context.getPackageName(),
          PackageManager.GET_META_DATA);
      
      // Get the DSN
      String dsnUrl = applicationInfo.metaData.getString("com.getsentry.raven.android.DSN");

      // Taken before Sentry.init, which installs a handler of its own that would report again.
      Thread.UncaughtExceptionHandler previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
      
      // Initialize Sentry
      Sentry.init(dsnUrl, new AndroidSentryClientFactory(context));

      // Add the game-specific builder helper to the client.
      Sentry.getStoredClient().addBuilderHelper(new DotsSentryBuilderHelper(context));

      // Instantiate the interface
      interface_ = new SentryAndroid(context);
      interface_._previousExceptionHandler = previousExceptionHandler;

      // Register the default unhandled exception logger
      Thread.setDefaultUncaughtExceptionHandler(interface_);
    }
    catch (Exception e)
    {
      Log.e(_LOG_TAG, String.format("Failed to initialize Sentry:\n%1s", e.getMessage()), e);
      interface_ = null;
    }
    
    return interface_;
  }
  
  /***
   * @param maxBreadcrumbs How many breadcrumbs should persist before removing oldest ones?
   */
  public void setMaxBreadcrumbs(int maxBreadcrumbs)
  {
    // Trims from the head of the list, where the oldest entries are: with 120 stored and a limit
    // of 100, the 20 oldest are dropped. A negative limit makes subList throw.
    _maxBreadcrumbs = maxBreadcrumbs;
    
    if (_breadcrumbs.size() > _maxBreadcrumbs)
    {
      _breadcrumbs.subList(0, _breadcrumbs.size() - _maxBreadcrumbs).clear();
    }
  }
  
  /***
   * @return The number of breadcrumbs currently stored.
   */
  public int breadcrumbCount()
  {
    return _breadcrumbs.size();
  }
  
  /***
   * Add a breadcrumb to help determine what sequence of events led up to the app event being reported.
   * 
   * @param breadcrumb The breadcrumb to leave behind.
   */
  public void leaveBreadcrumb(String breadcrumb)
  {
    BreadcrumbBuilder sentryCrumbBuilder = new BreadcrumbBuilder()
      .setType(Breadcrumb.Type.DEFAULT)
      .setTimestamp(new Date())
      .setLevel(Breadcrumb.Level.INFO)
      .setMessage(breadcrumb)
      .setCategory("generic");
    
    _breadcrumbs.add(sentryCrumbBuilder.build());
    
    // Drop the oldest breadcrumbs beyond the limit.
    while (_breadcrumbs.size() > _maxBreadcrumbs)
    {
      // New crumbs go at the tail, so the head is the oldest; a limit of 0 keeps none.
      _breadcrumbs.removeFirst();
    }
  }
  
  public void setUser(String userId, String userName, String email, String[] tagKeys, String[] tagValues, Context context)
  {
    // The device IP is looked up again on every call.
    _sentryDataHelper.setUser(userId, userName, email, new IPHelper(context).getDeviceIP(), tagKeys, tagValues);
  }
  
  public void setUser(String userId, String userName, String email, Context context)
  {
    _sentryDataHelper.setUser(userId, userName, email, new IPHelper(context).getDeviceIP());
  }
  
  /*** Clears any set user data, in case it should not or cannot be included with reports submitted to Sentry. */
  public void clearUser()
  {
    _sentryDataHelper.clearUser();
  }
  
  /*** @return The current user, as a Sentry-compatible interface. */
  public UserInterface getUser()
  {
    return _sentryDataHelper.getUser();
  }
  
  /*** Just a test method to crash the app. Don't call in release. :) */
  public void crash()
  {
    // On a thread with no handler of its own, this reaches uncaughtException and is reported as
    // FATAL.
    throw new RuntimeException("TEST - Crash");
  }
  
  /***
   * Logs a handled exception to Sentry.
   */
  public void logHandledException(String message, String severityLevel, String logger, String culprit, String[] tagKeys, String[] tagValues, String[] exceptionData, String[] sentryStackFrames, String fingerprint)
  {
    SentryExceptionBuilder exceptionBuilder = new SentryExceptionBuilder(message, severityLevel, logger, culprit, tagKeys, tagValues, exceptionData, sentryStackFrames, fingerprint);
    captureSentryEventFromBuilder(exceptionBuilder.getConfiguredBuilder());
  }
  
  /***
   * Captures the supplied Sentry event builder.
   */
  private void captureSentryEventFromBuilder(EventBuilder eventBuilder)
  {
    // Timestamp, user data and breadcrumbs are taken at send time, so a handled exception carries
    // whatever user and breadcrumbs are current when it is captured.
    eventBuilder.withTimestamp(new Date());
    _sentryDataHelper.applyDataToEventBuilder(eventBuilder);
    applyBreadcrumbsToEventBuilder(eventBuilder);
    capture(eventBuilder);
  }
  
  /***
   * Applies the breadcrumbs to the Sentry event builder.
   */
  private void applyBreadcrumbsToEventBuilder(EventBuilder eventBuilder)
  {
    eventBuilder.withBreadcrumbs(_breadcrumbs);
  }
  
  /*** Sends the event to Sentry, logging any failure instead of throwing. */
  private void capture(EventBuilder eventBuilder)
  {
    try
    {
      // Failures are only logged, so reporting, including from uncaughtException, does not throw
      // an Exception back to the caller.
      Sentry.capture(eventBuilder);
    }
    catch (Exception e)
    {
      Log.e(_LOG_TAG, "Error sending exception to Sentry.", e);
    }
  }
  
  /////////////////////////////////////////////////////
  // UncaughtExceptionHandler Interface
  
  @Override
  public void uncaughtException(Thread thread, Throwable thrown)
  {
    Log.d(_LOG_TAG, "Uncaught exception received.");
    
    // getMessage may be null. The fixed logger name separates unhandled Java exceptions from
    // handled ones sent through logHandledException, whose logger comes from the caller.
    EventBuilder sentryUnhandledExceptionBuilder = new EventBuilder()
      .withMessage(thrown.getMessage())
      .withLevel(Event.Level.FATAL)
      .withLogger(_UNHANDLED_EXCEPTION_LOGGER_NAME)
      .withSentryInterface(new ExceptionInterface(thrown));
    
    captureSentryEventFromBuilder(sentryUnhandledExceptionBuilder);
    
    // The previous handler ends the app, as it would have without Sentry.
    if (_previousExceptionHandler != null)
    {
      _previousExceptionHandler.uncaughtException(thread, thrown);
    }
  }
  
  private static final String _UNHANDLED_EXCEPTION_LOGGER_NAME = "unhandled_java_exception";
}
