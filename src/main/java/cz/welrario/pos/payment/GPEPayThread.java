/*
 * Runs one exchange with a payment terminal over a raw TCP socket on its own thread, using the
 * address stored in shared preferences. run sends msg, then reads the reply character by character
 * until an ETX-terminated part passes the A5A5 check. It then sends confirm on the same socket and
 * reports that part to success; an early end of stream or any exception goes to failure. msg,
 * confirm and the listener must be set before start().
 */
package cz.welrario.pos.payment;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;

public class GPEPayThread extends Thread {
    protected String server_ip;
    protected int server_port;
    protected SharedPreferences preferences;
    protected String msg;
    protected String confirm;

    /**
     * Character with code 3, used as the end-of-message marker when splitting replies.
     */
    public static final String EXT =Character.toString((char)3);

    protected GPEPayThread.GPEPayInterface onEventListner;

    /**
     * @param onEventListner called when payment failed or success
     */
    public void setOnEventListner(GPEPayThread.GPEPayInterface onEventListner) {
        this.onEventListner = onEventListner;
    }

    public GPEPayThread(Context context){
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        server_ip = preferences.getString("pref_payment_terminal_ip", "");
        server_port = preferences.getInt("pref_payment_terminal_port", 0);
    }

    public void setMsg(String msg){
        this.msg = msg;
    }

    public void setConfirm(String msg){
        this.confirm = msg;
    }

    @Override
    public void run(){
        try {
            Socket clientSocket = new Socket(server_ip, server_port);
            OutputStream outToServer = clientSocket.getOutputStream();

            OutputStreamWriter osw = new OutputStreamWriter(outToServer);
            // A null msg throws here, and the exception message is reported through failure.
            osw.write(msg);
            osw.flush();

            InputStream inFromServer = clientSocket.getInputStream();
            // Replies are decoded as ISO-8859-2, while the writer above uses the platform default
            // charset.
            InputStreamReader isr = new InputStreamReader(inFromServer, "ISO-8859-2");
            StringBuffer data = new StringBuffer();
            long millis = System.currentTimeMillis();
            // Holds the accepted reply part, which is passed to success.
            String cislo = "";

            reading:
            while (true) {
                // Blocks until the terminal sends a character or closes the connection.
                int read = isr.read();
                if (read == -1) {
                    clientSocket.close();
                    onEventListner.failure("Connection closed before a reply was received");
                    return;
                }
                data.append((char) read);
                System.out.println("echo: " + data);

                // messages end with ETX; a part whose last four characters contain A5A5 is skipped
                if(data.toString().endsWith(EXT)){
                    // split drops the trailing empty string after the final ETX, so each element
                    // is one message body.
                    String[] parts = data.toString().split(EXT);

                    for (int i=0; i<parts.length; i++) {
                        System.out.println(parts[i]);
                        // Parts of four characters or fewer are skipped without clearing the
                        // buffer.
                        if (parts[i].length() > 4) {
                            String part = parts[i].substring(parts[i].length() - 4);
                            System.out.println(part);
                            if (!part.contains("A5A5")) {
                                cislo = parts[i];
                                break reading;
                            }
                            // Example: a buffer holding XXXXA5A5 plus ETX has A5A5 as its last
                            // four characters, so the buffer is emptied and reading continues with
                            // only new data.
                            data = new StringBuffer();
                        }
                    }
                }
            }

            // Confirm is written on the same connection, and only after a part has been accepted.
            osw.write(confirm);
            osw.flush();
            clientSocket.close();

            // If the stream ends before a usable part arrives, failure is reported instead and
            // this point is not reached.
            onEventListner.success(cislo);
        } catch (Exception e) {
            System.out.println(e);
            onEventListner.failure(e.getMessage());
        }
    }

    public interface GPEPayInterface {
        void success(String response);
        void failure(String msg);
    }
}
