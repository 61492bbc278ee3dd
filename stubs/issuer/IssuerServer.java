// Stand-in for the issuer's backend, which can't be had here: a plain HTTP server on the port given
// to it, answering the plugin's two calls (POST users/nfc/provision, POST users/nfc) from each
// request. Its vaults live in memory for as long as it runs.
// Run: mvn -q compile exec:java -Dexec.mainClass=issuer.IssuerServer -Dexec.args=8089
package issuer;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class IssuerServer {

    static final String ISSUER_NAME = "Banco Exemplo";
    static final String PRODUCT_AID = "A0000005551010";

    private final SecureRandom random = new SecureRandom();
    /** mtvUID -> token vault id, of every vault provisioned here. */
    private final Map<String, String> vaults = new ConcurrentHashMap<>();
    private final HttpServer server;

    /** Port 0 takes a free one; see getPort. */
    public IssuerServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/users/nfc/provision", exchange -> answer(exchange, "provision_data", "mtvProvisionRequest", "prov_response"));
        server.createContext("/users/nfc", exchange -> answer(exchange, "product_data", "mtvProductRequest", "product_response"));
    }

    public IssuerServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void answer(HttpExchange exchange, String dataKey, String envelopeKey, String answerKey) throws IOException {
        JsonObject reply;
        try {
            JsonObject request = JsonParser.parseReader(
                    new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            if (text(request, "id") == null || text(request, "token") == null) {
                reply = refusal("401", "Invalid session");
            } else {
                JsonElement message = JsonParser.parseString(String.valueOf(text(request, dataKey)));
                JsonElement body = message.isJsonObject() ? message.getAsJsonObject().get(envelopeKey) : null;
                if (body == null || !body.isJsonObject()) {
                    reply = refusal("400", "Invalid " + envelopeKey);
                } else if (answerKey.equals("prov_response")) {
                    reply = success(answerKey, "mtvProvisionResponse", provision(body.getAsJsonObject(), text(request, "token_vault_id")));
                } else {
                    JsonObject product = addProduct(body.getAsJsonObject());
                    reply = product == null ? refusal("404", "Unknown token vault")
                            : success(answerKey, "mtvProductResponse", product);
                }
            }
        } catch (RuntimeException e) {
            reply = refusal("400", "Invalid request");
        }
        byte[] bytes = new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject provision(JsonObject request, String tokenVaultId) {
        String mtvUID = UUID.randomUUID().toString();
        vaults.put(mtvUID, String.valueOf(tokenVaultId));
        JsonObject answer = new JsonObject();
        answer.addProperty("instance", mtvUID);
        answer.addProperty("otpKey", randomBase64(20));
        answer.addProperty("allowedDrift", 30000);
        answer.addProperty("timestamp", System.currentTimeMillis());
        answer.addProperty("version", text(request, "version"));
        return answer;
    }

    private JsonObject addProduct(JsonObject request) {
        String mtvUID = text(request, "mtvUID");
        if (mtvUID == null || !vaults.containsKey(mtvUID)) {
            return null;
        }
        JsonObject virtualProduct = new JsonObject();
        virtualProduct.addProperty("vProductPAN", Long.parseLong(newPan()));
        virtualProduct.addProperty("vProductCVV", String.format("%03d", random.nextInt(1000)));
        virtualProduct.addProperty("vProductExpDate", String.format("%02d/%02d", 1 + random.nextInt(12), 30 + random.nextInt(5)));

        JsonObject answer = new JsonObject();
        answer.addProperty("productId", text(request, "productID"));
        answer.addProperty("mtvUID", mtvUID);
        answer.addProperty("issuerName", ISSUER_NAME);
        answer.addProperty("productAID", PRODUCT_AID);
        answer.addProperty("productKey", randomBase64(32));
        answer.addProperty("productType", "credit");
        answer.addProperty("productATC", 0);
        answer.addProperty("timestamp", System.currentTimeMillis());
        answer.addProperty("version", text(request, "version"));
        answer.add("virtualProduct", virtualProduct);
        return answer;
    }

    /** 15 random digits after a 5, then the Luhn check digit. */
    private String newPan() {
        StringBuilder pan = new StringBuilder("5");
        while (pan.length() < 15) {
            pan.append(random.nextInt(10));
        }
        int sum = 0;
        for (int i = 0; i < 15; i++) {
            int digit = pan.charAt(14 - i) - '0';
            if (i % 2 == 0) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return pan.append((10 - sum % 10) % 10).toString();
    }

    private String randomBase64(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() || value.getAsString().isEmpty() ? null : value.getAsString();
    }

    private static JsonObject success(String answerKey, String envelopeKey, JsonObject answer) {
        JsonObject envelope = new JsonObject();
        envelope.add(envelopeKey, answer);
        JsonObject mtv = new JsonObject();
        mtv.addProperty(answerKey, new Gson().toJson(envelope));
        JsonObject body = reply("0", "OK");
        body.add("mtv", mtv);
        return wrap(true, body);
    }

    private static JsonObject refusal(String code, String message) {
        return wrap(false, reply(code, message));
    }

    private static JsonObject reply(String code, String message) {
        JsonObject response = new JsonObject();
        response.addProperty("code", code);
        response.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("response", response);
        body.addProperty("message", message);
        return body;
    }

    private static JsonObject wrap(boolean status, JsonObject body) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        reply.add("body", body);
        return reply;
    }

    public static void main(String[] args) throws IOException {
        IssuerServer server = new IssuerServer(Integer.parseInt(args[0])).start();
        System.out.println("Issuer stand-in listening on http://127.0.0.1:" + server.getPort() + "/");
    }
}
