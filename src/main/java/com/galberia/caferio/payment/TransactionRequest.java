/*
 * Builds the Gson request body for scoring a card purchase. The constructor copies the card,
 * amount and merchant values, pulls customer fields from the stored user JSON and gets a device
 * id. buildPayload then nests customer, device, payment and merchant objects under the top-level
 * transaction fields. Most other values are fixed field defaults, so requests report a mobile
 * device, remote entry, USD, and no CVV or PIN present.
 */
package com.galberia.caferio.payment;

import com.google.gson.JsonObject;

import org.json.JSONObject;

import com.galberia.app.GalberiaApplication;
import com.galberia.util.DeviceIdHasher;

public class TransactionRequest {

    /* Customer Fields*/
    private String customerId, startDate, firstName, lastName, email;

    /**
     * Fixed values sent as transaction_type and original_transaction_type. Nothing in this class
     * changes them.
     */
    private String transactionType = "score_only";
    private String originalTransactionType = "transaction/purchase";
    /**
     * amount arrives already in minor units as a string, for example "2500" for 25.00, and is sent
     * unchanged.
     */
    private String originalTransactionId, amount;
    private String currency = "USD";
    private String deviceType = "device/mobile", deviceId;
    /**
     * Empty strings rather than nulls, so these customer keys are always present with blank
     * values.
     */
    private String middleName = "", sessionId = "", username = "";

    /* Card Params*/
    private String paymentType = "payment/card", methodType = "method/card", methodId = "", methodAlias = "card_method";

    private String cardholderName, cardNumber, expDate;
    /**
     * Nothing sets these flags after construction, so cvv_present and pin_present are always sent
     * as false.
     */
    private boolean cvvPresent = false;
    private String issuer = "Bank of America", reissuedNumber = "";
    private String provider = "android";
    private boolean pinPresent = false;
    private String cardBrand, entryMethod="remote";

    /* Merchant */
    private String merchantUniqueId, merchantRef;


    /**
     * optString returns "" for a missing user key, so customer fields from userData are never
     * null. startDate is always empty.
     */
    public TransactionRequest(String cardholderName, String cardNumber, String expDate, String cardBrand,
                              String originalTransactionId, String amount, String merchantUniqueId,
                              String merchantRef, JSONObject userData) {
        this.customerId = userData.optString("id");
        this.startDate = "";
        this.firstName = userData.optString("first_name");
        this.lastName = userData.optString("last_name");
        this.email = userData.optString("email");
        this.cardholderName = cardholderName;
        this.cardNumber = cardNumber;
        this.expDate = expDate;
        this.cardBrand = cardBrand;
        this.originalTransactionId = originalTransactionId;
        this.deviceId = DeviceIdHasher.getDeviceId(GalberiaApplication.getInstance());
        this.amount = amount;
        this.merchantUniqueId = merchantUniqueId;
        this.merchantRef = merchantRef;
    }

    /**
     * Insertion order sets the key order in the output, and signRequest signs the toString() of
     * this object.
     */
    public JsonObject buildPayload() {
        JsonObject transaction = new JsonObject();
        try {
            transaction.addProperty("merchant_ref", merchantRef);
            transaction.addProperty("transaction_type", transactionType);
            transaction.addProperty("original_transaction_type", originalTransactionType);
            transaction.addProperty("original_transaction_id", originalTransactionId);
            transaction.addProperty("amount", amount);
            transaction.addProperty("currency_code", currency);
            transaction.add("customer", buildCustomer(customerId, startDate, firstName, lastName, middleName, email, sessionId, username));
            transaction.add("device", buildDevice(deviceId));
            transaction.add("payment", buildPayment(paymentType, methodType, methodId, methodAlias,
                    cardholderName, cardNumber, expDate, cvvPresent, issuer, reissuedNumber, provider, pinPresent, cardBrand, entryMethod));
            transaction.add("merchant", buildMerchant(merchantUniqueId));
        }catch (Exception e) {e.printStackTrace();}
        return transaction;
    }


    /* Device Section */
    protected JsonObject buildDevice(String deviceId) {
        // device_type comes from the field, while device_id is the argument, which buildPayload
        // fills with the id set in the constructor.
        JsonObject device = new JsonObject();
        try {
            device.addProperty("device_type", deviceType);
            device.addProperty("device_id", deviceId);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return device;
    }

    /**
     * Besides the arguments, date_of_birth is always added as an empty string.
     */
    protected JsonObject buildCustomer(String id, String startDate, String firstName, String lastName, String middleName, String email, String sessionId, String username) {
        JsonObject customer = new JsonObject();
        try {
            customer.addProperty("id", id);
            customer.addProperty("start_date", startDate);
            customer.addProperty("first_name", firstName);
            customer.addProperty("last_name", lastName);
            customer.addProperty("middle_name", middleName);
            customer.addProperty("email", email);
            customer.addProperty("session_id", sessionId);
            customer.addProperty("username", username);
            customer.addProperty("date_of_birth", "");
        }catch (Exception e) {
            e.printStackTrace();
        }
        return customer;
    }

    /**
     * Nests card inside method and method inside payment, so the number ends up at
     * payment.method.card.card_number. card_brand and pin_present sit on payment itself.
     */
    protected JsonObject buildPayment(String paymentType, String methodType, String methodId, String methodAlias, String cardholderName, String cardNumber, String expDate, boolean cvvPresent, String issuer, String reissuedNumber, String provider, boolean pinPresent, String cardBrand, String entryMethod) {
        JsonObject payment = new JsonObject();
        JsonObject card = new JsonObject();
        JsonObject method = new JsonObject();
        try {

            /* Add Card Details */
            card.addProperty("cardholder_name", cardholderName);
            card.addProperty("card_number", cardNumber);
            card.addProperty("exp_date", expDate);
            card.addProperty("cvv_present", cvvPresent);
            card.addProperty("issuer", issuer);
            card.addProperty("card_reissued_number", reissuedNumber);

            /* Add Method Details */
            method.addProperty("method_type", methodType);
            method.addProperty("method_id", methodId);
            method.addProperty("method_alias", methodAlias);
            method.add("card", card);
            method.addProperty("provider", provider);

            /* Add Payment Details */
            payment.addProperty("payment_type", paymentType);
            payment.add("method", method);
            payment.addProperty("pin_present", pinPresent);
            // A null cardBrand is sent as "", like the other fields that have no value.
            payment.addProperty("card_brand", cardBrand == null ? "" : cardBrand.toUpperCase());
            payment.addProperty("entry_method", entryMethod);


        }catch (Exception e) {

        }
        return payment;
    }

    /**
     * Only merchant_unique_id goes here. merchant_ref is placed on the top level by buildPayload.
     */
    protected JsonObject buildMerchant(String merchantUniqueId) {
        JsonObject merchant = new JsonObject();
        try {
            merchant.addProperty("merchant_unique_id", merchantUniqueId);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return merchant;
    }
}
