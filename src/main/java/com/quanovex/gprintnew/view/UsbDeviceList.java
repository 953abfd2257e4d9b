/*
 * Activity that lists the attached USB devices and returns the one the user taps. onCreate builds
 * the list adapter, applies the background colour from the intent and fills the list through
 * getUsbDeviceList. The click listener splits the tapped entry back into its parts, puts them in
 * the result intent under USB_ADDRESS and USB_NAME, and closes the activity.
 */
package com.quanovex.gprintnew.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quanovex.gprintnew.R;

import java.util.HashMap;
import java.util.Iterator;

public class UsbDeviceList extends Activity {
    private static final String DEBUG_TAG = "DeviceListActivity";
    public static LinearLayout deviceNamelinearLayout;
    private ListView lvUsbDevice = null;
    private ArrayAdapter<String> mUsbDeviceArrayAdapter;
    public static final String USB_ADDRESS = "usb_address";
    public static final String USB_NAME = "usb_name";

    /**
     * 项目单击监听器
     */
    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        // Entries read "product\ndevice" on API 21 and above. For "Printer\n/dev/bus/usb/001/002",
        // USB_ADDRESS gets "Printer" and USB_NAME gets "/dev/bus/usb/001/002". A newline at
        // position 0, as with an empty product name, counts as no newline. Tapping the no-device
        // entry finishes without setResult, so the caller sees RESULT_CANCELED.
        public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
            String info = ((TextView) v).getText().toString();

            // 如果没有发现，直接退出
            if (!info.equals(getResources().getText(R.string.none_usb_device)
                    .toString())) {

                Intent intent = new Intent();
                // 设置返回数据
                if (info.indexOf("\n") > 0) {
                    String[] nameStr = info.split("\n");
                    info = nameStr[1];
                    intent.putExtra(USB_ADDRESS, nameStr[0]);
                } else {
                    intent.putExtra(USB_ADDRESS, "");
                }
                intent.putExtra(USB_NAME, info);
                setResult(Activity.RESULT_OK, intent);
            }
            finish();
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_usb_list);
        lvUsbDevice = (ListView) findViewById(R.id.lvUsbDevices);
        mUsbDeviceArrayAdapter = new ArrayAdapter<String>(this, R.layout.usb_device_name_item);
        lvUsbDevice.setOnItemClickListener(mDeviceClickListener);
        lvUsbDevice.setAdapter(mUsbDeviceArrayAdapter);
        // A missing or empty extra gives the default colour; a value Color.parseColor cannot read
        // throws IllegalArgumentException.
        String color = getIntent().getStringExtra("setBackgroundColor");
        color = TextUtils.isEmpty(color) ? "#2088d2" : color;
        getWindow().getDecorView().setBackgroundColor(Color.parseColor(color));
        getUsbDeviceList();
    }

    void messageBox(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Adds one entry per device, or a single placeholder string when none are attached. Entries
     * are appended, so calling this again lists every device twice.
     */
    public void getUsbDeviceList() {
        UsbManager mUsbManager = (UsbManager) this.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        if (deviceList.size() > 0) {
            while (deviceIterator.hasNext()) {
                UsbDevice device = deviceIterator.next();
                String deviceName = device
                        .getDeviceName();
                // getProductName exists only from API 21. On older versions the entry shows just
                // the device name, and tapping it returns an empty USB_ADDRESS.
                if (Build.VERSION.SDK_INT >= 21) {
                    String productName = device.getProductName();
                    mUsbDeviceArrayAdapter.add(productName + "\n" + deviceName);
                } else {
                    mUsbDeviceArrayAdapter.add(deviceName);
                }
            }
        } else {
            String noDevices = getResources().getText(R.string.none_usb_device).toString();
            Log.d(DEBUG_TAG, "noDevices " + noDevices);
            mUsbDeviceArrayAdapter.add(noDevices);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Empties the adapter and drops the reference when the activity is destroyed.
        mUsbDeviceArrayAdapter.clear();
        mUsbDeviceArrayAdapter = null;
    }
}
