package com.cyravo.reporting.sentry;

import android.content.Context;

/***
 * Unity friendly wrapper of SentryAndroid methods. Stores the application context so callers don't have to pass a
 * context each time to the main lib, which simplifies the method signatures.
 */
public class SentryAndroidUnityWrapper
{
  /**
   * Null until init succeeds. Every other method dereferences it, so calling them before init, or
   * after a failed init, throws NullPointerException.
   */
  private static SentryAndroid _instance;
  private static Context _applicationContext;
  
  public static void init(Context applicationContext)
  {
    // Kept so setUser can look up the device IP without taking a context argument.
    _applicationContext = applicationContext;
    _instance = SentryAndroid.createWithContext(_applicationContext);
  }
  
  public static void setMaxBreadcrumbs(int maxBreadcrumbs)
  {
    _instance.setMaxBreadcrumbs(maxBreadcrumbs);
  }
  
  public static void leaveBreadcrumb(String breadcrumb)
  {
    _instance.leaveBreadcrumb(breadcrumb);
  }
  
  public static void setUser(String userId, String userName, String email, String[] tagKeys, String[] tagValues)
  {
    _instance.setUser(userId, userName, email, tagKeys, tagValues, _applicationContext);
  }
  
  public static void crash()
  {
    _instance.crash();
  }

  public static void logHandledException(String message, String severityLevel, String logger, String culprit, String[] tagKeys, String[] tagValues, String[] exceptionData, String[] sentryStackFrames, String fingerprint)
  {
    _instance.logHandledException(message, severityLevel, logger, culprit, tagKeys, tagValues, exceptionData, sentryStackFrames, fingerprint);
  }
}
