/*
 * Static helpers for payment JSON. One checks whether text parses as a JSON object or array, and
 * one pulls the API endpoint out of stored card data. Public static strings hold request field
 * names such as credit_card.card_number.
 */
package com.galberia.caferio.payment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentConfig {
    public static boolean isJson(String text) {
        try {
            new JSONObject(text);
        }catch (JSONException e) {
            // Array parsing is tried only after object parsing fails, so "{}" and "[1]" both
            // return true, while "abc" fails both and returns false.
            try {
                new JSONArray(text);
            }catch (JSONException e1) {
                return false;
            }
        }
        return true;
    }

    public static String getApiEndPoint(String cardDataJsonString) {
        try {
            JSONObject cardDataJson = new JSONObject(cardDataJsonString);
            // payment_credential holds JSON text of its own, so it is parsed a second time. Bad
            // JSON or a missing key ends in the catch and gives a null result.
            JSONObject paymentCredential = new JSONObject(cardDataJson.getString("payment_credential"));
            return paymentCredential.getString("api_end_point");
        }catch (Exception e) {
        }
        return null;
    }

    public static String KEY_API_KEY = "apikey";
    public static String KEY_JS_SECURITY_KEY= "js_security_key";
    public static String KEY_TA_TOKEN = "ta_token";
    public static String KEY_AUTH = "auth";
    public static String KEY_CALLBACK = "callback";
    public static String KEY_TYPE = "type";
    public static String KEY_CREDIT_CARD_TYPE = "credit_card.type";
    public static String KEY_CARDHOLDER_NAME = "credit_card.cardholder_name";
    public static String KEY_CARD_NUMBER = "credit_card.card_number";
    public static String KEY_EXP_DATE = "credit_card.exp_date";
    public static String KEY_CVV = "credit_card.cvv";
    public static String KEY_ZIP_POSTAL_CODE = "billing_address.zip_postal_code";
    public static String KEY_STREET = "billing_address.street";
}
