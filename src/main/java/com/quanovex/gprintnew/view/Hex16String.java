/*
 * Converts a bitmap into the hex text that CPCL graphic commands carry. Both getHexString variants
 * round the requested width up to a multiple of 8 dots and scale the image to that width, keeping
 * its aspect ratio. They then convert it to grayscale, binarise it into bytes and hex-encode those
 * bytes. The string variant first builds the bitmap with ESCPrint.getbitmap.
 */
package com.quanovex.gprintnew.view;

import android.graphics.Bitmap;

import com.gprinter.command.GpUtils;
import com.gprinter.utils.ImageUtils;
import com.quanovex.gprintnew.ESCPrint;

 public class Hex16String {

    /**
     * Returns {hex, bytes per row, height}, or null for a null bitmap, and recycles the input. For
     * width 100 on a 200x50 image: printLen is 104, giving 13 bytes per row and a height of
     * 104*50/200 = 26.
     */
    public static String[] getHexString(Bitmap mBitmap, int width) {
        if (mBitmap != null) {
            int printLen = (width + 7) / 8 * 8;
            int bmpWidth = mBitmap.getWidth(), bmpHeight = mBitmap.getHeight();
            int printHeight = printLen * bmpHeight / bmpWidth;

            Bitmap resizeBitmap = GpUtils.resizeImage(GpUtils.toGrayscale(mBitmap), printLen, printHeight);
            byte[] bitmapData = ImageUtils.getCompressedBinaryzationBytes(resizeBitmap, true);

            String bitmapString = bytesToHexString(bitmapData);
            String[] resultStr = new String[]{bitmapString, printLen / 8 + "", printHeight + ""};
            mBitmap.recycle();
            return resultStr;
        } else {
            return null;
        }
    }

     public static String[] getHexString(String s, int width){
         Bitmap mBitmap = ESCPrint.getbitmap(s);
         if (mBitmap != null) {
            int printLen = (width + 7) / 8 * 8;
            int bmpWidth = mBitmap.getWidth(), bmpHeight = mBitmap.getHeight();
            int printHeight = printLen * bmpHeight / bmpWidth;

            Bitmap resizeBitmap = GpUtils.resizeImage(GpUtils.toGrayscale(mBitmap), printLen, printHeight);
            byte[] bitmapData = ImageUtils.getCompressedBinaryzationBytes(resizeBitmap, true);

            String bitmapString = bytesToHexString(bitmapData);
            String[] resultStr = new String[]{bitmapString, printLen / 8 + "", printHeight + ""};
            mBitmap.recycle();
            return resultStr;
        } else {
            return null;
        }
     }

    /**
     * Each byte becomes two upper-case digits, so the string is twice the byte count.
     */
    private static String bytesToHexString(byte[] b) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < b.length; ++i) {
            buffer.append(byteToHexString(b[i]));
        }
        return buffer.toString();
    }

    private static String byteToHexString(byte b) {
        // Masking with 0xFF keeps negative bytes positive, so -1 gives "FF" and 10 gives "0A".
        String s = Integer.toHexString(b & 0xFF);
        if (s.length() == 1) {
            return "0" + s.toUpperCase();
        } else {
            return s.toUpperCase();
        }
    }
}
