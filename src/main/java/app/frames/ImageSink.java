package app.frames;

/** The camera frame sink under CameraController's name: its frames' luminance rows come rowStride bytes apart. */
public interface ImageSink extends scanner.ImageSink {
}
