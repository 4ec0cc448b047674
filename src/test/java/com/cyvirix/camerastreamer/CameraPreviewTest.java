/*
 * Robolectric tests of CameraPreview: opening and releasing the camera with the surface, serving
 * the HTTP page and the MJPEG stream, rotating frames, a taken port and pausing. Each test
 * launches through CSActivityTest's helpers. stream starts streaming and waits for the red toggle
 * tint and a listening HTTP port. line and part then read the MJPEG response, and image decodes
 * each part. tearDown stops the servers through CSActivityTest.endServers so their threads do not
 * run into the next test.
 */
package com.cyvirix.camerastreamer;

import static com.cyvirix.camerastreamer.CSActivityTest.accepts;
import static com.cyvirix.camerastreamer.CSActivityTest.camera;
import static com.cyvirix.camerastreamer.CSActivityTest.launch;
import static com.cyvirix.camerastreamer.CSActivityTest.prefs;
import static com.cyvirix.camerastreamer.CSActivityTest.preview;
import static com.cyvirix.camerastreamer.CSActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.ImageButton;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

import phone.PhoneCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewTest {

  @After
  public void tearDown() throws InterruptedException {
    CSActivityTest.endServers();
  }

  /**
   * Gives 0 when the toggle has no colour filter, that is when it is not marked as streaming.
   */
  static int tint(CSActivity activity) {
    PorterDuffColorFilter filter =
        (PorterDuffColorFilter) ((ImageButton) activity.findViewById(R.id.toggle)).getColorFilter();
    return filter == null ? 0 : filter.getColor();
  }

  static String line(InputStream in) throws Exception {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    // Reads bytes up to a newline or end of stream; trim drops the carriage return of a CRLF line,
    // so a blank line comes back empty.
    for (int c = in.read(); c != '\n' && c != -1; c = in.read()) {
      line.write(c);
    }
    return line.toString("UTF-8").trim();
  }

  /** Reads the next part of an MJPEG stream, checking that its Content-Length is its size. */
  static byte[] part(DataInputStream in) throws Exception {
    String header = line(in);
    // Skips the boundary and any other headers until Content-Length.
    while (!header.startsWith("Content-Length: ")) {
      header = line(in);
    }
    // 16 is the length of "Content-Length: ", so the rest of the line is the byte count.
    byte[] jpeg = new byte[Integer.parseInt(header.substring(16))];
    // A blank line ends the part's headers, and another follows the JPEG data; readFully fails if
    // the stream ends first.
    assertEquals("", line(in));
    in.readFully(jpeg);
    assertEquals("", line(in));
    return jpeg;
  }

  static BufferedImage image(byte[] jpeg) throws Exception {
    // A JPEG begins with the bytes FF D8.
    assertEquals((byte) 0xFF, jpeg[0]);
    assertEquals((byte) 0xD8, jpeg[1]);
    return ImageIO.read(new ByteArrayInputStream(jpeg));
  }

  /** Starts streaming and hands the camera two frames; a probe of the MJPEG port would take one. */
  static DataInputStream stream(CSActivity activity, int port) throws Exception {
    activity.findViewById(R.id.toggle).performClick();
    // The red tint and a listening HTTP port show that streaming has started.
    waitFor(() -> tint(activity) == Color.RED && accepts(prefs().getInt("HTTPPort", 0)));
    PhoneCamera.sendFrame();
    PhoneCamera.sendFrame();
    return new DataInputStream(new Socket("127.0.0.1", port).getInputStream());
  }

  @Test
  public void surfaceOpensSetsUpAndReleasesTheCamera() throws Exception {
    CSActivity activity = launch(true).get();
    Camera camera = camera(activity);
    // The surface alone opens the camera and starts its preview, 320 pixels wide and with no
    // effect.
    assertTrue(shadowOf(camera).isPreviewing());
    Camera.Parameters params = camera.getParameters();
    assertEquals(320, params.getPreviewSize().width);
    assertEquals("none", params.getColorEffect());
    FakeSurfaceHolder holder = (FakeSurfaceHolder) preview(activity).getHolder();
    preview(activity).surfaceDestroyed(holder);
    assertTrue(shadowOf(camera).isReleased());
  }

  @Test
  public void aCameraThatDoesNotOpenIsReported() throws Exception {
    // Index 2, with only cameras 0 and 1, makes open fail, and the status reports it.
    prefs().edit().putInt("Camera", 2).commit();
    CSActivity activity = launch(true).get();
    assertEquals("Error: Could not open camera (index 2)", CSActivityTest.status(activity));
  }

  @Test
  public void streamingServesThePageAndTheFramesAsJpegs() throws Exception {
    CSActivity activity = launch(true).get();
    int http = prefs().getInt("HTTPPort", 0);
    int mjpeg = prefs().getInt("MJPEGPort", 0);
    DataInputStream in = stream(activity, mjpeg);
    try (Socket socket = new Socket("127.0.0.1", http)) {
      // Reads to the end of the stream, so the HTTP server must close the connection after the
      // page.
      String page = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      assertTrue(page.startsWith("HTTP/1.1 200 OK"));
      assertTrue(page.contains("Content-Type: text/html"));
      // The page embeds the MJPEG stream from the device's address and the MJPEG port.
      assertTrue(page.contains("<img src='http://" + CameraPreview.getDeviceIP() + ":" + mjpeg));
    }
    assertEquals("HTTP/1.1 200 OK", line(in));
    byte[] first = part(in);
    byte[] second = part(in);
    assertEquals(320, image(first).getWidth());
    image(second);
    // PhoneCamera slides its gradient 8 pixels each frame, so consecutive JPEGs differ.
    assertFalse(Arrays.equals(first, second));
    shadowOf(Looper.getMainLooper()).idle();
    // The status shows the page URL and the stream figures, with quality at 100 and f at least 1.
    assertTrue(CSActivityTest.status(activity).matches(
        "http://" + CameraPreview.getDeviceIP() + ":" + http + " \\(s: \\d+% \\| f: [1-9]\\d* \\| q: 100%\\)"));

    activity.findViewById(R.id.toggle).performClick();
    // Toggling again stops streaming: the tint is cleared and neither port accepts.
    waitFor(() -> tint(activity) == 0 && !accepts(http) && !accepts(mjpeg));
  }

  @Test
  public void framesAreRotatedBeforeTheyAreStreamed() throws Exception {
    // 18 steps of 5 degrees is 90, so a 320 x 240 frame is streamed as 240 x 320.
    prefs().edit().putInt("FrameRotation", 18).commit();
    CSActivity activity = launch(true).get();
    DataInputStream in = stream(activity, prefs().getInt("MJPEGPort", 0));
    BufferedImage frame = image(part(in));
    assertEquals(240, frame.getWidth());
    assertEquals(320, frame.getHeight());
  }

  @Test
  public void aTakenMjpegPortStopsTheServerAndLeavesTheToggleUnmarked() throws Exception {
    CSActivity activity = launch(true).get();
    // Holding the MJPEG port makes the app's bind fail, so the server closes, the toggle stays
    // untinted and back finishes at once, as when not streaming.
    try (ServerSocket taken = new ServerSocket(prefs().getInt("MJPEGPort", 0))) {
      activity.findViewById(R.id.toggle).performClick();
      waitFor(() -> CSActivityTest.status(activity).equals("Server closed"));
      assertEquals(0, tint(activity));
      activity.onBackPressed();
      assertTrue(activity.isFinishing());
    }
  }

  @Test
  public void pauseStopsBothServers() throws Exception {
    ActivityController<CSActivity> controller = launch(true);
    CSActivity activity = controller.get();
    int http = prefs().getInt("HTTPPort", 0);
    int mjpeg = prefs().getInt("MJPEGPort", 0);
    activity.findViewById(R.id.toggle).performClick();
    waitFor(() -> tint(activity) == Color.RED && accepts(http));
    // Pausing the activity must close both ports.
    controller.pause();
    waitFor(() -> !accepts(http) && !accepts(mjpeg));
  }
}
