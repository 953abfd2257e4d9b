package com.gprinter.io;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.Vector;

/**
 * Replacement for the Gprinter SDK (not served): a USB printer, written through its bulk-out endpoint.
 */
public class UsbPort extends PortManager {
    private final UsbManager usbManager;
    private final UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbEndpoint endpoint;

    public UsbPort(UsbManager usbManager, UsbDevice device) {
        this.usbManager = usbManager;
        this.device = device;
    }

    @Override
    public boolean openPort() {
        connection = usbManager.openDevice(device);
        if (connection == null) {
            return false;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint candidate = usbInterface.getEndpoint(e);
                if (candidate.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && candidate.getDirection() == UsbConstants.USB_DIR_OUT
                        && connection.claimInterface(usbInterface, true)) {
                    endpoint = candidate;
                    return true;
                }
            }
        }
        closePort();
        return false;
    }

    @Override
    public boolean closePort() {
        if (connection != null) {
            connection.close();
        }
        connection = null;
        endpoint = null;
        return true;
    }

    @Override
    public boolean getConnectStatus() {
        return endpoint != null;
    }

    /** In packets of the endpoint's size; false when a packet is refused. */
    @Override
    public boolean writeDataImmediately(Vector<Byte> data) {
        if (endpoint == null) {
            return false;
        }
        byte[] bytes = toBytes(data);
        for (int offset = 0; offset < bytes.length; offset += endpoint.getMaxPacketSize()) {
            int length = Math.min(endpoint.getMaxPacketSize(), bytes.length - offset);
            if (connection.bulkTransfer(endpoint, bytes, offset, length, 3000) < 0) {
                return false;
            }
        }
        return true;
    }
}
