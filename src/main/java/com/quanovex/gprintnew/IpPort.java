/*
 * Connects to a network printer over TCP and implements the printer library's PortManager port
 * calls on that socket. The volatile closed flag is shared between closePort and the thread that
 * start() launches. That thread blocks on reads until the connection ends, and it broadcasts
 * "IPConnect" only when the end did not come from closePort. openPort must succeed before start()
 * or writeDataImmediately, since both use the socket it creates.
 */
package com.quanovex.gprintnew;

import android.content.Context;
import android.content.Intent;

import com.gprinter.io.PortManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Vector;

/**
 * 网络打印机: a TCP connection to ip:port
 */
public class IpPort extends PortManager {
    private final Context context;
    private final String ip;
    private final int port;
    private Socket socket;
    /**
     * Volatile because closePort writes it on the caller's thread, while the listener thread reads
     * it after its read loop ends.
     */
    private volatile boolean closed;

    public IpPort(Context context, String ip, int port) {
        this.context = context;
        this.ip = ip;
        this.port = port;
    }

    @Override
    public boolean openPort() {
        try {
            socket = new Socket();
            // The connect times out after 5000 ms, and openPort returns false on timeout, refusal
            // or an unresolved host.
            socket.connect(new InetSocketAddress(ip, port), 5000);
            closed = false;
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean closePort() {
        // The flag is set before the socket closes, so the listener's read failure that the close
        // causes is seen as deliberate and sends no broadcast.
        closed = true;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
        return true;
    }

    @Override
    public boolean getConnectStatus() {
        // isConnected stays true after a socket is closed, so the closed flag is what makes this
        // false after closePort.
        return socket != null && socket.isConnected() && !closed;
    }

    @Override
    public boolean writeDataImmediately(Vector<Byte> data) throws IOException {
        return socket != null && write(socket.getOutputStream(), data);
    }

    /**
     * 连接监听: when the printer drops the connection, broadcasts "IPConnect" with printId = its address and port
     */
    public void start() {
        // Needs a socket from a successful openPort; one thread is started per call.
        new Thread(new Runnable() {
            public void run() {
                try {
                    InputStream in = socket.getInputStream();
                    // Incoming bytes are drained and discarded. The loop ends on end of stream
                    // (-1) or on an IOException.
                    while (in.read() != -1) {
                        // the printer's answers are not read
                    }
                } catch (IOException ignored) {
                }
                if (!closed) {
                    context.sendBroadcast(new Intent("IPConnect").putExtra("printId", socket.getInetAddress().toString() + port));
                }
            }
        }).start();
    }
}
