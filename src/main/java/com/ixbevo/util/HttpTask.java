/*
 * Sends one form-encoded POST to a fixed URL off the main thread and hands the response text to an
 * optional DataCallback on the UI thread. doInBackground builds the body with
 * convertToStringParams and writes it. It returns one of three things: the body of a 200 response,
 * the text "unsuccessful" for any other status, or the exception's toString. The callback receives
 * all three as plain strings and cannot tell them apart by type.
 */
package com.ixbevo.util;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;

public class HttpTask extends AsyncTask<String, String, String> {

    /**
     * Timeouts are in milliseconds: 10 s to connect and 15 s per read.
     */
    public static final int CONNECTION_TIMEOUT = 10000;
    public static final int READ_TIMEOUT = 15000;

    private String url;
    private Map<String, String> params;
    private DataCallback callback;

    /**
     * Kept as fields so the finally block can release whatever was opened before a failure.
     */
    private HttpURLConnection conn;
    private OutputStream os;

    public HttpTask(String url, Map<String, String> params) {
        this(url, params, null);
    }

    public HttpTask(String url, Map<String, String> params, DataCallback callback) {
        super();
        this.url = url;
        this.params = params;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            URL url = new URL(this.url);
            conn = (HttpURLConnection) url.openConnection();
            // Output must be enabled before getOutputStream is called.
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");

            conn.setReadTimeout(READ_TIMEOUT);
            conn.setConnectTimeout(CONNECTION_TIMEOUT);
            os = conn.getOutputStream();

            if (params != null && params.size() > 0) {
                String stringParams = convertToStringParams(params);
                // Keys and values are form-encoded as UTF-8, so the text is plain ASCII.
                os.write(stringParams.getBytes());
            }

            os.flush();
            conn.connect();
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder jsonString = new StringBuilder();
                String line;
                // readLine drops line breaks, so a multi-line response arrives joined into one
                // line.
                while ((line = reader.readLine()) != null) {
                    jsonString.append(line);
                }

                return jsonString.toString();
            }
            else {
                return "unsuccessful";
            }

        } catch (Exception e) {
            e.printStackTrace();
            return e.toString();
        } finally {
            if (conn != null)
                conn.disconnect();
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // onPostExecute runs on the UI thread after doInBackground returns, so the callback may
        // touch views.
        if (callback != null) {
            callback.onResult(result);
        }
    }

    /**
     * Example: {"a":"1","b":"x y"} gives "a=1&b=x+y", with pairs in keySet order. A null value is
     * written as the text "null". The final "&" is removed at the end.
     */
    private String convertToStringParams(Map<String, String> params) throws IOException {
        if (params == null || params.size() == 0)
            return null;

        StringBuffer sb = new StringBuffer();
        Set<String> keys = params.keySet();
        for (String key : keys) {
            sb.append(URLEncoder.encode(key, "UTF-8"));
            sb.append("=");
            sb.append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
            sb.append("&");
        }

        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    public interface DataCallback {
        void onResult(String data);
    }
}
