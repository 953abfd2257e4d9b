/*
 * Turns a receipt description into ESC/POS bytes with the printer library's EscCommand. setPrinter
 * walks opt.ESC in order and appends one command per item after a printer reset. The caller gets a
 * one-element array holding the whole byte vector. getbitmap is also used by TSCPrint to load
 * images from a file path or base64 text.
 */
package com.quanovex.gprintnew;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gprinter.command.EscCommand;

import java.io.File;

public class ESCPrint {

    /**
     * 小票打印: opt.ESC is a list of items (text, customText, qrcode, barcode, image), printed in
     * order, then a feed and a cut. Returns the jobs to write.
     */
    public static JSONArray setPrinter(JSONObject opt, Context context) {
        JSONArray items = opt.getJSONArray("ESC");
        // The charset only affects plain text items, and the name is uppercased, so "utf-8"
        // becomes "UTF-8".
        String charsetName = TextUtils.isEmpty(opt.getString("charsetName")) ? "GB2312" : opt.getString("charsetName").toUpperCase();
        EscCommand esc = new EscCommand();
        esc.addInitializePrinter();
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            // getIntValue gives 0 when the key is absent, so 0 means "use the default" for qrcode,
            // barcode and image. The first matching key wins: an item with both "text" and
            // "qrcode" prints only the text, and an item with none of the keys is skipped.
            int width = item.getIntValue("width");
            if (item.containsKey("text")) {
                esc.addText(item.getString("text"), charsetName);
            } else if (item.containsKey("customText")) {
                // The text is drawn to a bitmap in the given font, so glyphs the printer lacks can
                // still print, and it prints at the bitmap's own width.
                Bitmap bitmap = Utils.getXmlBitmap(context, item.getString("customText"), item.getIntValue("fontSize"), item.getString("fontPath"), false, false, false);
                esc.addRastBitImage(bitmap, bitmap.getWidth());
            } else if (item.containsKey("qrcode")) {
                esc.addQRCode(item.getString("qrcode"), width > 0 ? width : 4);
            } else if (item.containsKey("barcode")) {
                int height = item.getIntValue("height");
                // Module width defaults to 2 and height to 80 when they are missing or 0;
                // "readable" defaults to false.
                esc.addCODE128(item.getString("barcode"), width > 0 ? width : 2, height > 0 ? height : 80, item.getBooleanValue("readable"));
            } else if (item.containsKey("image")) {
                Bitmap bitmap = getbitmap(item.getString("image"));
                if (bitmap != null) {
                    // Unlike the other branches, an unreadable image is skipped instead of failing
                    // the whole job.
                    esc.addRastBitImage(bitmap, width > 0 ? width : bitmap.getWidth());
                }
            }
        }
        // Three lines of feed come before the cut, so the last item clears the cutter.
        esc.addPrintAndFeedLines(3);
        esc.addCutPaper();
        JSONArray builds = new JSONArray();
        // The array always holds exactly one entry: every item's bytes in a single vector.
        builds.add(esc.getCommand());
        return builds;
    }

    /**
     * 图片: a base64 image (with or without its data: prefix) or a file path (with or without
     * file://); null when it can't be read
     */
    public static Bitmap getbitmap(String s) {
        if (TextUtils.isEmpty(s)) {
            return null;
        }
        // Only the file check uses the stripped path. When no such file exists, the original
        // string s is tried as base64.
        String path = s.replace("file://", "");
        if (new File(path).isFile()) {
            return BitmapFactory.decodeFile(path);
        }
        try {
            // indexOf returns -1 when there is no comma, so decoding starts at 0 and uses the
            // whole string. With "data:image/png;base64,<data>", decoding starts just after the
            // comma.
            byte[] bytes = Base64.decode(s.substring(s.indexOf(',') + 1), Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
