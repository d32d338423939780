/*
 * Builds and holds the Retrofit client for APIInterface and offers asynchronous wrappers around
 * its calls. getSharedInstance returns one lazily created instance. Its constructor sets up OkHttp
 * with a 15-second connect timeout and a 60-second read timeout, plus a Gson that writes nulls and
 * uses a fixed date pattern. init rebuilds the client in place with a 60-second connect timeout
 * and a default Gson, so calls made after it use those settings.
 */
package com.ixbevo.ereader.Network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.ixbevo.ereader.Model.AppConfig;
import com.ixbevo.ereader.Model.BookList;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class APIManager {
    private final static String API_BASE_PATH = "https://api.example/";
    private static final int CLIENT_CONN_TIMEOUT = 15;
    private static final int CLIENT_READ_TIMEOUT = 60;

    private Retrofit retrofitInstance;
    private OkHttpClient okHttpClient;
    private APIInterface apiInterface;
    private boolean switchInstance = false;

    /**
     * Holder delays creating the shared instance until getSharedInstance first touches it; JVM
     * class initialization guarantees it is created once, even across threads.
     */
    private static class Holder {
        private static final APIManager INSTANCE = new APIManager();
    }

    public APIManager() {
        // A JVM-wide system property, so it applies to the whole process and not only to this
        // manager.
        System.setProperty("http.keepAlive", "false");

        okHttpClient = new OkHttpClient.Builder()
                .readTimeout(CLIENT_READ_TIMEOUT, TimeUnit.SECONDS)
                .connectTimeout(CLIENT_CONN_TIMEOUT, TimeUnit.SECONDS)
                .build();

        // serializeNulls makes Gson write keys whose value is null, and the date pattern fixes how
        // Date fields are formatted and parsed.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").serializeNulls().create();

        retrofitInstance = new Retrofit.Builder()
                .baseUrl(API_BASE_PATH)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        apiInterface = retrofitInstance.create(APIInterface.class);
    }

    public static APIManager getSharedInstance(){
        return Holder.INSTANCE;
    }

    public void init(){
        System.setProperty("http.keepAlive", "false");

        okHttpClient = new OkHttpClient.Builder()
                .readTimeout(CLIENT_READ_TIMEOUT, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS)
                .build();

        retrofitInstance = new Retrofit.Builder()
                .baseUrl(API_BASE_PATH)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        apiInterface = retrofitInstance.create(APIInterface.class);
    }

    /**
     * Returns a separate APIInterface with its own client and default Gson, leaving the shared
     * fields unchanged.
     */
    private static APIInterface getNewClient() {
        OkHttpClient newOkHttpClient = new OkHttpClient.Builder()
                .readTimeout(CLIENT_READ_TIMEOUT, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS)
                .build();

        return new Retrofit.Builder()
                .baseUrl(API_BASE_PATH)
                .client(newOkHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build().create(APIInterface.class);
    }

    public void getConfigJson(Callback<AppConfig> callback, String url) {
        Call<AppConfig> call = apiInterface.getConfigJson(url);
        // enqueue runs the request off the calling thread; on Android, Retrofit delivers the
        // callback on the main thread.
        call.enqueue(callback);
    }

    public void getBookList(Callback<BookList> callback, String url, JsonObject postBody) {
        Call<BookList> call = apiInterface.getBookList(url, postBody);
        call.enqueue(callback);
    }

    /**
     * Sends the request once, then sends it again with a Connection: close header, and returns
     * only the second response.
     */
    public class RequestInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            chain.proceed(chain.request());
            return chain.proceed(chain.request().newBuilder().addHeader("Connection", "close").build());
        }
    }
}
