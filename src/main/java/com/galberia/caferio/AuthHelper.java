package com.galberia.caferio;

import android.text.TextUtils;

import com.galberia.app.GalberiaApplication;
import com.galberia.services.LocalStorage;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class AuthHelper {

    /**
     * Returns "" when no user is stored or the JSON fails to parse. Returns "Bearer " with no
     * token when "auth_token" lacks "token". Throws nothing.
     */
    public static String getAuthHeader() {
        String user = LocalStorage.getInstance(GalberiaApplication.getInstance()).getString("userData");
        String tokenString = "";
        try {
            if (!TextUtils.isEmpty(user)) {
                JSONObject jsonObject = new JSONObject(user);
                JSONObject auth = jsonObject.getJSONObject("auth_token");
                tokenString = auth.optString("token");
                tokenString = "Bearer " + tokenString;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return tokenString;
    }

    /*
     * Returns the MD5 hex digest of the given string, zero-padded to 32 characters.
     *
     * @param seedStr the string to digest
     * @return a {@link String} which is the md5 hex digest.
     * **/
    public static String md5Hex(final String seedStr) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(seedStr.getBytes());
            byte messageDigest[] = digest.digest();

            // Signum 1 keeps the value non-negative. BigInteger drops leading zero digits, so a
            // digest starting with byte 0x0f prints 31 characters before padding.
            BigInteger bigInt = new BigInteger(1, messageDigest);
            String md5Hex = bigInt.toString(16);

            while (md5Hex.length() < 32) {
                md5Hex = "0" + md5Hex;
            }

            return md5Hex;

        } catch (NoSuchAlgorithmException e) {
            // MD5 is required on every Java platform, so this is not expected to happen.
            throw new RuntimeException(e);
        }
    }

    /*
     * Returns the hex HMAC-SHA256 of the two strings joined, keyed with the API secret.
     *
     * @param payload the first part of the signed input
     * @param suffix the second part of the signed input
     * @return the HMAC-SHA256 hex digest type {@link String}
     * **/
    public static String hmacSha256(String payload, String suffix) throws InvalidKeyException, NoSuchAlgorithmException {
        // The API secret must be set before this call, or getBytes() throws
        // NullPointerException.
        String secret = GalberiaApplication.getInstance().getApiSecret();
        // The parts are joined with no separator, so ("ab","c") and ("a","bc") give the same
        // digest.
        String input = payload + suffix;
        SecretKeySpec signingKey = new SecretKeySpec(secret.getBytes(), "HmacSHA256");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(signingKey);
        return toHex(mac.doFinal(input.getBytes()));
    }


    /**
     * "%02x" prints a negative byte as unsigned, so -1 gives "ff" and 10 gives "0a". A 32-byte
     * HMAC yields 64 characters.
     */
    private static String toHex(byte[] bytes) {
        Formatter formatter = new Formatter();
        for (byte b : bytes) {
            formatter.format("%02x", b);
        }
        return formatter.toString();
    }
}
