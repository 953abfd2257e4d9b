package com.syvemex.uniplugin_hwscan;

import android.graphics.Bitmap;

import com.alibaba.fastjson.JSONObject;
import com.huawei.hms.ml.scan.HmsScan;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * When no name in CODE_TYPES maps to the scan's type, the result carries only value.
 */
public class FileUtils {
    private static final String[] CODE_TYPES = {"QR", "Aztec", "DataMatrix", "PDF417", "Code39", "Code93",
            "Code128", "EAN-13", "EAN-8", "ITF14", "UPC-A", "UPC-E", "Codabar"};

    /**
     * 码类型和内容: {scanType: the type's name as scanType options name it, value}
     */
    public static JSONObject parseResult(HmsScan hmsScan) {
        JSONObject result = new JSONObject();
        for (String type : CODE_TYPES) {
            if (HWScanUtils.searchCodeTypeWithStr(type) == hmsScan.getScanType()) {
                result.put("scanType", type);
            }
        }
        result.put("value", hmsScan.getOriginalValue());
        return result;
    }

    /**
     * 保存扫码图片: the bitmap as a JPEG file in dir; its path, or "" when it can't be written
     */
    public static String getPicturePath(Bitmap bitmap, String dir) {
        File file = new File(dir, "scan_" + System.currentTimeMillis() + ".jpg");
        // The mkdirs result goes unchecked; if the folder can't be made, opening the stream throws
        // and the method answers "".
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A false from compress also gives ""; 100 is the top JPEG quality.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out) ? file.getAbsolutePath() : "";
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
