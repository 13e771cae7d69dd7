/*
 * Declares the two Retrofit calls: a GET for a security token, with query options already encoded,
 * and a POST whose full URL is given on each call.
 */
package com.galberia.caferio.payment;

import com.google.gson.JsonObject;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public interface PaymentApi {
    @GET("securitytokens")
    Call<String> getSecurityToken(@QueryMap(encoded=true) Map<String, String> options);

    @POST()
    Call<JsonObject> postTransaction(@Url String url, @Body JsonObject jsonBody);
}
