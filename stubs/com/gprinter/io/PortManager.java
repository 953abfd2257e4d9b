package com.gprinter.io;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.gprinter.command.EscCommand;
import com.gprinter.command.LabelCommand;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Replacement for the Gprinter SDK (not served): a connection to a printer, and PDF printing over it.
 */
public abstract class PortManager {
    public abstract boolean openPort();

    public abstract boolean closePort();

    public abstract boolean getConnectStatus();

    public abstract boolean writeDataImmediately(Vector<Byte> data) throws IOException;

    protected static byte[] toBytes(Vector<Byte> data) {
        byte[] bytes = new byte[data.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = data.get(i);
        }
        return bytes;
    }

    /** Writes the job to the port's stream at once. */
    protected static boolean write(OutputStream out, Vector<Byte> data) throws IOException {
        out.write(toBytes(data));
        out.flush();
        return true;
    }

    /** Each page of the PDF at width dots as an ESC raster image, then a feed and a cut. */
    public boolean writePDFToEsc(File file, int width) throws IOException {
        for (Bitmap page : renderPdf(file, width)) {
            EscCommand esc = new EscCommand();
            esc.addInitializePrinter();
            esc.addRastBitImage(page, width);
            esc.addPrintAndFeedLines(3);
            esc.addCutPaper();
            if (!writeDataImmediately(esc.getCommand())) {
                return false;
            }
        }
        return true;
    }

    /** Each page of the PDF at width dots as one TSC label holding it as a bitmap. */
    public boolean writePDFToTsc(File file, int width) throws IOException {
        for (Bitmap page : renderPdf(file, width)) {
            LabelCommand tsc = new LabelCommand();
            tsc.addSize(width / 8, page.getHeight() / 8);
            tsc.addGap(0);
            tsc.addCls();
            tsc.addBitmap(0, 0, width, page);
            tsc.addPrint(1);
            if (!writeDataImmediately(tsc.getCommand())) {
                return false;
            }
        }
        return true;
    }

    private static List<Bitmap> renderPdf(File file, int width) throws IOException {
        List<Bitmap> pages = new ArrayList<>();
        try (PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY))) {
            for (int i = 0; i < renderer.getPageCount(); i++) {
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    Bitmap bitmap = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(), Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                    pages.add(bitmap);
                }
            }
        }
        return pages;
    }
}
