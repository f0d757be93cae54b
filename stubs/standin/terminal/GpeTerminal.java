/*
 * Stand-in for a card payment terminal on raw TCP, speaking the message format that
 * payment/GPEPay defines over payment/GPEPayThread (fields split by FS, frames ended by ETX,
 * ISO-8859-2). A small server on a loopback port; each connection is one request: it reads the
 * request, sends a "busy" frame ending in A5A5, then the reply, then waits for the app's ACK.
 * It keeps the day's approved transactions until the day is closed (CLOS) and repeats its last
 * reply on LAST.
 *
 * Rule: an amount above 100.00 (B above 10000) is declined with status 051, with a slip;
 * every other SALE or RFND is approved with status 000 and a transaction id S<n>.
 *
 * Start: java -cp <classes> standin.terminal.GpeTerminal [port] (default 2050), then store the
 * terminal's IP 127.0.0.1 and that port in the app (Hardware > payment terminal, or the prefs
 * pref_payment_terminal_ip / pref_payment_terminal_port). Tests: new GpeTerminal(0).start(),
 * getPort(), getRequests(), stop().
 */
package standin.terminal;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class GpeTerminal {
    public static final long LIMIT = 10000;
    static final String FS = Character.toString((char) 28);
    static final String ETX = Character.toString((char) 3);
    static final Charset CHARSET = Charset.forName("ISO-8859-2");
    static final String TERMINAL_ID = "GPE00001";

    private final ServerSocket server;
    private final List<String> requests = new ArrayList<>();
    private int sequence = 0;
    private int dayCount = 0;
    private long dayTotal = 0;
    private String lastReply = "LAST" + TERMINAL_ID + FS + "R000";

    public GpeTerminal(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public GpeTerminal start() {
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    serve(socket);
                } catch (IOException e) {
                    // closed by stop(), or the app hung up
                }
            }
        }, "gpe-terminal");
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    private void serve(Socket socket) throws IOException {
        InputStreamReader in = new InputStreamReader(socket.getInputStream(), CHARSET);
        OutputStream out = socket.getOutputStream();
        String request = readFrame(in);
        String reply;
        synchronized (this) {
            requests.add(request);
            reply = answer(request.split(FS));
        }
        out.write(("BUSYA5A5" + ETX + reply + ETX).getBytes(CHARSET));
        out.flush();
        readFrame(in);
    }

    private static String readFrame(InputStreamReader in) throws IOException {
        StringBuilder frame = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != 3) {
            frame.append((char) c);
        }
        return frame.toString();
    }

    private String answer(String[] fields) {
        String type = fields[0];
        String header = type + TERMINAL_ID;
        if (type.equals("LAST")) {
            return lastReply;
        }
        if (type.equals("CLOS")) {
            String reply = header + FS + "R000" + FS + "tUZAVERKA DNE " + TERMINAL_ID + FS + "tTransakci: " + dayCount
                    + FS + "tCelkem: " + money(dayTotal);
            dayCount = 0;
            dayTotal = 0;
            return lastReply = reply;
        }
        long amount = 0;
        for (String field : fields) {
            if (field.startsWith("B")) {
                amount = Long.parseLong(field.substring(1));
            }
        }
        boolean refund = type.equals("RFND");
        if (amount > LIMIT) {
            return lastReply = header + FS + "R051" + FS + "B0" + FS + "tZAMITNUTO" + FS + "tCastka: " + money(amount);
        }
        sequence++;
        dayCount++;
        dayTotal += refund ? -amount : amount;
        String id = String.valueOf(sequence);
        // The A field holds an authorization code worked out from the counter (sequence 3 gives
        // 000021), and the P, J, M and E fields are fixed. A real terminal sends the issuer's code
        // and the presented card's data.
        return lastReply = header + FS + "R000" + FS + "B" + amount + FS + "S" + id + FS + "A" + String.format("%06d", sequence * 7)
                + FS + "P************4242" + FS + "JVISA" + FS + "MMERCH001" + FS + "Econtactless"
                + FS + "t" + (refund ? "VRACENI" : "PRODEJ") + FS + "tCastka: " + money(amount) + FS + "tTransakce: " + id;
    }

    private static String money(long hundredths) {
        return String.format("%d.%02d", hundredths / 100, Math.abs(hundredths % 100));
    }

    /** The requests received so far, without the ETX. */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    public void stop() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws Exception {
        GpeTerminal terminal = new GpeTerminal(args.length > 0 ? Integer.parseInt(args[0]) : 2050).start();
        System.out.println("GPE terminal stand-in on 127.0.0.1:" + terminal.getPort());
        Thread.currentThread().join();
    }
}
