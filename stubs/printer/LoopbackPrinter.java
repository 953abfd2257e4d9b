package printer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for a network printer (a device): listens on a loopback port and appends all it receives to
 * a file. java -cp target/classes printer.LoopbackPrinter [port, 9100] [file, target/printed.bin]
 */
public class LoopbackPrinter {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
        String file = args.length > 1 ? args[1] : "target/printed.bin";
        // Binds only to loopback, so unlike a network printer, other hosts cannot reach it.
        try (ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress())) {
            System.out.println("printer stand-in on 127.0.0.1:" + port + ", printing to " + file);
            while (true) {
                try (Socket socket = server.accept(); InputStream in = socket.getInputStream();
                     OutputStream out = new FileOutputStream(file, true)) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        out.flush();
                    }
                }
            }
        }
    }
}
