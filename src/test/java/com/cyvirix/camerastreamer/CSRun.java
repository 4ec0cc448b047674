package com.cyvirix.camerastreamer;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.hardware.Camera.CameraInfo;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.shadows.ShadowToast;

import phone.PhoneCamera;

/**
 * The start: Robolectric plays the phone. It gives the app two cameras, starts CSActivity from the
 * manifest, gives CameraPreview its surface, taps the stream toggle once and then hands the camera
 * about ten frames a second until the process is stopped, printing the screen's status and toasts.
 * Run it with mvn test -Dtest=CSRun.
 */
@RunWith(RobolectricTestRunner.class)
public class CSRun {
  private String status = "";
  private int toasts = 0;

  @Test
  public void run() throws Exception {
    addCameras();
    CSActivity activity = Robolectric.buildActivity(CSActivity.class).setup().get();
    makeSurface((CameraPreview) activity.findViewById(R.id.camerapreview));
    TextView statusView = (TextView) activity.findViewById(R.id.status);
    activity.findViewById(R.id.toggle).performClick();
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    while (true) {
      PhoneCamera.sendFrame();
      do {
        looper.runOneTask();
        printScreen(statusView);
      } while (!looper.isIdle());
      Thread.sleep(100);
    }
  }

  private void printScreen(TextView statusView) {
    String text = statusView.getText().toString();
    if (!text.equals(status)) {
      status = text;
      System.out.println("status: " + text);
    }
    if (ShadowToast.shownToastCount() > toasts) {
      toasts = ShadowToast.shownToastCount();
      System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }
  }

  /** The phone's cameras: 0 faces back, 1 faces front. */
  static void addCameras() {
    for (int id = 0; id < 2; id++) {
      CameraInfo info = new CameraInfo();
      info.facing = id == 0 ? CameraInfo.CAMERA_FACING_BACK : CameraInfo.CAMERA_FACING_FRONT;
      ShadowCamera.addCameraInfo(id, info);
    }
  }

  /** The phone's part: the preview's surface is created, then sized. */
  static void makeSurface(CameraPreview preview) {
    FakeSurfaceHolder holder = (FakeSurfaceHolder) preview.getHolder();
    for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
      callback.surfaceCreated(holder);
    }
    holder.emitSurfaceChanged(PixelFormat.RGBX_8888, 640, 480);
  }
}
