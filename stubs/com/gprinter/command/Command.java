package com.gprinter.command;

import android.graphics.Bitmap;

import java.nio.charset.Charset;
import java.util.Vector;

/**
 * Replacement for the Gprinter SDK (not served): what its command builders share, the bytes
 * of one job and the scaling of an image to the printer's dots.
 */
public abstract class Command {
    private final Vector<Byte> command = new Vector<>();

    public void addUserCommand(byte[] bytes) {
        if (bytes == null) {
            return;
        }
        for (byte b : bytes) {
            command.add(b);
        }
    }

    protected void addStr(String str) {
        addUserCommand(str.getBytes(Charset.forName("GB2312")));
    }

    public Vector<Byte> getCommand() {
        return command;
    }

    /** The image grey and scaled to width dots, rounded up to whole bytes, keeping its ratio. */
    protected static Bitmap scaled(Bitmap bitmap, int width) {
        int w = (width + 7) / 8 * 8;
        int h = Math.max(1, w * bitmap.getHeight() / bitmap.getWidth());
        return GpUtils.resizeImage(GpUtils.toGrayscale(bitmap), w, h);
    }
}
