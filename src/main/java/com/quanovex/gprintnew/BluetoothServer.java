/*
 * Builds the Bluetooth side of printer selection from the default adapter. getBluetoothList reads
 * the bonded devices once into a JSON array. searchDevicesList registers the caller's receiver for
 * discovery broadcasts and restarts discovery. The context and receiver from that call are kept so
 * unregisterReceiver can remove the same receiver later. unregisterReceiver does nothing before
 * any search, or a second time, because it clears the field.
 */
package com.quanovex.gprintnew;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class BluetoothServer {
    /**
     * Set only by searchDevicesList, and used by unregisterReceiver to reach the context the
     * receiver was registered on.
     */
    private Context context;
    private BroadcastReceiver receiver;

    /**
     * 已配对设备: [{deviceName, address}], ["no"] when none is paired, null when Bluetooth is missing or off
     */
    public JSONArray getBluetoothList(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return null;
        }
        JSONArray list = new JSONArray();
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            JSONObject object = new JSONObject();
            object.put("deviceName", device.getName());
            object.put("address", device.getAddress());
            list.add(object);
        }
        // This string entry is not a JSONObject, so callers that read deviceName and address must
        // skip it, as BluetoothDeviceList does.
        if (list.isEmpty()) {
            list.add("no");
        }
        return list;
    }

    /**
     * 搜索设备: the receiver hears the devices found, and the start and end of the search
     */
    public void searchDevicesList(Context context, BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registration comes before discovery starts, so the receiver can hear the
        // DISCOVERY_STARTED broadcast.
        context.registerReceiver(receiver, filter);
        this.context = context;
        this.receiver = receiver;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            // Cancelling first means a scan that is already running is replaced by a fresh one
            // rather than left to finish.
            adapter.cancelDiscovery();
            adapter.startDiscovery();
        }
    }

    public void unregisterReceiver() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
