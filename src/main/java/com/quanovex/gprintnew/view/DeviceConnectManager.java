/*
 * Creates an unopened PortManager for each printer connection type: Bluetooth by MAC address, USB,
 * TCP through IpPort, and serial. The caller must open the port itself. The stored context is used
 * only to build IpPort.
 */
package com.quanovex.gprintnew.view;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.gprinter.io.BluetoothPort;
import com.gprinter.io.PortManager;
import com.gprinter.io.SerialPort;
import com.gprinter.io.UsbPort;
import com.quanovex.gprintnew.IpPort;

/**
 * 连接管理: the port of each kind of printer, not yet opened
 */
public class DeviceConnectManager {
    private final Context context;

    public DeviceConnectManager(Context context) {
        this.context = context;
    }

    public PortManager BluetoothConnect(String address) {
        // getRemoteDevice throws IllegalArgumentException when the address is not a valid
        // Bluetooth MAC.
        return new BluetoothPort(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
    }

    public PortManager USBConnect(UsbDevice usbDevice, UsbManager usbManager) {
        return new UsbPort(usbManager, usbDevice);
    }

    /**
     * Declared as IpPort, not PortManager, so callers can call start() after opening.
     */
    public IpPort WIFIConnect(String ip, int port) {
        return new IpPort(context, ip, port);
    }

    public PortManager SerialPortConnect(String path, int baudRate) {
        return new SerialPort(path, baudRate);
    }
}
