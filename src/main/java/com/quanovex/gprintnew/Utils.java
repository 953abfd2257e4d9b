/*
 * Helpers shared by the print builders: one finds a USB device by its system name, the other
 * renders text to a bitmap. ESCPrint and TSCPrint send that bitmap as a raster image, so text
 * prints in any font file without depending on the printer's built-in fonts.
 */
package com.quanovex.gprintnew;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;

import java.io.File;

public class Utils {

    /**
     * USB设备名称查找设备, null when none has that name
     */
    public static UsbDevice getUsbDeviceFromName(Context context, String deviceName) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // getDeviceList is walked value by value and compared on getDeviceName, so only an exact
        // match is returned.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getDeviceName().equals(deviceName)) {
                return device;
            }
        }
        return null;
    }

    /**
     * 文字转图片: the text in black on white, size in points at the printer's 203 dpi, in the font file
     * at fontPath when there is one, else the default font
     */
    public static Bitmap getXmlBitmap(Context context, String text, int size, String fontPath, boolean isBold, boolean isItalic, boolean isUnderline) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        // Points become pixels at 203 dpi; size 12 gives 12 × 203 / 72 ≈ 33.8 px.
        paint.setTextSize(size * 203f / 72f);
        paint.setFakeBoldText(isBold);
        // -0.25 is the horizontal skew that fakes italics. Every caller shown passes false for
        // bold, italic and underline.
        paint.setTextSkewX(isItalic ? -0.25f : 0);
        paint.setUnderlineText(isUnderline);
        // Quotes around the path are removed. An empty or missing path becomes "", which is not a
        // file, so the default typeface is kept.
        String path = TextUtils.isEmpty(fontPath) ? "" : fontPath.replace("\"", "");
        if (new File(path).isFile()) {
            paint.setTypeface(Typeface.createFromFile(path));
        }
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // The minimum of 1 keeps createBitmap from getting a zero width for empty text.
        int width = Math.max(1, (int) Math.ceil(paint.measureText(text)));
        // The height spans from ascent to descent, so descenders fit.
        int height = Math.max(1, (int) Math.ceil(metrics.descent - metrics.ascent));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        // The baseline sits at -ascent (ascent is negative), which puts the tallest glyph tops at
        // row 0.
        canvas.drawText(text, 0, -metrics.ascent, paint);
        return bitmap;
    }
}
