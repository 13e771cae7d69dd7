/*
 * Points the app at a local StandInServer by storing it both as the cached server and as the card
 * gateway endpoint. It then checks what the bridge sends and how replies become answers, for SSO
 * redirects, request signatures, client configs and card payments. Every test must call serve
 * first, since serve creates the server that stopServer stops after each test.
 */
package com.galberia.caferio;


import com.facebook.react.bridge.JavaOnlyMap;
import com.galberia.app.GalberiaApplication;
import com.galberia.caferio.react.ReactNativeBridge;
import com.galberia.caferio.start.StandInServer;
import com.galberia.services.LocalStorage;
import com.galberia.util.DeviceIdHasher;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The app pointed at the stand-in backend and card gateway through its stored server setting. */
public class ServerJobsTest extends AppHarness {
    private StandInServer server;

    private String serve(String secret) throws Exception {
        GalberiaApplication app = GalberiaApplication.getInstance();
        // The server shares the app's API key and the given secret, so passing any other secret
        // makes its signature check fail, as aWrongSignatureGetsNoRedirect relies on.
        server = new StandInServer(0, Map.of("client_id", app.getApiKey(), "secret", secret, "api_key", "key",
                "js_security_key", "js", "ta_token", "ta", "api_secret", "gateway-secret", "api_token", "gateway-token"));
        // Drops the final slash of the server URL, giving the same form ServerConfig keeps.
        String base = server.getUrl().substring(0, server.getUrl().length() - 1);
        // A stored GALBERIA_ADMIN_URL keeps the cached server in use at startup, as StartTest
        // shows; cardData holds the gateway endpoint and credentials as JSON strings nested inside
        // JSON.
        restartWith("SP_CACHE_SERVER", base, "GALBERIA_ADMIN_URL", base, "userData", USER,
                "cardData", new JSONObject().put("payment_credential", new JSONObject().put("api_end_point", server.getUrl())
                        .put("api_key", "key").put("js_security_key", "js").put("ta_token", "ta").toString())
                        .put("misc2", new JSONObject().put("api_secret", "gateway-secret").put("api_token", "gateway-token")
                                .put("merchant_unique_id", "m1").put("merchant_ref", "r1").toString()).toString());
        start();
        return base;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void ssoUrlIsTheBackendsRedirectWithTheKey() throws Exception {
        serve(GalberiaApplication.getInstance().getApiSecret());
        Answer answer = new Answer();
        module(ReactNativeBridge.class).getSSOURL("token", "abc", answer);
        String url = (String) answer.await();
        // The redirect must be the server URL, with dots escaped for the regex, followed by
        // ordering, an sso value of hex digits and dashes, and the encoded token.
        assertTrue(url, url.matches(server.getUrl().replace(".", "\\.") + "ordering\\?sso=[-0-9a-f]+&token=YWJj"));
        // lastHeaders is looked up by the lower-case name authorization.
        assertEquals("Bearer tok", server.lastHeaders.get("authorization"));
        // The whole request body is this single form field.
        assertEquals("service=ordering", server.lastBody);
    }

    @Test
    public void aWrongSignatureGetsNoRedirect() throws Exception {
        serve("another secret");
        Answer answer = new Answer();
        module(ReactNativeBridge.class).getSSOURL("token", "abc", answer);
        // A reply whose signature does not verify resolves with null instead of rejecting;
        // answered tells that apart from a timeout.
        assertEquals(null, answer.await());
        assertTrue(answer.answered);
    }

    @Test
    public void signedRequestSignsThePathAndPayload() throws Exception {
        serve("s");
        GalberiaApplication app = GalberiaApplication.getInstance();
        Answer answer = new Answer();
        module(ReactNativeBridge.class).signedRequest("{\"a\":1}", "orders", answer);
        Map<?, ?> signature = (Map<?, ?>) answer.await();
        String timestamp = (String) signature.get("timestamp");
        // With timestamp T, the signed path is /api/mobile/orders?timestamp=T, matching how
        // ApiRequestHelper.signRequest builds it.
        assertEquals(AuthHelper.hmacSha256("/api/mobile/orders?timestamp=" + timestamp, "{\"a\":1}"), signature.get("x-pch-digest"));
        assertEquals(AuthHelper.md5Hex(app.getApiKey() + timestamp), signature.get("x-pch-hash"));
    }

    @Test
    public void clientConfigsCarryTheBaseUrlAndHeaders() throws Exception {
        String base = serve("s");
        Answer client = new Answer();
        module(ReactNativeBridge.class).getClientConfig(client);
        Answer shape = new Answer();
        module(ReactNativeBridge.class).getShapeClientConfig(shape);
        assertEquals(base + "/api/mobile/", ((Map<?, ?>) client.await()).get("base_url"));
        // The shape config keeps the production base URL even though a cached server is stored.
        assertEquals("https://mobile-login-api.example/api/mobile/", ((Map<?, ?>) shape.await()).get("base_url"));
        for (Answer answer : new Answer[]{client, shape}) {
            // value is read directly because both answers were already awaited above.
            Map<?, ?> headers = (Map<?, ?>) ((Map<?, ?>) answer.value).get("headers");
            assertEquals(DeviceIdHasher.getDeviceId(context), headers.get("x-device-id"));
            assertEquals("43", headers.get("x-app-build"));
            assertEquals("Bearer tok", headers.get("Authorization"));
        }
    }

    private Answer pay(String cardNumber) throws InterruptedException {
        JavaOnlyMap card = new JavaOnlyMap();
        card.putAll(Map.of("cardNumber", cardNumber, "cardCVV", "123", "type", "visa", "cardholder_name", "Ann Lee",
                "giftcard_amount", "19.99", "exp_date", YearMonth.now().plusYears(2).format(DateTimeFormatter.ofPattern("MMyy"))));
        JavaOnlyMap params = new JavaOnlyMap();
        params.putMap("cardData", card);
        Answer answer = new Answer();
        module(ReactNativeBridge.class).getCreditCardToken(params, answer);
        // Awaited here so that callers can read value and rejected directly.
        answer.await();
        return answer;
    }

    @Test
    public void anApprovedPaymentResolvesWithTheTransactionId() throws Exception {
        serve("s");
        server.approvePayments();
        // The number contains spaces and is still accepted.
        Answer answer = pay("4111 1111 1111 1111");
        assertFalse(String.valueOf(answer.value), answer.rejected);
        // The resolved transaction id is 16 characters long.
        assertEquals(16, ((String) answer.value).length());
        JSONObject transaction = new JSONObject(server.lastBody);
        // The amount 19.99 is sent as 1999, without the decimal point.
        assertEquals("1999", transaction.getString("amount"));
        // The id JavaScript receives is the original_transaction_id the gateway saw.
        assertEquals(answer.value, transaction.getString("original_transaction_id"));
    }

    @Test
    public void paymentsAreRejectedWithTheGatewaysReason() throws Exception {
        serve("s");
        // Without approvePayments, a well-formed number is declined, and one that differs only in
        // its last digit is rejected as invalid; each answer carries the gateway's message.
        for (String[] card : new String[][]{{"4111111111111111", "The payment was declined"},
                {"4111111111111112", "Invalid card number"}}) {
            Answer answer = pay(card[0]);
            assertTrue(answer.rejected);
            assertEquals(card[1], answer.value);
        }
    }

    @Test
    public void withoutAStoredEndpointNoRequestIsSent() throws Exception {
        serve("s");
        // Overwriting cardData with an empty object leaves no endpoint.
        restartWith("cardData", "{}");
        Answer answer = pay("4111111111111111");
        assertEquals("Network Error", answer.value);
        // The rejection happens before any request reaches the server.
        assertEquals(0, server.requestCount);
    }

    @Test
    public void aPaymentThatCannotStartIsRejected() throws Exception {
        serve("s");
        // While the activity is paused, the payment cannot start and is rejected with the generic
        // message.
        controller.pause();
        assertEquals("Something went wrong. Please try again.", pay("4111111111111111").value);
        controller.resume();
        // Blanking misc2 in the stored card data leads to the same generic rejection.
        restartWith("cardData", new JSONObject(LocalStorage.getInstance(context).getString("cardData")).put("misc2", "").toString());
        assertEquals("Something went wrong. Please try again.", pay("4111111111111111").value);
    }
}
