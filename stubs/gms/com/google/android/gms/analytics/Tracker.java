// Stand-in for Google Play services' analytics Tracker: it logs each hit that it is sent
// (android.util.Log) and sends nothing anywhere.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
  private static final String TAG = "Tracker";
  private final String name;
  private String screenName;

  Tracker(String name) {
    this.name = name;
  }

  public void enableAdvertisingIdCollection(boolean enabled) {
    Log.d(TAG, name + ": advertising id collection " + enabled);
  }

  public void setScreenName(String screenName) {
    this.screenName = screenName;
  }

  public void send(Map<String, String> hit) {
    Log.i(TAG, name + ": screen " + screenName + " " + hit);
  }
}
