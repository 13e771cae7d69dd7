/*
 * Runs a card payment through a remote scoring call and settles a React Native promise with the
 * outcome. processPayment reads the stored card and user data, takes the secret, token and
 * merchant fields from the JSON in misc2, converts the amount to minor units and builds the body
 * with TransactionRequest. sendTransaction looks up the endpoint, signs the body through
 * signRequest and hmacSign, attaches the signature and other values as headers and posts
 * asynchronously. handleFraudResponse reads the recommended decision and either resolves with the
 * transaction id or rejects with the most specific message it finds. Most failures reject with the
 * generic error resource string.
 */
package com.galberia.caferio.payment;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.galberia.app.GalberiaApplication;
import com.galberia.caferio.R;
import com.galberia.services.LocalStorage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class PaymentModule {

    /**
     * Supplies the error strings from resources and serves as the context for LocalStorage in
     * signRequest.
     */
    Activity activity;

    public PaymentModule(Activity activity) {
        this.activity = activity;
    }

    /* To Generate Signature[Encoded] for API Request*/
    private String signRequest(JsonObject requestBody, String timestamp, String nonce, String secret, String token) {
        // These keys are the ones hmacSign looks up. The API key comes from the stored card data,
        // not from the caller.
        Map<String, String> map = new HashMap<>();
        String cardData = LocalStorage.getInstance(activity).getString("cardData");
        map.put("APIKEY", extractApiKey(cardData));
        map.put("APISECRET", secret);
        map.put("TOKEN", token);
        map.put("PAYLOAD", requestBody.toString());
        map.put("NONCE", nonce);
        map.put("TIMESTAMP", timestamp);
        // Signing exceptions are logged and end here, so callers only ever see a null return.
        try {
            return hmacSign(map);
        }catch (Exception e ) {
            e.printStackTrace();
        }
        return null;
    }

    /* To Extract API Key from cardData*/
    private String extractApiKey(String cardData) {
        try {
            // Uses the same two-level parse as PaymentConfig.getApiEndPoint but reads api_key. Bad
            // JSON or a missing key yields null.
            JSONObject cardDataJson = new JSONObject(cardData);
            JSONObject paymentCredential = new JSONObject(cardDataJson.getString("payment_credential"));
            return paymentCredential.getString("api_key");
        }catch (Exception e) {
        }
        return null;
    }

    /* Response will have Score. Determine decision based on score.*/
    private void handleFraudResponse(JsonObject jsonObject, Promise promise, String originalTransactionId) {
        try {
            // If the body has no fraud_score, get returns null and the call on it throws into the
            // catch below, which gives the generic error.
            JsonObject fraudScoreObject = jsonObject.get("fraud_score").getAsJsonObject();
            String decision = fraudScoreObject.get("recommended_decision").getAsString();
            // The comparison ignores case, so "Approve" or "APPROVE" also resolves. Any other
            // decision string rejects.
            if(decision.equalsIgnoreCase("approve")) {
                promise.resolve(originalTransactionId);
            }else{
                String error = activity.getString(R.string.generic_error);
                // Only the first source found is used. If explanation exists but is empty,
                // warnings and Error are not checked and the generic message stays.
                if(fraudScoreObject.has("explanation")) {
                    JsonArray explanation = fraudScoreObject.get("explanation").getAsJsonArray();
                    if(explanation!= null && explanation.size() > 0) {
                        JsonElement explainDes = explanation.get(0).getAsJsonObject().get("description");
                        error = explainDes.getAsString();
                    }
                }else if(fraudScoreObject.has("warnings")) {
                    JsonArray warnings = fraudScoreObject.get("warnings").getAsJsonArray();
                    if(warnings!= null && warnings.size() > 0) {
                        // Warnings are read as plain strings, while explanation and Error entries
                        // are objects with a description field.
                        JsonElement warningDes = warnings.get(0);
                        error = warningDes.getAsString();
                    }
                }else if(jsonObject.has("Error")) {
                    JsonObject errorObject = jsonObject.get("Error").getAsJsonObject();
                    if(errorObject.has("messages")) {
                        JsonArray errMessage = errorObject.get("messages").getAsJsonArray();
                        if(errMessage!= null && errMessage.size() > 0) {
                            JsonElement errDes = errMessage.get(0).getAsJsonObject().get("description");
                            error = errDes.getAsString();
                        }
                    }
                }
                promise.reject(error);
            }
        }catch (Exception e) {
            e.printStackTrace();
            promise.reject(activity.getString(R.string.generic_error));
        }

    }

    /* API Call to process Transaction*/
    private void sendTransaction(JsonObject transactionBody, Promise promise, String secret, String token, String nonce) {
        // The endpoint comes from the stored card data. If it is empty or cannot be parsed, no
        // request is made and the promise rejects with a fixed text instead of a resource string.
        String cardData = LocalStorage.getInstance(GalberiaApplication.getInstance()).getString("cardData");
        String url = PaymentConfig.getApiEndPoint(cardData);
        if (!TextUtils.isEmpty(url)) {
            OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
            // Computed once and shared by the signature and the timestamp header, so both carry
            // the same value.
            String timestamp = String.valueOf(System.currentTimeMillis());
            String signature = signRequest(transactionBody, timestamp, nonce, secret, token);
            if (signature == null) {
                promise.reject(activity.getString(R.string.generic_error));
                return;
            }
            try {
                // Parsed here so the interceptor below can read api_key for the apikey header.
                JSONObject paymentCredential = new JSONObject(new JSONObject(cardData).getString("payment_credential"));
                HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
                loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
                httpClient.addInterceptor(loggingInterceptor);
                // Every request through this client gets the signature as Authorization, plus
                // apikey, token, nonce and timestamp headers. header() replaces any existing value
                // with the same name.
                httpClient.addInterceptor(new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {
                        Request newRequest = chain.request().newBuilder()
                                .header("Authorization", signature)
                                .header("apikey", paymentCredential.optString("api_key"))
                                .header("token", token)
                                .header("nonce", nonce)
                                .header("timestamp", timestamp)
                                .build();
                        return chain.proceed(newRequest);
                    }
                });
            }catch (Exception e) {e.printStackTrace();}


            OkHttpClient client = httpClient.build();

            // Retrofit throws if the base URL does not end in '/'. That exception reaches the
            // catch in processPayment and becomes the generic error.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(url)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            PaymentApi paymentApi = retrofit.create(PaymentApi.class);
            // The @Url argument is the full address, endpoint plus "transactions", so an endpoint
            // ending in /v1/ posts to /v1/transactions.
            Call<JsonObject> call = paymentApi.postTransaction(url + "transactions", transactionBody);
            // enqueue runs the call off the calling thread, and the promise is settled later in
            // one of the two callbacks.
            call.enqueue(new Callback<JsonObject>() {
                @Override
                public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                    promise.reject(activity.getString(R.string.generic_error));
                }

                @Override
                public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                    try {
                        // Non-2xx statuses and empty bodies are not read for messages. Only a
                        // successful body reaches handleFraudResponse, which resolves with nonce
                        // as the id.
                        if (response.isSuccessful() && response.body() != null)
                            handleFraudResponse(response.body(), promise, nonce);
                        else
                            promise.reject(activity.getString(R.string.generic_error));
                    } catch (Exception e) {
                        e.printStackTrace();
                        promise.reject(activity.getString(R.string.generic_error));
                    }
                }
            });
        } else {
            promise.reject("Network Error");
        }
    }

    /**
     * Writes two lowercase hex digits per byte. Masking with 0xff stops a negative byte from
     * widening to eight digits, so {0x0f, (byte) 0xab} gives "0fab".
     */
    public static String toHex(final byte[] bytes) {
        final StringBuilder ret = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            ret.append(String.format("%02x", b & 0xff));
        }
        return ret.toString();
    }

    public byte[] toHexBytes(final byte[] data) {
        // Hex text is all ASCII, so the default charset encodes each digit as one byte.
        return PaymentModule.toHex(data).getBytes();
    }

    /**
     * Concatenates in a fixed order: APIKEY, NONCE, TIMESTAMP, then TOKEN and PAYLOAD when they
     * are non-null. Reordering these appends changes the signature.
     */
    public String hmacSign(Map<String, String> data) throws InvalidKeyException, NoSuchAlgorithmException {
        Mac shaHMAC = Mac.getInstance("HmacSHA256");
        /* Step 1 - Concatenate*/
        StringBuilder step_1_concatString = new StringBuilder();
        step_1_concatString.append(data.get("APIKEY"));
        step_1_concatString.append(data.get("NONCE"));
        step_1_concatString.append(data.get("TIMESTAMP"));
        if (data.get("TOKEN") != null) {
            step_1_concatString.append(data.get("TOKEN"));
        }
        if (data.get("PAYLOAD") != null) {
            step_1_concatString.append(data.get("PAYLOAD"));
        }
        String concatString =  step_1_concatString.toString();

        /* Step 2 : Use HMAC-SHA256 to sign the payload with API secret */
        String secret = data.get("APISECRET");
        // A null secret throws here, and so does an empty one at init; signRequest turns that into
        // a null signature, which sendTransaction rejects.
        SecretKeySpec secretKey = new SecretKeySpec(secret.getBytes(), "HmacSHA256");
        shaHMAC.init(secretKey);
        // The 32-byte digest becomes 64 hex characters, whose ASCII bytes are then Base64-encoded
        // into an 88-character value with no line breaks.
        byte[] signedPayload = shaHMAC.doFinal(concatString.getBytes(StandardCharsets.UTF_8));

        /* Step 3 - Cast to HexDecimal , encode to Base64*/
        return Base64.encodeToString(toHexBytes(signedPayload), Base64.NO_WRAP);
    }

    /* Card Details as Map */
    public void processPayment(Promise promise, String originalTransactionId, ReadableMap cardParams) {



        // Both stored strings must parse as JSON objects. A missing or malformed one throws into
        // the catch and rejects.
        JSONObject userData = null, cardData = null;
        String cardDataString = LocalStorage.getInstance(GalberiaApplication.getInstance()).getString("cardData");
        String userDataString = LocalStorage.getInstance(GalberiaApplication.getInstance()).getString("userData");
        try {
            cardData = new JSONObject(cardDataString);
            userData = new JSONObject(userDataString);
            // optString yields "" when misc2 is missing, so the emptiness check also covers
            // absence. A JSON array passes isJson but fails new JSONObject below and lands in the
            // catch.
            String misc = cardData.optString("misc2");
            if (!TextUtils.isEmpty(misc) && PaymentConfig.isJson(misc)) {

                /* Get Fraud and other details*/
                JSONObject miscJson = new JSONObject(misc);
                // optString gives "" for any missing field, so an absent secret, token or merchant
                // value does not throw here.
                String secret = miscJson.optString("api_secret");
                String token = miscJson.optString("api_token");
                String merchantUniqueId = miscJson.optString("merchant_unique_id");
                String merchantRef = miscJson.optString("merchant_ref");

                /* Get Card Details*/
                String cardNumber = cardParams.getString("cardNumber").replaceAll("\\s+", "");
                // The card number has had all whitespace stripped, so "4111 1111 1111 1111" is
                // sent as "4111111111111111". The other card fields pass through as given.
                String expDate = cardParams.getString("exp_date");
                String cardType = cardParams.getString("type");
                String cardHolder = cardParams.getString("cardholder_name");
                String giftCardAmount = cardParams.getString("giftcard_amount");

                // Converts a decimal amount to minor units: "25.00" gives 2500.0 and then "2500".
                // Rounding keeps "0.29" (28.999... after the product) at 29, and a non-numeric
                // amount throws and rejects with the generic error.
                double finalAmountInDouble = Double.parseDouble(giftCardAmount);
                finalAmountInDouble = finalAmountInDouble * 100;
                String finalAmountInInteger = String.valueOf((int) Math.round(finalAmountInDouble));

                // The constructor also reads the customer id, names and email from userData.
                TransactionRequest request_builder = new TransactionRequest(cardHolder, cardNumber, expDate, cardType,
                        originalTransactionId, finalAmountInInteger, merchantUniqueId, merchantRef, userData);

                JsonObject transactionRequest = request_builder.buildPayload();
                // originalTransactionId also serves as the nonce in the headers and the signature.
                // It is the value the promise resolves with on approval.
                sendTransaction(transactionRequest, promise, secret, token, originalTransactionId);

            } else {
                promise.reject(activity.getString(R.string.generic_error));
            }
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject(activity.getString(R.string.generic_error));
        }
    }
}
