/*
 * Lets the user pick a Bluetooth printer in a list-style activity. The list starts with the bonded
 * devices from BluetoothServer and then grows as discovery broadcasts reach foundReceiver. Each
 * row is "name\naddress", and a tap splits that text back into the result extras. Discovery starts
 * only after the adapter exists, because the receiver adds to it. onDestroy unregisters the
 * receiver through the same BluetoothServer instance that registered it.
 */
package com.quanovex.gprintnew.view;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.quanovex.gprintnew.BluetoothServer;
import com.quanovex.gprintnew.R;

/**
 * 蓝牙设备选择: the paired devices, then those found; a tap returns its "address" and "deviceName"
 */
public class BluetoothDeviceList extends Activity {
    private final BluetoothServer bluetoothServer = new BluetoothServer();
    private ArrayAdapter<String> adapter;

    /**
     * The same receiver also hears discovery start and finish; those broadcasts carry no device
     * and are ignored by the check below.
     */
    private final BroadcastReceiver foundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Devices without a name are left out, since the row text and the result both depend
            // on the name.
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction()) && device != null && device.getName() != null) {
                String item = device.getName() + "\n" + device.getAddress();
                // getPosition compares with equals, so a bonded device seen again in discovery, or
                // a device reported several times, is listed once.
                if (adapter.getPosition(item) < 0) {
                    adapter.add(item);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_bluetooth_list);
        String color = getIntent().getStringExtra("setBackgroundColor");
        // Color.parseColor throws on a malformed value, so the extra must be a valid color string
        // such as "#2088d2".
        getWindow().getDecorView().setBackgroundColor(Color.parseColor(TextUtils.isEmpty(color) ? "#2088d2" : color));
        adapter = new ArrayAdapter<>(this, R.layout.usb_device_name_item);
        JSONArray paired = bluetoothServer.getBluetoothList(this);
        for (int i = 0; paired != null && i < paired.size(); i++) {
            // The "no" marker and a null list (Bluetooth off) both leave the bonded part empty.
            if (!"no".equals(paired.get(i))) {
                adapter.add(paired.getJSONObject(i).getString("deviceName") + "\n" + paired.getJSONObject(i).getString("address"));
            }
        }
        ListView listView = findViewById(R.id.lvBluetoothDevices);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Index 0 is the name and index 1 the address, matching the "name\naddress" rows built
            // above.
            String[] device = ((TextView) view).getText().toString().split("\n");
            setResult(RESULT_OK, new Intent().putExtra("deviceName", device[0]).putExtra("address", device[1]));
            finish();
        });
        // Registered last, because foundReceiver writes into the adapter created above.
        bluetoothServer.searchDevicesList(this, foundReceiver);
    }

    @Override
    protected void onDestroy() {
        bluetoothServer.unregisterReceiver();
        super.onDestroy();
    }
}
