package com.cyravo.reporting.sentry.utilities;

import android.text.TextUtils;
import android.util.Log;

import io.sentry.event.Event;
import io.sentry.event.EventBuilder;
import io.sentry.event.interfaces.ExceptionInterface;
import io.sentry.event.interfaces.SentryException;
import io.sentry.event.interfaces.StackTraceInterface;

import java.util.ArrayDeque;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a Sentry event from exception and stack frame data supplied as JSON strings.
 */
public class SentryExceptionBuilder
{
  /**
   * Creates a Sentry exception builder and divvies out supplied data to internal Sentry 'interface' classes for the
   * creation of the overall exception and associated information (stacktrace information, etc.)
   *
   * @param title Human readable title of the event; a default title is used if null.
   * @param severityLevel Name of the Sentry severity level.
   * @param logger Default Sentry data field.
   * @param culprit Default Sentry data field.
   * @param tagKeys Default Sentry data field.
   * @param tagValues Default Sentry data field.
   * @param exceptionData JSON objects describing the exceptions.
   * @param sentryStackFrames A list of JSON objects to pass into the stack trace.
   * @param fingerprint Fingerprint applied to the event if not empty.
   */
  public SentryExceptionBuilder(String title, String severityLevel, String logger, String culprit, String[] tagKeys, String[] tagValues, String[] exceptionData, String[] sentryStackFrames, String fingerprint)
  {
    // Unknown, empty or null names become ERROR.
    Event.Level sentrySeverityLevel = SentrySeverityConverter.getSeverityLevelWithString(severityLevel);

    // Set up the event blank so we can send out the interfaces when creating the exception.
    _sentryEventBuilder = new EventBuilder();

    applyTagsToEventBuilder(tagKeys, tagValues);
    applyFingerprintToEventBuilder(fingerprint);
    // Builds the stack trace before the exceptions, since each parsed exception references it.
    configureInterfaces(exceptionData, sentryStackFrames);
    
    // Null fields fall back to defaults.
    _sentryEventBuilder
      .withMessage(title != null ? title : _EMPTY_EVENT_TITLE)
      .withLevel(sentrySeverityLevel)
      .withLogger(logger != null ? logger : "")
      .withCulprit(culprit != null ? culprit : "");
  }
  
  /////////////////////////////////////////////////
  // Internal
  
  private static final String _LOG_TAG = "SentryExceptionBuilder";
  /**
   * Used only for a null title; an empty title is sent as is.
   */
  private static final String _EMPTY_EVENT_TITLE = "No Event Title";
  
  /////////////////////
  // Stack frame keys
  private static final String _STACK_FRAME_DECLARING_CLASS_JSON_KEY = "declaringClass";
  private static final String _STACK_FRAME_FILENAME_JSON_KEY = "filename";
  private static final String _STACK_FRAME_FUNCTION_JSON_KEY = "function";
  private static final String _STACK_FRAME_LINE_JSON_KEY = "line";

  // Sentry Exception
  private static final String _SENTRY_EXCEPTION_MESSAGE_JSON_KEY = "message";
  private static final String _SENTRY_EXCEPTION_TYPE_JSON_KEY = "type";
  private static final String _SENTRY_EXCEPTION_MODULE_JSON_KEY = "module";

  private EventBuilder _sentryEventBuilder;
  
  private StackTraceInterface _stackTraceInterface;
  private ExceptionInterface _exceptionInterface;
  
  private void applyTagsToEventBuilder(String[] tagKeys, String[] tagValues)
  {
    // Apply the tags to the builder.
    if (tagKeys != null && tagValues != null)
    {
      // Pairs by index and stops at the shorter array: three keys with two values give two tags. A
      // null array on either side adds no tags.
      for (int tagIndex = 0;
        tagIndex < tagKeys.length
        && tagIndex < tagValues.length; tagIndex++)
      {
        String tagKey = tagKeys[tagIndex];
        String tagValue = tagValues[tagIndex];
        
        _sentryEventBuilder.withTag(tagKey, tagValue);
      }
    }
  }
  
  private void applyFingerprintToEventBuilder(String fingerprint)
  {
    // Apply the fingerprint if there is one.
    if (!TextUtils.isEmpty(fingerprint))
    {
      // A null or empty fingerprint leaves the event's fingerprint unset.
      _sentryEventBuilder.withFingerprint(fingerprint);
    }
  }

  private void configureInterfaces(String[] exceptionData, String[] sentryStackFrames)
  {
    // Get the stacktrace and add it to the builder first
    _stackTraceInterface = getStacktraceInterfaceWithStacktraceData(sentryStackFrames);

    if (_stackTraceInterface != null)
    {
      _sentryEventBuilder.withSentryInterface(_stackTraceInterface);

      // The exception interface is optional; it is only added when exception data could be parsed.
      _exceptionInterface = getExceptionInterfaceWithExceptionData(exceptionData);

      if (_exceptionInterface != null)
      {
        _sentryEventBuilder.withSentryInterface(_exceptionInterface);
      }
    }
  }
  
  private ExceptionInterface getExceptionInterfaceWithExceptionData(String[] exceptionData)
  {
    ExceptionInterface exceptionInterface = null;

    // Check if there's managed exception data to dig out
    if (exceptionData != null && exceptionData.length != 0)
    {
      // Keeps the order of exceptionData. Entries that fail to parse are dropped rather than
      // aborting the event, and ArrayDeque would reject a null element anyway.
      ArrayDeque<SentryException> sentryExceptions = new ArrayDeque<SentryException>();
      SentryException exception;

      for (int exceptionIndex = 0; exceptionIndex < exceptionData.length; exceptionIndex++)
      {
        // Parse the exception entry
        exception = getSentryExceptionWithExceptionData(exceptionData[exceptionIndex]);

        // Skip entries that could not be parsed.
        if (exception != null)
        {
          sentryExceptions.add(exception);
        }
      }

      // If the stack contains valid exception data, grab it and use it.
      if (!sentryExceptions.isEmpty())
      {
        // With no parseable entries, the event carries only the stack trace.
        exceptionInterface = new ExceptionInterface(sentryExceptions);
      }
    }

    return exceptionInterface;
  }

  private SentryException getSentryExceptionWithExceptionData(String exceptionData)
  {
    SentryException sentryException = null;

    try
    {
      // Start digging out our exception fields
      JSONObject exceptionObject = new JSONObject(exceptionData);

      // All three keys are required; a missing one throws JSONException and the entry is dropped.
      String message = exceptionObject.getString(_SENTRY_EXCEPTION_MESSAGE_JSON_KEY);
      String type = exceptionObject.getString(_SENTRY_EXCEPTION_TYPE_JSON_KEY);
      String module = exceptionObject.getString(_SENTRY_EXCEPTION_MODULE_JSON_KEY);
      
      // Every exception shares the same stack trace, which is why the trace must be built first.
      sentryException = new SentryException(message, type, module, _stackTraceInterface);
    }
    catch ( JSONException je )
    {
      Log.e(_LOG_TAG, String.format("Unable to parse Sentry exception JSON:\n%1s", je.getMessage()));
    }
    catch ( Exception e )
    {
      // Any other failure also yields null and drops the entry.
      Log.e(_LOG_TAG, String.format("Unable to create Sentry exception from JSON:\n%1s", e.getMessage()));
    }

    return sentryException;
  }

  private StackTraceInterface getStacktraceInterfaceWithStacktraceData(String[] sentryStackFrames)
  {
    StackTraceInterface sentryStackTraceInterface = null;

    // Check if there's managed stacktrace data to dig out
    if (sentryStackFrames != null && sentryStackFrames.length != 0)
    {
      // If every supplied frame fails to parse, the trace is empty; the current-thread fallback
      // applies only when no frames were supplied.
      ArrayList<StackTraceElement> sentryStackTraceElements = new ArrayList<StackTraceElement>();
      StackTraceElement sentryStackTraceElement;

      for (int i = 0; i < sentryStackFrames.length; i++)
      {
        // Parse the stack frame entry
        sentryStackTraceElement = getSentryStackTraceElementWithStackFrameData(sentryStackFrames[i]);

        // Skip frames that could not be parsed.
        if (sentryStackTraceElement != null)
        {
          sentryStackTraceElements.add(sentryStackTraceElement);
        }
      }
      
      // Create the Sentry-compatible version, as well
      sentryStackTraceInterface
        = new StackTraceInterface(
            sentryStackTraceElements.toArray(
              new StackTraceElement[sentryStackTraceElements.size()]));
    }
    else
    {
      // The fallback trace includes this builder's own frames and its callers', since it is taken
      // inside the constructor.
      Log.i(_LOG_TAG, "Empty stacktrace provided from managed code. Generating native trace.");
      
      // Fall back to the current thread's stack trace.
      sentryStackTraceInterface = new StackTraceInterface(Thread.currentThread().getStackTrace());
    }

    return sentryStackTraceInterface;
  }

  /**
   * Declaring class, function and filename are required; a frame missing any of them returns null.
   */
  private StackTraceElement getSentryStackTraceElementWithStackFrameData(String stackFrameData)
  {
    StackTraceElement sentryStackTraceElement = null;

    try
    {
      // Start digging out our stack frame goodies
      JSONObject stackFrameJSON = new JSONObject(stackFrameData);

      // The line number is optional.
      int lineNumber;

      try
      {
        // A missing or non-integer line yields 0, and the frame is still kept.
        lineNumber = stackFrameJSON.getInt(_STACK_FRAME_LINE_JSON_KEY);
      }
      catch (JSONException je)
      {
        // Don't consider this an error.
        Log.i(_LOG_TAG, "Stack frame line number unavailable.");
        
        // Default to 0.
        lineNumber = 0;
      }

      // Create the stack frame from the frame object
      sentryStackTraceElement = new StackTraceElement(
        stackFrameJSON.getString(_STACK_FRAME_DECLARING_CLASS_JSON_KEY),
        stackFrameJSON.getString(_STACK_FRAME_FUNCTION_JSON_KEY),
        stackFrameJSON.getString(_STACK_FRAME_FILENAME_JSON_KEY),
        lineNumber);
    }
    catch ( JSONException je )
    {
      Log.e(_LOG_TAG, String.format("Unable to parse stack frame JSON:\n%1s", je.getMessage()));
    }
    catch ( Exception e )
    {
      Log.e(_LOG_TAG, String.format("Unable to create stack frame from JSON:\n%1s", e.getMessage()));
    }

    return sentryStackTraceElement;
  }
  
  /***
   * @return A built-out {@link Event} created from the configured builder.
   */
  public Event build()
  {
    return _sentryEventBuilder.build();
  }
  
  /**
   * @return The workhorse Sentry event builder in its final configured glory.
   */
  public EventBuilder getConfiguredBuilder()
  {
    // Returned unbuilt, so callers can still add a timestamp, user data and breadcrumbs before
    // capture.
    return _sentryEventBuilder;
  }
}
