/*
 * Stand-in for android.graphics.Movie, whose native decoder answers null under Robolectric. It
 * takes GIF data alone and reads the picture's size from the GIF header; it draws nothing.
 */
package android.graphics;

import java.nio.charset.StandardCharsets;

public class Movie {
    private final int mWidth;
    private final int mHeight;

    private Movie(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    /**
     * Null for anything but GIF87a or GIF89a data, whose logical screen size follows the
     * signature as two little-endian 16-bit values.
     */
    public static Movie decodeByteArray(byte[] data, int offset, int length) {
        if (data == null || length < 10) {
            return null;
        }
        String signature = new String(data, offset, 6, StandardCharsets.US_ASCII);
        if (!signature.equals("GIF87a") && !signature.equals("GIF89a")) {
            return null;
        }
        return new Movie((data[offset + 6] & 0xFF) | (data[offset + 7] & 0xFF) << 8,
                (data[offset + 8] & 0xFF) | (data[offset + 9] & 0xFF) << 8);
    }

    public int width() {
        return mWidth;
    }

    public int height() {
        return mHeight;
    }
}
