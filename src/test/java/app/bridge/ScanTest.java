/*
 * Tests the code scanner at two levels. End to end, scanCode asks for the camera, shows a
 * ScanFrameView overlay and answers with an fhta:scan event; directly, decodeFrame reads a raw
 * luminance buffer. The helpers build the inputs: qr encodes text with zxing, png turns a
 * BitMatrix into an image file for the host's frame command, and frame draws a code into a byte
 * buffer with a chosen row stride, position and optional turn. Each scan ends with one answer: a
 * decoded code, a denial, cancelScan, back or the close button.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.shell.util.ShellUtilsKt;
import com.garvora.shell.Host;
import com.garvora.shell.ShellRunner;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(ShellRunner.class)
public class ScanTest {
    /** A QR code of text, made with zxing's own encoder, size pixels square with its quiet zone. */
    static BitMatrix qr(String text, int size) throws Exception {
        // QRCodeWriter scales the code to the requested size and includes its quiet zone.
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
    }

    static File png(BitMatrix code, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            // Pixels beyond the code's bounds are white, so a canvas larger than the code pads it
            // on the right and bottom; dark modules become black.
            for (int x = 0; x < width; x++) image.setRGB(x, y, x < code.getWidth() && y < code.getHeight() && code.get(x, y) ? 0 : 0xFFFFFF);
        }
        // The file's path is appended to the frame command, so the caller relies on File's string
        // form being its path.
        File file = File.createTempFile("frame", ".png");
        ImageIO.write(image, "png", file);
        return file;
    }

    @Test
    public void aFrameHoldingAQrCodeIsReadBackAndEndsTheScan() throws Exception {
        Host host = Host.start();
        host.run("camera back");
        host.run("AndroidAppExt.scanCode(\"s1\", \"[\\\"qr_code\\\"]\", false)");
        host.run("grant");
        host.run("surface");
        assertTrue(host.run("screen").contains("ScanFrameView"));
        // A 1x1 empty matrix on a 400x300 canvas gives an all-white frame; no fhta:scan event
        // follows, so the scan keeps running.
        String out = host.run("frame " + png(new BitMatrix(1), 400, 300));
        assertFalse(out, out.contains("fhta:scan"));
        out = host.run("frame " + png(qr("hello scan", 300), 300, 300));
        assertTrue(out, out.contains("{\"ok\":true,\"text\":\"hello scan\",\"format\":\"QR_CODE\",\"id\":\"s1\"}"));
        // A successful read removes the overlay.
        assertFalse(host.run("screen").contains("ScanFrameView"));
    }

    @Test
    public void cancelBackCloseAndDenialAnswerTheScan() {
        Host host = Host.start();
        host.run("camera back");
        host.run("AndroidAppExt.scanCode(\"s0\", \"[]\", false)");
        // Denying the camera answers permission_denied with the scan's id.
        assertTrue(host.run("deny").contains("{\"ok\":false,\"error\":\"permission_denied\",\"id\":\"s0\"}"));
        host.run("AndroidAppExt.scanCode(\"s1\", \"[]\", false)");
        host.run("grant");
        host.run("surface");
        assertTrue(host.run("AndroidAppExt.cancelScan()").contains("{\"ok\":false,\"error\":\"cancelled\",\"id\":\"s1\"}"));
        // Later scans need no grant step since the camera was granted for s1.
        host.run("AndroidAppExt.scanCode(\"s2\", \"[]\", false)");
        host.run("surface");
        assertTrue(host.run("back").contains("{\"ok\":false,\"error\":\"cancelled\",\"id\":\"s2\"}"));
        host.run("AndroidAppExt.scanCode(\"s3\", \"[]\", false)");
        host.run("surface");
        // "✕" is the close button's label on the overlay.
        assertTrue(host.run("click ✕").contains("{\"ok\":false,\"error\":\"cancelled\",\"id\":\"s3\"}"));
    }

    /** A luminance frame width x height, rows stride bytes apart, white, with code drawn at (left, top), turned a quarter when turned. */
    static byte[] frame(BitMatrix code, int width, int height, int stride, int left, int top, boolean turned) {
        // The buffer is stride times height, so the padding bytes at the end of each row stay
        // white as well.
        byte[] data = new byte[stride * height];
        Arrays.fill(data, (byte) 255);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                // When turned, x and y are swapped, so the code is drawn transposed; for example
                // code point (5, 2) at left 260, top 90, stride 640 lands at (90 + 5) * 640 + 260
                // + 2 = 61062.
                if (code.get(x, y)) data[(top + (turned ? x : y)) * stride + left + (turned ? y : x)] = 0;
            }
        }
        return data;
    }

    @Test
    public void decodeFrameReadsOnlyTheViewfinderCropAndHonoursTheRowStride() throws Exception {
        // The worked example: a 1280x720 frame in a 1080x1920 view is cropped to x 290..990, y 76..644.
        BitMatrix code = qr("inside", 200);
        // The stride 1344 is wider than the 1280 width, so each row carries 64 padding bytes; the
        // 200-pixel code at (540, 260) spans x 540..740 and y 260..460, wholly inside the crop.
        byte[] inside = frame(code, 1280, 720, 1344, 540, 260, false);
        // The arguments are the frame width, height and stride, then the view width and height,
        // then whether to try the turned crop.
        Result read = ShellUtilsKt.decodeFrame(new MultiFormatReader(), inside, 1280, 720, 1344, 1080, 1920, false);
        assertEquals("inside", read.getText());
        assertEquals(BarcodeFormat.QR_CODE, read.getBarcodeFormat());
        // At left 60 the code spans x 60..260, before the crop starts at 290, so nothing is found.
        byte[] outside = frame(code, 1280, 720, 1344, 60, 260, false);
        assertNull(ShellUtilsKt.decodeFrame(new MultiFormatReader(), outside, 1280, 720, 1344, 1080, 1920, false));
        // With no view size the whole frame is read.
        assertEquals("inside", ShellUtilsKt.decodeFrame(new MultiFormatReader(), outside, 1280, 720, 1344, 0, 0, false).getText());
    }

    @Test
    public void decodeFrameTriesTheCropTurnedAQuarterForABarcodeAcrossTheRows() throws Exception {
        // The barcode is 300 wide and 120 tall; drawn transposed at (260, 90) it covers rows
        // 90..389 and columns 260..379, so its bars run along the rows.
        BitMatrix bars = new Code128Writer().encode("TURNED-42", BarcodeFormat.CODE_128, 300, 120);
        byte[] data = frame(bars, 640, 480, 640, 260, 90, true);
        // Read as it lies, every row runs along a single bar, so the one-dimensional readers find
        // nothing and the result is null.
        assertNull(ShellUtilsKt.decodeFrame(new MultiFormatReader(), data, 640, 480, 640, 0, 0, false));
        // With the last argument true the crop is also tried turned a quarter, which lines the
        // bars up across the rows again.
        Result read = ShellUtilsKt.decodeFrame(new MultiFormatReader(), data, 640, 480, 640, 0, 0, true);
        assertEquals("TURNED-42", read.getText());
        assertEquals(BarcodeFormat.CODE_128, read.getBarcodeFormat());
    }
}
