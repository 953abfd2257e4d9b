package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for Huawei Scan Kit's default scan screen (a camera screen, not served): a RemoteView that
 * opens no camera; a code it is given comes back as "SCAN_RESULT".
 */
public class ScanKitActivity extends Activity {
    public static final String SCAN_TYPES = "scanTypes";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RemoteView remoteView = new RemoteView.Builder().setContext(this)
                .setFormat(getIntent().getIntExtra(SCAN_TYPES, 8191)).build();
        remoteView.setOnResultCallback(result -> {
            setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", result[0]));
            finish();
        });
        setContentView(remoteView);
    }
}
