/*
 * Stand-in for a network (LAN) ESC/POS receipt printer, the "lanPrinter" model that the app reaches
 * by raw TCP (connection.tcp.TcpConnection, normally port 9100). A small server on a loopback port:
 * it accepts connections and keeps every byte it receives, in memory (getReceived, getText) and,
 * when a file is given, appended to that file. Each connection is one print job; it prints nothing.
 *
 * Start: java -cp <classes> standin.printer.LanPrinterServer [port] [file]  (default port 9100).
 * Point the app at it by storing the printer's IP address as 127.0.0.1:<port>; the address form
 * "host:port" overrides the fixed 9100. Tests: new LanPrinterServer(0).start(), getPort(),
 * awaitJobs(n, millis), getText("CP852"), stop().
 */
package standin.printer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;

public class LanPrinterServer {
    private final ServerSocket server;
    private final File file;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private int jobs = 0;

    public LanPrinterServer(int port) throws IOException {
        this(port, null);
    }

    public LanPrinterServer(int port, File file) throws IOException {
        // Bound to the loopback address only, so just the same machine can connect, unlike a real
        // LAN printer, which listens on its network address.
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.file = file;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public LanPrinterServer start() {
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    final Socket socket = server.accept();
                    Thread reader = new Thread(() -> receive(socket), "lan-printer-job");
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "lan-printer");
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    /**
     * Reads one job until the app closes the connection.
     */
    private void receive(Socket socket) {
        ByteArrayOutputStream job = new ByteArrayOutputStream();
        try (Socket s = socket; InputStream in = s.getInputStream()) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                job.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // connection reset: keep what arrived
        }
        synchronized (this) {
            received.write(job.toByteArray(), 0, job.size());
            if (file != null) {
                try (OutputStream out = new FileOutputStream(file, true)) {
                    job.writeTo(out);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            jobs++;
            notifyAll();
        }
    }

    public synchronized byte[] getReceived() {
        return received.toByteArray();
    }

    /**
     * What was received, decoded with the printer's code page (ESC/POS commands stay in as
     * control characters).
     */
    public String getText(String charset) {
        return new String(getReceived(), Charset.forName(charset));
    }

    public synchronized int getJobs() {
        return jobs;
    }

    /**
     * Waits until at least this many jobs have been received; false on time-out.
     */
    public synchronized boolean awaitJobs(int count, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (jobs < count) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        return true;
    }

    public void stop() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
        File file = args.length > 1 ? new File(args[1]) : null;
        LanPrinterServer printer = new LanPrinterServer(port, file).start();
        System.out.println("LAN printer stand-in on 127.0.0.1:" + printer.getPort() + (file != null ? ", jobs appended to " + file : ""));
        Thread.currentThread().join();
    }
}
