/*
 * Hosts a camera barcode scanner built on the HMS Scan Kit RemoteView and configured by a JSON
 * string in the "scanOptions" intent extra. In single-scan mode the first decoded code is returned
 * with setResult and the activity finishes. In continuous mode each code is broadcast to a
 * receiver in this app's own package, then scanning pauses for a set number of seconds before it
 * resumes. An optional Timer reports an error with code -1 for each interval that passes without a
 * successful scan. An image picked from the album is decoded with ScanUtil using the same formats
 * as the live scanner. onCreate must find the views, then call configScanOptions, then build the
 * RemoteView, because configScanOptions both fills the builder and changes those views.
 */
package com.syvemex.uniplugin_hwscan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.hms.hmsscankit.OnErrorCallback;
import com.huawei.hms.hmsscankit.OnResultCallback;
import com.huawei.hms.hmsscankit.RemoteView;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds the view references, the options parsed from the intent, and the flags that the result
 * callback, the periodic timer and the lifecycle methods share.
 */
public class CustomizedActivity extends Activity implements View.OnClickListener {
    private RemoteView remoteView;
    private RemoteView.Builder hwBuilder;
    /**
     * Chooses between finishing with a result (false) and broadcasting every result while staying
     * open (true); configScanOptions resets it to false first and sets it only from
     * scanTypeOptions.scanContinue.
     */
    private boolean continuouslyScan;
    private ImageView im_back;
    private ImageView im_flashlight;
    private ImageView scan_area;
    private TextView tv_title;
    private ImageView im_select_potho;
    private TextView tv_scan_message;
    private FrameLayout frameLayout;
    private View scan_line;
    /**
     * Parsed in configScanOptions; the result callback reads "filePath" from it again when saving
     * the scanned image.
     */
    private JSONObject scanoptions;
    private boolean showToast; // 是否打开扫码后的toast提示
    private String toastTitle; // toast内容
    /**
     * Frame edge in dp; it is multiplied by the display density before it sizes the bounding box
     * and the overlay views.
     */
    private int scanSize  = 240;

    /**
     * Passed to startActivityForResult for the album picker and matched in onActivityResult.
     */
    final int REQUEST_CODE_PHOTO = 4372;
    /**
     * Kept so the album decode uses the same formats as the live scanner; when empty, the same
     * fallback format value as the builder is used.
     */
    int[] scanTypes = new int[0];
    private boolean showLightBtn = false;
    /**
     * onClick shows index 0 when getLightStatus returns true and index 1 otherwise.
     */
    private int[] img = new int[]{R.drawable.flashlight_off, R.drawable.flashlight_on};
    private boolean scanResultImage = false;
    /**
     * Seconds the continuous scanner stays paused after each result; only a positive
     * scanTypeOptions.sleep replaces the default of 1.
     */
    private int sleep = 1;
    /**
     * Seconds per sweep of the scan line; only positive option values replace the default.
     */
    private int lineAnimationDuration = 3;
    private boolean promptTone = false;
    /**
     * Held in milliseconds; the option is given in seconds, so 5 becomes 5000.
     */
    private int periodicTimeInterval = 10000; // 周期内扫码的间隔时间
    private boolean openPeriodicReminder = false; // 是否开启周期内扫码提醒
    /**
     * Written by the result callback and the delayed resume on the main thread, and read by the
     * timer task on the Timer's own thread.
     */
    private boolean successedInCycle = false; // 周期内是否扫到码
    private int codeInCycle = -1; // 周期内未扫到码-1

    int mScreenWidth;
    int mScreenHeight;

    /**
     * Created with the activity, so the delayed resume runs on the main thread; onDestroy clears
     * its pending callbacks and nulls it.
     */
    Handler handler = new Handler();
    /**
     * stopTimer cancels and nulls it and startTimer creates a new one, because a cancelled
     * java.util.Timer cannot schedule tasks again.
     */
    Timer timer = new Timer();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customized);

        im_back = findViewById(R.id.image_back);
        tv_title = findViewById(R.id.tv_title);
        im_flashlight = findViewById(R.id.im_flashlight);
        scan_area = findViewById(R.id.scan_frame);
        tv_scan_message = findViewById(R.id.tv_scan_message);
        im_select_potho = findViewById(R.id.im_select_potho);
        scan_line = findViewById(R.id.view_scan_line);

        im_back.setOnClickListener(this);
        tv_title.setOnClickListener(this);
        im_select_potho.setOnClickListener(this);
        im_flashlight.setOnClickListener(this);

        // Must come after the views are looked up, since it sets their visibility and layout
        // params, and before build(), since it creates and fills hwBuilder.
        configScanOptions();

        //3.Get the remoteView instance.
        remoteView = hwBuilder.build();

        // 闪光灯可用时显示手电筒按钮
        remoteView.setOnLightVisibleCallback(visible -> {
            // The button appears only when the kit reports that a light is available and the
            // showLight option is on.
            if (visible && showLightBtn) {
                im_flashlight.setVisibility(View.VISIBLE);
            }
        });

        // 加载声音
        HWScanUtils.initMediaPlayer(CustomizedActivity.this);
        //4.Set the onResultCallback.
        remoteView.setOnResultCallback(new OnResultCallback() {
            @Override
            public void onResult(HmsScan[] result) {
                //Check the result.
                if (result.length > 0) {
                    // Marks the current cycle as successful so a timer tick that comes before the
                    // restart does not report a miss.
                    successedInCycle = true;
                    // 1.停止定时器
                    stopTimer();
                    // 2.提示音播放
                    HWScanUtils.startMediaPlayer(promptTone);
                    // 3.结果解析
                    HmsScan hmsScan = result[0];
                    // Broadcast intent for continuous mode; setPackage limits delivery to
                    // receivers in this app.
                    Intent intent = new Intent("com.syvemex.uniplugin_hwscan.HWScanModule.MyReceiver");
                    intent.setPackage(getPackageName());
                    // Result intent for single-scan mode, handed to setResult.
                    Intent intent2 = new Intent();
                    intent2.putExtra("result", hmsScan.getOriginalValue());
                    JSONObject codeTypeData = FileUtils.parseResult(hmsScan);
                    // Saving the image needs a bitmap from the kit (enabled by
                    // enableReturnBitmap), single-scan mode and the scanResultImage option.
                    if (hmsScan.getOriginalBitmap() != null && !continuouslyScan && scanResultImage) {
                        // 连续扫码回传的图片无法进行处理
                        Uri newUri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), hmsScan.originalBitmap, null, null));
                        String picturePath = "file://";
                        if (scanoptions.containsKey("filePath") && !TextUtils.isEmpty(scanoptions.getString("filePath"))) {
                            picturePath += FileUtils.getPicturePath(hmsScan.originalBitmap, scanoptions.getString("filePath"));
                        } else {
                            picturePath += FileUtils.getPicturePath(hmsScan.originalBitmap, getFilesDir().getAbsolutePath());
                        }
                        // Both intents get the image keys, but only the one for the current mode
                        // is delivered.
                        intent2.putExtra("potho", newUri.toString());
                        intent2.putExtra("pothoPath", picturePath);
                        intent.putExtra("potho", newUri.toString());
                        intent.putExtra("pothoPath", picturePath);
                    }
                    if (!continuouslyScan) {
                        // 非连续扫码情况
                        intent2.putExtra("codeTypeData", codeTypeData.toJSONString());

                        // The caller receives RESULT_OK with "result", "codeTypeData" and, when
                        // saved, the two image keys.
                        setResult(RESULT_OK, intent2);
                        finish();
                    } else {
                        // 连续扫码情况
                        Log.d("TAG", "原生打印扫描结果: "+ hmsScan.getOriginalValue());
                        intent.putExtra("result", hmsScan.getOriginalValue());
                        intent.putExtra("codeTypeData", codeTypeData.toJSONString());
                        // In continuous mode the activity stays open after sending.
                        sendBroadcast(intent);

                        // 弹出Toast
                        if (showToast) {
                            String showtoastStr = hmsScan.getOriginalValue();
                            // A non-empty toastTitle replaces the scanned text as the toast
                            // message.
                            Toast toast = Toast.makeText(CustomizedActivity.this, !TextUtils.isEmpty(toastTitle) ? toastTitle : showtoastStr, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }

                        // 暂停扫码，延迟sleep秒后恢复扫码并重新启动定时器
                        remoteView.pauseContinuouslyScan();
                        // Runs after sleep * 1000 ms, for example 2 s gives 2000 ms, then clears
                        // the success flag and restarts the timer so a new cycle begins.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                remoteView.resumeContinuouslyScan();
                                successedInCycle = false;
                                restartTimer();
                            }
                        }, sleep * 1000);
                    }
                }
            }
        });

        // Each scan error restarts the periodic cycle and is then reported in the same way as a
        // missed cycle.
        remoteView.setOnErrorCallback(new OnErrorCallback() {
            @Override
            public void onError(int errorCode) {
                // 重新启动定时器
                restartTimer();

                scanErrorWithCode(errorCode, "扫码失败");
            }
        });

        //Call the lifecycle management method of the remoteView to define the activity lifecycle.
        remoteView.onCreate(savedInstanceState);

        frameLayout = findViewById(R.id.custom_view);

        //Add remoteView to frame_layout
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        // The RemoteView fills the container and is attached only after its onCreate has been
        // called.
        frameLayout.addView(remoteView, layoutParams);

    }

    // 配置扫码参数
    private void configScanOptions() {
        continuouslyScan = false;
        // The builder is created once and reused if this method runs again.
        if (hwBuilder == null) {
            hwBuilder = new RemoteView.Builder();
        }
        hwBuilder.setContext(this);
        // Makes HmsScan carry originalBitmap, which the result callback needs to save the image.
        hwBuilder.enableReturnBitmap();

        Intent intent = getIntent();
        if (!TextUtils.isEmpty(intent.getStringExtra("scanOptions"))) {
            scanoptions = JSON.parseObject(intent.getStringExtra("scanOptions"));
        }
        int[] hmsScanTypes = new int[0];

        // 扫码全局配置获取
        if (scanoptions.containsKey("scanType")) {
            // Turns the JSON array of type names into the kit's format ints.
            hmsScanTypes = HWScanUtils.scanTypeConversion(scanoptions.getJSONArray("scanType"));
        }
        if (hmsScanTypes.length > 0) {
            // A single type is passed alone; with several, the first and then the full array are
            // passed, so [a, b] becomes setFormat(a, [a, b]).
            if (hmsScanTypes.length == 1) {
                hwBuilder.setFormat(hmsScanTypes[0]);
            } else {
                hwBuilder.setFormat(hmsScanTypes[0], hmsScanTypes);
            }
            scanTypes = hmsScanTypes;
        } else {
            // 如果没有配置扫码类型，则默认扫码全部码
            hwBuilder.setFormat(8191);
        }

        // 外部传参，是否提示音
        if (scanoptions.containsKey("promptTone")) {
            promptTone = scanoptions.getBooleanValue("promptTone");
        }

        // 外部传参，是否周期内提醒
        if (scanoptions.containsKey("openPeriodicReminder")) {
            openPeriodicReminder = scanoptions.getBooleanValue("openPeriodicReminder");
            // 外部传参，周期时长
            if (scanoptions.containsKey("periodicTimeInterval")) {
                // The interval is read only when the openPeriodicReminder key is present.
                periodicTimeInterval = scanoptions.getIntValue("periodicTimeInterval") * 1000;
            }
        }

        // 外部传参，扫码结果显示图片
        if (scanoptions.containsKey("scanResultImage")) {
            if (scanoptions.getBooleanValue("scanResultImage")) {
                scanResultImage = true;
            }
        }


        // Every view and scan-behavior option lives under scanTypeOptions; without that key the
        // defaults stay and no bounding box is set.
        if (scanoptions.containsKey("scanTypeOptions")) {
            JSONObject jsonObject = scanoptions.getJSONObject("scanTypeOptions");
            // 扫码停顿时间获取
            if (jsonObject.containsKey("sleep") && jsonObject.getIntValue("sleep") > 0) {
                sleep = jsonObject.getIntValue("sleep");
            }
            // 扫码线扫描时间赋值
            if (jsonObject.containsKey("lineAnimationDuration") && jsonObject.getIntValue("lineAnimationDuration") > 0) {
                lineAnimationDuration = jsonObject.getIntValue("lineAnimationDuration");
            }

            // 设置是否是连续扫码，默认为false，非连续扫码
            if (jsonObject.containsKey("scanContinue") && jsonObject.getBooleanValue("scanContinue")) {
                continuouslyScan = true;
                // The field and the builder are kept in step, so the callback's branch matches the
                // scanner's mode.
                hwBuilder.setContinuouslyScan(true);
            } else {
                hwBuilder.setContinuouslyScan(false);
            }

            // 设置标题
            if (jsonObject.containsKey("scanTitle")) {
                tv_title.setVisibility(View.VISIBLE);
                tv_title.setText(jsonObject.getString("scanTitle"));
            }

            // 是否开启相册选
            if (jsonObject.containsKey("showPhotoAlbum") && jsonObject.getBooleanValue("showPhotoAlbum")) {
                im_select_potho.setVisibility(View.VISIBLE);
            } else {
                im_select_potho.setVisibility(View.GONE);
            }

            // 是否开启手电筒
            if (jsonObject.containsKey("showLight") && jsonObject.getBooleanValue("showLight")) {
                showLightBtn = true;
                im_flashlight.setVisibility(View.VISIBLE);
            } else {
                im_flashlight.setVisibility(View.GONE);
            }

            // 设置扫码框尺寸，转系统真实px值
            if (jsonObject.containsKey("scanFrameSize")) {
                scanSize = jsonObject.getIntValue("scanFrameSize");
            }
            float density = getResources().getDisplayMetrics().density;
            mScreenWidth = getResources().getDisplayMetrics().widthPixels;
            mScreenHeight = getResources().getDisplayMetrics().heightPixels;
            // Example at density 3 on a 1080x2340 screen: 240 dp gives 720 px and top is 90, so
            // left=180, right=900, top=1170-360-90=720 and bottom=1170+360-90=1440.
            int scanHeightSize = (int) (scanSize * density);
            int top = dip2px(30);
            Rect rect = new Rect();
            rect.left = mScreenWidth / 2 - scanHeightSize / 2;
            rect.right = mScreenWidth / 2 + scanHeightSize / 2;
            rect.top = mScreenHeight / 2 - scanHeightSize / 2 - top;
            rect.bottom = mScreenHeight / 2 + scanHeightSize / 2 - top;
            // Passes this centered rectangle, raised by 30 dp, to the builder as the scan area.
            hwBuilder.setBoundingBox(rect);

            // 是否显示扫码线
            if (jsonObject.containsKey("showLine") && jsonObject.getBooleanValue("showLine")) {
                scan_line.setVisibility(View.VISIBLE);

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) scan_line.getLayoutParams();
                // The line is 6 dp narrower than the frame and starts 2 dp below its top edge,
                // with the same 30 dp raise.
                layoutParams.width = scanHeightSize-dip2px(6);
                layoutParams.topMargin = (mScreenHeight/2 - scanHeightSize/2) + dip2px(2) - top;
                scan_line.setLayoutParams(layoutParams);

                // Travel is the frame height less 4 dp, for example 720 - 12 = 708 px at density
                // 3.
                TranslateAnimation translateAnimation = initAnimation((scanHeightSize - dip2px(4)));
                scan_line.setAnimation(translateAnimation);
                translateAnimation.start();
            } else {
                scan_line.setVisibility(View.GONE);
            }

            // 设置扫码线颜色
            if (jsonObject.containsKey("scanLineColor") && !TextUtils.isEmpty(jsonObject.getString("scanLineColor"))) {
                // Color.parseColor accepts forms such as "#RRGGBB" and throws
                // IllegalArgumentException on a string it cannot parse.
                scan_line.setBackgroundColor(Color.parseColor(jsonObject.getString("scanLineColor")));
            }

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) im_flashlight.getLayoutParams();
            // Places the flashlight 15 dp below the frame's bottom edge; with the example numbers,
            // 1170 + 360 + 45 - 90 = 1485.
            layoutParams.topMargin = (mScreenHeight / 2 + scanHeightSize / 2) + dip2px(15) - top;
            im_flashlight.setLayoutParams(layoutParams);

            if (jsonObject.containsKey("showScanFrame") && jsonObject.getBooleanValue("showScanFrame")) {
                scan_area.setVisibility(View.VISIBLE);

                RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) scan_area.getLayoutParams();
                layoutParams1.width = scanHeightSize;
                layoutParams1.height = scanHeightSize;
                // dip2px(30) equals top, so the drawn frame lines up with rect.top.
                layoutParams1.topMargin = (mScreenHeight / 2 - scanHeightSize / 2) - dip2px(30);
                scan_area.setLayoutParams(layoutParams1);

                // 设置扫码框边框颜色
                GradientDrawable gradientDrawable = (GradientDrawable) getDrawable(R.drawable.alartview_color);

                if (jsonObject.containsKey("scanFrameStrokeColor") && !TextUtils.isEmpty(jsonObject.getString("scanFrameStrokeColor"))) {
                    gradientDrawable.setStroke(dip2px(3), Color.parseColor(jsonObject.getString("scanFrameStrokeColor")));
                }


                // 设置扫码框背景颜色
                if (jsonObject.containsKey("scanFrameBackgroudColor") && !TextUtils.isEmpty(jsonObject.getString("scanFrameBackgroudColor"))) {
                    gradientDrawable.setColor(Color.parseColor(jsonObject.getString("scanFrameBackgroudColor")));
                }
                // 设置圆角弧度
                if (jsonObject.containsKey("scanFrameRoundedCorner")) {
                    // setCornerRadius takes pixels, and the option value is passed without dp
                    // conversion.
                    gradientDrawable.setCornerRadius(jsonObject.getIntValue("scanFrameRoundedCorner"));
                }
                scan_area.setBackground(gradientDrawable);

                // 提示文本
                if (jsonObject.containsKey("showScanMessage") && jsonObject.getBooleanValue("showScanMessage")) {
                    tv_scan_message.setVisibility(View.VISIBLE);

                    RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) tv_scan_message.getLayoutParams();
                    // Sets a top margin 28 dp above the frame's top edge.
                    layoutParams2.topMargin = (mScreenHeight/2 - scanHeightSize/2) - dip2px(28) - top;
                    if (jsonObject.containsKey("scanMessage")) {
                        tv_scan_message.setText(jsonObject.getString("scanMessage"));
                    }
                }

            }

            // 弹出小窗
            if (jsonObject.containsKey("showToast") && jsonObject.getBooleanValue("showToast")) {
                showToast = true;
            } else {
                showToast = false;
            }

            // toast内容的获取
            if (jsonObject.containsKey("toastTitle") && !TextUtils.isEmpty(jsonObject.getString("toastTitle"))) {
                toastTitle = jsonObject.getString("toastTitle");
            } else {
                toastTitle = "";
            }
        }

    }

    /**
     * Without continuous scan the error is only stored with setResult, and it reaches the caller
     * when the activity finishes unless a later setResult replaces it; in continuous mode it is
     * broadcast at once.
     */
    private void scanErrorWithCode(int code, String errorMsg) {
        // 非连续扫码情况
        if (!continuouslyScan) {
            Intent intent = new Intent();
            intent.putExtra("result", "");
            intent.putExtra("code", code);
            intent.putExtra("errorMsg", errorMsg);
            setResult(RESULT_OK, intent);
            return;
        }
        // 连续扫码情况
        Intent intent = new Intent("com.syvemex.uniplugin_hwscan.HWScanModule.MyReceiver");
        intent.setPackage(getPackageName());
        intent.putExtra("result", "");
        intent.putExtra("code", code);
        intent.putExtra("errorMsg", errorMsg);
        sendBroadcast(intent);
    }


    // 启动计时器
    private void startTimer() {
        // With reminders off no Timer task is ever scheduled.
        if(!openPeriodicReminder) return;
        // Makes a new Timer after stopTimer has cancelled and nulled the old one.
        if (timer == null) {
            timer = new Timer();
        }
        // The first tick comes after one interval and then one every interval on the Timer thread,
        // so 10000 ms gives ticks at 10 s, 20 s and so on, each reporting -1 if nothing was
        // scanned.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!successedInCycle) {
                    scanErrorWithCode(codeInCycle, "周期内未扫到码");
                }
            }
        }, periodicTimeInterval, periodicTimeInterval);
    }

    // 停止计时器
    private void stopTimer() {
        if (timer != null) {
            // cancel throws away every task scheduled on this Timer.
            timer.cancel();
            timer = null;
        }
    }

    private void restartTimer() {
        if (!openPeriodicReminder) return;
        stopTimer();
        startTimer();
    }

    private TranslateAnimation initAnimation(float transLength) {
        // Moves the line down from its layout position by transLength pixels.
        TranslateAnimation mAnimation = new TranslateAnimation(
                0f, 0f,0f, transLength
        );
        mAnimation.setDuration(lineAnimationDuration * 1000);
        // Repeating in REVERSE mode sweeps down and then back up, each pass lasting
        // lineAnimationDuration seconds, for example 3 s gives 3000 ms.
        mAnimation.setRepeatCount(Integer.MAX_VALUE);
        mAnimation.setRepeatMode(Animation.REVERSE);
        mAnimation.setInterpolator(new LinearInterpolator());
        return mAnimation;
    }

    // 转java px -> dp
    public int px2dip(float pxValue)
    {
        final float scale = getResources().getDisplayMetrics().density;
        // Rounds to nearest, for example 90 px at density 3 gives 30.5, which becomes 30 dp.
        return (int) (pxValue / scale + 0.5f);
    }

    // 转java dp -> px
    public int dip2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        // Rounds to nearest, for example 30 dp at density 3 gives 90.5, which becomes 90 px.
        return (int) (dpValue * scale + 0.5f);
    }

    //5.The following code is provided to manage the activity lifecycle.
    @Override
    protected void onStart() {
        super.onStart();
        //Manage the remoteView lifecycle.
        startTimer();
        if (remoteView != null) {
            remoteView.onStart();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        //Manage the remoteView lifecycle.
        if (remoteView != null) {
            remoteView.onResume();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the timer so no missed-cycle reports are sent while the scanner is paused.
        stopTimer();
        //Manage the remoteView lifecycle.
        if (remoteView != null) {
            remoteView.onPause();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        //Manage the remoteView lifecycle.
        if (remoteView != null) {
            remoteView.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        //Manage the remoteView lifecycle.
        if (remoteView != null) {
            remoteView.onDestroy();

        }
        if (null != handler) {
            // Removes a pending delayed resume so it cannot run on a destroyed RemoteView.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        stopTimer();
        super.onDestroy();
    }


    @Override
    public void onClick(View view) {
        // The back icon and the title both close the scanner.
        if (view.getId() == R.id.image_back || view.getId() == R.id.tv_title) {
            stopTimer(); // 退出CustomizedActivity时停止计时器
            finish();
        }
        if (view.getId() == R.id.im_select_potho) {
            // The picked image is decoded in onActivityResult under REQUEST_CODE_PHOTO.
            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(intent, REQUEST_CODE_PHOTO);
        }
        if (view.getId() == R.id.im_flashlight) {
            if (remoteView != null) {
                remoteView.switchLight();
                // Reads the status after switching so the icon shows the new state.
                boolean lightStatus = remoteView.getLightStatus();
                int index = lightStatus ? 0 : 1;
                im_flashlight.setImageResource(img[index]);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Continues only when the picker returned data.
        if (requestCode == REQUEST_CODE_PHOTO && data != null) {
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), data.getData());
                HmsScanAnalyzerOptions.Creator creator = new HmsScanAnalyzerOptions.Creator();
                // Photo mode is for decoding still images, not camera frames.
                creator.setPhotoMode(true);
                if (scanTypes.length > 0) {
                    if (scanTypes.length == 1) {
                        creator.setHmsScanTypes(scanTypes[0]);
                    } else {
                        creator.setHmsScanTypes(scanTypes[0], scanTypes);
                    }
                } else {
                    creator.setHmsScanTypes(8191);
                }

                // A null or empty result leaves the activity open with nothing reported.
                HmsScan[] hmsScans = ScanUtil.decodeWithBitmap(this, bitmap, creator.create());

                if (hmsScans != null && hmsScans.length > 0) {
                    HmsScan hmsScan = hmsScans[0];
                    Intent intent = new Intent();
                    // An album result carries only "result", without codeTypeData or image keys,
                    // and finishes even in continuous mode.
                    intent.putExtra("result", hmsScan.getOriginalValue());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, "图片读取失败", Toast.LENGTH_SHORT).show();
                // Reports the read failure with code -1, the same code used for a missed cycle.
                scanErrorWithCode(-1, "图片读取失败");
            }
        }

    }
}
