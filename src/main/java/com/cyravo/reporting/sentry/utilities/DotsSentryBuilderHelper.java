/*
 * Once this helper is registered with a Sentry client as an EventBuilderHelper, helpBuildingEvent
 * runs for each event built and tags it with the package that installed this app, as
 * PackageManager reports it.
 */
package com.cyravo.reporting.sentry.utilities;

import android.content.Context;
import android.text.TextUtils;

import io.sentry.event.EventBuilder;
import io.sentry.event.helper.EventBuilderHelper;

/**
 * Adds the game-specific data to each event: the store that installed the game, since it ships to
 * both Google Play and Amazon.
 */
public class DotsSentryBuilderHelper
  implements
    EventBuilderHelper
{
  private static final String _INSTALLER_TAG = "installer";
  private Context _context;

  public DotsSentryBuilderHelper(Context context)
  {
    _context = context;
  }

  @Override
  public void helpBuildingEvent(EventBuilder eventBuilder)
  {
    // Asked again for every event rather than cached, so an installer recorded later shows up on
    // the next event.
    String installer = _context.getPackageManager().getInstallerPackageName(_context.getPackageName());

    // No tag when nothing is known of the installer.
    if (!TextUtils.isEmpty(installer))
    {
      eventBuilder.withTag(_INSTALLER_TAG, installer);
    }
  }
}
