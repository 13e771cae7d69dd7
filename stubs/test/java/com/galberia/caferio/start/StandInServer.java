// Stand-in for the app's backend (POST /api/mobile/secure_tokens) and for the card gateway
// (GET securitytokens, POST transactions), on 127.0.0.1. The gateway answers unpaid: only a test's
// own call to approvePayments() makes it approve.
package com.galberia.caferio.start;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.YearMonth;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StandInServer {
    private final HttpServer server;
    /** client_id, secret (backend); api_key, js_security_key, ta_token, api_secret, api_token (gateway) */
    private final Map<String, String> credentials;
    private volatile boolean approve = false;
    public volatile int requestCount;
    public volatile Map<String, String> lastHeaders;
    public volatile String lastBody;

    public StandInServer(int port, Map<String, String> credentials) throws IOException {
        this.credentials = credentials;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Usage: StandInServer PORT key=value... with the credential keys above. */
    public static void main(String[] args) throws IOException {
        Map<String, String> credentials = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            credentials.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
        }
        System.out.println("stand-in server on " + new StandInServer(Integer.parseInt(args[0]), credentials).getUrl());
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void approvePayments() {
        approve = true;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> headers = new HashMap<>();
        exchange.getRequestHeaders().forEach((name, values) -> headers.put(name.toLowerCase(), values.get(0)));
        lastHeaders = headers;
        lastBody = body;
        requestCount++;
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        try {
            if (path.endsWith("/api/mobile/secure_tokens")) {
                String timestamp = query(query).get("timestamp");
                String digest = hex(hmac(credentials.get("secret"), path + "?" + query + body));
                if (digest.equals(headers.get("x-pch-digest"))
                        && hex(MessageDigest.getInstance("MD5").digest(bytes(credentials.get("client_id") + timestamp)))
                        .equals(headers.get("x-pch-hash"))) {
                    exchange.getResponseHeaders().set("Location", getUrl() + "ordering?sso=" + UUID.randomUUID());
                    respond(exchange, 302, "");
                } else {
                    respond(exchange, 401, "");
                }
            } else if (path.endsWith("/securitytokens")) {
                // The wrapper is always Payeezy.callback, whatever callback name the query gives,
                // while a JSONP endpoint wraps its answer in the callback it is asked for.
                respond(exchange, 200, "Payeezy.callback(" + securityToken(query(query)) + ")");
            } else if (path.endsWith("/transactions")) {
                // Signed with the stored api_key and api_token, so the apikey and token headers
                // themselves are never read; Payeezy requires both headers on a transaction.
                String signature = Base64.getEncoder().encodeToString(bytes(hex(hmac(credentials.get("api_secret"),
                        credentials.get("api_key") + headers.get("nonce") + headers.get("timestamp")
                                + credentials.get("api_token") + body))));
                if (!signature.equals(headers.get("authorization"))) {
                    respond(exchange, 401, error("Unauthorized"));
                } else if (approve) {
                    respond(exchange, 200, "{\"fraud_score\":{\"recommended_decision\":\"approve\"}}");
                } else {
                    respond(exchange, 200, "{\"fraud_score\":{\"recommended_decision\":\"decline\","
                            + "\"explanation\":[{\"description\":\"The payment was declined\"}]}}");
                }
            } else {
                respond(exchange, 404, "");
            }
        } catch (Exception e) {
            respond(exchange, 500, error(String.valueOf(e.getMessage())));
        }
    }

    private String securityToken(Map<String, String> params) throws Exception {
        String number = params.getOrDefault("credit_card.card_number", "");
        String expDate = params.getOrDefault("credit_card.exp_date", "");
        String description = null;
        for (String key : new String[]{"api_key", "js_security_key", "ta_token"}) {
            if (!credentials.get(key).equals(params.get(key.equals("api_key") ? "apikey" : key))) {
                description = "Invalid credentials";
            }
        }
        if (description == null && !luhn(number)) {
            description = "Invalid card number";
        } else if (description == null && (!expDate.matches("(0[1-9]|1[0-2])\\d\\d") || YearMonth.of(
                2000 + Integer.parseInt(expDate.substring(2)), Integer.parseInt(expDate.substring(0, 2)))
                .isBefore(YearMonth.now()))) {
            description = "Invalid expiry date";
        }
        if (description != null) {
            return "{\"status\":400,\"results\":" + error(description) + "}";
        }
        String token = hex(MessageDigest.getInstance("SHA-256").digest(bytes(number + expDate))).substring(0, 16);
        return "{\"status\":201,\"results\":{\"token\":{\"type\":\"FDToken\",\"value\":\"" + token + "\"}}}";
    }

    private static boolean luhn(String number) {
        if (!number.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (digit * 2 > 9 ? digit * 2 - 9 : digit * 2) : digit;
        }
        return sum % 10 == 0;
    }

    private static String error(String description) {
        return "{\"Error\":{\"messages\":[{\"description\":\"" + description + "\"}]}}";
    }

    private static Map<String, String> query(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int split = pair.indexOf('=');
            params.put(URLDecoder.decode(pair.substring(0, split), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static byte[] hmac(String secret, String input) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(bytes(secret), "HmacSHA256"));
        return mac.doFinal(bytes(input));
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = bytes(body);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
