/*
 * Stand-in for the nexo payment service that payment/NexoPay calls through api/PaymentAPI
 * (POST /index.html, a SaleToPOIRequest with a PaymentRequest, Basic auth): it answers with a
 * SaleToPOIResponse whose PaymentResponse holds the Response (Result Success or Failure), the
 * sale's transaction id, the terminal's own transaction id (POIData.POITransactionID) and the card
 * data. A request without Basic auth gets HTTP 401.
 *
 * Rule: a RequestedAmount above 100.00 is declined (Result Failure, AdditionalResponse
 * "Declined"); every other Normal or Refund payment succeeds.
 *
 * Start: java -cp <classes>:<gson jar> standin.terminal.NexoTerminal [port] (default 7500, the
 * app's own), or run the app with -Dwelrario.payment.url=http://127.0.0.1:<port> . Tests:
 * new NexoTerminal(0).start(), getUrl(), stop().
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

public class NexoTerminal {
    public static final double LIMIT = 100.0;

    private final HttpServer server;
    private int sequence = 0;

    public NexoTerminal(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/index.html", this::handle);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public NexoTerminal start() {
        server.start();
        return this;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
            return;
        }
        JsonObject request = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("SaleToPOIRequest");
        JsonObject paymentRequest = request.getAsJsonObject("PaymentRequest");
        double amount = paymentRequest.getAsJsonObject("PaymentTransaction").getAsJsonObject("AmountsReq").get("RequestedAmount").getAsDouble();

        JsonObject result = new JsonObject();
        JsonObject payment = new JsonObject();
        if (Math.abs(amount) > LIMIT) {
            result.addProperty("Result", "Failure");
            result.addProperty("ErrorCondition", "Refusal");
            result.addProperty("AdditionalResponse", "Declined");
        } else {
            result.addProperty("Result", "Success");
            sequence++;
            JsonObject poiTransaction = new JsonObject();
            poiTransaction.addProperty("TransactionID", "NX" + sequence);
            // Every approved payment carries the same fixed timestamp, whereas a real terminal
            // stamps each transaction with its own clock.
            poiTransaction.addProperty("TimeStamp", "2024-05-06T12:30:00+02:00");
            JsonObject poiData = new JsonObject();
            poiData.add("POITransactionID", poiTransaction);
            payment.add("POIData", poiData);

            JsonObject amounts = new JsonObject();
            amounts.addProperty("Currency", "CZK");
            amounts.addProperty("AuthorizedAmount", amount);
            JsonObject cardData = new JsonObject();
            cardData.addProperty("MaskedPan", "************4242");
            JsonObject instrument = new JsonObject();
            instrument.add("CardData", cardData);
            JsonObject tags = new JsonObject();
            tags.addProperty("Aid", "A0000000031010");
            tags.addProperty("Brand", "VISA");
            // The authorization code is worked out from the counter (sequence 3 gives 000021), and
            // the card, brand and AID are fixed. A real terminal reports the issuer's code and the
            // presented card's data.
            tags.addProperty("AuthorizationCode", String.format("%06d", sequence * 7));
            tags.addProperty("SequenceNumber", String.valueOf(sequence));
            tags.addProperty("TerminalId", "NXT00001");
            tags.addProperty("CardPresentationMethod", "contactless");
            JsonObject paymentResult = new JsonObject();
            paymentResult.add("AmountsResp", amounts);
            paymentResult.add("PaymentInstrumentData", instrument);
            paymentResult.add("ProprietaryTags", tags);
            payment.add("PaymentResult", paymentResult);
        }
        payment.add("Response", result);
        payment.add("SaleData", paymentRequest.getAsJsonObject("SaleData"));

        JsonObject header = request.getAsJsonObject("MessageHeader").deepCopy();
        header.addProperty("MessageType", "Response");
        JsonObject response = new JsonObject();
        response.add("MessageHeader", header);
        response.add("PaymentResponse", payment);
        JsonObject body = new JsonObject();
        body.add("SaleToPOIResponse", response);

        Http.send(exchange, 200, "application/json", body.toString());
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        NexoTerminal terminal = new NexoTerminal(args.length > 0 ? Integer.parseInt(args[0]) : 7500).start();
        System.out.println("nexo payment service stand-in at " + terminal.getUrl());
    }
}
