/*
 * Shows a dialog asking for a network printer's IP and port, and hands the values to the caller's
 * Handler instead of returning them. The receiving handler must check what == 9 and read "Ip" and
 * "Port" from the message data. Cancel dismisses the dialog and sends nothing.
 */
package com.quanovex.gprintnew.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.quanovex.gprintnew.R;

/**
 * 网络打印机参数: asks for the IP and port; OK sends a Message what = 9 with "Ip" and "Port"
 */
public class WifiParameterConfigDialog {
    private final Activity activity;
    private final Handler handler;

    public WifiParameterConfigDialog(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    public void show() {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_wifi_config, null);
        EditText ip = view.findViewById(R.id.etIp);
        EditText port = view.findViewById(R.id.etPort);
        new AlertDialog.Builder(activity)
                .setTitle("网络打印机")
                .setView(view)
                .setPositiveButton("确定", (dialog, which) -> {
                    Bundle data = new Bundle();
                    // Both values are trimmed strings and are not validated here; the port must be
                    // parsed as a number by the receiver.
                    data.putString("Ip", ip.getText().toString().trim());
                    data.putString("Port", port.getText().toString().trim());
                    // obtainMessage reuses a pooled Message; the handler gets it on its own looper
                    // thread.
                    Message message = handler.obtainMessage(9);
                    message.setData(data);
                    handler.sendMessage(message);
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
