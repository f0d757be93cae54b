/*
 * Scans the local IPv4 /24 subnet on a background thread and reports each responsive host to a
 * listener, either by an ICMP/echo reachability check or by a TCP connect to port 9100. The scan
 * takes the first three octets from the device's first non-loopback IPv4 address found by
 * getIPAddress, probes hosts 1 to 254, and sends progress, hosts and a final finishScan call
 * through NetworkUtilsInterface. printTest sends a demo receipt to a network printer at a given
 * IP.
 */
package cz.welrario.pos.utils;

import android.content.Context;

import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

import cz.welrario.pos.PrinterHelperException;
import cz.welrario.pos.PrintersHelper;
import cz.welrario.pos.connection.tcp.TcpConnection;
import cz.welrario.pos.models.Network;
import cz.welrario.pos.models.Printers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetworkUtils {

    private static final String TAG = "network";

    /**
     * Must be set before scanning, because the worker thread calls it without a null check; all
     * callbacks run on that worker thread, not the caller's.
     */
    protected NetworkUtilsInterface onEventListner;

    public void setOnEventListner(NetworkUtilsInterface mListener){
        this.onEventListner = mListener;
    }

    public void scanSubNet(){
        scan(false);
    }

    /**
     * Like scanSubNet, but reports only the hosts of the local /24 that accept a connection on the
     * raw printing port 9100 within 100 ms.
     */
    public void scanForPrinters(){
        scan(true);
    }

    /**
     * Returns at once; the probing runs on a new thread, one host at a time, with a 100 ms timeout
     * each.
     */
    private void scan(final boolean printers){

        Thread t = new Thread(new Runnable() {
            public void run() {

                ArrayList<String> hostServer = new ArrayList<>();

                String ipWithNumer = getIPAddress(true);

                // If no IPv4 address was found, this yields a single empty element, so every
                // parseInt below throws NumberFormatException: no hosts are reported, but progress
                // and finishScan still are.
                String[] ipWithNumberHome = ipWithNumer.split("\\.");

                if(1==1) {

                    for (int i = 1; i < 255; i++) {

                        // Truncated percentage, e.g. i=128 gives 50 and the last host, 254, gives
                        // 99, so 100 is never sent; finishScan marks the end.
                        onEventListner.updateProgress((int) (((double)i / 255.0) * (double) 100));


                        try {
                            // Octets above 127 wrap to negative bytes (192 becomes -64), which
                            // getByAddress reads back as unsigned.
                            byte[] byteArray = new byte[]{(byte) Integer.parseInt(ipWithNumberHome[0]), (byte) Integer.parseInt(ipWithNumberHome[1]), (byte) Integer.parseInt(ipWithNumberHome[2]), (byte) i};
                            InetAddress addressIP = InetAddress.getByAddress(byteArray);

                            //ping result
                            boolean reachable = true;
                            if (printers) {
                                // Success is signalled only by not throwing; a refused or
                                // timed-out connect raises EscPosConnectionException, skipping the
                                // report.
                                new TcpConnection(addressIP.getHostAddress(), 9100, 100).connect().disconnect();
                            } else {
                                reachable = addressIP.isReachable(100);
                            }

                            if (reachable) {

                                onEventListner.updateHosts(new Network(addressIP.getHostName(), addressIP.getHostAddress(), addressIP.getAddress(), addressIP.getCanonicalHostName()));
                            }

                        } catch (IOException e) {

                        } catch (NumberFormatException | EscPosConnectionException e2) {

                        }

                    }

                }


                onEventListner.finishScan();

            }
        });

        t.start();

    }

    public interface NetworkUtilsInterface {
        void updateProgress(int percentage);
        void updateHosts(Network hosts);
        void finishScan();
    }

    // get IP Address
    public static String getIPAddress(boolean useIPv4) {
        try {
            // Returns the first match in interface enumeration order, so on devices with several
            // interfaces the chosen address depends on that order; any exception leads to the
            // empty string.
            List<NetworkInterface> afs = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface af : afs) {
                List<InetAddress> as = Collections.list(af.getInetAddresses());
                for (InetAddress a : as) {
                    if (!a.isLoopbackAddress()) {
                        String sAddr = a.getHostAddress();
                        // Only IPv6 text forms contain a colon.
                        boolean isIPv4 = sAddr.indexOf(':') < 0 ? true : false;
                        if (useIPv4) {
                            if (isIPv4) {
                                return sAddr;
                            }

                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                // For example "fe80::1%wlan0" becomes "FE80::1".
                                return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) { } // for now eat exceptions

        return "";
    }


    /**
     * Builds a fixed test configuration (57 mm paper, 32 characters per line, CP852) whose address
     * field holds the IP, then prints the demo over TCP port 9100 with a 100 ms timeout.
     */
    public void printTest(String ip, Context mContext) throws PrinterHelperException {

        Printers lanPrinter = new Printers();
        lanPrinter.setPrinter_model("lanPrinter");
        lanPrinter.setDevtype(5);
        lanPrinter.setPrinter_type(5);
        lanPrinter.setWidth_of_paper(57);
        lanPrinter.setAmount_chars_on_line(32);
        lanPrinter.setMac_adress(ip);
        lanPrinter.setCodepage("CP852");
        lanPrinter.setClip_to(1);
        lanPrinter.setActive(true);
        lanPrinter.setPrinter_name("test");
        lanPrinter.setDevice_name("Tisk\u00e1rna k \u00fa\u010dtenk\u00e1m a denn\u00ed tr\u017eb\u011b");



        PrintersHelper printersHelper = new PrintersHelper(mContext, new TcpConnection(ip, 9100, 100), lanPrinter);

        printersHelper.printDemo();
    }
}
