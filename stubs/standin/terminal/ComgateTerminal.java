/*
 * Stand-in for a Comgate card payment terminal, answering the HTTP JSON calls of
 * payment/ComgatePay through api/comgate/ComgateApi: POST /payment and /refund start a
 * transaction ({request{transactionId, amount in hundredths, currencyCode}, secureString}), /status
 * reports it Finished, /result gives its outcome and card data, /confirm confirms it, /terminal
 * says the terminal is online, /closing closes the day (count and total of the day's
 * transactions, then cleared). GET / answers any other caller, such as the diagnostics ping.
 *
 * Rule: an amount above 100.00 (above 10000 hundredths, whatever its sign) is declined with
 * responseCode "Declined"; every other is "Approved".
 *
 * Start: java -cp <classes>:<gson jar> standin.terminal.ComgateTerminal [port] (default 2060),
 * then store the terminal's IP 127.0.0.1 and that port in the app (Hardware > payment terminal,
 * or the prefs pref_payment_terminal_ip / pref_payment_terminal_port). Tests:
 * new ComgateTerminal(0).start(), getPort(), getClosings(), stop().
 */
package standin.terminal;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import standin.Http;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ComgateTerminal {
    public static final long LIMIT = 10000;

    private final HttpServer server;
    private final Map<String, JsonObject> transactions = new HashMap<>();
    private int sequence = 0;
    private int dayCount = 0;
    private long dayTotal = 0;
    private int closings = 0;

    public ComgateTerminal(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public ComgateTerminal start() {
        server.start();
        return this;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JsonObject body = "POST".equals(exchange.getRequestMethod())
                ? JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject()
                : new JsonObject();
        JsonObject answer = new JsonObject();
        JsonObject transaction = body.has("transactionId") ? transactions.get(body.get("transactionId").getAsString()) : null;
        switch (path) {
            case "/payment":
            case "/refund": {
                JsonObject request = body.getAsJsonObject("request");
                long amount = Math.abs(request.get("amount").getAsLong());
                String id = "CG" + (++sequence);
                transaction = new JsonObject();
                transaction.addProperty("transactionId", id);
                transaction.addProperty("responseCode", amount > LIMIT ? "Declined" : "Approved");
                transaction.addProperty("transactionType", path.equals("/refund") ? "Refund" : "Sale");
                transaction.addProperty("responseMessage", amount > LIMIT ? "Insufficient funds" : "OK");
                transaction.addProperty("amount", amount);
                transaction.addProperty("aid", "A0000000031010");
                // The authorization code is worked out from the terminal's own counter (sequence 3
                // gives 000021), and the card, terminal and merchant data are fixed. A real
                // terminal reports the code the issuer sent and the data of the presented card.
                transaction.addProperty("authCode", String.format("%06d", sequence * 7));
                transaction.addProperty("reversal", false);
                transaction.addProperty("conto", "VISA");
                transaction.addProperty("pan", "************4242");
                transaction.addProperty("sequenceNumber", String.valueOf(sequence));
                transaction.addProperty("terminalIdIssuer", "CGT00001");
                transaction.addProperty("merchantIdIssuer", "MERCH001");
                transaction.addProperty("cardInputType", "contactless");
                // Every transaction carries the same fixed terminal time, whereas a real terminal
                // stamps each transaction with its own clock.
                transaction.addProperty("dateTimeTerminal", "2024-05-06T12:30:00+02:00");
                transactions.put(id, transaction);
                answer.addProperty("transactionId", id);
                answer.addProperty("isStarted", true);
                answer.addProperty("status", "Started");
                break;
            }
            case "/status":
                // The transaction is Finished on the first status request, whereas a real terminal
                // reports it as still running until the card has been handled.
                answer.addProperty("transactionId", transaction.get("transactionId").getAsString());
                answer.addProperty("status", "Finished");
                break;
            case "/result":
                answer = transaction;
                break;
            case "/confirm":
                answer.addProperty("transactionId", transaction.get("transactionId").getAsString());
                answer.addProperty("isConfirmed", body.get("confirm").getAsBoolean());
                if (transaction.get("responseCode").getAsString().equals("Approved") && !transaction.has("confirmed")) {
                    transaction.addProperty("confirmed", true);
                    dayCount++;
                    dayTotal += (transaction.get("transactionType").getAsString().equals("Refund") ? -1 : 1) * transaction.get("amount").getAsLong();
                }
                break;
            case "/terminal":
                answer.addProperty("isOnline", true);
                answer.addProperty("terminalId", "CGT00001");
                break;
            case "/closing":
                closings++;
                answer.addProperty("result", "OK");
                answer.addProperty("count", dayCount);
                answer.addProperty("total", dayTotal);
                dayCount = 0;
                dayTotal = 0;
                break;
            default:
                answer.addProperty("terminalId", "CGT00001");
                break;
        }
        Http.send(exchange, 200, "application/json", answer.toString());
    }

    /** How many times the day was closed. */
    public synchronized int getClosings() {
        return closings;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        ComgateTerminal terminal = new ComgateTerminal(args.length > 0 ? Integer.parseInt(args[0]) : 2060).start();
        System.out.println("Comgate terminal stand-in on 127.0.0.1:" + terminal.getPort());
    }
}
