// Device stand-in for the phone's JPEG encoder under Robolectric, whose YuvImage.compressToJpeg
// writes nothing: NV21 to RGB for the given rectangle, written as a JPEG at the given quality with
// javax.imageio.
package phone;

import android.graphics.Rect;
import android.graphics.YuvImage;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(YuvImage.class)
public class PhoneYuvImage {
  @RealObject private YuvImage image;

  /**
   * Always reads the data as NV21, with interleaved VU after the Y plane, whatever the image's
   * format, while Android's YuvImage also encodes YUY2; unlike Android, which throws
   * IllegalArgumentException, it does not check that rect lies inside the image.
   */
  @Implementation
  protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
    byte[] data = image.getYuvData();
    int[] strides = image.getStrides();
    int chroma = strides[0] * image.getHeight();
    BufferedImage rgb = new BufferedImage(rect.width(), rect.height(), BufferedImage.TYPE_INT_RGB);
    for (int y = rect.top; y < rect.bottom; y++) {
      for (int x = rect.left; x < rect.right; x++) {
        int luma = data[y * strides[0] + x] & 0xff;
        int vu = chroma + (y / 2) * strides[1] + (x & ~1);
        int v = (data[vu] & 0xff) - 128;
        int u = (data[vu + 1] & 0xff) - 128;
        int r = clamp(luma + 1.402 * v);
        int g = clamp(luma - 0.344 * u - 0.714 * v);
        int b = clamp(luma + 1.772 * u);
        rgb.setRGB(x - rect.left, y - rect.top, (r << 16) | (g << 8) | b);
      }
    }
    ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
    ImageWriteParam param = writer.getDefaultWriteParam();
    param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
    param.setCompressionQuality(quality / 100f);
    try (ImageOutputStream out = ImageIO.createImageOutputStream(stream)) {
      writer.setOutput(out);
      writer.write(null, new IIOImage(rgb, null, null), param);
      return true;
    } catch (IOException ex) {
      return false;
    } finally {
      writer.dispose();
    }
  }

  private static int clamp(double value) {
    return (int) Math.max(0, Math.min(255, value));
  }
}
