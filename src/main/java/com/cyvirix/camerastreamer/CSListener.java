package com.cyvirix.camerastreamer;

/** Event listener interface for the camera streamer server. */
public interface CSListener {
  /**
   * CSActivity shows statusChanged text in its status view and toasted text as a toast.
   */
  void statusChanged(String s);
  void toasted(String s);
  void httpStarted();
  void httpStopped();
  void mjpegStarted();
  void mjpegStopped();
}
