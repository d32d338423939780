/*
 * Retrofit service description: each method declares an HTTP call whose relative path resolves
 * against the base URL set in APIManager, while the @Url methods take a full address instead.
 * Request bodies and responses pass through the Gson converter, so untyped Call<Map> replies
 * arrive as string-keyed maps with JSON numbers as Double.
 */
package com.ixbevo.ereader.Network;

import com.google.gson.JsonObject;
import com.ixbevo.ereader.Model.AppConfig;
import com.ixbevo.ereader.Model.BookList;

import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface APIInterface {
    // App configuration, fetched from an absolute URL
    @GET
    Call<AppConfig> getConfigJson(@Url String url);

    /**
     * Posts the JsonObject as the request body to the given full URL and parses the reply into a
     * BookList.
     */
    @POST
    Call<BookList> getBookList(@Url String url, @Body JsonObject bookListRequest);

    // General data retrieval requests
    @GET("appSettings.php")
    Call<Map> getAppSettings(@Query("t") long t);

    @GET("adConfig.php")
    Call<Map> getADConfigs(@Query("t") long t);

    @GET("getCategories_v2.php")
    Call<Map> getCategories(@Query("t") long t);

    // Push subscription request
    @POST("push/updateSub.php")
    Call<Map> updateArticlePushSubscriptions(@Body HashMap<String, Object> subDataMap);

    /**
     * Gson writes the map as a JSON object; whether null entries are included depends on which
     * Gson APIManager installed, since serializeNulls is set only by its constructor.
     */
    @POST("API_userDataSync_v2.php")     // User step count sync
    Call<Map> syncStepData(@Body HashMap<String, Object> stepCountSet);


    // User management
    @POST("healthLogin.php")     // User login
    Call<Map> userLogin(@Body HashMap<String, String> loginData);

    // - Update user info
    @Multipart
    @POST("updateUserInfo.php")     // User information update
    Call<Map> updateUserInfo(@Part("login") RequestBody login,
                            @Part("displayName") RequestBody displayName,
                            @Part("gender") RequestBody gender,
                            @Part("ageGroup") RequestBody ageGroup,
                            @Part("height") RequestBody height,
                            @Part("weight") RequestBody weight,
                            @Part("profileImage\"; filename=\"image.png\" ") RequestBody image);

    // User data extraction


    @POST("getUserStepCounts.php")
    Call<Map> fetchUserStepData(@Body HashMap<String, String> stepCountRequest);

    /**
     * Same request-map shape as fetchUserStepData, but sent to the monthly endpoint; the reply is
     * again an untyped map.
     */
    @POST("getUserMonthlyStepCounts.php")    // User steps by month
    Call<Map> fetchUserMonthlyStepCounts(@Body HashMap<String, String> stepCountRequest);



}
