/*
 * Builds TSC label commands with the printer library's LabelCommand. setPrinter turns the label
 * editor's JSON, a head object and then items, into one command vector. writeTSC passes raw TSC
 * text through line by line, rasterizing CustomText and quoted BITMAP lines along the way. Text
 * and images become bitmaps through Utils.getXmlBitmap and ESCPrint.getbitmap. Both methods take
 * the Android context from WXEnvironment instead of a parameter.
 */
package com.quanovex.gprintnew;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gprinter.command.LabelCommand;
import com.taobao.weex.WXEnvironment;

import java.nio.charset.Charset;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TSCPrint {
    /**
     * The groups are size, x, y, font path and text. For `CustomText 24,10,20,"",Hello` they are
     * 24, 10, 20, an empty path (the default font) and "Hello". matches() needs the whole line,
     * and the trailing \s* keeps trailing spaces out of the text.
     */
    private static final Pattern CUSTOM_TEXT = Pattern.compile("CustomText\\s+(\\d+),(\\d+),(\\d+),\"(.*?)\",(.*?)\\s*");
    /**
     * Only lines with exactly three numbers followed by one quoted string match. Group 4 is
     * greedy, so it runs to the last quote on the line.
     */
    private static final Pattern IMAGE = Pattern.compile("BITMAP\\s+(\\d+),(\\d+),(\\d+),\"(.*)\"\\s*");

    /**
     * 标签打印: opt.TSC is the label editor's tscJson, a head {width, height, gap, page, direction}
     * then one object per item. Returns the label to write.
     */
    public static JSONArray setPrinter(JSONObject opt) {
        JSONArray items = opt.getJSONArray("TSC");
        Context context = WXEnvironment.getApplication();
        // Index 0 is always taken as the head, and any missing head field reads as 0.
        JSONObject head = items.getJSONObject(0);
        LabelCommand tsc = new LabelCommand();
        tsc.addSize(head.getIntValue("width"), head.getIntValue("height"));
        tsc.addGap(head.getIntValue("gap"));
        tsc.addDirection(head.getIntValue("direction"));
        // CLS is placed after the size, gap and direction settings and before any item, so every
        // item is drawn on an empty buffer.
        tsc.addCls();
        // Items start at 1 because index 0 is the head.
        for (int i = 1; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            int x = item.getIntValue("x"), y = item.getIntValue("y"), width = item.getIntValue("width");
            if (item.containsKey("customText")) {
                Bitmap bitmap = Utils.getXmlBitmap(context, item.getString("customText"), item.getIntValue("fontSize"), item.getString("fontPath"), false, false, false);
                // The bitmap's own width is passed, so the text keeps its rendered size.
                tsc.addBitmap(x, y, bitmap.getWidth(), bitmap);
            } else if (item.containsKey("qrcode")) {
                tsc.addQRCode(x, y, width, item.getString("qrcode"));
            } else if (item.containsKey("barcode")) {
                // The editor's type string loses its "CODE" prefix, so "CODE128" is sent as "128".
                tsc.add1DBarcode(x, y, item.getString("type").replace("CODE", ""), item.getIntValue("height"),
                        item.getBooleanValue("readable"), item.getIntValue("narrow"), width, item.getString("barcode"));
            } else if (item.containsKey("addBar")) {
                JSONObject bar = item.getJSONObject("addBar");
                tsc.addBar(bar.getIntValue("x"), bar.getIntValue("y"), bar.getIntValue("width"), bar.getIntValue("height"));
            } else if (item.containsKey("addBox")) {
                JSONObject box = item.getJSONObject("addBox");
                tsc.addBox(box.getIntValue("x"), box.getIntValue("y"), box.getIntValue("xend"), box.getIntValue("yend"), box.getIntValue("thickness"));
            } else if (item.containsKey("image")) {
                // The width is passed as given; it is 0 when missing, unlike ESCPrint, which falls
                // back to the image's width.
                tsc.addBitmap(x, y, width, ESCPrint.getbitmap(item.getString("image")));
            }
        }
        // A page count that is missing, 0 or negative still prints once.
        tsc.addPrint(Math.max(1, head.getIntValue("page")));
        JSONArray builds = new JSONArray();
        builds.add(tsc.getCommand());
        return builds;
    }

    /**
     * 原始TSC指令: each line in the charset (GB2312 when empty); CustomText size,x,y,"font",text and
     * BITMAP x,y,width,"image" lines become BITMAP commands of the text or image
     */
    public static Vector<Byte> writeTSC(String tsc, String charsetName) {
        // Charset.forName throws for a name it does not know, so a bad charsetName fails before
        // any command is built.
        Charset charset = Charset.forName(TextUtils.isEmpty(charsetName) ? "GB2312" : charsetName.toUpperCase());
        LabelCommand command = new LabelCommand();
        // Carriage returns are removed before splitting, so CRLF and LF input give the same lines;
        // each raw line then gets "\r\n" back when it is written.
        for (String line : tsc.replaceAll("\r", "").split("\n")) {
            Matcher text = CUSTOM_TEXT.matcher(line);
            Matcher image = IMAGE.matcher(line);
            if (text.matches()) {
                // Group 1 is the size and group 5 the text; groups 2 and 3 give the position.
                Bitmap bitmap = Utils.getXmlBitmap(WXEnvironment.getApplication(), text.group(5), Integer.parseInt(text.group(1)), text.group(4), false, false, false);
                command.addBitmap(Integer.parseInt(text.group(2)), Integer.parseInt(text.group(3)), bitmap.getWidth(), bitmap);
            } else if (image.matches()) {
                command.addBitmap(Integer.parseInt(image.group(1)), Integer.parseInt(image.group(2)), Integer.parseInt(image.group(3)), ESCPrint.getbitmap(image.group(4)));
            } else {
                // Every other line is sent as typed, including blank lines, which become a bare
                // CRLF.
                command.addUserCommand((line + "\r\n").getBytes(charset));
            }
        }
        return command.getCommand();
    }
}
