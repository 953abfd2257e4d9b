package com.gprinter.command;

import android.graphics.Bitmap;

import com.gprinter.utils.ImageUtils;

/**
 * Replacement for the Gprinter SDK (not served): builds CPCL commands.
 */
public class CpclCommand extends Command {
    public void addInitializePrinter(int height, int qty) {
        addStr("! 0 200 200 " + height + " " + qty + "\r\n");
    }

    public void addPagewidth(int width) {
        addStr("PAGE-WIDTH " + width + "\r\n");
    }

    /** CG: the image at width dots, its data as binary. A missing image adds nothing. */
    public void addCGraphics(int x, int y, int width, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        Bitmap b = scaled(bitmap, width);
        String head = "CG " + b.getWidth() / 8 + " " + b.getHeight() + " " + x + " " + y + " ";
        addStr(head);
        addUserCommand(ImageUtils.getCompressedBinaryzationBytes(b, true));
        addStr("\r\n");
    }

    /** EG: the image at width dots, its data as hexadecimal text. A missing image adds nothing. */
    public void addEGraphics(int x, int y, int width, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        Bitmap b = scaled(bitmap, width);
        StringBuilder sb = new StringBuilder("EG " + b.getWidth() / 8 + " " + b.getHeight() + " " + x + " " + y + " ");
        for (byte d : ImageUtils.getCompressedBinaryzationBytes(b, true)) {
            sb.append(String.format("%02X", d & 0xFF));
        }
        addStr(sb.append("\r\n").toString());
    }

    public void addPrint() {
        addStr("PRINT\r\n");
    }
}
