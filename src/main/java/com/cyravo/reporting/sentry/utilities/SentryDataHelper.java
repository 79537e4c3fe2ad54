/*
 * Keeps the game's user and tag arrays between calls. setUser replaces both, clearUser drops both,
 * and applyDataToEventBuilder copies whatever is held onto each event builder, so events built
 * after clearUser carry neither. The arrays are stored as the references passed in, not copied.
 */
package com.cyravo.reporting.sentry.utilities;

import android.content.Context;

import io.sentry.event.EventBuilder;
import io.sentry.event.interfaces.UserInterface;

/**
 * Holds the current user and the user's tags in memory and adds them to each event.
 */
public class SentryDataHelper
{
  private UserInterface _user;
  private String[] _tagKeys;
  private String[] _tagValues;

  public SentryDataHelper(Context context)
  {
  }

  public void setUser(String userId, String userName, String email, String ipAddress, String[] tagKeys, String[] tagValues)
  {
    // UserInterface takes the IP address before the email, the reverse of setUser's parameter
    // order.
    _user = new UserInterface(userId, userName, ipAddress, email);
    _tagKeys = tagKeys;
    _tagValues = tagValues;
  }

  public void setUser(String userId, String userName, String email, String ipAddress)
  {
    // Passing null arrays means this form also drops any tags set earlier.
    setUser(userId, userName, email, ipAddress, null, null);
  }

  public void clearUser()
  {
    _user = null;
    _tagKeys = null;
    _tagValues = null;
  }

  /*** @return The current user, or null when none is set. */
  public UserInterface getUser()
  {
    return _user;
  }

  public void applyDataToEventBuilder(EventBuilder eventBuilder)
  {
    if (_user != null)
    {
      eventBuilder.withSentryInterface(_user);
    }

    // Pairs by index and stops at the shorter array, as SentryExceptionBuilder does.
    if (_tagKeys != null && _tagValues != null)
    {
      // Example: keys {mode, level, unpaired} with values {arcade, 3} give the tags mode and
      // level, and unpaired is left out.
      for (int tagIndex = 0; tagIndex < _tagKeys.length && tagIndex < _tagValues.length; tagIndex++)
      {
        eventBuilder.withTag(_tagKeys[tagIndex], _tagValues[tagIndex]);
      }
    }
  }
}
