package com.quanovex.gprintnew.view;

import android.graphics.Bitmap;

import com.gprinter.command.GpUtils;
import com.gprinter.utils.ImageUtils;
import com.quanovex.gprintnew.ESCPrint;

 public class Hex16String {

    public static String[] getHexString(Bitmap mBitmap, int level) {
        if (mBitmap != null) {
            int printLen = (level + 7) / 8 * 8;
            int bmpWidth = mBitmap.getWidth(), bmpHeight = mBitmap.getHeight();
            int printHeight = printLen * bmpHeight / bmpWidth;

            Bitmap resizeBitmap = GpUtils.resizeImage(GpUtils.toGrayscale(mBitmap), printLen, printHeight);
            byte[] bitmapData = ImageUtils.getCompressedBinaryzationBytes(resizeBitmap, true);

            String bitmapString = toHexString1(bitmapData);
            String[] resultStr = new String[]{bitmapString, printLen / 8 + "", printHeight + ""};
            mBitmap.recycle();
            return resultStr;
        } else {
            return null;
        }
    }

     public static String[] getHexString(String s, int level){
         Bitmap mBitmap = ESCPrint.getbitmap(s);
         if (mBitmap != null) {
            int printLen = (level + 7) / 8 * 8;
            int bmpWidth = mBitmap.getWidth(), bmpHeight = mBitmap.getHeight();
            int printHeight = printLen * bmpHeight / bmpWidth;

            Bitmap resizeBitmap = GpUtils.resizeImage(GpUtils.toGrayscale(mBitmap), printLen, printHeight);
            byte[] bitmapData = ImageUtils.getCompressedBinaryzationBytes(resizeBitmap, true);

            String bitmapString = toHexString1(bitmapData);
            String[] resultStr = new String[]{bitmapString, printLen / 8 + "", printHeight + ""};
            mBitmap.recycle();
            return resultStr;
        } else {
            return null;
        }
     }

    private static String toHexString1(byte[] b) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < b.length; ++i) {
            buffer.append(toHexString2(b[i]));
        }
        return buffer.toString();
    }

    private static String toHexString2(byte b) {
        String s = Integer.toHexString(b & 0xFF);
        if (s.length() == 1) {
            return "0" + s.toUpperCase();
        } else {
            return s.toUpperCase();
        }
    }
}
