/*
 * Drives the camera bridge through the test Host: each test feeds text commands and checks the
 * JSON events the page receives. Pictures made by picture go in either as preview frames or as the
 * camera app's photo, and event cuts one event out of the output. The tests cover capture in the
 * app's own preview, capture through the system camera app, the preview's lifecycle, and
 * processPhoto's sizing and quality rules.
 */
package app.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garvora.shell.Host;
import com.garvora.shell.ShellRunner;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(ShellRunner.class)
public class CameraTest {
    /** A picture with some detail, width x height, as a file of the given format. */
    static File picture(int width, int height, String format) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        // Forty overlapping ovals in shifting colours give the image enough detail for the JPEG
        // quality setting to change the encoded bytes. Every channel stays in 0..255; at i = 39,
        // for example, the colour is (234, 21, 163).
        for (int i = 0; i < 40; i++) {
            g.setColor(new Color(i * 6, 255 - i * 6, (i * 37) % 256));
            g.fillOval(i * width / 40, (i * 53) % height, width / 6, height / 5);
        }
        g.dispose();
        File file = File.createTempFile("picture", "." + format);
        ImageIO.write(image, format, file);
        return file;
    }

    static String event(String out, String name) {
        // The event name is searched with its quotes, so camera does not match inside
        // cameraCapture. The slice runs to the end of that output line, and a missing event gives
        // an empty string.
        int at = out.indexOf("\"fhta:" + name + "\"");
        return at < 0 ? "" : out.substring(at, out.indexOf('\n', at));
    }

    @Test
    public void capturePhotoInTheAppAnswersWithTheShotScaledToMaxSize() throws Exception {
        Host host = Host.start();
        host.run("camera front");
        host.run("AndroidAppExt.capturePhoto(\"p1\", \"front\", 700, 90)");
        host.run("grant");
        host.run("surface");
        host.run("click capture");
        // The 640 × 480 frame comes back as 700 × 525: the width is set to maxSize 700 and the
        // height keeps 4:3, since 480 × 700 / 640 = 525.
        String out = event(host.run("frame " + picture(640, 480, "png")), "camera");
        assertTrue(out, out.contains("\"ok\":true,\"dataUrl\":\"data:image\\/jpeg;base64,"));
        assertTrue(out, out.endsWith("\"width\":700,\"height\":525,\"facing\":\"front\",\"id\":\"p1\"}}))"));
        host.run("AndroidAppExt.capturePhoto(\"p2\", \"front\", 700, 90)");
        host.run("surface");
        assertTrue(host.run("click cancel").contains("{\"ok\":false,\"error\":\"cancelled\",\"id\":\"p2\"}"));
    }

    @Test
    public void capturePhotoThroughTheCameraAppAnswersTheWrittenPhotoOrItsCancelOrDenial() throws Exception {
        Host host = Host.start();
        host.run("camera back");
        // Here the first answer is a permission prompt. Only the grant starts the camera app, with
        // an output URI from FilesProvider where the app writes the photo.
        String out = host.run("AndroidAppExt.capturePhoto(\"p1\", \"back\", 500, 90)");
        assertTrue(out, out.contains("permission"));
        out = host.run("grant");
        assertTrue(out, out.contains("activity started: android.media.action.IMAGE_CAPTURE output=content://com.garvora.shell.fhta.files/photo_"));
        // The 1000 × 800 photo shrinks to 500 × 400, keeping 5:4.
        out = event(host.run("photo " + picture(1000, 800, "jpg")), "camera");
        assertTrue(out, out.contains("\"width\":500,\"height\":400,\"bytes\"") && out.contains("\"facing\":\"back\""));
        host.run("AndroidAppExt.capturePhoto(\"p2\", \"back\", 500, 90)");
        assertTrue(host.run("result cancel").contains("{\"ok\":false,\"error\":\"cancelled\",\"id\":\"p2\"}"));
        // Denying the permission in the Robolectric shadow makes the next request end in
        // permission_denied after the deny command.
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).denyPermissions("android.permission.CAMERA");
        host.run("AndroidAppExt.capturePhoto(\"p3\", \"front\", 500, 90)");
        assertTrue(host.run("deny").contains("\"ok\":false,\"error\":\"permission_denied\",\"id\":\"p3\""));
    }

    @Test
    public void previewOpensSwitchesLightsAndClosesWithTheActivity() {
        Host host = Host.start();
        host.run("camera back");
        host.run("camera front");
        assertTrue(host.run("AndroidAppExt.hasCamera(\"front\")").contains("returned: true"));
        host.run("AndroidAppExt.startCameraPreview(\"v1\", \"back\", 10, 20, 200, 150, false)");
        host.run("grant");
        // The preview answers with id v1 only once its surface is up, not at the call.
        assertTrue(host.run("surface").contains("{\"ok\":true,\"facing\":\"back\",\"id\":\"v1\"}"));
        assertTrue(host.run("AndroidAppExt.isCameraPreviewOpen()").contains("returned: true"));
        // The torch switches on for the back camera but is refused after the switch to the front
        // one.
        assertTrue(host.run("AndroidAppExt.cameraTorch(true)").contains("returned: true"));
        // Pausing the activity closes the preview and says it will resume. On resume it reopens
        // and answers under the id resume, since the page made no new request.
        String out = host.run("pause");
        assertTrue(out, out.contains("\"ok\":false,\"error\":\"interrupted\",\"closed\":true,\"willResume\":true"));
        host.run("resume");
        assertTrue(host.run("surface").contains("{\"ok\":true,\"facing\":\"back\",\"id\":\"resume\"}"));
        host.run("AndroidAppExt.switchCamera(\"v2\")");
        assertTrue(host.run("surface").contains("{\"ok\":true,\"facing\":\"front\",\"id\":\"v2\"}"));
        assertTrue(host.run("AndroidAppExt.cameraTorch(true)").contains("returned: false"));
        assertTrue(host.run("back").contains("\"ok\":false,\"error\":\"closed_by_back\",\"closed\":true"));
        assertTrue(host.run("AndroidAppExt.isCameraPreviewOpen()").contains("returned: false"));
    }

    @Test
    public void cameraCaptureSendsThePreviewShotOrNotOpen() throws Exception {
        Host host = Host.start();
        host.run("camera back");
        host.run("AndroidAppExt.startCameraPreview(\"v1\", \"back\", 0, 0, 0, 0, true)");
        host.run("grant");
        host.run("surface");
        host.run("AndroidAppExt.cameraCapture(\"c1\", 800, 90, false)");
        // cameraCapture takes its shot from the next preview frame: 400 × 300 becomes 800 × 600 at
        // maxSize 800.
        String out = event(host.run("frame " + picture(400, 300, "png")), "cameraCapture");
        assertTrue(out, out.contains("\"width\":800,\"height\":600,\"facing\":\"back\",\"id\":\"c1\""));
        host.run("AndroidAppExt.stopCameraPreview()");
        // After stopCameraPreview, a capture fails at once with not_open instead of waiting for a
        // frame.
        assertTrue(host.run("AndroidAppExt.cameraCapture(\"c2\", 800, 90, false)").contains("{\"ok\":false,\"error\":\"not_open\",\"id\":\"c2\"}"));
    }

    @Test
    public void processPhotoShrinksToMaxSizeOnlyAndKeepsQualityWithin40To100() throws Exception {
        Host host = Host.start();
        CameraController camera = new CameraController(host.activity);
        byte[] jpeg = java.nio.file.Files.readAllBytes(picture(2000, 1500, "jpg").toPath());
        // maxSize 0 gives 1600 × 1200 for this 2000 × 1500 JPEG, and 4000 leaves the width at
        // 2000, so a larger maxSize never enlarges it.
        DataUrlHolder shot = camera.processPhoto(jpeg, 0, 80, false);
        assertEquals(1600, shot.width);
        assertEquals(1200, shot.height);
        shot = camera.processPhoto(jpeg, 4000, 80, false);
        assertEquals(2000, shot.width);
        // Quality is clamped to 40..100: 5 encodes the same as 40 and 150 the same as 100, while
        // 40 and 100 give different bytes.
        assertEquals(camera.processPhoto(jpeg, 300, 40, false).dataUrl, camera.processPhoto(jpeg, 300, 5, false).dataUrl);
        assertEquals(camera.processPhoto(jpeg, 300, 100, false).dataUrl, camera.processPhoto(jpeg, 300, 150, false).dataUrl);
        assertFalse(camera.processPhoto(jpeg, 300, 40, false).dataUrl.equals(camera.processPhoto(jpeg, 300, 100, false).dataUrl));
    }
}
