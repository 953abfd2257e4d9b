/*
 * Lets JavaScript pages connect to receipt and label printers over Bluetooth, USB, network or
 * serial port, and send them ESC, TSC or CPCL commands or PDF pages. Every connected printer
 * becomes one entry in a static list, and callers pick a printer by its position in that list,
 * passed as printerIndex. Print calls read the entry's open port object, check that it is still
 * connected, and write the prepared bytes to it, reporting each part on a callback that stays
 * alive. Broadcast receivers mark entries disconnected when Bluetooth turns off, a link drops, a
 * USB device is detached or a network printer reports a drop. Permission prompts, Bluetooth enable
 * prompts, location settings and device pickers all finish asynchronously, so each entry point
 * saves its options and callback in fields that onRequestPermissionsResult, onActivityResult and
 * onActivityResume use to run the call again.
 */
package com.quanovex.gprintnew;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gprinter.command.CpclCommand;
import com.gprinter.io.PortManager;
import com.quanovex.gprintnew.utils.CodeUtils;
import com.quanovex.gprintnew.view.BluetoothDeviceList;
import com.quanovex.gprintnew.view.CPCLPrint;
import com.quanovex.gprintnew.view.DeviceConnectManager;
import com.quanovex.gprintnew.view.UsbDeviceList;
import com.quanovex.gprintnew.view.WifiParameterConfigDialog;
import com.quanovex.gprintnew.zxing.CustomAlertDialog;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class GPrint2Pug extends WXModule {
    /**
     * Replaced by getDev and searchDev. The discovery receiver later calls unregisterReceiver on
     * this same object, so a new search started mid-discovery moves that duty to the newer
     * instance.
     */
    private BluetoothServer bluetoothServer;
    /**
     * Static, so every instance of this module shares it and it outlives any one page. Each entry
     * holds type, deviceName, address, remark, printId, state (0 connected, 1 disconnected),
     * stateMSg and, for live connections, the open port object under "portManager". An entry's
     * position in the list is the printerIndex callers pass in.
     */
    private static JSONArray listDevice = new JSONArray();
    /**
     * Kept so every discovery broadcast can report to it, and so onActivityResume can restart
     * searchDevices after the user returns from location settings.
     */
    private JSCallback searchDevicesCallback;
    private JSCallback pairedDevicesCallback;
    private DeviceConnectManager deviceConnectManager;
    /**
     * True only while openPort is blocking inside connectDevice. A second connect in that window
     * gets code 2 and stops.
     */
    private boolean connectState = false;
    /**
     * Registered the first time a USB connect runs and removed in onActivityDestroy. The null
     * check in connectDevice keeps it from being registered twice.
     */
    private usbReceiver usbreceiver;
    /**
     * Registered by setConfig for Bluetooth and network connects. It turns Bluetooth-off,
     * link-lost and "IPConnect" broadcasts into state 1 on matching entries.
     */
    private BleListenerReceiver bleListenerReceiver;
    private UsbManager usbManager;
    private UsbDevice usbDevice;
    private JSCallback bluetoothCallback;
    /**
     * UsbOpt, BluetoothOpt and the matching callbacks hold the last picker request. They let
     * onActivityResult or onActivityResume answer it or start it again.
     */
    private JSCallback UsbCallback;
    private JSONObject UsbOpt;
    private JSONObject BluetoothOpt;
    private JSCallback lableEditcallback;
    private JSCallback IpCallback;
    private LableEditReceiver lableEditReceiver;
    /**
     * Throttle flag shared by printer, writePDFToCpcl, writePDFToEsc and writePDFToTsc. A call
     * sets it and a Handler clears it 500 ms later, so a second call to any of these inside that
     * window returns without calling back.
     */
    private boolean isprint = false;
    /**
     * Set through setDisableDialog. When true, a switched-off location service is reported as code
     * "-101" instead of opening the location dialog.
     */
    private boolean locationShow = false;
    /**
     * Picks what onActivityResume runs again once location is back on: 0 runs searchDevices, 1
     * runs openBluetoothSelect.
     */
    private int showType = 0;

    /**
     * Saves the options and callback before connecting, because the USB permission reply, the
     * Bluetooth enable result and the permission result all run connectDevice again with
     * printerJson and connectCallback.
     */
    @JSMethod(uiThread = false)
    public void connectPrinter(JSONObject opt, JSCallback callback) {
        printerJson = opt;
        connectCallback = callback;
        connectDevice(opt, callback);
    }

    /**
     * Holds only the most recent connect request, so a delayed permission grant always replays the
     * latest call, not the one that asked for permission.
     */
    private JSONObject printerJson;
    private JSCallback connectCallback;

    /**
     * Runs each attempt on a new thread and picks the transport from "type". Bluetooth and usb
     * need an address, ip needs an ip and port > 0, serialport needs a path and baudRate > 0, and
     * any other input replies code 3. printId is the MD5 hex of the key that identifies the
     * printer; for example, path "/dev/ttyS1" with baudRate 9600 hashes the joined string
     * "/dev/ttyS19600". Reconnecting the same printer therefore finds its old entry.
     */
    private void connectDevice(JSONObject opt, JSCallback callback) {
        new Thread(new Runnable() {
            public void run() {
                String type = opt.getString("type");
                // A missing deviceName or remark becomes "", so stored entries never hold null for
                // these two fields.
                String name = TextUtils.isEmpty(opt.getString("deviceName")) ? "" : opt.getString("deviceName");
                String address = opt.getString("address");
                String ip = opt.getString("ip");
                // getIntValue gives 0 when the key is missing. That fails the port > 0 and
                // baudRate > 0 checks below and ends in the code 3 reply.
                int port = opt.getIntValue("port");
                String path = opt.getString("path");
                int baudRate = opt.getIntValue("baudRate");
                String remark = TextUtils.isEmpty(opt.getString("remark")) ? "" : opt.getString("remark");

                // Kept alive so the same callback can still receive the result of the connect
                // already running.
                if (connectState) {
                    JSONObject jsb = new JSONObject();
                    jsb.put("code", 2);
                    jsb.put("msg", "打印机连接中请稍等...");
                    callback.invokeAndKeepAlive(jsb);
                    return;
                }

                String printId = "";
                // Created on first use and reused for every transport after that.
                if (deviceConnectManager == null) {
                    deviceConnectManager = new DeviceConnectManager(mWXSDKInstance.getContext());
                }
                // Becomes the list entry if the port opens. Transport-specific fields such as ip
                // and port are added to it in the branches below.
                JSONObject object = new JSONObject();
                object.put("type", type);
                object.put("deviceName", name);
                object.put("address", address);
                object.put("remark", remark);
                PortManager portManager = null;
                if (type.equals("bluetooth") && !TextUtils.isEmpty(address)) {
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    // With no adapter or Bluetooth switched off, the system enable dialog opens
                    // under REQUEST_ENABLE_BT + 10000 (20023) and the callback is not answered. On
                    // RESULT_OK, onActivityResult runs connectDevice again with the saved request.
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        //未开启则提示打开
                        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent, REQUEST_ENABLE_BT + 10000);
                        return;
                    }

                    if (bluetoothAdapter.isEnabled()) {
                        boolean ispermission = true;
                        // Permissions are checked only on Android 10 and later.
                        // checkPermissions(1001) also sends a permission request whose grant makes
                        // onRequestPermissionsResult run the connect again, so the caller may get
                        // code 4 now and a connect result later.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                            if (!checkPermissions(1001)) {
                                ispermission = false;
                            }
                        }
                        if (!ispermission) {
                            JSONObject jsb = new JSONObject();
                            jsb.put("code", 4);
                            jsb.put("msg", "蓝牙权限受限,无法连接打印机,请检查是否允许了相关权限");
                            callback.invokeAndKeepAlive(jsb);
                            return;
                        }
                        // Registers the receiver that marks Bluetooth entries disconnected when
                        // the adapter turns off or the link drops.
                        setConfig();
                        printId = getMD5String(address);
                        portManager = deviceConnectManager.BluetoothConnect(address);
                    }
                } else if (type.equals("usb") && !TextUtils.isEmpty(address)) {
                    // The custom permission action must match the one placed in the PendingIntent
                    // below, or usbReceiver never sees the user's answer.
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("com.android.example.USB_PERMISSION");
                    filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
                    filter.addAction("android.hardware.usb.action.USB_STATE");
                    if (usbreceiver == null) {
                        usbreceiver = new usbReceiver();
                        mWXSDKInstance.getContext().registerReceiver(usbreceiver, filter);
                    }
                    // For USB the address is the device name. usbReceiver hashes the detached
                    // device's name the same way to find this entry.
                    printId = getMD5String(address);

                    // Both the device and the manager must resolve, or the attempt ends with code
                    // 1 through invoke. That reply ends the callback.
                    usbDevice = Utils.getUsbDeviceFromName(mWXSDKInstance.getContext(), address);
                    usbManager = (UsbManager) mWXSDKInstance.getContext().getSystemService(Context.USB_SERVICE);
                    if (usbManager == null || usbDevice == null) {
                        JSONObject jsb = new JSONObject();
                        jsb.put("code", 1);
                        jsb.put("msg", "打印机连接失败");
                        callback.invoke(jsb);
                        return;
                    }
                    // Without permission, the system asks the user. The answer arrives as a
                    // broadcast to usbReceiver, which runs connectDevice again with printerJson.
                    if (!usbManager.hasPermission(usbDevice)) {
                        //没有权限询问用户是否授予权限
                        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(mWXSDKInstance.getContext(), 0, new Intent("com.android.example.USB_PERMISSION").setPackage(mWXSDKInstance.getContext().getPackageName()),
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0); // 系统要往里填入设备和授权结果
                        usbManager.requestPermission(usbDevice, mPermissionIntent); //该代码执行后，系统弹出一个对话框
                        // Returns without answering the callback; the reply comes from the connect
                        // attempt that runs after permission is granted.
                        return;
                    }
                    portManager = deviceConnectManager.USBConnect(usbDevice, usbManager);
                } else if (type.equals("ip") && !TextUtils.isEmpty(ip) && port > 0) {
                    // Network connects register the same receiver so "IPConnect" broadcasts can
                    // mark the entry disconnected. ip and port are stored in the entry so they are
                    // saved and listed.
                    setConfig();
                    printId = getMD5String(ip + port);

                    object.put("ip", ip);
                    object.put("port", port);
                    portManager = deviceConnectManager.WIFIConnect(ip, port);
                } else if (type.equals("serialport") && !TextUtils.isEmpty(path) && baudRate > 0) {
                    // Serial connects register no receiver. Their entries go to state 1 only
                    // through closePrinter or closeAllPrinter.
                    printId = getMD5String(path + baudRate);

                    object.put("path", path);
                    object.put("baudRate", baudRate);
                    portManager = deviceConnectManager.SerialPortConnect(path, baudRate);
                } else {
                    JSONObject jsb = new JSONObject();
                    jsb.put("code", 3);
                    jsb.put("msg", "传入的参数有误,请检查每项参数是否填写正确");
                    callback.invokeAndKeepAlive(jsb);
                    return;
                }
                // connectState brackets only the blocking openPort call, the one window in which a
                // duplicate request is refused.
                connectState = true;
                boolean isConnect = portManager.openPort();
                connectState = false;
                // The loop keeps the index of the last entry whose printId matches. A reconnect
                // replaces that entry in place so its printerIndex stays the same; a new printer
                // is appended at the end.
                if (isConnect) {
                    object.put("state", 0);
                    object.put("stateMSg", "已连接");
                    boolean flag = false;
                    int index = 0;
                    for (int i = 0; i < listDevice.size(); i++) {
                        JSONObject dj = listDevice.getJSONObject(i);
                        if (dj.getString("printId").equals(printId)) {
                            flag = true;
                            index = i;
                        }
                    }
                    object.put("printId", printId);
                    // The live port is kept only in memory. It is removed from every copy written
                    // to shared preferences.
                    object.put("portManager", portManager);
                    if (!flag) {
                        listDevice.add(object);
                    } else {
                        listDevice.set(index, object);
                    }

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("code", 0);
                    jsonObject.put("msg", "打印机连接成功");
                    callback.invoke(jsonObject);
                    // The cast is taken only on the "ip" branch, where WIFIConnect produced the
                    // port, and start is called after the success reply has been sent.
                    if (type.equals("ip")) {
                        ((IpPort) portManager).start();
                    }

                    // Copies every entry without its "portManager" key and saves the JSON text
                    // under "ListConnect". removePrinter, updateRemark and usbReceiver repeat this
                    // step so getPrinterList can rebuild the list after a restart.
                    JSONArray jsonItems = new JSONArray();
                    for (int j = 0; j < listDevice.size(); j++) {
                        JSONObject item = listDevice.getJSONObject(j);
                        Iterator it = item.keySet().iterator();
                        JSONObject json = new JSONObject();
                        while (it.hasNext()) {
                            String key = it.next().toString();
                            if (!key.equals("portManager")) {
                                json.put(key, item.get(key));
                            }
                        }
                        jsonItems.add(json);
                    }
                    SharedPreferencesUtil.getInstantiation(mWXSDKInstance.getContext()).putString(jsonItems.toJSONString(), "ListConnect");
                } else {
                    // A failed openPort leaves listDevice unchanged, so an earlier entry for the
                    // same printer keeps its old state.
                    JSONObject json = new JSONObject();
                    json.put("code", 1);
                    json.put("msg", "打印机连接失败");
                    callback.invoke(json);
                }
            }
        }).start();
    }

    /**
     * @param text 明文字符串
     * @return 16进制MD5摘要字符串
     */
    private String getMD5String(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(text.getBytes());
            // BigInteger with signum 1 turns the digest into a non-negative number. toString(16)
            // drops leading zeros, so a digest whose first byte is 0x0A gives 31 hex characters.
            // Every printId comparison goes through this method, so the format matches everywhere.
            return new BigInteger(1, md.digest()).toString(16);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when the digest cannot be created; callers then store or compare a null
        // printId.
        return null;
    }

    /**
     * ESC takes priority: when both strings are set, only the ESC path runs. When neither is set,
     * nothing is queued and no callback is sent, though the throttle is still armed.
     */
    @JSMethod(uiThread = false)
    public void printer(JSONObject opt, JSCallback callback) {
        int printerIndex = opt.getIntValue("printerIndex");
        String ESC = opt.getString("ESC");
        String TSC = opt.getString("TSC");
        if (isprint) {
            return;
        }
        isprint = true;
        // The Handler is created on the calling thread and clears the shared throttle 500 ms
        // later, whatever happens to the print job.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                isprint = false;
            }
        }, 500);
        if (!TextUtils.isEmpty(ESC)) {
            // Printing runs as a task on ThreadPool, so this method returns before any data is
            // sent.
            ThreadPool.getInstantiation().addTask(new Runnable() {
                public void run() {
                    if (opt == null) return;

                    PortManager portManager = null;
                    JSONObject printerObj = new JSONObject();
                    // An index past the end leaves portManager null and replies code 2. An entry
                    // without a port object, such as one restored from preferences before
                    // reconnecting, also replies code 2.
                    if (listDevice.size() > 0 && printerIndex < listDevice.size()) {
                        printerObj = listDevice.getJSONObject(printerIndex);
                        if (printerObj.get("portManager") instanceof PortManager) {
                            portManager = (PortManager) printerObj.get("portManager");
                        } else {
                            JSONObject json = new JSONObject();
                            json.put("code", 2);
                            json.put("msg", "打印机已断开,请检查打印机是否断开了,尝试重新连接打印试下");
                            callback.invokeAndKeepAlive(json);
                            return;
                        }
                    }
                    if (portManager == null) {
                        JSONObject json = new JSONObject();
                        json.put("code", 2);
                        json.put("msg", "打印机已断开,请检查打印机是否断开了,尝试重新连接打印试下");
                        callback.invokeAndKeepAlive(json);
                        return;
                    } else if (printerObj.getString("type").equals("bluetooth")) {
                        if (!portManager.getConnectStatus()) {
                            JSONObject json = new JSONObject();
                            json.put("code", 2);
                            json.put("msg", "打印机已断开,请检查打印机是否断开了,尝试重新连接打印试下");
                            callback.invokeAndKeepAlive(json);
                            return;
                        }
                    } else if (printerObj.getIntValue("state") == 1) {
                        JSONObject json = new JSONObject();
                        json.put("code", 2);
                        json.put("msg", "打印机已断开,请检查打印机是否断开了,尝试重新连接打印试下");
                        callback.invokeAndKeepAlive(json);
                        return;
                    }

                    // ESCPrint.setPrinter turns the options into a list of byte vectors that are
                    // written in order. Each part that succeeds sends code 0, so the callback
                    // fires once per part. A false return stops the remaining parts, while an
                    // IOException reports code 1 and moves on to the next part.
                    JSONArray builds = ESCPrint.setPrinter(opt, mWXSDKInstance.getContext());
                    for (int k = 0; k < builds.size(); k++) {
                        Vector<Byte> datas = (Vector<Byte>) builds.get(k);
                        JSONObject json = new JSONObject();
                        try {
                            boolean isSuccess = portManager.writeDataImmediately(datas);
                            if (!isSuccess) {
                                json.put("code", 1);
                                json.put("msg", "打印机无应响,或应响超时检查打印机是否开盖/卡纸、无纸,断开的情况");
                                callback.invokeAndKeepAlive(json);
                                return;
                            }
                            json.put("code", 0);
                            json.put("msg", "打印完成");
                            callback.invokeAndKeepAlive(json);
                        } catch (IOException e) {
                            json.put("code", 1);
                            json.put("msg", "打印机无应响,或应响超时检查打印机是否开盖/卡纸、无纸,断开的情况");
                            callback.invokeAndKeepAlive(json);
                        }
                    }
                }
            });
        } else if (!TextUtils.isEmpty(TSC)) {
            // Same lookup and connection checks as the ESC branch. Only the command builder
            // differs.
            ThreadPool.getInstantiation().addTask(new Runnable() {
                public void run() {
                    if (opt == null) return;

                    PortManager portManager = null;
                    JSONObject printerObj = new JSONObject();
                    if (listDevice.size() > 0 && printerIndex < listDevice.size()) {
                        printerObj = listDevice.getJSONObject(printerIndex);
                        if (printerObj.get("portManager") instanceof PortManager) {
                            portManager = (PortManager) printerObj.get("portManager");
                        } else {
                            JSONObject json = new JSONObject();
                            json.put("code", 2);
                            json.put("msg", "打印机已断开,请检查打印机是否断开了,尝试重新连接打印试下");
                            callback.invokeAndKeepAlive(json);
                            return;
                        }
                    }
                    if (portManager == null) {
                        JSONObject json = new JSONObject();
                        json.put("code", 2);
                        json.put("msg", "打印机已断开,请检查打印机是否断开了,尝试重新连接打印试下");
                        callback.invokeAndKeepAlive(json);
                        return;
                    } else if (printerObj.getString("type").equals("bluetooth")) {
                        if (!portManager.getConnectStatus()) {
                            JSONObject json = new JSONObject();
                            json.put("code", 2);
                            json.put("msg", "打印机已断开,请检查打印机是否断开了,尝试重新连接打印试下");
                            callback.invokeAndKeepAlive(json);
                            return;
                        }
                    } else if (printerObj.getIntValue("state") == 1) {
                        JSONObject json = new JSONObject();
                        json.put("code", 2);
                        json.put("msg", "打印机已断开,请检查打印机是否断开了,尝试重新连接打印试下");
                        callback.invokeAndKeepAlive(json);
                        return;
                    }

                    // TSCPrint.setPrinter builds the parts from the options alone, without a
                    // context, and the write loop below handles results the same way as the ESC
                    // loop.
                    JSONArray builds = TSCPrint.setPrinter(opt);
                    for (int k = 0; k < builds.size(); k++) {
                        Vector<Byte> datas = (Vector<Byte>) builds.get(k);
                        JSONObject json = new JSONObject();
                        if (portManager == null) {
                            continue;
                        }
                        try {
                            boolean isSuccess = portManager.writeDataImmediately(datas);
                            if (!isSuccess) {
                                json.put("code", 1);
                                json.put("msg", "打印机无应响,或应响超时检查打印机是否开盖/卡纸、无纸,断开的情况");
                                callback.invokeAndKeepAlive(json);
                                return;
                            }
                            json.put("code", 0);
                            json.put("msg", "打印完成");
                            callback.invokeAndKeepAlive(json);
                        } catch (IOException e) {
                            json.put("code", 1);
                            json.put("msg", "打印机无应响,或应响超时检查打印机是否开盖/卡纸、无纸,断开的情况");
                            callback.invokeAndKeepAlive(json);
                        }
                    }
                }
            });
        }
    }

    /**
     * Closes every live port, empties the list and saves an empty array under "ListConnect", so
     * getPrinterList then finds nothing in memory or in preferences.
     */
    @JSMethod(uiThread = false)
    public void removeAllPrinter(JSCallback callback) {
        if (listDevice.size() > 0) {
            // Sent back as the "list" field. Nothing is added to it, so the reply always carries
            // an empty array.
            JSONArray listItems = new JSONArray();
            for (int i = 0; i < listDevice.size(); i++) {
                JSONObject object = listDevice.getJSONObject(i);
                if (object.get("portManager") instanceof PortManager) {
                    PortManager portManager = (PortManager) object.get("portManager");
                    portManager.closePort();
                }
            }
            // When the list is already empty this branch is skipped and code 1 is returned, even
            // if preferences still hold saved printers.
            listDevice.clear();

            JSONObject json = new JSONObject();
            json.put("code", 0);
            json.put("list", listItems);
            json.put("msg", "打印机已全部移除");
            callback.invoke(json);

            JSONArray jsonItems = new JSONArray();
            SharedPreferencesUtil.getInstantiation(mWXSDKInstance.getContext()).putString(jsonItems.toJSONString(), "ListConnect");
        } else {
            JSONObject json = new JSONObject();
            json.put("code", 1);
            json.put("msg", "没有可用的打印设备");
            callback.invoke(json);
        }
    }

    /**
     * Closes the chosen port, removes the entry and saves the remaining list.
     */
    @JSMethod(uiThread = false)
    public void removePrinter(JSONObject opt, JSCallback callback) {
        int printerIndex = opt.getIntValue("printerIndex");
        if (listDevice.size() > 0 && printerIndex < listDevice.size()) {
            JSONObject object = listDevice.getJSONObject(printerIndex);
            if (object.get("portManager") instanceof PortManager) {
                PortManager portManager = (PortManager) object.get("portManager");
                portManager.closePort();
            }
            // Removing shifts later entries down by one. With printers [A, B, C], removing index 1
            // makes C index 1, so callers must re-read the list before using saved indexes.
            listDevice.remove(printerIndex);

            JSONObject json = new JSONObject();
            json.put("code", 0);
            json.put("printerIndex", printerIndex);
            json.put("msg", "打印机移除成功");
            callback.invoke(json);


            JSONArray jsonItems = new JSONArray();
            for (int j = 0; j < listDevice.size(); j++) {
                JSONObject item = listDevice.getJSONObject(j);
                Iterator it = item.keySet().iterator();
                JSONObject json2 = new JSONObject();
                while (it.hasNext()) {
                    String key = it.next().toString();
                    if (!key.equals("portManager")) {
                        json2.put(key, item.get(key));
                    }
                }
                jsonItems.add(json2);
            }
            SharedPreferencesUtil.getInstantiation(mWXSDKInstance.getContext()).putString(jsonItems.toJSONString(), "ListConnect");
        } else {
            JSONObject json = new JSONObject();
            json.put("code", 1);
            json.put("msg", "没有可用的打印设备");
            callback.invoke(json);
        }
    }

    /**
     * Changes only the remark. The port stays open, and the list is saved again so the new remark
     * survives a restart.
     */
    @JSMethod(uiThread = false)
    public void updateRemark(JSONObject opt, JSCallback callback) {
        int printerIndex = opt.getIntValue("printerIndex");
        String remark = opt.getString("remark");
        if (listDevice.size() > 0 && printerIndex < listDevice.size()) {
            JSONObject object = listDevice.getJSONObject(printerIndex);
            object.put("remark", remark);

            JSONObject json = new JSONObject();
            json.put("code", 0);
            json.put("printerIndex", printerIndex);
            json.put("msg", "更新备注成功");
            callback.invoke(json);

            JSONArray jsonItems = new JSONArray();
            for (int j = 0; j < listDevice.size(); j++) {
                JSONObject item = listDevice.getJSONObject(j);
                Iterator it = item.keySet().iterator();
                JSONObject json2 = new JSONObject();
                while (it.hasNext()) {
                    String key = it.next().toString();
                    if (!key.equals("portManager")) {
                        json2.put(key, item.get(key));
                    }
                }
                jsonItems.add(json2);
            }
            SharedPreferencesUtil.getInstantiation(mWXSDKInstance.getContext()).putString(jsonItems.toJSONString(), "ListConnect");
        } else {
            JSONObject json = new JSONObject();
            json.put("code", 1);
            json.put("msg", "没有可用的打印设备");
            callback.invoke(json);
        }
    }

    /**
     * Unlike removeAllPrinter, this keeps every entry and only closes its port and sets state 1.
     * The list is not saved, so the change exists only in memory.
     */
    @JSMethod(uiThread = false)
    public void closeAllPrinter(JSCallback callback) {
        if (listDevice.size() > 0) {
            for (int i = 0; i < listDevice.size(); i++) {
                JSONObject object = listDevice.getJSONObject(i);
                if (object.get("portManager") instanceof PortManager) {
                    PortManager portManager = (PortManager) object.get("portManager");
                    portManager.closePort();
                }
                // State 1 makes the print methods refuse non-Bluetooth entries. Bluetooth entries
                // are checked through getConnectStatus instead.
                object.put("state", 1);
                object.put("stateMSg", "已断开");
            }

            JSONObject json = new JSONObject();
            json.put("code", 0);
            json.put("msg", "打印机已全部断开");
            callback.invoke(json);
        } else {
            JSONObject json = new JSONObject();
            json.put("code", 1);
            json.put("msg", "没有可用的打印设备");
            callback.invoke(json);
        }
    }

    /**
     * Same as closeAllPrinter for one index. The entry keeps its position, so the other printers'
     * indexes do not change.
     */
    @JSMethod(uiThread = false)
    public void closePrinter(JSONObject opt, JSCallback callback) {
        int printerIndex = opt.getIntValue("printerIndex");
        if (listDevice.size() > 0 && printerIndex < listDevice.size()) {
            JSONObject object = listDevice.getJSONObject(printerIndex);
            if (object.get("portManager") instanceof PortManager) {
                PortManager portManager = (PortManager) object.get("portManager");
                portManager.closePort();
            }

            object.put("state", 1);
            object.put("stateMSg", "已断开");

            JSONObject json = new JSONObject();
            json.put("code", 0);
            json.put("printerIndex", printerIndex);
            json.put("msg", "打印机断开成功");
            callback.invoke(json);
        } else {
            JSONObject json = new JSONObject();
            json.put("code", 1);
            json.put("msg", "没有可用的打印设备");
            callback.invoke(json);
        }
    }

    /**
     * Bluetooth and serial entries report the live port status. For usb and ip the stored state
     * overrides it, so closePrinter or a receiver decides their answer. An index outside the list
     * produces no callback at all.
     */
    @JSMethod(uiThread = false)
    public void getPrinterState(JSONObject opt, JSCallback callback) {
        int printerIndex = opt.getIntValue("printerIndex");
        if (listDevice.size() > 0 && printerIndex < listDevice.size()) {
            JSONObject object = listDevice.getJSONObject(printerIndex);
            boolean isConnect = false;
            if (object.get("portManager") instanceof PortManager) {
                PortManager portManager = (PortManager) object.get("portManager");
                isConnect = portManager.getConnectStatus();
            }
            if (object.getString("type").equals("usb") || object.getString("type").equals("ip")) {
                isConnect = object.getIntValue("state") == 0;
            }
            if (isConnect) {
                JSONObject json = new JSONObject();
                json.put("code", 0);
                json.put("printerIndex", printerIndex);
                json.put("msg", "打印机已连接");
                callback.invoke(json);
            } else {
                JSONObject json = new JSONObject();
                json.put("code", 1);
                json.put("printerIndex", printerIndex);
                json.put("msg", "打印机已断开");
                callback.invoke(json);
            }
        }
    }

    /**
     * Builds reply copies without the port object, each tagged with its current printerIndex.
     * Bluetooth entries report the live port status and the other types report the stored state.
     */
    @JSMethod(uiThread = false)
    public void getPrinterList(JSCallback callback) {
        if (listDevice.size() > 0) {
            JSONArray listItems = new JSONArray();
            for (int i = 0; i < listDevice.size(); i++) {
                JSONObject defaultObject = listDevice.getJSONObject(i);

                JSONObject object = new JSONObject();
                object.put("type", defaultObject.getString("type"));
                object.put("deviceName", defaultObject.getString("deviceName"));
                object.put("address", defaultObject.getString("address"));
                object.put("ip", defaultObject.getString("ip"));
                // port and baudRate are read with getString, so the reply carries them as text
                // even though connectDevice stored them as numbers.
                object.put("port", defaultObject.getString("port"));
                object.put("path", defaultObject.getString("path"));
                object.put("baudRate", defaultObject.getString("baudRate"));
                object.put("printId", defaultObject.getString("printId"));
                object.put("printerIndex", i);
                object.put("remark", defaultObject.getString("remark"));

                boolean isConnect = false;
                if (defaultObject.getString("type").equals("bluetooth")) {
                    if (defaultObject.get("portManager") != null && defaultObject.get("portManager") instanceof PortManager) {
                        PortManager portManager = (PortManager) defaultObject.get("portManager");
                        isConnect = portManager.getConnectStatus();
                    }
                } else {
                    if (defaultObject.getIntValue("state") == 0) {
                        isConnect = true;
                    }
                }
                Log.e("deviceInfo", "====deviceInfo==" + defaultObject.getIntValue("state"));

                if (isConnect) {
                    object.put("state", 0);
                    object.put("stateMSg", "已连接");
                } else {
                    object.put("state", 1);
                    object.put("stateMSg", "已断开");
                }
                listItems.add(object);
            }

            if (listItems.size() > 0) {
                JSONObject json = new JSONObject();
                json.put("code", 0);
                json.put("list", listItems);
                json.put("msg", "打印设备列表");
                callback.invoke(json);
            } else {
                JSONObject json = new JSONObject();
                json.put("code", 1);
                json.put("list", listItems);
                json.put("msg", "列表中没有可用的打印设备");
                callback.invoke(json);
            }
        } else {
            // Reached only when nothing is in memory. It reads the JSON text saved under
            // "ListConnect" by the connect, remove, remark and USB-detach paths.
            String result = SharedPreferencesUtil.getInstantiation(mWXSDKInstance.getContext()).getString("", "ListConnect");
            if (!TextUtils.isEmpty(result)) {
                JSONArray itemList = JSONArray.parseArray(result);
                JSONArray listItems = new JSONArray();
                for (int i = 0; i < itemList.size(); i++) {
                    JSONObject defaultObject = itemList.getJSONObject(i);

                    JSONObject object = new JSONObject();
                    object.put("type", defaultObject.getString("type"));
                    object.put("deviceName", defaultObject.getString("deviceName"));
                    object.put("address", defaultObject.getString("address"));
                    object.put("ip", defaultObject.getString("ip"));
                    object.put("port", defaultObject.getString("port"));
                    object.put("path", defaultObject.getString("path"));
                    object.put("baudRate", defaultObject.getString("baudRate"));
                    object.put("printId", defaultObject.getString("printId"));
                    object.put("printerIndex", i);

                    // Restored entries have no port object, so they always start disconnected.
                    // Printing to them replies code 2 until connectPrinter with the same printId
                    // replaces the entry in place.
                    object.put("state", 1);
                    object.put("stateMSg", "已断开");
                    object.put("remark", defaultObject.getString("remark"));
                    listItems.add(object);
                }
                // Replaces the static list with the restored entries. Later calls then use the
                // same indexes this reply returned, and the next call finds a non-empty list and
                // skips this branch.
                listDevice = listItems;
                if (listItems.size() > 0) {
                    JSONObject json = new JSONObject();
                    json.put("code", 0);
                    json.put("list", listItems);
                    json.put("msg", "打印设备列表");
                    callback.invoke(json);
                } else {
                    JSONObject json = new JSONObject();
                    json.put("code", 1);
                    json.put("list", new JSONArray());
                    json.put("msg", "列表中没有可用的打印设备");
                    callback.invoke(json);
                }
            } else {
                JSONObject json = new JSONObject();
                json.put("code", 1);
                json.put("list", new JSONArray());
                json.put("msg", "列表中没有可用的打印设备");
                callback.invoke(json);
            }
        }
    }

    /**
     * Lists every attached USB device without asking for permission. Each "deviceName" is the
     * value connectPrinter expects as the address for type "usb".
     */
    @JSMethod(uiThread = false)
    public void getUsbDeviceList(JSCallback callback) {
        UsbManager usbManager = (UsbManager) mWXSDKInstance.getContext().getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> map = usbManager.getDeviceList();
        Iterator<UsbDevice> iterator = map.values().iterator();
        if (map.size() > 0) {
            JSONObject json = new JSONObject();
            json.put("code", 0);
            json.put("msg", "USB设备列表");
            JSONArray listItems = new JSONArray();
            while (iterator.hasNext()) {
                UsbDevice next = iterator.next();
                String deviceName = next.getDeviceName();
                // The product name is read only on Android 5.0 and later; older systems report "".
                String productName = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ? (TextUtils.isEmpty(next.getProductName()) ? "" : next.getProductName()) : "";
                JSONObject object = new JSONObject();
                object.put("deviceName", deviceName);
                object.put("productName", productName);
                object.put("vendorId", next.getVendorId());
                object.put("deviceId", next.getDeviceId());
                object.put("productId", next.getProductId());
                // The device version string exists only from Android 6.0, so older systems leave
                // the key out.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String version = TextUtils.isEmpty(next.getVersion()) ? "" : next.getVersion();
                    object.put("version", version);
                }
                listItems.add(object);
            }
            json.put("list", listItems);
            callback.invoke(json);
        } else {
            JSONObject json = new JSONObject();
            json.put("code", 1);
            json.put("msg", "没有USB设备");
            callback.invoke(json);
        }
    }

    /**
     * On Android 10 and later, missing permissions trigger a request with code 1003.
     * onRequestPermissionsResult calls getDev when it is granted; until then the callback gets
     * nothing.
     */
    @JSMethod(uiThread = false)
    public void pairedDevices(JSCallback callback) {
        this.pairedDevicesCallback = callback;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (checkPermissions(1003)) {
                getDev();
            }
        } else {
            getDev();
        }
    }

    /**
     * BluetoothServer supplies the bonded devices. A first element equal to "no" is the marker for
     * none and gets code 1. A null list produces no callback.
     */
    private void getDev() {
        bluetoothServer = new BluetoothServer();
        JSONArray list = bluetoothServer.getBluetoothList(mWXSDKInstance.getContext());
        JSONObject object = new JSONObject();
        if (list == null) return;
        if (list.size() > 0 && !list.get(0).equals("no")) {
            object.put("code", 0);
            object.put("msg", "已配对的蓝牙设备");
            object.put("list", list);
        } else if (list.get(0).equals("no")) {
            object.put("code", 1);
            object.put("msg", "未有已配对的设备");
        }
        pairedDevicesCallback.invoke(object);
    }

    /**
     * Lets the page take over the location prompt: when true, searchDevices and
     * openBluetoothSelect reply "-101" instead of opening their own dialog.
     */
    @JSMethod(uiThread = false)
    public void setDisableDialog(boolean bool) {
        locationShow = bool;
    }

    /**
     * Runs on the UI thread because it may show a dialog. If location is off and the dialog is
     * allowed, the method stops after showing it; tapping settings sets showType 0 and issettings
     * so onActivityResume can search again. When the dialog is disabled, "-101" is sent and the
     * search still goes on to the permission check.
     */
    @JSMethod(uiThread = true)
    public void searchDevices(JSCallback callback) {
        this.searchDevicesCallback = callback;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!CodeUtils.isLocationEnabled(mWXSDKInstance.getContext())) {
                if (!locationShow) {
                    issettings = false;
                    CustomAlertDialog.showLocationDialog(mWXSDKInstance.getContext(), new CustomAlertDialog.BackClick() {
                        @Override
                        public void onSettingsClick() {
                            showType = 0;
                            issettings = true;
                        }
                    });
                    return;
                } else {
                    JSONObject jsb = new JSONObject();
                    jsb.put("code", "-101");
                    jsb.put("msg", "位置开关,已关闭，需要提示用户开启位置服务才能搜索到蓝牙设备");
                    callback.invokeAndKeepAlive(jsb);
                }
            }
            // Code 1004 ties a later permission grant back to searchDev in
            // onRequestPermissionsResult.
            if (checkPermissions(1004)) {
                searchDev();
            }
        } else {
            searchDev();
        }
    }

    /**
     * Names already reported in this search. It is seeded with "a", so a device whose name is
     * exactly "a" is never reported.
     */
    private JSONArray iscontains;
    /**
     * Grows with every new device, and the whole list is sent each time, so the last "searching"
     * message holds every device found.
     */
    private JSONArray addDevices;

    private void searchDev() {
        iscontains = new JSONArray();
        iscontains.add("a");
        addDevices = new JSONArray();
        bluetoothServer = new BluetoothServer();
        // Both lists are reset before discovery starts, so each search reports from scratch. The
        // receiver is handed to BluetoothServer, and the finished branch unregisters it again
        // through bluetoothServer.
        bluetoothServer.searchDevicesList(mWXSDKInstance.getContext(), mFindBlueToothReceiver);
    }

    //蓝牙搜索结果的广播接收者
    private final BroadcastReceiver mFindBlueToothReceiver = new BroadcastReceiver() {
        // Codes here are strings, not numbers: "1" when discovery starts, "0" for each newly found
        // device, "2" when it ends.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Bonded devices are skipped because pairedDevices reports them. Devices without a
                // name are skipped, and duplicates are dropped by name, so two printers with the
                // same name show up once, under the first address seen.
                if (bluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                    if (bluetoothDevice.getName() == null) return;
                    if (iscontains.contains(bluetoothDevice.getName())) return;
                    iscontains.add(bluetoothDevice.getName());

                    JSONObject deviceObj = new JSONObject();
                    deviceObj.put("deviceName", bluetoothDevice.getName());
                    deviceObj.put("address", bluetoothDevice.getAddress());
                    bluetoothDevice.getUuids();
                    addDevices.add(deviceObj);

                    JSONObject json = new JSONObject();
                    json.put("code", "0");
                    json.put("msg", "搜索中");
                    json.put("list", addDevices);
                    searchDevicesCallback.invokeAndKeepAlive(json);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                JSONObject json = new JSONObject();
                json.put("code", "2");
                json.put("msg", "搜索结束");
                // Unregisters before the final report, so late ACTION_FOUND broadcasts no longer
                // reach this receiver.
                bluetoothServer.unregisterReceiver();
                searchDevicesCallback.invokeAndKeepAlive(json);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                JSONObject json = new JSONObject();
                json.put("code", "1");
                json.put("msg", "开始搜索");
                searchDevicesCallback.invokeAndKeepAlive(json);
            }
        }
    };

    /**
     * Throttle flag used only by writeCPCL, so CPCL jobs do not block ESC, TSC or PDF calls, or
     * the other way round.
     */
    private boolean iscpclPrint = false;

    /**
     * "cpclList" wins over "cpcl"; a single string is wrapped into a one-item list. When both are
     * missing the method returns before the throttle is armed and sends no callback.
     */
    @JSMethod(uiThread = false)
    public void writeCPCL(JSONObject opt, JSCallback callback) {
        String cpcl = opt.getString("cpcl");
        JSONArray cpclList = opt.getJSONArray("cpclList");
        String charsetName = opt.getString("charsetName");
        int printerIndex = opt.getIntValue("printerIndex");
        if (TextUtils.isEmpty(cpcl) && cpclList == null) return;
        if (cpclList == null && !TextUtils.isEmpty(cpcl)) {
            cpclList = new JSONArray();
            cpclList.add(cpcl);
        }
        JSONArray finalCpclList = cpclList;
        if (iscpclPrint) {
            return;
        }
        iscpclPrint = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                iscpclPrint = false;
            }
        }, 500);
        // Code 3 tells the page its data was accepted before any work is queued. Results follow on
        // the same callback.
        JSONObject json2 = new JSONObject();
        json2.put("code", 3);
        json2.put("msg", "打印数据提交中..");
        callback.invokeAndKeepAlive(json2);

        ThreadPool.getInstantiation().addTask(new Runnable() {
            public void run() {
                PortManager portManager = null;
                JSONObject printerObj = new JSONObject();
                // Only an index inside the list whose entry holds a port object can be printed;
                // every other case ends in the code 2 reply below.
                if (listDevice.size() > 0 && printerIndex < listDevice.size()) {
                    printerObj = listDevice.getJSONObject(printerIndex);
                    if (printerObj.get("portManager") instanceof PortManager) {
                        portManager = (PortManager) printerObj.get("portManager");
                    }
                }
                if (portManager == null) {
                    JSONObject json = new JSONObject();
                    json.put("code", 2);
                    json.put("msg", "打印机已断开,请检查打印机是否断开了");
                    callback.invokeAndKeepAlive(json);
                    return;
                } else if (printerObj.getString("type").equals("bluetooth")) {
                    if (!portManager.getConnectStatus()) {
                        JSONObject json = new JSONObject();
                        json.put("code", 2);
                        json.put("msg", "打印机已断开,请检查打印机是否断开了,尝试重新连接打印试下");
                        callback.invokeAndKeepAlive(json);
                        return;
                    }
                } else if (printerObj.getIntValue("state") == 1) {
                    JSONObject json = new JSONObject();
                    json.put("code", 2);
                    json.put("msg", "打印机已断开,请检查打印机是否断开了,尝试重新连接打印试下");
                    callback.invokeAndKeepAlive(json);
                    return;
                }

                // Each string is converted with the given charsetName and sent as its own write,
                // and each write reports code 0 or -1. A failed write does not stop the strings
                // after it.
                for (int i = 0; i < finalCpclList.size(); i++) {
                    Vector<Byte> datas = CPCLPrint.writeCPCL(finalCpclList.getString(i), charsetName);
                    // When conversion returns null, the remaining strings are dropped without a
                    // callback.
                    if (datas == null) {
                        return;
                    }
                    JSONObject json = new JSONObject();
                    try {
                        boolean isSuccess = portManager.writeDataImmediately(datas);
                        if (isSuccess) {
                            json.put("code", 0);
                            json.put("msg", "打印成功");
                            callback.invokeAndKeepAlive(json);
                        } else {
                            json.put("code", -1);
                            json.put("msg", "打印机无应响,或应响超时检查打印机是否开盖/卡纸、无纸,断开的情况");
                            callback.invokeAndKeepAlive(json);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        json.put("code", -1);
                        json.put("msg", "打印机无应响,或应响超时检查打印机是否开盖/卡纸、无纸,断开的情况");
                        callback.invokeAndKeepAlive(json);
                    }
                }
            }
        });
    }

    /**
     * Throttle flag used only by writeTSC, and it works the same way as iscpclPrint.
     */
    private boolean istscPrint = false;

    /**
     * Mirrors writeCPCL: "tscList" wins over "tsc", the data is converted per string with
     * charsetName, and each write reports its own result.
     */
    @JSMethod(uiThread = false)
    public void writeTSC(JSONObject opt, JSCallback callback) {
        String tsc = opt.getString("tsc");
        String charsetName = opt.getString("charsetName");
        int printerIndex = opt.getIntValue("printerIndex");
        JSONArray tscList = opt.getJSONArray("tscList");
        if (TextUtils.isEmpty(tsc) && tscList == null) return;
        if (tscList == null && !TextUtils.isEmpty(tsc)) {
            tscList = new JSONArray();
            tscList.add(tsc);
        }
        JSONArray finalTscList = tscList;
        if (istscPrint) {
            return;
        }
        istscPrint = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                istscPrint = false;
            }
        }, 500);
        JSONObject json2 = new JSONObject();
        json2.put("code", 3);
        json2.put("msg", "打印数据提交中..");
        callback.invokeAndKeepAlive(json2);

        ThreadPool.getInstantiation().addTask(new Runnable() {
            public void run() {
                PortManager portManager = null;
                JSONObject printerObj = new JSONObject();
                if (listDevice.size() > 0 && printerIndex < listDevice.size()) {
                    printerObj = listDevice.getJSONObject(printerIndex);
                    if (printerObj.get("portManager") instanceof PortManager) {
                        portManager = (PortManager) printerObj.get("portManager");
                    }
                }
                if (portManager == null) {
                    JSONObject json = new JSONObject();
                    json.put("code", 2);
                    json.put("msg", "打印机已断开,请检查打印机是否断开了,尝试重新连接打印试下");
                    callback.invokeAndKeepAlive(json);
                    return;
                } else if (printerObj.getString("type").equals("bluetooth")) {
                    if (!portManager.getConnectStatus()) {
                        JSONObject json = new JSONObject();
                        json.put("code", 2);
                        json.put("msg", "打印机已断开,请检查打印机是否断开了,尝试重新连接打印试下");
                        callback.invokeAndKeepAlive(json);
                        return;
                    }
                } else if (printerObj.getIntValue("state") == 1) {
                    JSONObject json = new JSONObject();
                    json.put("code", 2);
                    json.put("msg", "打印机已断开,请检查打印机是否断开了,尝试重新连接打印试下");
                    callback.invokeAndKeepAlive(json);
                    return;
                }

                // Each item becomes its own write, so a list of three labels yields three
                // callbacks.
                for (int i = 0; i < finalTscList.size(); i++) {
                    Vector<Byte> datas = TSCPrint.writeTSC(finalTscList.getString(i), charsetName);
                    JSONObject json = new JSONObject();
                    try {
                        boolean isSuccess = portManager.writeDataImmediately(datas);
                        if (isSuccess) {
                            json.put("code", 0);
                            json.put("msg", "打印成功");
                            callback.invokeAndKeepAlive(json);
                        } else {
                            json.put("code", -1);
                            json.put("msg", "打印机无应响,或应响超时检查打印机是否开盖/卡纸、无纸,断开的情况");
                            callback.invokeAndKeepAlive(json);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        json.put("code", -1);
                        json.put("msg", "打印机无应响,或应响超时检查打印机是否开盖/卡纸、无纸,断开的情况");
                        callback.invokeAndKeepAlive(json);
                    }
                }
            }
        });
    }

    /**
     * Renders every PDF page to a bitmap on the calling thread first. A new thread then sends each
     * page as a separate CPCL job. Rendering needs Android 5.0 or later; on older systems no page
     * is rendered and the reply is code -2.
     */
    @JSMethod(uiThread = false)
    public void writePDFToCpcl(JSONObject opt, JSCallback callback) {
        int width = opt.getIntValue("width"); //图片宽度
        String filePath = opt.getString("filePath");//文件的完整路径
        int pageHeight = opt.getIntValue("pageHeight"); //纸张高度，默认为210
        int page = opt.getIntValue("page");   //打印的份数
        String imageType = opt.getString("imageType");  //图片类型  "CG", "EG"
        int pageWidth = opt.getIntValue("pageWidth");   //页宽，大于0时才设置
        int printerIndex = opt.getIntValue("printerIndex");   //打印机序号
        JSONObject json2 = new JSONObject();
        // Shares the isprint throttle with printer and the other PDF methods, so these calls block
        // each other for 500 ms.
        if (isprint) {
            return;
        }
        isprint = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                isprint = false;
            }
        }, 500);
        json2.put("code", 3);
        json2.put("msg", "打印数据提交中..");
        callback.invokeAndKeepAlive(json2);

        List<Bitmap> byteBuffers = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            File file = new File(filePath);
            // A missing file ends the callback through invoke with code 4. Later errors use
            // invokeAndKeepAlive.
            if (!file.exists()) { //如果文件不存在
                JSONObject json = new JSONObject();
                json.put("code", 4);
                json.put("msg", "pdf文件路径不存在");
                callback.invoke(json);
                return;
            }

            // try-with-resources closes the renderer and then the file descriptor once every page
            // is rendered, including when an exception leaves the loop early.
            try (ParcelFileDescriptor parcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                 PdfRenderer pdfRenderer = new PdfRenderer(parcelFileDescriptor)) {
                int pageCount = pdfRenderer.getPageCount();
                for (int i = 0; i < pageCount; i++) {
                    PdfRenderer.Page page1 = pdfRenderer.openPage(i);
                    int height = page1.getHeight();
                    // 按页面宽高比缩放到指定宽度
                    int realHeight = (int) ((float) height / page1.getWidth() * width);
                    // The height keeps the page's aspect ratio at the requested width. A 595 by
                    // 842 page at width 576 gives (int)(842 / 595 × 576) = 815 rows. A width of 0
                    // makes createBitmap throw IllegalArgumentException, which is caught, and the
                    // empty list leads to code -2.
                    Bitmap bitmap = Bitmap.createBitmap(width, realHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    // A new ARGB_8888 bitmap starts transparent, so the white fill makes areas the
                    // page does not draw print as white.
                    canvas.drawColor(Color.WHITE);
                    canvas.drawBitmap(bitmap, 0, 0, null);
                    Rect m = new Rect(0, 0, width, realHeight);
                    // The destination rect covers the whole bitmap, so the page is scaled to fill
                    // it exactly.
                    page1.render(bitmap, m, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    byteBuffers.add(bitmap);
                    // Each page is closed before the next one opens, because PdfRenderer allows
                    // only one open page at a time.
                    page1.close();
                }
            } catch (IOException | IllegalArgumentException e) {
                // Pages rendered before the exception are kept and printed. Only a completely
                // empty result ends in code -2.
                e.printStackTrace();
            }
        }

        if (byteBuffers.size() == 0) {
            json2.put("code", -2);
            json2.put("msg", "pdf 文档出错,打印出错！");
            callback.invokeAndKeepAlive(json2);
            return;
        }


        // Zero or missing values fall back to 1 copy, a page height of 210 and type "CG". Any
        // other image type is upper-cased and, unless it equals "CG", drawn with addEGraphics;
        // "cg" still selects CG.
        final int defaultPage = 1;
        final int defaultPageHeight = 210;   //默认为210
        final String defaultImageType = "CG";
        if (page == 0) {
            page = defaultPage;
        }
        if (pageHeight == 0) {
            pageHeight = defaultPageHeight;
        }
        if (TextUtils.isEmpty(imageType)) {
            imageType = defaultImageType;
        } else {
            imageType = imageType.toUpperCase();
        }
        // Final copies so the anonymous Runnable can capture them.
        int finalPageHeight = pageHeight;
        int finalPage = page;
        String finalImageType = imageType;
        new Thread(new Runnable() {
            @Override
            public void run() {
                PortManager portManager = null;
                JSONObject printerObj = new JSONObject();
                if (listDevice.size() > 0 && printerIndex < listDevice.size()) {
                    printerObj = listDevice.getJSONObject(printerIndex);
                    if (printerObj.get("portManager") instanceof PortManager) {
                        portManager = (PortManager) printerObj.get("portManager");
                    }
                }
                if (portManager == null) {
                    JSONObject json3 = new JSONObject();
                    json3.put("code", 2);
                    json3.put("msg", "打印机已断开,请检查打印机是否断开了,尝试重新连接打印试下");
                    callback.invokeAndKeepAlive(json3);
                    return;
                } else if (printerObj.getString("type").equals("bluetooth")) {
                    if (!portManager.getConnectStatus()) {
                        JSONObject json3 = new JSONObject();
                        json3.put("code", 2);
                        json3.put("msg", "打印机已断开,请检查打印机是否断开了,尝试重新连接打印试下");
                        callback.invokeAndKeepAlive(json3);
                        return;
                    }
                } else if (printerObj.getIntValue("state") == 1) {
                    JSONObject json3 = new JSONObject();
                    json3.put("code", 2);
                    json3.put("msg", "打印机已断开,请检查打印机是否断开了,尝试重新连接打印试下");
                    callback.invokeAndKeepAlive(json3);
                    return;
                }
                // Each page is its own CPCL job: it initializes with the page height and copy
                // count, sets the page width if given, draws the bitmap at 0,0, then prints. Every
                // page reports separately, and a failed page does not stop the pages after it.
                for (Bitmap bitmap : byteBuffers) {
                    CpclCommand cpcl = new CpclCommand();
                    cpcl.addInitializePrinter(finalPageHeight, finalPage);   // 纸张高度和 设置打印份数
                    if (pageWidth > 0) {
                        cpcl.addPagewidth(pageWidth);     //设置页宽
                    }
                    if (finalImageType.equals("CG")) {
                        cpcl.addCGraphics(0, 0, width, bitmap);
                    } else {
                        cpcl.addEGraphics(0, 0, width, bitmap);
                    }
                    cpcl.addPrint(); //打印
                    Vector<Byte> datas = cpcl.getCommand();
                    try {
                        boolean isSuccess = portManager.writeDataImmediately(datas);
                        if (isSuccess) {
                            JSONObject json = new JSONObject();
                            json.put("code", 0);
                            json.put("msg", "打印数据已提交成功");
                            callback.invokeAndKeepAlive(json);
                        } else {
                            JSONObject json = new JSONObject();
                            json.put("code", -1);
                            json.put("msg", "打印机无应响,或应响超时,检查打印机是否开盖/卡纸、无纸,断开的情况");
                            callback.invokeAndKeepAlive(json);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        JSONObject json = new JSONObject();
                        json.put("code", -1);
                        json.put("msg", "打印机无应响,或应响超时,检查打印机是否开盖/卡纸、无纸,断开的情况");
                        callback.invokeAndKeepAlive(json);
                    }
                    // The bitmap is recycled after its write whether or not the write worked, so
                    // each page's memory is freed as the loop moves on.
                    bitmap.recycle();
                }
            }
        }).start();
    }

    /**
     * Both the file read and the PDF-to-ESC conversion are left to the port object's
     * writePDFToEsc. An empty path or a width of 0 returns silently, before the throttle is armed.
     */
    @JSMethod(uiThread = false)
    public void writePDFToEsc(JSONObject opt, JSCallback callback) {
        String filePath = opt.getString("filePath");//文件的完整路径
        int printerIndex = opt.getIntValue("printerIndex");   //打印机序号
        int width = opt.getIntValue("width"); //宽度
        if (TextUtils.isEmpty(filePath) || width == 0) {
            return;
        }
        String filePaths = filePath.replace("file://", "");
        JSONObject json2 = new JSONObject();
        if (isprint) {
            return;
        }
        isprint = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                isprint = false;
            }
        }, 500);
        json2.put("code", 3);
        json2.put("msg", "打印数据提交中..");
        callback.invokeAndKeepAlive(json2);

        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(filePaths);
                // The file is checked on the worker thread. The missing-file reply is posted to
                // the UI thread through the activity.
                if (!file.exists()) {
                    ((Activity) mWXSDKInstance.getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject json = new JSONObject();
                            json.put("code", 1);
                            json.put("msg", "pdf文档不存在,请检查路径是否正确!");
                            callback.invokeAndKeepAlive(json);
                        }
                    });
                    return;
                }
                JSONObject json = new JSONObject();
                try {
                    PortManager portManager = null;
                    JSONObject printerObj = new JSONObject();
                    if (listDevice.size() > 0 && printerIndex < listDevice.size()) {
                        printerObj = listDevice.getJSONObject(printerIndex);
                        if (printerObj.get("portManager") instanceof PortManager) {
                            portManager = (PortManager) printerObj.get("portManager");
                        }
                    }
                    if (portManager == null) {
                        JSONObject json2 = new JSONObject();
                        json2.put("code", 2);
                        json2.put("msg", "打印机已断开,请检查打印机是否断开了");
                        callback.invokeAndKeepAlive(json2);
                        return;
                    } else if (printerObj.getString("type").equals("bluetooth")) {
                        if (!portManager.getConnectStatus()) {
                            JSONObject json2 = new JSONObject();
                            json2.put("code", 2);
                            json2.put("msg", "打印机已断开,请检查打印机是否断开了,尝试重新连接打印试下");
                            callback.invokeAndKeepAlive(json2);
                            return;
                        }
                    } else if (printerObj.getIntValue("state") == 1) {
                        JSONObject json2 = new JSONObject();
                        json2.put("code", 2);
                        json2.put("msg", "打印机已断开,请检查打印机是否断开了,尝试重新连接打印试下");
                        callback.invokeAndKeepAlive(json2);
                        return;
                    }
                    // One call converts and sends the whole document, so success or failure is
                    // reported once, not per page.
                    boolean result = portManager.writePDFToEsc(file, width);
                    if (result) {
                        json.put("code", 0);
                        json.put("msg", "提交打印成功");
                        callback.invokeAndKeepAlive(json);
                    } else {
                        json.put("code", -1);
                        json.put("msg", "打印机无应响,或应响超时检查打印机是否开盖/卡纸、无纸,断开的情况");
                        callback.invokeAndKeepAlive(json);
                    }
                } catch (Exception e) {
                    // Any exception, including one raised while checking the printer, is reported
                    // as code -2.
                    e.printStackTrace();
                    json.put("code", -2);
                    json.put("msg", "pdf 文档出错,打印出错！");
                    callback.invokeAndKeepAlive(json);
                }
            }
        }).start();
    }

    /**
     * Same flow as writePDFToEsc, but the conversion goes to writePDFToTsc and the missing-file
     * reply is sent straight from the worker thread.
     */
    @JSMethod(uiThread = false)
    public void writePDFToTsc(JSONObject opt, JSCallback callback) {
        String filePath = opt.getString("filePath");//文件的完整路径
        int width = opt.getIntValue("width"); //宽度
        int printerIndex = opt.getIntValue("printerIndex");   //打印机序号
        if (TextUtils.isEmpty(filePath) || width == 0) {
            return;
        }
        String filePaths = filePath.replace("file://", "");
        JSONObject json2 = new JSONObject();
        if (isprint) {
            return;
        }
        isprint = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                isprint = false;
            }
        }, 500);
        json2.put("code", 3);
        json2.put("msg", "打印数据提交中..");
        callback.invokeAndKeepAlive(json2);
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject json = new JSONObject();
                File file = new File(filePaths);
                if (!file.exists()) {
                    JSONObject json2 = new JSONObject();
                    json2.put("code", 1);
                    json2.put("msg", "pdf文档不存在,请检查路径是否正确!");
                    callback.invokeAndKeepAlive(json2);
                    return;
                }
                try {
                    PortManager portManager = null;
                    JSONObject printerObj = new JSONObject();
                    if (listDevice.size() > 0 && printerIndex < listDevice.size()) {
                        printerObj = listDevice.getJSONObject(printerIndex);
                        if (printerObj.get("portManager") instanceof PortManager) {
                            portManager = (PortManager) printerObj.get("portManager");
                        }
                    }
                    if (portManager == null) {
                        JSONObject json2 = new JSONObject();
                        json2.put("code", 2);
                        json2.put("msg", "打印机已断开,请检查打印机是否断开了,尝试重新连接打印试下");
                        callback.invokeAndKeepAlive(json2);
                        return;
                    } else if (printerObj.getString("type").equals("bluetooth")) {
                        if (!portManager.getConnectStatus()) {
                            JSONObject json2 = new JSONObject();
                            json2.put("code", 2);
                            json2.put("msg", "打印机已断开,请检查打印机是否断开了,尝试重新连接打印试下");
                            callback.invokeAndKeepAlive(json2);
                            return;
                        }
                    } else if (printerObj.getIntValue("state") == 1) {
                        JSONObject json2 = new JSONObject();
                        json2.put("code", 2);
                        json2.put("msg", "打印机已断开,请检查打印机是否断开了,尝试重新连接打印试下");
                        callback.invokeAndKeepAlive(json2);
                        return;
                    }
                    // The whole document goes through one call, so the callback gets a single
                    // result for it.
                    boolean result = portManager.writePDFToTsc(file, width);
                    if (result) {
                        json.put("code", 0);
                        json.put("msg", "提交打印成功");
                        callback.invokeAndKeepAlive(json);
                    } else {
                        json.put("code", -1);
                        json.put("msg", "打印机无应响,或应响超时检查打印机是否开盖/卡纸、无纸,断开的情况");
                        callback.invokeAndKeepAlive(json);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    json.put("code", -2);
                    json.put("msg", "pdf 文档出错,打印出错！");
                    callback.invokeAndKeepAlive(json);
                }
            }
        }).start();
    }

    /**
     * Acts on the actions that setConfig registers. ACTION_ACL_CONNECTED is registered too but
     * falls to the default branch and changes nothing. State changes made here are not saved to
     * preferences.
     */
    public class BleListenerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Stays "" when the intent carries no device, which decides which branch below the
                // adapter-off case takes.
                String address = "";
                if (device != null && !TextUtils.isEmpty(device.getAddress())) {
                    address = device.getAddress();
                }
                switch (action) {
                    case BluetoothAdapter.ACTION_STATE_CHANGED:
                        int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                        // Only STATE_OFF is handled; the other adapter states leave the list
                        // unchanged.
                        if (blueState == BluetoothAdapter.STATE_OFF) { //蓝牙关闭
                            if (listDevice.size() > 0) {
                                for (int i = 0; i < listDevice.size(); i++) {
                                    JSONObject object = listDevice.getJSONObject(i);
                                    // With a device address, only Bluetooth entries with that
                                    // address are closed. Without one, the else branch closes
                                    // every entry of every type.
                                    if (!TextUtils.isEmpty(address)) {
                                        if (object.getString("type").equals("bluetooth") && object.getString("address").equals(address)) {
                                            if (object.get("portManager") instanceof PortManager) {
                                                PortManager portManager = (PortManager) object.get("portManager");
                                                portManager.closePort();
                                            }
                                            object.put("state", 1);
                                            object.put("stateMSg", "已断开");
                                        }
                                    } else {
                                        if (object.get("portManager") instanceof PortManager) {
                                            PortManager portManager = (PortManager) object.get("portManager");
                                            portManager.closePort();
                                        }
                                        object.put("state", 1);
                                        object.put("stateMSg", "已断开");
                                    }
                                }
                            }
                        }

                        break;
                    // A dropped link closes and marks only the Bluetooth entries whose address
                    // matches the device in the broadcast.
                    case BluetoothDevice.ACTION_ACL_DISCONNECTED: //蓝牙连接断开
                        if (listDevice.size() > 0) {
                            for (int i = 0; i < listDevice.size(); i++) {
                                JSONObject object = listDevice.getJSONObject(i);
                                if (object.getString("type").equals("bluetooth") && object.getString("address").equals(address)) {
                                    if (object.get("portManager") instanceof PortManager) {
                                        PortManager portManager = (PortManager) object.get("portManager");
                                        portManager.closePort();
                                    }
                                    object.put("state", 1);
                                    object.put("stateMSg", "已断开");
                                }
                            }
                        }
                        break;
                    case "IPConnect":   //网络打印机断开
                        if (listDevice.size() > 0) {
                            for (int i = 0; i < listDevice.size(); i++) {
                                JSONObject object = listDevice.getJSONObject(i);
                                if (object.getString("type").equals("ip")) {
                                    // The "printId" extra, with every "/" removed, must equal the
                                    // ip followed by the port used at connect time. Only then does
                                    // its MD5 match the printId stored for that entry.
                                    String id = intent.getStringExtra("printId");
                                    id = id.replace("/", "");
                                    String printId = getMD5String(id);
                                    if (object.getString("printId").equals(printId)) {
                                        if (object.get("portManager") instanceof PortManager) {
                                            PortManager portManager = (PortManager) object.get("portManager");
                                            portManager.closePort();
                                        }
                                        object.put("state", 1);
                                        object.put("stateMSg", "已断开");
                                    }
                                }
                            }
                        }
                        break;
                    default:
                        break;

                }
            }
        }
    }

    /**
     * Registers the listener once, for the adapter state, link-lost, link-up and "IPConnect"
     * actions. Later Bluetooth and network connects reuse it until onActivityDestroy removes it.
     */
    private void setConfig() {
        if (bleListenerReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction("IPConnect");
            bleListenerReceiver = new BleListenerReceiver();
            mWXSDKInstance.getContext().registerReceiver(bleListenerReceiver, filter);
        }
    }

    /**
     * Registered by the first USB connect. It listens for the permission answer, for device
     * detach, and for USB state changes that it ignores.
     */
    public class usbReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.android.example.USB_PERMISSION".equals(action)) {
                synchronized (this) {
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    boolean permission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    //user chose YES in the popup asking to grant permission for this usb device
                    if (permission && usbDevice != null) {
                        // A granted permission runs the latest saved connect request again. A
                        // denied request does nothing, so that connect's callback gets no reply.
                        connectDevice(printerJson, connectCallback);
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) { //USB失去连接，如拔出
                // On detach, the device name is hashed the same way connectDevice hashed the USB
                // address, and only the usb entry with that printId is closed and marked 1.
                if (listDevice.size() > 0) {
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    for (int i = 0; i < listDevice.size(); i++) {
                        JSONObject object = listDevice.getJSONObject(i);
                        if (object.getString("type").equals("usb") && usbDevice != null) {
                            String deviceName = usbDevice.getDeviceName();
                            String printId = getMD5String(deviceName);
                            if (object.getString("printId").equals(printId)) {
                                if (object.get("portManager") instanceof PortManager) {
                                    PortManager portManager = (PortManager) object.get("portManager");
                                    portManager.closePort();
                                }
                                object.put("state", 1);
                                object.put("stateMSg", "已断开");

                                // Unlike the Bluetooth and network paths, a USB detach saves the
                                // list, so the disconnected state is stored.
                                JSONArray jsonItems = new JSONArray();
                                for (int j = 0; j < listDevice.size(); j++) {
                                    JSONObject item = listDevice.getJSONObject(j);
                                    Iterator it = item.keySet().iterator();
                                    JSONObject json = new JSONObject();
                                    while (it.hasNext()) {
                                        String key = it.next().toString();
                                        if (!key.equals("portManager")) {
                                            json.put(key, item.get(key));
                                        }
                                    }
                                    jsonItems.add(json);
                                }
                                SharedPreferencesUtil.getInstantiation(mWXSDKInstance.getContext()).putString(jsonItems.toJSONString(), "ListConnect");
                            }
                        }
                    }
                }
            } else if ("android.hardware.usb.action.USB_STATE".equals(action)) {
                //USB 连接状态变化，不处理
            }
        }
    }

    /**
     * Saves the options and callback so onActivityResume, the Bluetooth enable result and the
     * permission result can run this again. The location handling matches searchDevices, with
     * showType 1.
     */
    @JSMethod(uiThread = false)
    public void openBluetoothSelect(JSONObject opt, JSCallback callback) {
        BluetoothOpt = opt;
        bluetoothCallback = callback;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!CodeUtils.isLocationEnabled(mWXSDKInstance.getContext())) {
                if (!locationShow) {
                    issettings = false;
                    CustomAlertDialog.showLocationDialog(mWXSDKInstance.getContext(), new CustomAlertDialog.BackClick() {
                        @Override
                        public void onSettingsClick() {
                            issettings = true;
                            showType = 1;
                        }
                    });
                    return;
                } else {
                    JSONObject jsb = new JSONObject();
                    jsb.put("code", "-101");
                    jsb.put("msg", "位置开关,已关闭，需要提示用户开启位置服务才能搜索到蓝牙设备");
                    callback.invokeAndKeepAlive(jsb);
                }
            }
            // REQUEST_PE links a later permission grant back to this method in
            // onRequestPermissionsResult.
            if (checkPermissions(REQUEST_PE)) {
                openBle(opt, callback);
            }
        } else {
            openBle(opt, callback);
        }
    }

    @JSMethod(uiThread = false)
    public void openLocationSettings() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        mWXSDKInstance.getContext().startActivity(intent);
    }

    /**
     * issettings is set only when the user taps settings in the location dialog. It is cleared
     * before anything runs again, so each return from settings restarts at most one call, and only
     * if location is now on.
     */
    @Override
    public void onActivityResume() {
        super.onActivityResume();
        if (issettings) {
            issettings = false;
            if (CodeUtils.isLocationEnabled(mWXSDKInstance.getContext())) {
                if (showType == 1) {
                    openBluetoothSelect(BluetoothOpt, bluetoothCallback);
                } else if (showType == 0) {
                    searchDevices(searchDevicesCallback);
                }
            }
        }
    }

    /**
     * Opens the device picker only when Bluetooth is on. Otherwise it asks to turn Bluetooth on
     * under REQUEST_ENABLE_BT, and onActivityResult then runs openBluetoothSelect again.
     */
    private void openBle(JSONObject opt, JSCallback callback) {
        String setBackgroundColor = opt.getString("setBackgroundColor");
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            //未开启则提示打开
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent, REQUEST_ENABLE_BT);
            return;
        }

        if (bluetoothAdapter.isEnabled()) {
            // The picked device comes back in onActivityResult under REQUEST_ENABLE_BCODE, as
            // "address" and "deviceName" extras.
            Intent intent = new Intent(mWXSDKInstance.getContext(), BluetoothDeviceList.class);
            intent.putExtra("setBackgroundColor", setBackgroundColor);
            ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent, REQUEST_ENABLE_BCODE);
        }
    }

    /**
     * On Android 9 and later, a missing fine-location permission triggers a request for both
     * location permissions under REQUEST_PE and returns false.
     */
    private boolean checkpermission() {
        //判断系统是否为Android 9及以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && ContextCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            //动态获取定位权限
            ActivityCompat.requestPermissions((Activity) mWXSDKInstance.getContext(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PE);
            return false;
        } else {
            return true;
        }
    }

    /**
     * The picker answers under USB_REQUEST_CODE. onActivityResult forwards its extras whenever
     * data is present, whatever the result code.
     */
    @JSMethod(uiThread = false)
    public void openUsbSelect(JSONObject opt, JSCallback callback) {
        UsbOpt = opt;
        UsbCallback = callback;
        String setBackgroundColor = opt.getString("setBackgroundColor");
        Intent intent = new Intent(mWXSDKInstance.getContext(), UsbDeviceList.class);
        intent.putExtra("setBackgroundColor", setBackgroundColor);
        ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent, USB_REQUEST_CODE);
    }

    /**
     * The dialog reports through mHandler, so the callback fires only once the user confirms an
     * address.
     */
    @JSMethod(uiThread = false)
    public void openIpSelect(JSCallback callback) {
        IpCallback = callback;
        new WifiParameterConfigDialog((Activity) mWXSDKInstance.getContext(), mHandler).show();
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 9 carries "Ip" and "Port" as strings, and they are passed on as strings. The
            // page must convert the port before using it in connectPrinter.
            if (msg.what == 9) {
                String ip = msg.getData().getString("Ip");
                String port = msg.getData().getString("Port");
                if (IpCallback != null) {
                    JSONObject json = new JSONObject();
                    json.put("ip", ip);
                    json.put("port", port);
                    IpCallback.invoke(json);
                }
            }
        }
    };
    /**
     * Static so LableEditReceiver can build the same action names that openLableEdit registered.
     */
    private static String packageName = "";

    /**
     * Succeeds when coarse location is granted together with BLUETOOTH_SCAN on Android 12 and
     * later, or the BLUETOOTH permission before that. Otherwise it asks for the whole
     * PERMISSIONS_LOCATION set under the given code, which onRequestPermissionsResult uses to
     * choose what runs next.
     */
    private boolean checkPermissions(int requestPe) {
        int l = ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.BLUETOOTH);
        int s = ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
        // Before Android 12 there is no scan permission, so the legacy BLUETOOTH permission stands
        // in for it.
        int s2 = l;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            s2 = ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.BLUETOOTH_SCAN);
        }
        Log.e("openBluetoothSelect", "===s===permission2==" + s2);
        if (s2 == PackageManager.PERMISSION_GRANTED && s == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            ActivityCompat.requestPermissions((Activity) mWXSDKInstance.getContext(), PERMISSIONS_LOCATION, requestPe);
            return false;
        }
    }

    /**
     * Registers the result receiver once, not exported, with action names that end in this app's
     * package name. It then opens the label editor with the size and template.
     */
    @JSMethod(uiThread = false)
    public void openLableEdit(JSONObject opt, JSCallback callback) {
        lableEditcallback = callback;
        //注册广播
        packageName = mWXSDKInstance.getContext().getPackageName();
        int width = opt.getIntValue("width");
        int height = opt.getIntValue("height");
        JSONArray templateData = opt.getJSONArray("templateData");
        // A missing template is sent as an empty JSON array, not null.
        if (templateData == null) {
            templateData = new JSONArray();
        }
        if (lableEditReceiver == null) {
            lableEditReceiver = new LableEditReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("LableEdit-" + packageName);
            filter.addAction("LableEditEed-" + packageName);
            ContextCompat.registerReceiver(mWXSDKInstance.getContext(), lableEditReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        Intent intent1 = new Intent(mWXSDKInstance.getContext(), CustomizeActivity.class);
        intent1.putExtra("width", width);
        intent1.putExtra("height", height);
        intent1.putExtra("templateData", templateData.toJSONString());
        mWXSDKInstance.getContext().startActivity(intent1);
    }

    /**
     * Sends each returned activity result to its request code. The same dispatch covers the
     * Bluetooth picker, the enable prompt started from the picker, the USB picker and the enable
     * prompt started from a connect.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a null intent never reaches this branch, so bluetoothCallback is
        // left unanswered.
        if (requestCode == REQUEST_ENABLE_BCODE && resultCode == Activity.RESULT_OK) {
            String address = data.getStringExtra("address");
            String deviceName = data.getStringExtra("deviceName");
            if (bluetoothCallback != null) {
                JSONObject json = new JSONObject();
                json.put("address", address);
                json.put("deviceName", deviceName);
                bluetoothCallback.invoke(json);
            }
        } else if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            openBluetoothSelect(BluetoothOpt, bluetoothCallback);
        } else if (requestCode == USB_REQUEST_CODE && data != null) {
            // The extras are used as they stand: "usb_name" is returned as address and
            // "usb_address" as deviceName.
            String address = data.getStringExtra("usb_name");
            String deviceName = data.getStringExtra("usb_address");
            if (UsbCallback != null) {
                JSONObject json = new JSONObject();
                json.put("address", address);
                json.put("deviceName", deviceName);
                UsbCallback.invoke(json);
            }
        } else if (requestCode == (REQUEST_ENABLE_BT + 10000) && resultCode == Activity.RESULT_OK) {
            // 20023 marks an enable prompt started by connectDevice, as opposed to one started by
            // the picker. A success here repeats the saved connect.
            connectDevice(printerJson, connectCallback);
        }
    }

    /**
     * Request codes for the picker flows. REQUEST_PE is used both for permission requests and,
     * through onRequestPermissionsResult, to start openBluetoothSelect again.
     */
    private final int REQUEST_ENABLE_BT = 10023;
    private final int REQUEST_PE = 10024;
    private final int REQUEST_ENABLE_BCODE = 10025;
    /**
     * Set by the location dialog's settings button and read once in onActivityResume.
     */
    private boolean issettings = false;

    private final int USB_REQUEST_CODE = 10026;
    //要申请的权限
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_PRIVILEGED,
            Manifest.permission.BLUETOOTH_ADVERTISE
    };

    /**
     * Requested as one set by checkPermissions, whichever request code is used.
     */
    private static String[] PERMISSIONS_LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_PRIVILEGED,
            Manifest.permission.BLUETOOTH_ADVERTISE
    };

    /**
     * Unregisters both receivers and sets them to null, so the next connect registers them again.
     * Ports and the static list are left as they are.
     */
    @Override
    public void onActivityDestroy() {
        if (usbreceiver != null) {
            mWXSDKInstance.getContext().unregisterReceiver(usbreceiver);
            usbreceiver = null;
        }
        if (bleListenerReceiver != null) {
            mWXSDKInstance.getContext().unregisterReceiver(bleListenerReceiver);
            bleListenerReceiver = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Rechecks the same permissions as checkPermissions instead of reading grantResults, then
        // runs the call that matches the code. A denial does nothing.
        if (requestCode == 1001 || requestCode == 1003 || requestCode == 1004 || requestCode == REQUEST_PE) {
            int l = ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.BLUETOOTH);
            int s = ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
            int s2 = l;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                s2 = ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.BLUETOOTH_SCAN);
            }
            if (s2 == PackageManager.PERMISSION_GRANTED && s == PackageManager.PERMISSION_GRANTED) {
                if (requestCode == 1003) {
                    getDev();
                } else if (requestCode == 1004) {
                    searchDev();
                } else if (requestCode == 1001) {
                    connectDevice(printerJson, connectCallback);
                } else if (requestCode == REQUEST_PE) {
                    openBluetoothSelect(BluetoothOpt, bluetoothCallback);
                }
            }
        }
    }

    /**
     * Receives results from the label editor for as long as it stays open, then unregisters itself
     * when the end action arrives.
     */
    public class LableEditReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (("LableEdit-" + packageName).equals(action)) {
                String data = intent.getStringExtra("data");
                if (!TextUtils.isEmpty(data) && lableEditcallback != null) {
                    // invokeAndKeepAlive lets each save in the editor reach the page, not just the
                    // first one.
                    Object json = JSONObject.parse(data);
                    lableEditcallback.invokeAndKeepAlive(json);
                }
            } else if (("LableEditEed-" + packageName).equals(action)) {
                // Unregisters and sets the field to null, so the next openLableEdit registers a
                // new receiver.
                if (lableEditReceiver != null) {
                    mWXSDKInstance.getContext().unregisterReceiver(lableEditReceiver);
                    lableEditReceiver = null;
                }
            }
        }
    }
}
