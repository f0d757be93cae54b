/*
 * Callback through which TCPCommunicator reports client connections and complete received
 * messages.
 */
package cz.welrario.pos.tcp.server;

public interface OnTCPMessageRecievedListener {
    /**
     * Called when a client connects or a message is received from a client
     */
    public void onTCPMessageRecieved(String message, Boolean isData);
}
