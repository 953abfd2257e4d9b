/*
 * Hosts the scanning kit's RemoteView in an activity that scans several codes in one frame.
 * Formats come from the "scanOptions" JSON extra and are converted by HWScanUtils. The first
 * result callback sets RESULT_OK and finishes the activity. Every lifecycle callback is forwarded
 * to the RemoteView, which needs them to run its camera.
 */
package com.syvemex.uniplugin_hwscan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.hms.hmsscankit.RemoteView;
import com.huawei.hms.ml.scan.HmsScan;

import java.util.ArrayList;

/**
 * 多码识别: scans several codes at once; returns them as a list when it found several, else the one value
 */
public class MulitiprocessorActivity extends Activity {
    private RemoteView remoteView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JSONObject scanOptions = JSON.parseObject(getIntent().getStringExtra("scanOptions"));
        // Without options, or without a "scanType" key, the array is empty and the scanner keeps
        // its default formats.
        int[] scanTypes = scanOptions != null && scanOptions.containsKey("scanType")
                ? HWScanUtils.scanTypeConversion(scanOptions.getJSONArray("scanType")) : new int[0];
        RemoteView.Builder builder = new RemoteView.Builder().setContext(this);
        if (scanTypes.length > 0) {
            // The first converted type is passed as the main format, and the whole array as the
            // full set.
            builder.setFormat(scanTypes[0], scanTypes);
        }
        remoteView = builder.build();
        remoteView.setOnResultCallback(result -> {
            Intent intent = new Intent();
            // With several codes, "list" is true and "result" is a string list. With one, "result"
            // is a single string and "list" is absent, so callers should read "list" first.
            if (result.length > 1) {
                ArrayList<String> values = new ArrayList<>();
                for (HmsScan scan : result) {
                    values.add(scan.getOriginalValue());
                }
                intent.putExtra("list", true);
                intent.putStringArrayListExtra("result", values);
            } else {
                intent.putExtra("result", result[0].getOriginalValue());
            }
            setResult(RESULT_OK, intent);
            finish();
        });
        // The view gets onCreate before it is set as content, so the camera preview is set up
        // before it is shown.
        remoteView.onCreate(savedInstanceState);
        setContentView(remoteView);
    }

    @Override
    protected void onStart() {
        super.onStart();
        remoteView.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        remoteView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        remoteView.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        remoteView.onStop();
    }

    @Override
    protected void onDestroy() {
        // The scanner is torn down before the activity itself is destroyed.
        remoteView.onDestroy();
        super.onDestroy();
    }
}
