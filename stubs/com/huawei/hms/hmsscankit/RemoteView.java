package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

/**
 * Stand-in for Huawei Scan Kit's camera view (a device, not served): it opens no camera. A frame
 * handed to scanFrame is read as the camera's would be, and what it finds goes to the result callback.
 */
public class RemoteView extends FrameLayout {
    private final HmsScanAnalyzerOptions options;
    private final boolean returnBitmap;
    private OnResultCallback resultCallback;
    private boolean paused;
    private boolean light;

    private RemoteView(Builder builder) {
        super(builder.context);
        options = builder.options;
        returnBitmap = builder.returnBitmap;
    }

    /** A camera frame: its codes of the allowed types go to the result callback, unless scanning is paused. */
    public void scanFrame(Bitmap frame) {
        HmsScan[] result = ScanUtil.decodeWithBitmap(getContext(), frame, options);
        if (paused || result.length == 0 || resultCallback == null) {
            return;
        }
        for (HmsScan scan : result) {
            scan.originalBitmap = returnBitmap ? frame : null;
        }
        resultCallback.onResult(result);
    }

    public void setOnResultCallback(OnResultCallback callback) {
        resultCallback = callback;
    }

    /** No camera, no errors: the callback is kept and never called. */
    public void setOnErrorCallback(OnErrorCallback callback) {
    }

    /** No camera, no torch: the callback is kept and never called. */
    public void setOnLightVisibleCallback(OnLightVisibleCallBack callback) {
    }

    public void pauseContinuouslyScan() {
        paused = true;
    }

    public void resumeContinuouslyScan() {
        paused = false;
    }

    public void switchLight() {
        light = !light;
    }

    public boolean getLightStatus() {
        return light;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public static class Builder {
        private Activity context;
        private HmsScanAnalyzerOptions options = new HmsScanAnalyzerOptions.Creator().create();
        private boolean returnBitmap;

        public Builder setContext(Activity context) {
            this.context = context;
            return this;
        }

        public Builder enableReturnBitmap() {
            returnBitmap = true;
            return this;
        }

        public Builder setFormat(int type, int... moreTypes) {
            options = new HmsScanAnalyzerOptions.Creator().setHmsScanTypes(type, moreTypes).create();
            return this;
        }

        /** The view finishes nothing by itself: continuous or not, the activity decides what a result ends. */
        public Builder setContinuouslyScan(boolean continuouslyScan) {
            return this;
        }

        /** The whole frame is read. */
        public Builder setBoundingBox(Rect rect) {
            return this;
        }

        public RemoteView build() {
            return new RemoteView(this);
        }
    }
}
