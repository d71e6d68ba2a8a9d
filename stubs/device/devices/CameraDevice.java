/*
 * Stand-in for the phone's camera (a Robolectric shadow of android.hardware.Camera, on top of
 * Robolectric's own ShadowCamera, which keeps opening, parameters and preview). Taking a picture
 * calls the shutter and raw callbacks as ShadowCamera does and hands the JPEG callback a real JPEG
 * of what the lens sees: a plain scene, one solid colour at the preview size of the camera's
 * parameters. While covered (a static switch the tests set) the lens sees nothing and the JPEG
 * callback gets an empty picture.
 */
package devices;

import android.hardware.Camera;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class CameraDevice extends ShadowCamera {
    public static boolean covered;

    @RealObject
    private Camera camera;

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        super.takePicture(shutter, raw, null);
        if (jpeg != null) {
            jpeg.onPictureTaken(covered ? new byte[0] : scene(), camera);
        }
    }

    private byte[] scene() {
        Camera.Size size = getParameters().getPreviewSize();
        BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                image.setRGB(x, y, 0xC8B89A);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
