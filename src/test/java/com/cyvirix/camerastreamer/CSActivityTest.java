/*
 * Robolectric tests of CSActivity's main screen and its dialogs. launch builds the phone the app
 * runs on: two cameras from CSRun, fresh ports in the CameraStreamer preferences and, if asked, a
 * preview surface. It keeps the activity in launched, which tearDown's endServers uses to stop the
 * servers and wait out their threads before the next test. The helpers open a dialog by clicking
 * its button, click its step buttons a number of times and read its text fields. waitFor polls a
 * condition and idles the main looper so that work the servers post reaches the screen.
 * CameraPreviewTest reuses several of these static helpers.
 */
package com.cyvirix.camerastreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CSActivityTest {

  /**
   * Set by every launch; tearDown reads it to reach the preview whose servers must be stopped.
   */
  static CSActivity launched;

  /**
   * The app's preferences file; tests write settings here before launch and read back what the
   * dialogs save.
   */
  static SharedPreferences prefs() {
    return RuntimeEnvironment.getApplication()
        .getSharedPreferences("CameraStreamer", Context.MODE_PRIVATE);
  }

  /** The phone: cameras 0 (back) and 1 (front), free ports, the app started, its surface made. */
  static ActivityController<CSActivity> launch(boolean surface) throws IOException {
    // Cameras are registered and ports stored before setup, so the camera that the surface opens
    // exists and the started app uses ports that were just free.
    CSRun.addCameras();
    prefs().edit().putInt("HTTPPort", freePort()).putInt("MJPEGPort", freePort()).commit();
    ActivityController<CSActivity> controller = Robolectric.buildActivity(CSActivity.class).setup();
    launched = controller.get();
    // Without a surface no camera is opened, which the no-camera tests rely on.
    if (surface) {
      CSRun.makeSurface(preview(controller.get()));
      // Runs any work the surface callbacks posted to the main looper before the test reads the
      // screen.
      shadowOf(Looper.getMainLooper()).idle();
    }
    return controller;
  }

  /**
   * Port 0 makes the system pick an unused port; closing the socket frees it again so the app can
   * bind it, and nothing holds it in between.
   */
  static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  static CameraPreview preview(CSActivity activity) {
    return (CameraPreview) activity.findViewById(R.id.camerapreview);
  }

  /**
   * Reads CameraPreview's private field named camera by reflection, so renaming that field breaks
   * these tests; after a save that reopens the camera it gives the new one.
   */
  static Camera camera(CSActivity activity) {
    return ReflectionHelpers.getField(preview(activity), "camera");
  }

  static String status(CSActivity activity) {
    return ((TextView) activity.findViewById(R.id.status)).getText().toString();
  }

  /**
   * Polls up to 500 times with 20 ms sleeps, about ten seconds, idling the main looper after each
   * sleep so posted updates run; the final assertion fails the test if the condition never held.
   */
  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(condition.getAsBoolean());
  }

  /**
   * Stops the last start's servers and waits for their threads to end, as a client's toast posted
   * after a test would otherwise run in the next test's start. Unlike a thread dump, the thread
   * group lists a client before the server that starts it can end.
   */
  static void endServers() throws InterruptedException {
    preview(launched).stopServer();
    // Thread.enumerate fills at most these 100 slots with live threads of the current thread group
    // and returns how many it wrote, so only that prefix is checked.
    Thread[] threads = new Thread[100];
    // The wait ends once no live thread's class is nested in CameraPreview.
    waitFor(() -> Arrays.stream(threads, 0, Thread.enumerate(threads))
        .noneMatch(thread -> thread.getClass().getEnclosingClass() == CameraPreview.class));
  }

  /**
   * Runs after every test in this class, whether or not it started streaming.
   */
  @After
  public void tearDown() throws InterruptedException {
    endServers();
  }

  /**
   * True when something accepts a connection on the local port; a refused or failed connection
   * gives false.
   */
  static boolean accepts(int port) {
    try (Socket socket = new Socket("127.0.0.1", port)) {
      return true;
    } catch (IOException ex) {
      return false;
    }
  }

  /**
   * Clicks a main-screen button and returns the newest dialog shown; if the click shows none, this
   * is an older dialog or null.
   */
  static Dialog open(CSActivity activity, int button) {
    activity.findViewById(button).performClick();
    return ShadowDialog.getLatestDialog();
  }

  /**
   * A view that is missing from the dialog gives null here, and getText then throws a
   * NullPointerException.
   */
  static String text(Dialog dialog, int id) {
    return ((EditText) dialog.findViewById(id)).getText().toString();
  }

  static void click(Dialog dialog, int id, int times) {
    for (int i = 0; i < times; i++) {
      dialog.findViewById(id).performClick();
    }
  }

  @Test
  public void launchShowsTheMainScreenAsksForTheCameraAndOpensIt() throws Exception {
    // Cleared first so that the Tracker log found below comes from this launch; the analytics stub
    // logs each hit under that tag.
    ShadowLog.clear();
    CSActivity activity = launch(true).get();
    int[] buttons = {R.id.settings, R.id.light, R.id.rotation, R.id.camera, R.id.effect,
        R.id.quality, R.id.size, R.id.toggle};
    for (int id : buttons) {
      assertTrue(activity.findViewById(id) instanceof ImageButton);
    }
    assertNotNull(activity.findViewById(R.id.adView));
    assertEquals(Manifest.permission.CAMERA,
        shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    assertTrue(ShadowLog.getLogsForTag("Tracker").stream()
        .anyMatch(log -> log.msg.contains(CSActivity.class.getName())));
    assertEquals("Camera ready", status(activity));
  }

  @Test
  public void lightTogglesTheBackground() throws Exception {
    CSActivity activity = launch(false).get();
    // The first click turns the light on, with a white background and a toast; the second restores
    // black.
    activity.findViewById(R.id.light).performClick();
    assertEquals(Color.WHITE,
        ((ColorDrawable) activity.findViewById(R.id.main).getBackground()).getColor());
    assertEquals("Lights on", ShadowToast.getTextOfLatestToast());
    activity.findViewById(R.id.light).performClick();
    assertEquals(Color.BLACK,
        ((ColorDrawable) activity.findViewById(R.id.main).getBackground()).getColor());
    assertEquals("Lights off", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void settingsSaveThePortsThatTheNextStartListensOn() throws Exception {
    CSActivity activity = launch(true).get();
    // Fresh free ports, saved through the dialog; the toggle then starts streaming, which must
    // listen on both of them.
    int http = freePort();
    int mjpeg = freePort();
    Dialog dialog = open(activity, R.id.settings);
    ((EditText) dialog.findViewById(R.id.http_port)).setText("" + http);
    ((EditText) dialog.findViewById(R.id.mjpeg_port)).setText("" + mjpeg);
    click(dialog, R.id.settings_save, 1);
    assertEquals(http, prefs().getInt("HTTPPort", 0));
    assertEquals(mjpeg, prefs().getInt("MJPEGPort", 0));
    activity.findViewById(R.id.toggle).performClick();
    waitFor(() -> accepts(http) && accepts(mjpeg));
  }

  @Test
  public void settingsWithAnEmptyPortKeepTheSavedPortsAndStayOpen() throws Exception {
    CSActivity activity = launch(true).get();
    int http = prefs().getInt("HTTPPort", 0);
    Dialog dialog = open(activity, R.id.settings);
    ((EditText) dialog.findViewById(R.id.http_port)).setText("");
    // Saving with an empty HTTP port stores nothing and leaves the dialog showing.
    click(dialog, R.id.settings_save, 1);
    assertEquals(http, prefs().getInt("HTTPPort", 0));
    assertTrue(dialog.isShowing());
  }

  @Test
  public void rotationStepsWithinBoundsAndSaveReopensTheCamera() throws Exception {
    CSActivity activity = launch(true).get();
    Dialog dialog = open(activity, R.id.rotation);
    // Left from the start shows 0, the lower bound; four rights reach 270 and stay there.
    click(dialog, R.id.prewiew_left_button, 1);
    assertEquals("0", text(dialog, R.id.preview_rotation_value));
    click(dialog, R.id.preview_right_button, 4);
    assertEquals("270", text(dialog, R.id.preview_rotation_value));
    // Frame rotation steps by 5: 72 rights from 0 would reach 360, but it stops at 355.
    click(dialog, R.id.frame_left_button, 1);
    assertEquals("0", text(dialog, R.id.frame_rotation_value));
    click(dialog, R.id.frame_right_button, 72);
    assertEquals("355", text(dialog, R.id.frame_rotation_value));
    Camera before = camera(activity);
    click(dialog, R.id.rotation_save, 1);
    // Both rotations are stored as step counts: 270 / 90 = 3 and 355 / 5 = 71.
    assertEquals(3, prefs().getInt("PreviewRotation", 0));
    assertEquals(71, prefs().getInt("FrameRotation", 0));
    // Saving releases the old camera and opens a new one whose display orientation is the preview
    // rotation.
    assertTrue(shadowOf(before).isReleased());
    assertEquals(270, shadowOf(camera(activity)).getDisplayOrientation());
  }

  @Test
  public void cameraStepsToTheLastCameraAndSaveOpensIt() throws Exception {
    CSActivity activity = launch(true).get();
    // A non-zero effect and size, which choosing another camera must reset to 0.
    prefs().edit().putInt("Effect", 2).putInt("Size", 1).commit();
    Dialog dialog = open(activity, R.id.camera);
    assertEquals("Camera 0 - Back", text(dialog, R.id.camera_value));
    // Two rights from camera 0 stop at camera 1, the last of the two cameras.
    click(dialog, R.id.right_button, 2);
    assertEquals("Camera 1 - Front", text(dialog, R.id.camera_value));
    click(dialog, R.id.camera_save, 1);
    assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    assertEquals(0, prefs().getInt("Effect", -1));
    assertEquals(0, prefs().getInt("Size", -1));
  }

  @Test
  public void cameraDialogStartsFromTheSavedCamera() throws Exception {
    prefs().edit().putInt("Camera", 1).commit();
    CSActivity activity = launch(true).get();
    assertEquals("Camera 1 - Front", text(open(activity, R.id.camera), R.id.camera_value));
  }

  @Test
  public void effectStepsThroughTheCamerasEffectsAndSaveAppliesOne() throws Exception {
    CSActivity activity = launch(true).get();
    Dialog dialog = open(activity, R.id.effect);
    // The effects come from the camera, here none, mono, negative and sepia; five rights stop at
    // sepia, and one left gives negative, which save applies.
    assertEquals("none", text(dialog, R.id.effect_value));
    click(dialog, R.id.right_button, 5);
    assertEquals("sepia", text(dialog, R.id.effect_value));
    click(dialog, R.id.left_button, 1);
    click(dialog, R.id.effect_save, 1);
    assertEquals("negative", camera(activity).getParameters().getColorEffect());
  }

  @Test
  public void qualityStaysWithin1And100AndSaveEncodesFramesAtIt() throws Exception {
    CSActivity activity = launch(true).get();
    Dialog dialog = open(activity, R.id.quality);
    // Quality starts at 100 and stays there on plus; 100 minus clicks stop at 1, and 49 plus
    // clicks then give 50.
    click(dialog, R.id.plus_button, 1);
    assertEquals("100", text(dialog, R.id.quality_value));
    click(dialog, R.id.minus_button, 100);
    assertEquals("1", text(dialog, R.id.quality_value));
    click(dialog, R.id.plus_button, 49);
    click(dialog, R.id.quality_save, 1);
    activity.findViewById(R.id.toggle).performClick();
    // The wait keeps handing frames until one is encoded and the status ends with the saved
    // quality.
    waitFor(() -> phone.PhoneCamera.sendFrame() && status(activity).endsWith("q: 50%)"));
  }

  @Test
  public void sizeStepsThroughTheCamerasSizesAndSaveAppliesOne() throws Exception {
    CSActivity activity = launch(true).get();
    Dialog dialog = open(activity, R.id.size);
    // Two steps right through the camera's preview sizes reach 640 x 480, which save sets as the
    // preview size.
    click(dialog, R.id.right_button, 2);
    assertEquals("640 x 480", text(dialog, R.id.size_value));
    click(dialog, R.id.size_save, 1);
    Camera.Size size = camera(activity).getParameters().getPreviewSize();
    assertEquals(640, size.width);
    assertEquals(480, size.height);
  }

  @Test
  public void effectAndSizeWithoutACameraOnlyToast() throws Exception {
    // No surface means no camera, so these buttons find no effects or sizes; they only toast and
    // open no dialog.
    CSActivity activity = launch(false).get();
    activity.findViewById(R.id.effect).performClick();
    assertEquals("No supported color effects", ShadowToast.getTextOfLatestToast());
    activity.findViewById(R.id.size).performClick();
    assertEquals("No supported preview sizes", ShadowToast.getTextOfLatestToast());
    assertEquals(0, ShadowDialog.getShownDialogs().size());
  }

  @Test
  public void backWhileStreamingAsksFirst() throws Exception {
    CSActivity activity = launch(true).get();
    activity.findViewById(R.id.toggle).performClick();
    // The toggle's colour filter appears once streaming has started; this wait makes sure back
    // sees a streaming state.
    waitFor(() -> ((ImageButton) activity.findViewById(R.id.toggle)).getColorFilter() != null);
    activity.onBackPressed();
    AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
    // Negative keeps the activity running; positive on the second ask finishes it.
    alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void backWhileNotStreamingFinishes() throws Exception {
    CSActivity activity = launch(false).get();
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }
}
