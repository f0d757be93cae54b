/*
 * Runs a one-port TCP server on an Android background thread and exchanges text with whichever
 * client is currently connected. The server accepts clients one after another and decodes each
 * one's bytes as ISO-8859-2. It passes every chunk ending in CSOBPay.EXT, and each connect notice,
 * to all registered listeners, with the flag true for messages and false for notices. Socket,
 * streams and listeners live in static fields shared by the reader thread and the static methods.
 * getInstance must run before addListener, and a client must connect before writeToSocket can
 * send.
 */
package cz.welrario.pos.tcp.server;

import android.os.AsyncTask;
import android.os.Handler;

import cz.welrario.pos.payment.CSOBPay;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class TCPCommunicator  {

    private static TCPCommunicator uniqInstance;
    private static int serverPort;
    private static List<OnTCPMessageRecievedListener> allListeners;
    /**
     * The no-argument Handler binds to the Looper of the thread that first loads this class, and
     * delayed write retries run on that thread.
     */
    private static Handler handler = new Handler();
    /**
     * Counts consecutive writes that found no output stream; a successful write resets it to 0.
     */
    public static int attent = 0;
    Semaphore semaphore = new Semaphore(0);
    static Socket socket = null;
    static InputStream inputStream = null;
    static OutputStream outputStream = null;
    static ServerSocket serverSocket = null;
    static Boolean running = true;


    public enum TCPWriterErrors{
        UnknownHostException,IOException, otherProblem, OK
    }

    /**
     * The listener list is only created here, so addListener and clearListener need getInstance to
     * have run first.
     */
    private TCPCommunicator(){
        allListeners = new ArrayList<OnTCPMessageRecievedListener>();
    }

    public static TCPCommunicator getInstance(){
        if(uniqInstance == null){
            uniqInstance = new TCPCommunicator();
        }

        return uniqInstance;
    }

    public TCPCommunicator getUniqInstance() {
        return uniqInstance;
    }

    /**
     * Returns OK as soon as the task is queued, so a failure to bind the port is not reported
     * through this result.
     */
    public TCPWriterErrors init(int port){
        setServerPort(port);
        InitTCPServerTask initTCPServerTask = new InitTCPServerTask();
        initTCPServerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return TCPWriterErrors.OK;
    }

    public class InitTCPServerTask extends AsyncTask<Void, Void, Void> {
        public InitTCPServerTask() {}

        @Override
        protected Void doInBackground(Void... params) {
            SentryLogcatAdapter.e("serverTCP", "----- START SERVER\n\n");
            int connect = 1;
            semaphore.release();

            try {
                serverSocket = new ServerSocket(getServerPort());

                // Reading happens inside this loop, so a second client is not accepted until the
                // current one disconnects.
                while ((socket = serverSocket.accept()) != null) {
                    for(OnTCPMessageRecievedListener l : allListeners){
                        l.onTCPMessageRecieved("Client Connected " + socket.toString(), false);
                    }
                    SentryLogcatAdapter.e("serverTCP", "----- Connect #" + connect + "\n\n");
                    connect++;
                    // Stored statically so writeToSocket sends replies to the client being read.
                    inputStream = socket.getInputStream();
                    outputStream = socket.getOutputStream();

                    InputStreamReader isr = new InputStreamReader(socket.getInputStream(), "ISO-8859-2");
                    int value;

                    StringBuffer sb = new StringBuffer();

                    // Collect characters until a complete message terminated by CSOBPay.EXT arrives
                    try {
                    while ((value = isr.read()) != -1) {
                        sb.append((char) value);
                        // The whole buffer is checked after each character, so a listener gets a
                        // message, terminator included, as soon as its last terminator character
                        // arrives.
                        if (sb.toString().endsWith(CSOBPay.EXT)) {
                            SentryLogcatAdapter.e("serverTCP", sb.toString());
                            for (OnTCPMessageRecievedListener l : allListeners) {
                                l.onTCPMessageRecieved(sb.toString(), true);
                            }
                            // Starts a fresh buffer so the next message does not carry the
                            // previous one's text.
                            sb = new StringBuffer();
                        }
                    }
                    } catch (SocketException e) {
                        System.out.println("failed to handle con " + connect + ": " + e.getMessage());
                    }
                    System.out.println();
                    // outputStream still points at this closed stream, so writes made before the
                    // next client connects fail with IOException instead of retrying.
                    outputStream.close();
                    inputStream.close();
                    SentryLogcatAdapter.e("serverTCP", "end ");

                }
            } catch (SocketException e) {
                // closeStreams closing the server socket makes the blocked accept throw here,
                // which ends the server task.
                System.out.println("failed to handle con " + connect + ": " + e.getMessage());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            return null;
        }
    }


    /**
     * Sends a message to the connected client; if no client is connected yet,
     * retries after 1s, at most 5 times in a row.
     */
    public static TCPWriterErrors writeToSocket(final String msg){
        try {
            SentryLogcatAdapter.e("serverTCP", "write " + msg);
            // Encoded with the platform default charset, while incoming text is decoded as
            // ISO-8859-2.
            byte[] bytesOfMessage = msg.getBytes();
            outputStream.write(bytesOfMessage);
            outputStream.flush();
            attent = 0;
        } catch (NullPointerException n){
            SentryLogcatAdapter.e("serverTCP", "try again in 1s");
            attent++;

            if (attent < 5) {
                Runnable attentRunnable = new Runnable() {
                    @Override
                    public void run() {
                        writeToSocket(msg);
                    }
                };

                // The retry's own result is discarded, and this call still returns OK.
                handler.postDelayed(attentRunnable, 1000);
            }

        } catch (Exception e){
            e.printStackTrace();
            return e instanceof IOException ? TCPWriterErrors.IOException : TCPWriterErrors.otherProblem;
        }

        return TCPWriterErrors.OK;
    }

    public static void addListener(OnTCPMessageRecievedListener l){
        allListeners.add(l);
    }

    public static void clearListener(){
        allListeners.clear();
    }

    public static int getServerPort() {
        return serverPort;
    }

    public static void setServerPort(int serverPort) {
        TCPCommunicator.serverPort = serverPort;
    }

    public static void closeStreams() {
        try {
            // An exception at any step skips every later step, including setting running and
            // clearing listeners.
            socket.close();
            serverSocket.close();
            outputStream.close();
            inputStream.close();
            running = false;
            clearListener();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
