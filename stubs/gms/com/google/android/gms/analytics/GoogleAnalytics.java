// Stand-in for Google Play services' GoogleAnalytics, which no registry here serves and whose
// service can't be reached from here: it makes Trackers that log their hits and send nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
  private static GoogleAnalytics instance;
  private final Context context;

  private GoogleAnalytics(Context context) {
    this.context = context;
  }

  public static synchronized GoogleAnalytics getInstance(Context context) {
    if (instance == null) {
      instance = new GoogleAnalytics(context.getApplicationContext());
    }
    return instance;
  }

  /** configResId names the tracker's xml configuration. */
  public Tracker newTracker(int configResId) {
    return new Tracker(context.getResources().getResourceEntryName(configResId));
  }
}
