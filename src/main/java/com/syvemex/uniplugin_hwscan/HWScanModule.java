/*
 * Bridges a uni-app JS layer to HMS Scan Kit for barcode generation, several scanning modes and
 * deletion of a file by path. hwScan saves the JS callback and scanOptions, then checks camera and
 * image-read permission. If both are held it calls toScanPage directly; otherwise it requests them
 * and continues from onRequestPermissionsResult. toScanPage branches on scanMode: it either starts
 * a scan screen or image picker whose result returns through onActivityResult, or decodes a base64
 * image on the spot. Every scan result, including broadcasts caught by MyReceiver, goes through
 * mCallback with invokeAndKeepAlive, so one callback can fire many times.
 */
package com.syvemex.uniplugin_hwscan;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.hmsscankit.WriterException;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

import io.dcloud.common.core.permission.PermissionControler;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.IOException;

public class HWScanModule extends UniModule {
    private final String TAG=HWScanModule.class.getSimpleName();
    /**
     * Callback from the latest hwScan call. Every asynchronous result path reports through it,
     * including onActivityResult and MyReceiver. Each new hwScan call replaces it.
     */
    private UniJSCallback mCallback;
    /**
     * Kept across the asynchronous round trip because onActivityResult reads promptTone and
     * scanType from it. It is replaced only when the options passed in contain scanOptions, so a
     * call without them reuses the previous value.
     */
    private JSONObject scanOptions;
    /**
     * Request codes tell onActivityResult and onRequestPermissionsResult which flow a result
     * belongs to, so each must stay distinct.
     */
    private final int REQUEST_CODE_SCAN=100;
    final int CAMERA_REQ_CODE = 0X02;
    /**
     * Both permission requests ask for exactly two permissions, so a result array of any other
     * length is ignored.
     */
    final int PERMISSIONS_LENGTH = 2;
    final int CUSTOMIZED_SCAN = 0X1115;
    public final int MULTIPROCESSOR_SCAN = 0X1116;
    final int BITMAP_SCAN = 0X1117;
    /**
     * Created on the first default-mode scan and reused after that. Each scan calls
     * setHmsScanTypes on it again before create().
     */
    private HmsScanAnalyzerOptions.Creator creator;
    /**
     * Created lazily on the first customizedMode scan so it is registered only once.
     * onActivityDestroy unregisters it.
     */
    private MyReceiver receiver;
    /**
     * Prepended to base64 JPEG output so JS can use it directly as a data URI. It matches the JPEG
     * format that bitmapToBase64 compresses to.
     */
    private final String prefixStr="data:image/jpeg;base64,";

    @UniJSMethod(uiThread = true)
    public void generatingCode(JSONObject options,UniJSCallback callback) {//生成条形码
        // Every outcome, whether error or success, is reported through the "msg" key of one result
        // object.
        JSONObject result = new JSONObject();
        // width and height are only checked for presence here. getIntValue below converts whatever
        // value was sent.
        if (!options.containsKey("width")||!options.containsKey("height")){
            result.put("msg","请传入生成码的宽高");
            callback.invokeAndKeepAlive(result);
            return;
        }
        if (!options.containsKey("content") || TextUtils.isEmpty(options.getString("content"))){
            result.put("msg","content不能为空");
            callback.invokeAndKeepAlive(result);
            return;
        }
        if (!options.containsKey("codeType") || TextUtils.isEmpty(options.getString("codeType"))){
            result.put("msg","codeType不能为空");
            callback.invokeAndKeepAlive(result);
            return;
        }

        String content=options.getString("content");
        int width=options.getIntValue("width");
        int height=options.getIntValue("height");
        // A name not known to searchCodeTypeWithStr comes back as -500 and is passed to
        // buildBitmap unchanged.
        int type=HWScanUtils.searchCodeTypeWithStr(options.getString("codeType"));
        Bitmap bitmap= null;
        try {
            bitmap = ScanUtil.buildBitmap(content, type, width, height, null);
            String value=HWScanUtils.bitmapToBase64(bitmap);
            // The result is a full data URI, for example "data:image/jpeg;base64," followed by the
            // encoded JPEG bytes.
            value=prefixStr + value;
            result.put("msg","success");
            result.put("photo",value);
            callback.invokeAndKeepAlive(result);
        } catch (WriterException e) {
            e.printStackTrace();
            result.put("msg","生成失败:" + e.getMessage());
            callback.invokeAndKeepAlive(result);
        }
    }

    @UniJSMethod(uiThread = true)
    public void hwScan(JSONObject options,UniJSCallback callback) {//华为扫码功能
        Log.d(TAG, "hwScan: "+options);
        // The callback is saved before the permission check, because the grant may arrive later
        // through onRequestPermissionsResult, which reports through mCallback.
        mCallback = callback;
        if (options != null && options.containsKey("scanOptions")) {
            scanOptions = options.getJSONObject("scanOptions");
        }
        // The cast assumes the uni-app instance context is an Activity. The same assumption is
        // made throughout this class.
        Activity activity = (Activity) mUniSDKInstance.getContext();
        Boolean cameraPermission = false;
        Boolean storagePermission = false;
        // The scan flow needs camera access and read access to images, checked separately.
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            //有相机权限
            cameraPermission = true;
        }
        //判断相册权限
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 (TIRAMISU) image access is checked with READ_MEDIA_IMAGES; earlier
            // versions use READ_EXTERNAL_STORAGE below.
            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED) {
                storagePermission = true;
            }
        }else{
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                storagePermission = true;
            }
        }
        // If either permission is missing, both are requested together, which keeps the grant
        // array at the length PERMISSIONS_LENGTH expects.
        if (cameraPermission && storagePermission) {
            //有相机权限和相册权限，直接启动到扫码界面
            toScanPage();
        } else {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                PermissionControler.requestPermissions(activity, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES}, CAMERA_REQ_CODE);
            }else{
                PermissionControler.requestPermissions(activity, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, CAMERA_REQ_CODE);
            }
        }
    }

    @UniJSMethod(uiThread = true)
    public void showToast(String msg){
        Activity activity = (Activity) mUniSDKInstance.getContext();
        Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_SHORT);
        // The short toast is centred on screen instead of shown at its default position.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The checks below are independent ifs, each matched only by its request code.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SCAN){
            // The default scan branch does not check resultCode. A null data, as on cancel, simply
            // produces no callback.
            if (data != null){
                // The tone plays only if promptTone was true; toScanPage called initMediaPlayer
                // under the same condition before the scan started.
                if (scanOptions.containsKey("promptTone") && scanOptions.getBooleanValue("promptTone")){
                    HWScanUtils.startMediaPlayer(scanOptions.getBooleanValue("promptTone"));
                }
                HmsScan obj = data.getParcelableExtra("SCAN_RESULT");
                if(obj != null){
                    JSONObject result = new JSONObject();
                    result.put("result",obj.getOriginalValue());
                    mCallback.invokeAndKeepAlive(result);
                }
            }
        }
        //自定义扫码界面返回结果
        if(requestCode == CUSTOMIZED_SCAN && resultCode == Activity.RESULT_OK && data != null){
            JSONObject result = new JSONObject();
            result.put("result",data.getStringExtra("result"));
            if (!TextUtils.isEmpty(data.getStringExtra("potho"))){
                Activity activity = (Activity) mUniSDKInstance.getContext();
                Bitmap bitmap;
                Uri uri= Uri.parse(data.getStringExtra("potho"));
                try {
                    bitmap= MediaStore.Images.Media.getBitmap(activity.getContentResolver(),uri);
                    String photo = HWScanUtils.bitmapToBase64(bitmap);
                    photo = prefixStr + photo;
                    result.put("photo",photo);
                    bitmap.recycle();
                    // pothoPath defaults to an empty string. If loading the image throws
                    // IOException, photo and pothoPath are both left out but the text result is
                    // still sent.
                    result.put("pothoPath",data.getStringExtra("pothoPath") == null ? "" : data.getStringExtra("pothoPath"));
                    Log.d(TAG, "onActivityResult: " + photo);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (data.getStringExtra("codeTypeData") != null && !TextUtils.isEmpty(data.getStringExtra("codeTypeData"))){
                // codeTypeData arrives as a JSON string and is sent to JS as a parsed object.
                result.put("codeTypeData", JSON.parseObject(data.getStringExtra("codeTypeData")));
            }
            mCallback.invokeAndKeepAlive(result);
        }
        //多个码同时回调
        if (requestCode == MULTIPROCESSOR_SCAN && resultCode == Activity.RESULT_OK && null != data){
            JSONObject result = new JSONObject();
            // The "list" flag decides the shape of "result": an array of strings when several
            // codes were read, a single string otherwise.
            if (data.getBooleanExtra("list", false)){//多个码同时识别结果
                Log.d(TAG, "onActivityResult: " + data.getStringArrayListExtra("result"));
                result.put("result",data.getStringArrayListExtra("result"));
            }else {//单个码识别结果
                result.put("result",data.getStringExtra("result"));
            }
            mCallback.invokeAndKeepAlive(result);
        }
        //识别本地图片返回结果
        if (requestCode == BITMAP_SCAN && resultCode == Activity.RESULT_OK && null != data) {
            HmsScanAnalyzerOptions.Creator creator = new HmsScanAnalyzerOptions.Creator();
            int[] codes = new int[]{};
            if (scanOptions.containsKey("scanType")) {
                codes = HWScanUtils.scanTypeConversion(scanOptions.getJSONArray("scanType"));
            }
            if (codes.length > 0) {
                // The first type is passed on its own and the whole array is passed as the
                // remaining types.
                creator.setHmsScanTypes(codes[0], codes);
            } else {
                creator.setHmsScanTypes(8191);
            }
            try {
                HmsScan[] results = ScanUtil.decodeWithBitmap(
                        (Activity)mUniSDKInstance.getContext(),
                        MediaStore.Images.Media.getBitmap(((Activity) mUniSDKInstance.getContext()).getContentResolver(), data.getData()),
                        creator.setPhotoMode(true).create()
                );
                // Only the first decoded code is reported; an image with no readable code produces
                // no callback at all.
                if (results != null && results.length > 0 && results[0] != null && !TextUtils.isEmpty(results[0].getOriginalValue())) {
                    JSONObject result = new JSONObject();
                    result.put("result",results[0].getOriginalValue());
                    mCallback.invokeAndKeepAlive(result);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A failed image load is reported with an empty result, errCode -1 and a message.
                JSONObject result = new JSONObject();
                result.put("result", "");
                result.put("errCode", -1);
                result.put("errorMsg", "图片读取失败");
                mCallback.invokeAndKeepAlive(result);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //获取相机和相册权限
        if (requestCode == CAMERA_REQ_CODE && grantResults.length == PERMISSIONS_LENGTH) {
            // Scanning continues only when both permissions were granted. A denial sends nothing
            // back to JS.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                // Camera and storage permissions granted.
                toScanPage();
            }
        }
    }

    private void toScanPage(){
        // Without scanOptions nothing happens and the callback is never invoked.
        if (scanOptions != null){
            Activity activity = (Activity) mUniSDKInstance.getContext();
            if (TextUtils.isEmpty(scanOptions.getString("scanMode"))){
                JSONObject result = new JSONObject();
                result.put("msg","scanMode不能为空");
                mCallback.invokeAndKeepAlive(result);
                return;
            }
            // Default mode uses Scan Kit's own scan screen, and the result returns under
            // REQUEST_CODE_SCAN.
            if (scanOptions.getString("scanMode").equals("defaultMode")){
                if (scanOptions.containsKey("promptTone") && scanOptions.getBooleanValue("promptTone")){
                    HWScanUtils.initMediaPlayer(activity);
                }
                if (creator == null) {
                    creator = new HmsScanAnalyzerOptions.Creator();
                }
                int[] codes = new int[]{};
                // The scanType filter is read only on API 24 (N) and later, since
                // scanTypeConversion relies on java.util.stream.
                if (scanOptions.containsKey("scanType") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    codes = HWScanUtils.scanTypeConversion(scanOptions.getJSONArray("scanType"));
                }
                if (codes.length > 0) {
                    // A single type is set alone. Several are set as the first type plus the full
                    // array. An empty list falls back to 8191.
                    if (codes.length == 1) {
                        creator.setHmsScanTypes(codes[0]);
                    }else{
                        creator.setHmsScanTypes(codes[0], codes);
                    }
                } else {
                    creator.setHmsScanTypes(8191);
                }

                HmsScanAnalyzerOptions hmsScanAnalyzerOptions = creator.setViewType(1).create();

                ScanUtil.startScan((Activity) mUniSDKInstance.getContext(), REQUEST_CODE_SCAN, hmsScanAnalyzerOptions);
            }else if (scanOptions.getString("scanMode").equals("customizedMode")){
                // If registration throws, the error is only logged and receiver stays non-null, so
                // later scans do not try again.
                if(receiver == null){
                    receiver = new HWScanModule.MyReceiver();

                    //动态注册广播接收者
                    try {
                        /*
                          注册时传入RECEIVER_NOT_EXPORTED标志，只收本应用的广播
                         */
                        ContextCompat.registerReceiver(activity, receiver, new IntentFilter(MyReceiver.ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                //启动扫码Activity，自定义扫码界面
                Intent intent=new Intent();
                // The whole scanOptions object is passed to the activity as a JSON string. The
                // result comes back through onActivityResult and, for broadcasts, through
                // MyReceiver.
                intent.putExtra("scanOptions", JSON.toJSONString(scanOptions));
                intent.setClass(mUniSDKInstance.getContext(),CustomizedActivity.class);
                activity.startActivityForResult(intent,CUSTOMIZED_SCAN);
            }else if (scanOptions.getString("scanMode").equals("multiProcessorMode")){
                //启动扫码Activity，多个码同时回调
                Intent intent=new Intent();
                intent.putExtra("scanOptions", JSON.toJSONString(scanOptions));
                // The multi-code activity receives the same JSON options plus a fixed "mode"
                // value.
                intent.putExtra("mode", 3);
                intent.setClass(mUniSDKInstance.getContext(),MulitiprocessorActivity.class);
                activity.startActivityForResult(intent,MULTIPROCESSOR_SCAN);
            }else if (scanOptions.getString("scanMode").equals("BitmapMode")){
                //识别本地图片
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Opens the system image picker. The chosen image URI returns to the BITMAP_SCAN
                // branch of onActivityResult.
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                activity.startActivityForResult(intent,BITMAP_SCAN);
            }else if (scanOptions.getString("scanMode").equals("Base64")){
                //识别base64图片信息
                String base64 = scanOptions.getString("pictureBase64");
                Log.d(TAG, "onRequestPermissionsResult: " + base64+scanOptions);
                Bitmap bitmap=HWScanUtils.base64ToBitmap(base64);
                HmsScanAnalyzerOptions options = new HmsScanAnalyzerOptions.Creator()
                        .setHmsScanTypes(8191)
                        .setPhotoMode(true)
                        .create();
                HmsScan[] results = ScanUtil.decodeWithBitmap(activity,
                        bitmap,
                        options);
                // As in the gallery path, only the first code is reported, and no callback is made
                // when nothing is found.
                if (results != null && results.length > 0 && results[0] != null && !TextUtils.isEmpty(results[0].getOriginalValue())) {
                    JSONObject result = new JSONObject();
                    result.put("result", results[0].getOriginalValue());
                    mCallback.invokeAndKeepAlive(result);
                }
            }
        }
    }

    /**
     * Declared as an inner class so it can reach mCallback. It turns broadcasts with
     * MyReceiver.ACTION into callbacks.
     */
    public class MyReceiver extends BroadcastReceiver {
        public static final String ACTION = "com.syvemex.uniplugin_hwscan.HWScanModule.MyReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            String code = intent.getStringExtra("result");
            if (mCallback != null) {
                // An empty or missing result is treated as an error: errCode comes from the "code"
                // extra (default -1) and errorMsg from the intent.
                if (TextUtils.isEmpty(code)){
                    JSONObject result = new JSONObject();
                    result.put("result", code);
                    result.put("errCode",intent.getIntExtra("code", -1));
                    result.put("errorMsg",intent.getStringExtra("errorMsg"));
                    mCallback.invokeAndKeepAlive(result);
                }else {
                    JSONObject result = new JSONObject();
                    result.put("result",code);
                    // codeTypeData and pothoPath are added only when present and non-empty, and
                    // codeTypeData is parsed into a JSON object.
                    if (intent.getStringExtra("codeTypeData") != null && !TextUtils.isEmpty(intent.getStringExtra("codeTypeData"))){
                        result.put("codeTypeData",JSON.parseObject(intent.getStringExtra("codeTypeData")));
                    }
                    if (intent.getStringExtra("pothoPath") != null && !TextUtils.isEmpty(intent.getStringExtra("pothoPath"))){
                        result.put("pothoPath",intent.getStringExtra("pothoPath"));
                    }
                    mCallback.invokeAndKeepAlive(result);
                }

            }
        }
    }
    //传入文件地址来删除文件
    @UniJSMethod(uiThread = true)
    public void clearCacheWithFilePath(String filePath,UniJSCallback callback){
        JSONObject result = new JSONObject();
        // A null or empty path gives result false without touching the file system.
        if (filePath != null && !TextUtils.isEmpty(filePath)){
            if (filePath.contains("file://")){
                filePath = filePath.substring(7,filePath.length());
            }
            File file = new File(filePath);
            // delete() returns false when the file does not exist or cannot be removed, and that
            // boolean is sent back as result.
            boolean flag = file.delete();
            Log.d(TAG, "clearCacheWithFilePath: " + filePath);
            Log.d(TAG, "结果: " + flag);
            result.put("result",flag);
        }else {
            result.put("result",false);
        }
        callback.invokeAndKeepAlive(result);
    }

    @Override
    public void onActivityDestroy() {
        // Unregisters the receiver registered in customizedMode before the module finishes its own
        // teardown.
        if (receiver != null){
            Activity activity = (Activity) mUniSDKInstance.getContext();
            activity.unregisterReceiver(receiver);
        }
        super.onActivityDestroy();
    }
}
