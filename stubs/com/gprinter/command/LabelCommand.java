package com.gprinter.command;

import android.graphics.Bitmap;

import com.gprinter.utils.ImageUtils;

/**
 * Replacement for the Gprinter SDK (not served): builds TSC (TSPL) label commands.
 */
public class LabelCommand extends Command {
    public void addSize(int width, int height) {
        addStr("SIZE " + width + " mm," + height + " mm\r\n");
    }

    public void addGap(int gap) {
        addStr("GAP " + gap + " mm,0 mm\r\n");
    }

    public void addDirection(int direction) {
        addStr("DIRECTION " + direction + "\r\n");
    }

    public void addCls() {
        addStr("CLS\r\n");
    }

    public void addQRCode(int x, int y, int cellWidth, String content) {
        addStr("QRCODE " + x + "," + y + ",L," + cellWidth + ",A,0,\"" + content + "\"\r\n");
    }

    /** type is TSPL's name of the code: "128", "39", "EAN13"... */
    public void add1DBarcode(int x, int y, String type, int height, boolean readable, int narrow, int wide, String content) {
        addStr("BARCODE " + x + "," + y + ",\"" + type + "\"," + height + "," + (readable ? 1 : 0) + ",0," + narrow + "," + wide + ",\"" + content + "\"\r\n");
    }

    public void addBar(int x, int y, int width, int height) {
        addStr("BAR " + x + "," + y + "," + width + "," + height + "\r\n");
    }

    public void addBox(int x, int y, int xend, int yend, int thickness) {
        addStr("BOX " + x + "," + y + "," + xend + "," + yend + "," + thickness + "\r\n");
    }

    /** BITMAP in overwrite mode: the image at width dots, where TSPL prints the 0 bits. A missing image adds nothing. */
    public void addBitmap(int x, int y, int width, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        Bitmap b = scaled(bitmap, width);
        addStr("BITMAP " + x + "," + y + "," + b.getWidth() / 8 + "," + b.getHeight() + ",0,");
        byte[] data = ImageUtils.getCompressedBinaryzationBytes(b, true);
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) ~data[i];
        }
        addUserCommand(data);
        addStr("\r\n");
    }

    public void addPrint(int copies) {
        addStr("PRINT " + copies + "\r\n");
    }
}
