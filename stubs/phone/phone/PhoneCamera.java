// Device stand-in for the phone's camera under Robolectric: opening a camera that the phone lacks
// fails as on a device, every opened camera reports the colour effects that a camera offers, and
// sendFrame() hands the previewing camera an NV21 frame of its preview size whose picture moves
// from frame to frame, as a camera's preview would.
package phone;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class PhoneCamera extends ShadowCamera {
  private static PhoneCamera previewing;
  private static int frames;

  @Implementation
  protected static Camera open(int cameraId) {
    if (cameraId < 0 || cameraId >= getNumberOfCameras()) {
      throw new RuntimeException("Fail to connect to camera service");
    }
    return ShadowCamera.open(cameraId);
  }

  @Implementation
  protected Camera.Parameters getParameters() {
    Camera.Parameters params = super.getParameters();
    if (params.get("effect-values") == null) {
      params.set("effect-values", "none,mono,negative,sepia");
    }
    return params;
  }

  @Implementation
  protected void startPreview() {
    super.startPreview();
    previewing = this;
  }

  @Implementation
  protected void stopPreview() {
    super.stopPreview();
    if (previewing == this) {
      previewing = null;
    }
  }

  /** Hands the previewing camera its next frame; false when no camera is previewing. */
  public static boolean sendFrame() {
    if (previewing == null) {
      return false;
    }
    Camera.Size size = previewing.getParameters().getPreviewSize();
    int w = size.width;
    int h = size.height;
    byte[] nv21 = new byte[w * h * 3 / 2];
    int shift = frames++ * 8;
    // Luma: a horizontal gradient that slides along by 8 pixels a frame; chroma: a blue-to-red
    // tint from top to bottom.
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        nv21[y * w + x] = (byte) (((x + shift) % w) * 255 / w);
      }
    }
    for (int y = 0; y < h / 2; y++) {
      for (int x = 0; x < w; x += 2) {
        nv21[w * h + y * w + x] = (byte) (64 + y * 128 / (h / 2));
        nv21[w * h + y * w + x + 1] = (byte) (192 - y * 128 / (h / 2));
      }
    }
    previewing.invokePreviewCallback(nv21);
    return true;
  }

  @Resetter
  public static void reset() {
    previewing = null;
  }
}
