package com.cyravo.reporting.sentry.utilities;

import android.text.TextUtils;

import io.sentry.event.Event;

import java.util.Hashtable;

public final class SentrySeverityConverter
{
  /**
   * Keys are case-sensitive: "fatal" or "FATAL" do not match and map to ERROR.
   */
  private static final Hashtable<String, Event.Level> _SEVERITY_LEVEL_MAP
    = new Hashtable<String, Event.Level>()
    {{
      put("Fatal", Event.Level.FATAL);
      put("Error", Event.Level.ERROR);
      put("Warning", Event.Level.WARNING);
      put("Info", Event.Level.INFO);
      put("Debug", Event.Level.DEBUG);
    }};

  /**
   * Returns the proper Sentry severity level for supplied string.
   *
   * @return Error if matching string could not be found.
   */
  public static Event.Level getSeverityLevelWithString(String severityString)
  {
    // The empty check also keeps a null key away from Hashtable, which throws on null.
    if (!TextUtils.isEmpty(severityString) && _SEVERITY_LEVEL_MAP.containsKey(severityString))
    {
      return _SEVERITY_LEVEL_MAP.get(severityString);
    }
    else
    {
      return Event.Level.ERROR;
    }
  }
}
