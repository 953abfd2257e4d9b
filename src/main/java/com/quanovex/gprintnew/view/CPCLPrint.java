/*
 * Turns text CPCL print jobs into printer bytes, converting graphic and custom-text lines into
 * bitmaps on the way. getZebraCPCL rewrites one line so that a CG or EG graphic, or a CustomText
 * line, carries hexadecimal bitmap data made by Hex16String. writeCPCL walks every line of a job
 * and feeds a single CpclCommand. It adds graphics through that command's bitmap methods and
 * everything else through addStrToCommand in the chosen character set. Both leave a line they do
 * not recognise unchanged.
 */
package com.quanovex.gprintnew.view;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.gprinter.command.CpclCommand;
import com.quanovex.gprintnew.ESCPrint;
import com.quanovex.gprintnew.Utils;
import com.taobao.weex.WXEnvironment;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class CPCLPrint {

    /**
     * Returns the input untouched unless it parses. For "CG width x y data", the first number
     * after the command in the result becomes the bytes per row instead of the pixel width, so
     * width 100 gives "CG 13 height x y HEX...". A malformed number throws NumberFormatException
     * rather than falling back.
     */
    public static String getZebraCPCL(String data) {
        String result = data;
        if (data.startsWith("CG") || data.startsWith("EG")) {
            String[] cpcl = data.split(" ");
            // Exactly five space-separated fields are required; any other count returns the line
            // unchanged.
            if (cpcl.length == 5) {
                String cmd = cpcl[0].replace(" ", "");
                int width = Integer.parseInt(cpcl[1].replace(" ", ""));
                int x = Integer.parseInt(cpcl[2].replace(" ", ""));
                int y = Integer.parseInt(cpcl[3].replace(" ", ""));
                String s = cpcl[4].replace(" ", "");
                if (TextUtils.isEmpty(s)) {
                    return result;
                }
                // Index 0 of the array is the hex data, index 1 the bytes per row and index 2 the
                // height in dots, which is why they are reordered when the line is rebuilt.
                String[] textPrintStr = Hex16String.getHexString(s, width);
                if (textPrintStr != null) {
                    if (cmd.equals("EG"))
                        result = "EG " + textPrintStr[1] + " " + textPrintStr[2] + " " + x + " " + y + " " + textPrintStr[0];
                    else if (cmd.equals("CG"))
                        result = "CG " + textPrintStr[1] + " " + textPrintStr[2] + " " + x + " " + y + " " + textPrintStr[0];
                }
            } else {
                return result;
            }
        } else if (data.startsWith("CustomText")) {
            String[] cpcl = data.split(" ");
            // At least one word of text must follow "CustomText zoom x y font"; shorter lines come
            // back unchanged.
            if (cpcl != null && cpcl.length > 5) {
                String cmd = "",
                        str = "";
                if (cpcl[1].equals("EG")) {
                    cmd = "EG";
                } else if (cpcl[1].equals("CG")) {
                    cmd = "CG";
                }
                // With no EG or CG keyword, the second field is the zoom and the text always
                // becomes an EG graphic.
                if (TextUtils.isEmpty(cmd)) {
                    int zoom = Integer.parseInt(cpcl[1]);
                    int x = Integer.parseInt(cpcl[2]);
                    int y = Integer.parseInt(cpcl[3]);
                    String fontName = cpcl[4];
                    // Rejoins the remaining fields with single spaces so the text can itself
                    // contain spaces.
                    for (int i = 5; i < cpcl.length; i++) {
                        if (i == cpcl.length - 1)
                            str += cpcl[i];
                        else
                            str += cpcl[i] + " ";
                    }

                    Bitmap textBitmap = Utils.getXmlBitmap(WXEnvironment.getApplication().getApplicationContext(), str, zoom, fontName, false, false, false);
                    // The bitmap's own pixel width is passed, so the graphic is only widened to
                    // the next multiple of 8.
                    String[] textPrintStr = Hex16String.getHexString(textBitmap, textBitmap.getWidth());

                    if (textPrintStr != null) {
                        result = "EG " + textPrintStr[1] + " " + textPrintStr[2] + " " + x + " " + y + " " + textPrintStr[0];
                    }
                } else {
                    // With a keyword, every field shifts one place to the right: "CustomText CG 2
                    // 10 20 font Hi" gives zoom 2, x 10, y 20 and text "Hi".
                    int zoom = Integer.parseInt(cpcl[2]);
                    int x = Integer.parseInt(cpcl[3]);
                    int y = Integer.parseInt(cpcl[4]);
                    String fontName = cpcl[5];
                    for (int i = 6; i < cpcl.length; i++) {
                        if (i == cpcl.length - 1)
                            str += cpcl[i];
                        else
                            str += cpcl[i] + " ";
                    }

                    Bitmap textBitmap = Utils.getXmlBitmap(WXEnvironment.getApplication().getApplicationContext(), str, zoom, fontName, false, false, false);
                    String[] textPrintStr = Hex16String.getHexString(textBitmap, textBitmap.getWidth());

                    if (textPrintStr != null) {
                        if (cmd.equals("EG"))
                            result = "EG " + textPrintStr[1] + " " + textPrintStr[2] + " " + x + " " + y + " " + textPrintStr[0];
                        else if (cmd.equals("CG"))
                            result = "CG " + textPrintStr[1] + " " + textPrintStr[2] + " " + x + " " + y + " " + textPrintStr[0];
                    }

                }
            }
        }
        return result;
    }

    /**
     * Returns the whole job as the command bytes collected in one CpclCommand, in input line
     * order. set names the character set used for text lines, and GB2312 is used when it is empty.
     */
    public static Vector<Byte> writeCPCL(String data, String set) {
        // Carriage returns are dropped so that CRLF and LF input split the same way; each line
        // gets "\r\n" back when it is added.
        String[] cpcl = data.replaceAll("\r", "").split("\n");

        CpclCommand cpclCommand = new CpclCommand();

        for (int i = 0; i < cpcl.length; i++) {

            if (cpcl[i].startsWith("CG") || cpcl[i].startsWith("EG")) {
                String[] printerCommand = cpcl[i].split(" ");
                // A CG or EG line with a different field count is sent as plain text instead of a
                // graphic.
                if (printerCommand.length == 5) {
                    String cmd = printerCommand[0].replace(" ", "");
                    int width = Integer.parseInt(printerCommand[1].replace(" ", ""));
                    int x = Integer.parseInt(printerCommand[2].replace(" ", ""));
                    int y = Integer.parseInt(printerCommand[3].replace(" ", ""));
                    String s = printerCommand[4].replace(" ", "");
                    if (!TextUtils.isEmpty(s)) {
                        Bitmap bitmap = ESCPrint.getbitmap(s);
                        if (cmd.equals("EG"))
                            cpclCommand.addEGraphics(x, y, width, bitmap);
                        else if (cmd.equals("CG"))
                            cpclCommand.addCGraphics(x, y, width, bitmap);
                        // The bitmap is recycled only after CpclCommand has used it.
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                    }
                } else {
                    addStrToCommand(cpcl[i] + "\r\n", cpclCommand, set);
                }
            } else if ((cpcl[i].startsWith("BARCODE") || cpcl[i].startsWith("VBARCODE")) && cpcl[i].indexOf("QR") > 0) {
                String[] QRBarcode = cpcl[i].split(" ");
                // The expected form is "BARCODE QR x y M model U unitWidth". Only fields 0, 2, 3,
                // 5 and 7 are used and any further fields are dropped. A line with fewer than
                // eight fields adds nothing.
                if (QRBarcode != null && QRBarcode.length >= 8) {
                    int x = Integer.parseInt(QRBarcode[2]),
                            y = Integer.parseInt(QRBarcode[3]),
                            model = Integer.parseInt(QRBarcode[5]),
                            unitWidth = Integer.parseInt(QRBarcode[7]);
                    addStrToCommand(String.format("%s QR %d %d M %d U %d", QRBarcode[0], x, y, model, unitWidth) + "\r\n", cpclCommand, set);
                }
            }else if (cpcl[i].startsWith("MA,") ||
                    cpcl[i].startsWith("QA,") ||
                    cpcl[i].startsWith("HA,") ||
                    cpcl[i].startsWith("LA,")) {
                String[] MABarcode = cpcl[i].split(",");
                // Only a line with exactly one comma is re-sent. A line with more commas, or with
                // nothing after the first comma, adds nothing.
                if (MABarcode != null && MABarcode.length == 2) {
                    addStrToCommand(String.format("%s,%s", MABarcode[0], MABarcode[1]) + "\r\n", cpclCommand, set);
                }
            } else if (cpcl[i].startsWith("ENDQR")) {
                // Anything after ENDQR on the same line is discarded.
                addStrToCommand("ENDQR" + "\r\n", cpclCommand, set);
            } else if (cpcl[i].startsWith("CustomText")) {
                String[] customText = cpcl[i].split(" ");
                // Unlike getZebraCPCL, this branch reads no EG or CG keyword. The second field is
                // always the zoom, and the result is always an EG graphic whose width is the
                // bitmap's width.
                if (customText != null && customText.length > 5) {
                    int zoom = Integer.parseInt(customText[1]),
                            x = Integer.parseInt(customText[2]),
                            y = Integer.parseInt(customText[3]);
                    String fontName = customText[4],
                            text = "";
                    for (int p = 5; p < customText.length; p++) {
                        if (p == customText.length - 1) {
                            text += customText[p];
                        } else {
                            text += customText[p] + " ";
                        }
                    }
                    Bitmap mBitmap = Utils.getXmlBitmap(WXEnvironment.getApplication().getApplicationContext(), text, zoom, fontName, false, false, false);
                    if (mBitmap != null) {
                        cpclCommand.addEGraphics(x, y, mBitmap.getWidth(), mBitmap);
                        mBitmap.recycle();
                    }
                }
            } else {
                addStrToCommand(cpcl[i] + "\r\n", cpclCommand, set);
            }

        }
        return cpclCommand.getCommand();
    }

    /**
     * Encodes str in set, upper-cased, or in GB2312 when set is null or empty, then appends the
     * bytes as a user command. An empty str adds nothing.
     */
    private static void addStrToCommand(String str, CpclCommand cpclCommand, String set) {
        byte[] bs = null;
        if (!str.equals("")) {
            try {
                set = TextUtils.isEmpty(set) ? "GB2312" : set;
                bs = str.getBytes(set.toUpperCase());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            cpclCommand.addUserCommand(bs);
        }
    }
}
