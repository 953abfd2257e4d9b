package com.gprinter.command;

import android.graphics.Bitmap;

import com.gprinter.utils.ImageUtils;

import java.nio.charset.Charset;

/**
 * Replacement for the Gprinter SDK (not served): builds ESC/POS commands.
 */
public class EscCommand extends Command {
    /** ESC @ */
    public void addInitializePrinter() {
        addUserCommand(new byte[]{0x1B, 0x40});
    }

    /** The text and a line feed, in the charset. */
    public void addText(String text, String charsetName) {
        addUserCommand((text + "\n").getBytes(Charset.forName(charsetName)));
    }

    /** GS v 0: the image as a raster at width dots. */
    public void addRastBitImage(Bitmap bitmap, int width) {
        Bitmap b = scaled(bitmap, width);
        int wb = b.getWidth() / 8, h = b.getHeight();
        addUserCommand(new byte[]{0x1D, 0x76, 0x30, 0, (byte) wb, (byte) (wb >> 8), (byte) h, (byte) (h >> 8)});
        addUserCommand(ImageUtils.getCompressedBinaryzationBytes(b, true));
    }

    /** GS ( k: stores the QR code at module size and error level M, then prints it. */
    public void addQRCode(String content, int moduleSize) {
        byte[] data = content.getBytes(Charset.forName("UTF-8"));
        int len = data.length + 3;
        addUserCommand(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, (byte) moduleSize});
        addUserCommand(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, 0x31});
        addUserCommand(new byte[]{0x1D, 0x28, 0x6B, (byte) len, (byte) (len >> 8), 0x31, 0x50, 0x30});
        addUserCommand(data);
        addUserCommand(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30});
    }

    /** GS h, GS w, GS H, GS k 73: a CODE128 barcode (code set B), its text printed below when readable. */
    public void addCODE128(String content, int width, int height, boolean readable) {
        addUserCommand(new byte[]{0x1D, 0x68, (byte) height, 0x1D, 0x77, (byte) width, 0x1D, 0x48, (byte) (readable ? 2 : 0)});
        byte[] data = ("{B" + content).getBytes(Charset.forName("US-ASCII"));
        addUserCommand(new byte[]{0x1D, 0x6B, 73, (byte) data.length});
        addUserCommand(data);
    }

    /** ESC d n */
    public void addPrintAndFeedLines(int lines) {
        addUserCommand(new byte[]{0x1B, 0x64, (byte) lines});
    }

    /** GS V 1: partial cut. */
    public void addCutPaper() {
        addUserCommand(new byte[]{0x1D, 0x56, 0x01});
    }
}
