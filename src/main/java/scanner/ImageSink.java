/*
 * Pixel (x, y) is data[y * rowStride + x], so rows may be padded past width.
 */
package scanner;

/** Receives camera preview frames: data holds the luminance rows, rowStride bytes apart. */
public interface ImageSink {
    void onFrame(byte[] data, int width, int height, int rowStride);
}
