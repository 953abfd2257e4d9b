package com.gprinter.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Replacement for the Gprinter SDK (not served): an image as printer dots.
 */
public class ImageUtils {
    /**
     * One bit a pixel, 8 pixels a byte from the left, each row starting a new byte; a dark pixel is 1.
     * With recycle, the bitmap is recycled once read.
     */
    public static byte[] getCompressedBinaryzationBytes(Bitmap bitmap, boolean recycle) {
        int width = bitmap.getWidth(), height = bitmap.getHeight(), rowBytes = (width + 7) / 8;
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] data = new byte[rowBytes * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = pixels[y * width + x];
                int grey = (Color.red(p) * 30 + Color.green(p) * 59 + Color.blue(p) * 11) / 100;
                if (Color.alpha(p) > 127 && grey < 128) {
                    data[y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        if (recycle) {
            bitmap.recycle();
        }
        return data;
    }
}
