/*
 * Holds a data URL string together with its width and height. All fields are final.
 */
package app.bridge;

public final class DataUrlHolder {
    public final String dataUrl;
    public final int width;
    public final int height;

    public DataUrlHolder(int width, int height, String dataUrl) {
        this.dataUrl = dataUrl;
        this.width = width;
        this.height = height;
    }
}
