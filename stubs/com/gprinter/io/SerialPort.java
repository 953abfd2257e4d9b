package com.gprinter.io;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Replacement for the Gprinter SDK (not served): a serial printer written through its device file
 * (/dev/ttyS1 ...). The line's speed stays as the device has it: setting it takes the SDK's native code.
 */
public class SerialPort extends PortManager {
    private final String path;
    private FileOutputStream out;

    /** baudRate: the speed the caller asks for, which this replacement cannot set. */
    public SerialPort(String path, int baudRate) {
        this.path = path;
    }

    @Override
    public boolean openPort() {
        try {
            out = new FileOutputStream(path);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean closePort() {
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException ignored) {
        }
        out = null;
        return true;
    }

    @Override
    public boolean getConnectStatus() {
        return out != null;
    }

    @Override
    public boolean writeDataImmediately(Vector<Byte> data) throws IOException {
        return out != null && write(out, data);
    }
}
