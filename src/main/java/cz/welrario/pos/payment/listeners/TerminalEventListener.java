package cz.welrario.pos.payment.listeners;

/**
 * Receives log lines, batch-close success and messages from the payment terminal.
 */
public interface TerminalEventListener {
    /**
     * Called when a new log line is received from the payment terminal
     * @param log Log line
     */
    void onLogReceiver(String log);
    void onSuccessCloseBatch();
    void onTerminalMessage(String message);
}
