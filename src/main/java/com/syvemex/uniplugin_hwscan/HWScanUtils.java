/*
 * Converts between code-type names and HMS Scan Kit type constants and between bitmaps, NV21
 * camera frames and base64 strings. It also holds one static MediaPlayer and Vibrator shared by
 * the whole process for the scan-success tone. initMediaPlayer must run before startMediaPlayer,
 * since it is what assigns mVibrator and prepares the player.
 */
package com.syvemex.uniplugin_hwscan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSONArray;
import com.huawei.hms.ml.scan.HmsScan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HWScanUtils {

    /**
     * The output follows this fixed check order, not the input order, and each type appears at
     * most once. For example ["QR","Code39"] gives [CODE39, QR]. Unrecognised names are dropped,
     * so an all-unknown array gives an empty result.
     */
    public static int[] scanTypeConversion(JSONArray arr){
        List<Integer> codes = new ArrayList<>();
        if (arr.contains("Code128")){
            codes.add(HmsScan.CODE128_SCAN_TYPE);
        }
        if (arr.contains("Code39")){
            codes.add(HmsScan.CODE39_SCAN_TYPE);
        }
        if (arr.contains("Code93")){
            codes.add(HmsScan.CODE93_SCAN_TYPE);
        }
        if (arr.contains("Codabar")){
            codes.add(HmsScan.CODABAR_SCAN_TYPE);
        }
        if (arr.contains("EAN-13")){
            codes.add(HmsScan.EAN13_SCAN_TYPE);
        }
        if (arr.contains("EAN-8")){
            codes.add(HmsScan.EAN8_SCAN_TYPE);
        }
        if (arr.contains("ITF14")){
            codes.add(HmsScan.ITF14_SCAN_TYPE);
        }
        if (arr.contains("UPC-A")){
            codes.add(HmsScan.UPCCODE_A_SCAN_TYPE);
        }
        if (arr.contains("UPC-E")){
            codes.add(HmsScan.UPCCODE_E_SCAN_TYPE);
        }
        if (arr.contains("QR")){
            codes.add(HmsScan.QRCODE_SCAN_TYPE);
        }
        if (arr.contains("PDF417")){
            codes.add(HmsScan.PDF417_SCAN_TYPE);
        }
        if (arr.contains("Aztec")){
            codes.add(HmsScan.AZTEC_SCAN_TYPE);
        }
        if (arr.contains("DataMatrix")){
            codes.add(HmsScan.DATAMATRIX_SCAN_TYPE);
        }

        // Uses java.util.stream, which is available on Android from API 24.
        return codes.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Matching is exact and case-sensitive, and type must be non-null. Any name not listed returns
     * -500.
     */
    public static int searchCodeTypeWithStr(String type){
        if (type.equals("Code128")){
            return HmsScan.CODE128_SCAN_TYPE;
        }
        if (type.equals("Code39")){
            return HmsScan.CODE39_SCAN_TYPE;
        }
        if (type.equals("Code93")){
            return HmsScan.CODE93_SCAN_TYPE;
        }
        if (type.equals("Codabar")){
            return HmsScan.CODABAR_SCAN_TYPE;
        }
        if (type.equals("DataMatrix")){
            return HmsScan.DATAMATRIX_SCAN_TYPE;
        }
        if (type.equals("Aztec")){
            return HmsScan.AZTEC_SCAN_TYPE;
        }
        if (type.equals("PDF417")){
            return HmsScan.PDF417_SCAN_TYPE;
        }
        if (type.equals("QR")){
            return HmsScan.QRCODE_SCAN_TYPE;
        }
        if (type.equals("UPC-E")){
            return HmsScan.UPCCODE_E_SCAN_TYPE;
        }
        if (type.equals("UPC-A")){
            return HmsScan.UPCCODE_A_SCAN_TYPE;
        }
        if (type.equals("ITF14")){
            return HmsScan.ITF14_SCAN_TYPE;
        }
        if (type.equals("EAN-8")){
            return HmsScan.EAN8_SCAN_TYPE;
        }
        if (type.equals("EAN-13")){
            return HmsScan.EAN13_SCAN_TYPE;
        }
        return -500;
    }

    public static Bitmap convertToBitmap(int width, int height, byte[] data) {
        // data must be an NV21 frame of the given width and height.
        YuvImage yuv = new YuvImage(data, ImageFormat.NV21, width, height, null);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The full frame is compressed to JPEG at quality 100 and then decoded again into a
        // Bitmap.
        yuv.compressToJpeg(new Rect(0, 0, width, height), 100, out);

        byte[] bytes = out.toByteArray();
        Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        return bmp;
    }

    public static String bitmapToBase64(Bitmap bitmap) {

        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            // A null bitmap yields a null result instead of an exception.
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                baos.flush();
                baos.close();

                byte[] bitmapBytes = baos.toByteArray();
                // Base64.DEFAULT inserts line breaks into long output.
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static Bitmap base64ToBitmap(String base64Data) {
        // Strips a data URI prefix by fixed length: 22 characters for the png prefix and 23 for
        // the jpeg one. This assumes the prefix sits at the start of the string.
        if (!TextUtils.isEmpty(base64Data)){
            if(base64Data.contains("data:image/png;base64,")){
                base64Data= base64Data.substring(22);
            }
            if(base64Data.contains("data:image/jpeg;base64,")){
                base64Data= base64Data.substring(23);
            }
        }

        Bitmap bitmap=null;
        try {
            // Malformed input is caught and the method returns null. Bytes that are not an image
            // also yield null from decodeByteArray.
            byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
            bitmap= BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }catch (Exception e){
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * 扫描成功时响铃和震动设置
     */
    public static MediaPlayer mediaPlayer = new MediaPlayer();
    public static Vibrator mVibrator;
    public static void initMediaPlayer(Context context) {
        try {
            mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            String url = "android.resource://" + context.getPackageName() + "/" + R.raw.scan_success_voice;
            // The tone is loaded from the app's raw resource scan_success_voice and prepared
            // synchronously. Any failure is only logged.
            mediaPlayer.setDataSource(context, Uri.parse(url));
            mediaPlayer.prepare();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void startMediaPlayer(boolean openSound) {
        if (openSound) {
            // Plays the prepared tone and vibrates for 200 ms. mVibrator must already be set by
            // initMediaPlayer.
            mediaPlayer.start();
            mVibrator.vibrate(200);
        }
    }

    /**
     * 求两数之较大值
     */
    public static int maximization(int a, int b) {
        return a > b ? a : b;
    }

    /**
     * 求两数之较小值
     */
    public static int minimization(int a, int b) {
        return a > b ? b : a;
    }
}
