/*
 * Prompts the user to turn on location services and opens the system location settings when they
 * agree.
 */
package com.quanovex.gprintnew.zxing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

public class CustomAlertDialog {
    public interface BackClick {
        void onSettingsClick();
    }

    /**
     * 提示开启位置服务: the settings button opens the location settings and calls back
     */
    public static void showLocationDialog(Context context, BackClick backClick) {
        new AlertDialog.Builder(context)
                .setTitle("位置服务未开启")
                .setMessage("搜索蓝牙设备需要开启位置服务")
                .setPositiveButton("去设置", (dialog, which) -> {
                    // startActivity from a non-Activity context would need FLAG_ACTIVITY_NEW_TASK,
                    // so the context must be an Activity, as the dialog also needs.
                    context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    // The callback runs right after the settings screen is launched, not when the
                    // user comes back from it.
                    backClick.onSettingsClick();
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
