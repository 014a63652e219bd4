/*
 * Stand-in for the zbar library (net.sourceforge.zbar), whose native part can't load here; the
 * decoding is done with ZXing. Only the members the app calls are present.
 */
package net.sourceforge.zbar;

/**
 * One frame to scan. Only 8-bit greyscale ("Y800", also "GREY") is read: the first width*height
 * bytes of the data, which for a camera preview in NV21 is its luminance plane.
 */
public class Image {
    private final int width;
    private final int height;
    private final String format;
    private byte[] data;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
        this.format = format;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    String getFormat() {
        return format;
    }

    byte[] getData() {
        return data;
    }
}
