/*
 * Hands out analytics trackers from a cache kept for the whole application. On the first request
 * for a name, getTracker builds a tracker from the ga_tracker XML, enables advertising-id
 * collection and stores it. Later calls return that same instance.
 */
package com.cyvirix.camerastreamer;

import android.app.Application;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * Customized Android application entry point class.
 */
public class CSApplication extends Application {
  private final static String TAG = CSApplication.class.getName();

  public static enum TrackerName {
    APP_TRACKER
  }
  
  /**
   * Keyed by tracker name and read or written only inside the synchronized getTracker.
   */
  HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();
    
  public CSApplication () {
    super();
    Log.d(TAG, "init");
  }
  
  /**
   * Returns a Google Analytics tracker for this application.
   */
  synchronized public Tracker getTracker(TrackerName trackerId) {
    // Synchronization makes concurrent first calls create only one tracker per name.
    if(!trackers.containsKey(trackerId)) {
      GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
      Tracker tracker = analytics.newTracker(R.xml.ga_tracker);
      tracker.enableAdvertisingIdCollection(true);
      trackers.put(trackerId, tracker);
      Log.d(TAG, "initialized app tracker");
    }
    return trackers.get(trackerId);    
  }
}
