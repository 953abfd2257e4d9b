package com.quanovex.gprintnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quanovex.gprintnew.view.BluetoothDeviceList;
import com.quanovex.gprintnew.view.UsbDeviceList;
import com.taobao.weex.WXEnvironment;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GPrint2PugTest {
    private static final String BT_ADDRESS = "00:11:22:33:44:55";
    private final Application app = RuntimeEnvironment.getApplication();
    private final BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
    private final JSCallback callback = new JSCallback() {
        @Override
        public void invoke(Object data) {
            answers.add(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            answers.add(data);
        }
    };
    private Activity host;
    private GPrint2Pug module;
    private ServerSocket printer;
    private Socket printerSide;

    @Before
    public void setUp() {
        WXEnvironment.sApplication = app;
        host = Robolectric.buildActivity(Activity.class).setup().get();
        module = new GPrint2Pug();
        module.mWXSDKInstance = new WXSDKInstance(host);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        module.removeAllPrinter(callback); // the printer list is the plug-in's own, kept across pages
        answers.clear();
    }

    @After
    public void tearDown() throws Exception {
        if (printer != null) {
            printer.close();
        }
    }

    private JSONObject next() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Object answer = answers.poll(100, TimeUnit.MILLISECONDS);
            if (answer != null) {
                return (JSONObject) answer;
            }
        }
        throw new AssertionError("no answer");
    }

    private int code(JSONObject answer) {
        return answer.getIntValue("code");
    }

    private JSONObject connect(String opt) throws InterruptedException {
        module.connectPrinter(JSON.parseObject(opt), callback);
        return next();
    }

    /** Connects the network printer: a loopback listener. */
    private JSONObject connectIp() throws Exception {
        printer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        JSONObject answer = connect("{\"type\":\"ip\",\"ip\":\"127.0.0.1\",\"port\":" + printer.getLocalPort() + "}");
        printerSide = printer.accept();
        printerSide.setSoTimeout(10000);
        return answer;
    }

    private static String readUntil(InputStream in, String end) throws Exception {
        StringBuilder sb = new StringBuilder();
        while (!sb.toString().endsWith(end)) {
            int b = in.read();
            if (b < 0) {
                break;
            }
            sb.append((char) b);
        }
        return sb.toString();
    }

    private void afterGuard() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private BluetoothDevice bluetoothPrinter(String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BT_ADDRESS);
        shadowOf(device).setName(name);
        return device;
    }

    private UsbDevice usbPrinter(boolean permission) {
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        usbInterface.setEndpoints(new Parcelable[]{out});
        UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 50);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0471, 0x0055, 7, 1, 2, "Gprinter", "GP-58", "1.00",
                new UsbConfiguration[]{configuration}, "SN", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN";
                    }
                });
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    private JSONArray printers() throws InterruptedException {
        module.getPrinterList(callback);
        return next().getJSONArray("list");
    }

    private String saved() {
        return SharedPreferencesUtil.getInstantiation(app).getString("", "ListConnect");
    }

    /** The saved list once it holds that many printers: a connect answers before it saves, so the next waits for it. */
    private JSONArray saved(int printers) throws InterruptedException {
        for (int i = 0; i < 100 && (saved().isEmpty() || JSON.parseArray(saved()).size() < printers); i++) {
            Thread.sleep(50);
        }
        return JSON.parseArray(saved());
    }

    @Test
    public void connectPrinterConnectsEachKindAndSavesTheList() throws Exception {
        assertEquals(0, code(connectIp()));
        saved(1);
        bluetoothPrinter("GP-BT");
        assertEquals(0, code(connect("{\"type\":\"bluetooth\",\"address\":\"" + BT_ADDRESS + "\",\"deviceName\":\"GP-BT\"}")));
        saved(2);
        File serial = File.createTempFile("ttyS", "");
        assertEquals(0, code(connect("{\"type\":\"serialport\",\"path\":\"" + serial + "\",\"baudRate\":9600}")));
        saved(3);

        UsbDevice usb = usbPrinter(false);
        module.connectPrinter(JSON.parseObject("{\"type\":\"usb\",\"address\":\"" + usb.getDeviceName() + "\"}"), callback);
        assertNull(answers.poll(1, TimeUnit.SECONDS));
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(usb, true);
        app.sendBroadcast(new Intent("com.android.example.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, usb)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        assertEquals(0, code(next()));

        JSONArray list = saved(4);
        assertEquals(List.of("ip", "bluetooth", "serialport", "usb"), list.stream().map(o -> ((JSONObject) o).getString("type")).toList());
        assertEquals(List.of(0, 0, 0, 0), printers().stream().map(o -> ((JSONObject) o).getIntValue("state")).toList());
    }

    @Test
    public void bluetoothWithoutPermissionAsksAndConnectsOnceGranted() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        bluetoothPrinter("GP-BT");
        assertEquals(4, code(connect("{\"type\":\"bluetooth\",\"address\":\"" + BT_ADDRESS + "\"}")));
        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        assertEquals(0, code(next()));
    }

    @Test
    public void connectPrinterRefusesWrongParametersAndASecondConnectWhileConnecting() throws Exception {
        assertEquals(3, code(connect("{\"type\":\"ip\",\"port\":9100}")));
        assertEquals(3, code(connect("{\"type\":\"serialport\",\"path\":\"/dev/ttyS1\"}")));
        File fifo = new File(app.getCacheDir(), "fifo");
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        String serial = "{\"type\":\"serialport\",\"path\":\"" + fifo + "\",\"baudRate\":9600}";
        module.connectPrinter(JSON.parseObject(serial), callback); // opening a fifo waits for its reader
        Thread.sleep(500);
        assertEquals(2, code(connect(serial)));
        try (FileInputStream reader = new FileInputStream(fifo)) {
            assertEquals(0, code(next()));
        }
    }

    @Test
    public void printerSendsEscAndTscToThePrinterAndAnswersCode2WithoutOne() throws Exception {
        connectIp();
        InputStream in = printerSide.getInputStream();
        module.printer(JSON.parseObject("{\"printerIndex\":0,\"ESC\":[{\"text\":\"Total 12.50\"}]}"), callback);
        assertEquals(0, code(next()));
        assertEquals("\u001B@Total 12.50\n\u001Bd\u0003\u001DV\u0001", readUntil(in, "\u001DV\u0001"));
        afterGuard();
        module.printer(JSON.parseObject("{\"printerIndex\":0,\"TSC\":[{\"width\":40,\"height\":30,\"gap\":2,\"page\":1,\"direction\":1},"
                + "{\"addBar\":{\"x\":1,\"y\":2,\"width\":3,\"height\":4}}]}"), callback);
        assertEquals(0, code(next()));
        assertEquals("SIZE 40 mm,30 mm\r\nGAP 2 mm,0 mm\r\nDIRECTION 1\r\nCLS\r\nBAR 1,2,3,4\r\nPRINT 1\r\n", readUntil(in, "PRINT 1\r\n"));

        afterGuard();
        module.printer(JSON.parseObject("{\"printerIndex\":3,\"ESC\":[{\"text\":\"x\"}]}"), callback);
        assertEquals(2, code(next()));
        module.closePrinter(JSON.parseObject("{\"printerIndex\":0}"), callback);
        assertEquals(0, code(next()));
        afterGuard();
        module.printer(JSON.parseObject("{\"printerIndex\":0,\"ESC\":[{\"text\":\"x\"}]}"), callback);
        assertEquals(2, code(next()));
    }

    @Test
    public void writeCPCLAndWriteTSCSendOneTextOrAList() throws Exception {
        connectIp();
        InputStream in = printerSide.getInputStream();
        module.writeCPCL(JSON.parseObject("{\"cpcl\":\"! 0 200 200 240 1\\nPRINT\"}"), callback);
        assertEquals(List.of(3, 0), List.of(code(next()), code(next())));
        assertEquals("! 0 200 200 240 1\r\nPRINT\r\n", readUntil(in, "PRINT\r\n"));
        afterGuard();
        module.writeCPCL(JSON.parseObject("{\"cpclList\":[\"TEXT 1\",\"TEXT 2\"]}"), callback);
        assertEquals(List.of(3, 0, 0), List.of(code(next()), code(next()), code(next())));
        assertEquals("TEXT 1\r\nTEXT 2\r\n", readUntil(in, "TEXT 2\r\n"));
        module.writeTSC(JSON.parseObject("{\"tsc\":\"CLS\\nPRINT 1\"}"), callback);
        assertEquals(List.of(3, 0), List.of(code(next()), code(next())));
        assertEquals("CLS\r\nPRINT 1\r\n", readUntil(in, "PRINT 1\r\n"));
        afterGuard();
        module.writeTSC(JSON.parseObject("{\"tscList\":[\"CLS\",\"PRINT 2\"]}"), callback);
        assertEquals(List.of(3, 0, 0), List.of(code(next()), code(next()), code(next())));
        assertEquals("CLS\r\nPRINT 2\r\n", readUntil(in, "PRINT 2\r\n"));
    }

    @Test
    public void pdfPrintingAnswersItsCodeForAMissingFile() throws Exception {
        connectIp();
        String missing = "{\"printerIndex\":0,\"width\":384,\"filePath\":\"file:///no/such.pdf\"}";
        module.writePDFToCpcl(JSON.parseObject(missing.replace("file://", "")), callback);
        assertEquals(List.of(3, 4), List.of(code(next()), code(next())));
        afterGuard();
        module.writePDFToEsc(JSON.parseObject(missing), callback);
        assertEquals(List.of(3, 1), List.of(code(next()), code(next())));
        afterGuard();
        module.writePDFToTsc(JSON.parseObject(missing), callback);
        assertEquals(List.of(3, 1), List.of(code(next()), code(next())));
    }

    @Test
    public void thePrinterListIsKeptRestoredAndManaged() throws Exception {
        connectIp();
        saved(1);
        File serial = File.createTempFile("ttyS", "");
        connect("{\"type\":\"serialport\",\"path\":\"" + serial + "\",\"baudRate\":9600,\"remark\":\"kitchen\"}");
        String session = saved(2).toJSONString();
        module.getPrinterState(JSON.parseObject("{\"printerIndex\":1}"), callback);
        assertEquals(0, code(next()));
        module.updateRemark(JSON.parseObject("{\"printerIndex\":1,\"remark\":\"bar\"}"), callback);
        assertEquals(0, code(next()));
        assertEquals("bar", JSON.parseArray(saved()).getJSONObject(1).getString("remark"));
        module.closePrinter(JSON.parseObject("{\"printerIndex\":1}"), callback);
        next();
        module.getPrinterState(JSON.parseObject("{\"printerIndex\":1}"), callback);
        assertEquals(1, code(next()));
        module.closeAllPrinter(callback);
        assertEquals(0, code(next()));
        assertEquals(List.of(1, 1), printers().stream().map(o -> ((JSONObject) o).getIntValue("state")).toList());
        for (String call : new String[]{"closePrinter", "removePrinter", "updateRemark"}) {
            module.getClass().getMethod(call, JSONObject.class, JSCallback.class).invoke(module, JSON.parseObject("{\"printerIndex\":2}"), callback);
            assertEquals(call, 1, code(next()));
        }
        module.removePrinter(JSON.parseObject("{\"printerIndex\":0}"), callback);
        assertEquals(0, code(next()));
        assertEquals("serialport", printers().getJSONObject(0).getString("type"));
        module.removeAllPrinter(callback);
        assertEquals(0, code(next()));
        module.getPrinterList(callback);
        assertEquals(1, code(next()));

        SharedPreferencesUtil.getInstantiation(app).putString(session, "ListConnect"); // as the last session left it
        JSONArray restored = printers();
        assertEquals(List.of("ip", "serialport"), restored.stream().map(o -> ((JSONObject) o).getString("type")).toList());
        assertEquals("kitchen", restored.getJSONObject(1).getString("remark"));
        assertEquals(1, restored.getJSONObject(0).getIntValue("state"));
    }

    @Test
    public void devicesAreFoundOverUsbPairingAndBluetoothSearch() throws Exception {
        module.getUsbDeviceList(callback);
        assertEquals(1, code(next()));
        usbPrinter(true);
        module.getUsbDeviceList(callback);
        JSONObject usb = next().getJSONArray("list").getJSONObject(0);
        assertEquals(List.of("/dev/bus/usb/001/002", "GP-58", 0x0471), List.of(usb.getString("deviceName"), usb.getString("productName"), usb.getIntValue("vendorId")));

        module.pairedDevices(callback);
        assertEquals(1, code(next()));
        BluetoothDevice paired = bluetoothPrinter("GP-BT");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(paired));
        module.pairedDevices(callback);
        assertEquals(JSON.parseArray("[{\"deviceName\":\"GP-BT\",\"address\":\"" + BT_ADDRESS + "\"}]"), next().getJSONArray("list"));

        module.searchDevices(callback);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        assertEquals(1, code(next()));
        BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(found).setName("GP-NEW");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        assertEquals("GP-NEW", next().getJSONArray("list").getJSONObject(0).getString("deviceName"));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals(2, code(next()));

        module.openLocationSettings();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(host).getNextStartedActivity().getAction());
    }

    @Test
    public void searchWithLocationOffShowsTheDialogOrAnswersMinus101() throws Exception {
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        module.searchDevices(callback);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(host).getNextStartedActivity().getAction());
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        module.onActivityResume(); // back from the settings: the search starts
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        assertEquals(1, code(next()));

        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        module.setDisableDialog(true);
        module.searchDevices(callback);
        assertEquals(-101, code(next()));
    }

    @Test
    public void pickersReturnTheChosenDeviceOrAddress() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(bluetoothPrinter("GP-BT")));
        module.openBluetoothSelect(JSON.parseObject("{\"setBackgroundColor\":\"#333333\"}"), callback);
        pick(BluetoothDeviceList.class, R.id.lvBluetoothDevices);
        assertEquals(JSON.parseObject("{\"address\":\"" + BT_ADDRESS + "\",\"deviceName\":\"GP-BT\"}"), next());

        usbPrinter(true);
        module.openUsbSelect(new JSONObject(), callback);
        pick(UsbDeviceList.class, R.id.lvUsbDevices);
        assertEquals(JSON.parseObject("{\"address\":\"/dev/bus/usb/001/002\",\"deviceName\":\"GP-58\"}"), next());

        module.openIpSelect(callback);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.etIp)).setText("127.0.0.1");
        ((EditText) dialog.findViewById(R.id.etPort)).setText("9100");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(JSON.parseObject("{\"ip\":\"127.0.0.1\",\"port\":\"9100\"}"), next());
    }

    private void pick(Class<? extends Activity> picker, int listId) {
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(picker.getName(), started.intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(picker, started.intent).setup().get();
        ListView list = activity.findViewById(listId);
        list.performItemClick(list.getChildAt(0), 0, 0);
        module.onActivityResult(started.requestCode, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
    }

    @Test
    public void openLableEditOpensTheEditorAndItsTscExportReachesTheCallback() throws Exception {
        module.openLableEdit(JSON.parseObject("{\"width\":40,\"height\":30,\"templateData\":[{\"type\":\"xline\",\"x\":30,\"y\":30,\"width\":100,\"height\":4}]}"), callback);
        Intent started = shadowOf(host).getNextStartedActivity();
        ActivityController<CustomizeActivity> controller = Robolectric.buildActivity(CustomizeActivity.class, started).setup();
        CustomizeActivity editor = controller.get();
        assertEquals(1, editor.listData.size());
        editor.findViewById(R.id.exportTsc).performClick();
        JSONObject exported = next();
        assertEquals("tsc", exported.getString("type"));
        assertTrue(exported.getString("tsc").contains("BAR "));
        controller.pause().stop().destroy(); // its closing broadcast unregisters the receiver
        shadowOf(Looper.getMainLooper()).idle();
        host.sendBroadcast(new Intent("LableEdit-" + app.getPackageName()).putExtra("data", exported.toJSONString()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answers.isEmpty());
    }

    @Test
    public void droppedConnectionsMarkThatPrinterDisconnected() throws Exception {
        connectIp();
        saved(1);
        BluetoothDevice bt = bluetoothPrinter("GP-BT");
        connect("{\"type\":\"bluetooth\",\"address\":\"" + BT_ADDRESS + "\"}");
        saved(2);
        UsbDevice usb = usbPrinter(true);
        connect("{\"type\":\"usb\",\"address\":\"" + usb.getDeviceName() + "\"}");
        saved(3);

        printerSide.close(); // the network printer goes away
        for (int i = 0; i < 50 && printers().getJSONObject(0).getIntValue("state") == 0; i++) {
            Thread.sleep(100);
        }
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, bt));
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, usb));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(1, 1, 1), printers().stream().map(o -> ((JSONObject) o).getIntValue("state")).toList());
        assertEquals(1, JSON.parseArray(saved()).getJSONObject(2).getIntValue("state"));
    }

    @Test
    public void bluetoothTurnedOffMarksEveryPrinterDisconnected() throws Exception {
        bluetoothPrinter("GP-BT");
        connect("{\"type\":\"bluetooth\",\"address\":\"" + BT_ADDRESS + "\"}");
        connect("{\"type\":\"serialport\",\"path\":\"" + File.createTempFile("ttyS", "") + "\",\"baudRate\":9600}");
        assertEquals(List.of(0, 0), printers().stream().map(o -> ((JSONObject) o).getIntValue("state")).toList());
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(1, 1), printers().stream().map(o -> ((JSONObject) o).getIntValue("state")).toList());
    }
}
