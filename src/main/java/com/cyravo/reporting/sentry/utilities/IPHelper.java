/*
 * getDeviceIP asks WifiManager, through the application context, for the current connection's IPv4
 * address on each call and formats it as a dotted string.
 */
package com.cyravo.reporting.sentry.utilities;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.util.Locale;

/**
 * Looks up the device's Wi-Fi IPv4 address.
 */
public class IPHelper
{
  private Context _context;

  public IPHelper(Context context)
  {
    _context = context;
  }

  /*** @return The Wi-Fi IPv4 address in dotted form. */
  public String getDeviceIP()
  {
    WifiManager wifiManager = (WifiManager) _context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    // The first octet is in the lowest byte.
    int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
    return String.format(Locale.ENGLISH, "%d.%d.%d.%d",
      ipAddress & 0xff, (ipAddress >> 8) & 0xff, (ipAddress >> 16) & 0xff, (ipAddress >> 24) & 0xff);
  }
}
