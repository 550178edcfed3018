package app.frames;

/**
 * The camera frame sink under CameraController's name. CameraController hands over the planes
 * copied back to back without row strides, so a frame's rows are width bytes apart.
 */
public interface ImageSink extends scanner.ImageSink {
    default void frame(byte[] data, int width, int height) {
        onFrame(data, width, height, width);
    }
}
