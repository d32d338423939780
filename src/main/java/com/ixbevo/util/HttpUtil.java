/*
 * Builds HTTP requests and query strings for two client styles. The make* methods build Apache
 * HttpGet/HttpPost objects, which post and request send; post(HttpURLConnection, …) writes a form
 * body to a connection. URL helpers append parameters to a StringBuilder or URL, choosing '?' or
 * '&' by whether a query already exists. getQueryString, encodeURIComponent and parseUrlQuery
 * encode and decode query text. Each send method creates a fresh DefaultHttpClient with its own
 * timeouts and returns the raw HttpResponse, leaving status and entity handling to the caller.
 */
package com.ixbevo.util;

import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

public class HttpUtil {

	// appends to the given @StringBuilder and returns it
	@SuppressWarnings("UnusedDeclaration")
	public static StringBuilder addParamToURL(final StringBuilder url, final String key, final double value) {
		if (url == null)
			return url;

		final String kSeparatorAND = "&";
		final String kSeparatorQMARK = "?";
		final String kAssignment = "=";

		final int len = url.length();

		String endingChar = null;
		// A builder of one character or fewer leaves endingChar null, which always adds a
		// separator.
		if (len > 1) {
			endingChar = url.substring(len - 1, len);       // last character of the URL
		}

		if (endingChar == null || (endingChar.equals(kSeparatorAND) == false && endingChar.equals(kSeparatorQMARK) == false)) {
			// doesn't end with a separator yet
			String separator = url.indexOf("?") > 0 ? kSeparatorAND : kSeparatorQMARK;
			url.append(separator);
		}

		url.append(key);
		url.append(kAssignment);
		// The key is not encoded, and the double is written by StringBuilder.append, so 1e10
		// appears as "1.0E10".
		url.append(value);

		return url;
	}

    @SuppressWarnings("UnusedDeclaration")
	public static StringBuilder addParamToURL(final StringBuilder url, final String key, final float value) {
		if (url == null)
			return url;

		final String kSeparatorAND = "&";
		final String kSeparatorQMARK = "?";
		final String kAssignment = "=";

		final int len = url.length();

		String endingChar = null;
		if (len > 1) {
			endingChar = url.substring(len - 1, len);       // last character of the URL
		}

		// Uses the same separator rule as the double overload; the float is written in
		// Float.toString form, so 0.1f appears as "0.1".
		if (endingChar == null || (endingChar.equals(kSeparatorAND) == false && endingChar.equals(kSeparatorQMARK) == false)) {
			// doesn't end with a separator yet
			String separator = url.indexOf("?") > 0 ? kSeparatorAND : kSeparatorQMARK;
			url.append(separator);
		}

		url.append(key);
		url.append(kAssignment);
		url.append(value);

		return url;
	}

    @SuppressWarnings("UnusedDeclaration")
	public static StringBuilder addParamToURL(final StringBuilder url, final String key, final int value) {
        if (url == null)
            return url;

		final String kSeparatorAND = "&";
		final String kSeparatorQMARK = "?";
		final String kAssignment = "=";

		final int len = url.length();

		String endingChar = null;
		if (len > 1) {
			endingChar = url.substring(len - 1, len);       // last character of the URL
		}

		if (endingChar == null || (endingChar.equals(kSeparatorAND) == false && endingChar.equals(kSeparatorQMARK) == false)) {
			// doesn't end with a separator yet
			String separator = url.indexOf("?") > 0 ? kSeparatorAND : kSeparatorQMARK;
			url.append(separator);
		}

		url.append(key);
		url.append(kAssignment);
		// The int is written in plain decimal, so -5 appears as "-5".
		url.append(value);

		return url;
	}

    @SuppressWarnings("UnusedDeclaration")
	public static StringBuilder addParamToURL(final StringBuilder url, final String key, final long value) {
		if (url == null)
			return url;

		final String kSeparatorAND = "&";
		final String kSeparatorQMARK = "?";
		final String kAssignment = "=";

		final int len = url.length();

		String endingChar = null;
		if (len > 1) {
			endingChar = url.substring(len - 1, len);       // last character of the URL
		}

		if (endingChar == null || (endingChar.equals(kSeparatorAND) == false && endingChar.equals(kSeparatorQMARK) == false)) {
			// doesn't end with a separator yet
			String separator = url.indexOf("?") > 0 ? kSeparatorAND : kSeparatorQMARK;
			url.append(separator);
		}

		url.append(key);
		url.append(kAssignment);
		// The long is written in plain decimal with no suffix, so 3000000000L appears as
		// "3000000000".
		url.append(value);

		return url;
	}
	
	// appends the URI-encoded value to the given @StringBuilder and returns it
	public static StringBuilder addParamToURL(final StringBuilder url, final String key, final String value) {
		if (url == null)
			return url;

		final String kSeparatorAND = "&";
		final String kSeparatorQMARK = "?";
		final String kAssignment = "=";

		final int len = url.length();
		
		String endingChar = null;
		if (len > 1) {
			endingChar = url.substring(len - 1, len);       // last character of the URL
		}
		
		if (endingChar == null || (endingChar.equals(kSeparatorAND) == false && endingChar.equals(kSeparatorQMARK) == false)) {
			// doesn't end with a separator yet
			String separator = url.indexOf("?") > 0 ? kSeparatorAND : kSeparatorQMARK;
			url.append(separator);		
		}
		
		url.append(key);
		url.append(kAssignment);
		// A null value leaves "key=" with nothing after it; otherwise Uri.encode escapes the
		// value, so "a b" becomes "a%20b".
		if (value == null)
			return url;
		url.append(Uri.encode(value));
		
		return url;
	}

    public static URL appendParameters(final URL url, final List<NameValuePair> params) {
        if (url == null)
            return url;

        if (params == null || params.size() == 0)
            return url;

        String queryStr = null;

        try {
            // An encoding failure leaves queryStr null, and the URL is then returned unchanged, as
            // it is for an empty query.
            queryStr = getQueryString(params);
        }
        catch (UnsupportedEncodingException e) {
        }

        if (TextUtils.isEmpty(queryStr))
            return url;

        String urlStr = url.toString();
        // Any '?' already present means the new pairs are joined with '&'.
        boolean alreadyHasQM = (urlStr.indexOf('?') >= 0);

        return TypeUtil.toURL(urlStr + (alreadyHasQM ? '&' : '?') + queryStr);
    }

    /**
     * URLEncoder applies form encoding, turning spaces into '+' and escaping ! ' ( ) ~. The
     * replacements turn these back, so "a b(c)" becomes "a%20b(c)". A literal '+' was already
     * encoded as %2B, so the first replace affects only spaces. If encoding throws, for example on
     * a null value, the value is returned as it stands.
     */
    public static String encodeURIComponent(String value) {
        try {
            value = URLEncoder.encode(value, "UTF-8");
            value = value.replaceAll("\\+", "%20");
            value = value.replaceAll("\\%21", "!");
            value = value.replaceAll("\\%27", "'");
            value = value.replaceAll("\\%28", "(");
            value = value.replaceAll("\\%29", ")");
            value = value.replaceAll("\\%7E", "~");

        } catch (Exception ex) {
        }
        return value;
    }

    public static void addParam(final List<NameValuePair> params, String key, String value) {
        // A null list is ignored. The key and value are stored raw and are encoded later by
        // getQueryString or the form entity.
        if (params == null)
            return;

        params.add(new BasicNameValuePair(key, value));
    }

    public static String getQueryParameter(final String url, final String key) {
        if (url == null)
            return null;

        Uri uri = Uri.parse(url);
        if (uri == null)
            return null;

        // Returns the decoded value of the first occurrence of key, or null when it is absent.
        return uri.getQueryParameter(key);
    }

    /**
     * Joins pairs with '&' in list order and form-encodes names and values as UTF-8. Example:
     * [("q","a b"),("n","1")] gives "q=a+b&n=1". A null or empty list gives "".
     */
    public static String getQueryString(final List<NameValuePair> params) throws UnsupportedEncodingException {
        if (params == null)
            return "";

        String kEncoding = "UTF-8";

        StringBuilder sb = new StringBuilder();
        boolean first = true;

        for (NameValuePair pair : params) {

            if (first)
                first = false;
            else
                sb.append("&");

            sb.append(URLEncoder.encode(pair.getName(), kEncoding));
            sb.append("=");
            sb.append(URLEncoder.encode(pair.getValue(), kEncoding));
        }

        return sb.toString();
    }

    /**
     * Chooses what request builds: Post sends a form body, and any other value sends a GET with
     * the pairs in the query.
     */
    public enum Method {
        Get,
        Post
    }

    public static HttpPost makeFormPost(URI uri, List<NameValuePair> params, String referer) {

        // Any failure is logged through Log.e and yields null, so callers must check the result.
        try {
            HttpPost method = new HttpPost(uri);

            if (referer != null) {
                method.setHeader("Referer", referer);
            }

            if (params != null && params.size() > 0) {
                method.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            }

            return method;
        } catch (Exception e) {
            Log.e("HKEJ", "Error making post request: ", e);
        }

        return null;
    }

    public static HttpGet makeHttpGet(URI uri, List<NameValuePair> params, String referer) {

        try {
            if (params != null && params.size() > 0) {
                // Encodes the pairs as UTF-8 and joins them to the URI with '&' if it already has
                // a query, and with '?' otherwise.
                String qs = URLEncodedUtils.format(params, "UTF-8");

                String uriStr = uri.toString();
                boolean alreadyHasQM = (uriStr.indexOf('?') >= 0);

                uri = TypeUtil.toURI(uriStr + (alreadyHasQM ? '&' : '?') + qs);
            }

            HttpGet method = new HttpGet(uri);
            if (referer != null) {
                method.setHeader("Referer", referer);
            }

            return method;
        } catch (Exception e) {
            Log.e("HKEJ", "Error making get request: ", e);
        }

        return null;
    }

    public static HttpPost makePost(URI uri, String body, String contentType, String referer) {

        try {
            HttpPost method = new HttpPost(uri);

            if (referer != null) {
                method.setHeader("Referer", referer);
            }

            if (body != null) {
                // The body is sent as UTF-8 text. The Content-Type header below is set only when a
                // non-empty one is given.
                method.setEntity(new StringEntity(body, "UTF-8"));
            }

            if(contentType != null && contentType.length() > 0)
            {
                method.setHeader("Content-Type", contentType);
            }

            return method;
        } catch (UnsupportedEncodingException e) {
            Log.e("HKEJ", "Error making post request: ", e);
        }

        return null;
    }

    public static Map<String,String> parseUrlQuery(String query){
        if (query == null)
            return null;

        Map<String,String> params = new HashMap<String,String>();

        // Splits on '&' and then '='. Only pairs that split into exactly two parts are kept, so
        // "c", "e=" and "d=1=2" are dropped. Only values are URL-decoded. Example:
        // "a=1&b=x%20y&c&d=1=2&e=" gives {a=1, b=x y}. A repeated key keeps its last value.
        String[] kvPairsArray = query.split("&");

        for(String pair : kvPairsArray){
            String[] kv = pair.split("=");
            if(kv != null && kv.length == 2){
                String key = kv[0];
                String value = kv[1];

                try {
                    value = URLDecoder.decode(value, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                params.put(key, value);
            }
        }

        return params;
    }

    public static HttpResponse post(URI uri, JSONObject json_params, String referrer) throws Exception {
        // Sends the JSON text with a UTF-8 JSON content type through the string-body overload.
        return post(uri, json_params.toString(), "application/json; charset=UTF-8", referrer);
    }

    public static void post(final HttpURLConnection con, final List<NameValuePair> params) throws IOException {
        if (con == null)
            return;

        if (params == null)
            return;

        OutputStream os = null;

        try {
            // Output must be enabled before getOutputStream is called. The writer's close also
            // closes os, and the finally block closes os again so a failed write still releases
            // it.
            con.setDoOutput(true);
            os = con.getOutputStream();

            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));

            String qs = HttpUtil.getQueryString (params);
            writer.write(qs);

            writer.flush();
            writer.close();
        }
        finally {
            if (os != null) {
                os.close();
            }
        }
    }

    public static HttpResponse post(URI uri, List<NameValuePair> params) throws Exception {
        HttpClient httpclient = new DefaultHttpClient();
        // Each call builds a new client with 5-second connect and read timeouts; the form body is
        // added only for a non-empty list.
        int timeout = 5 * 1000;
        HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), timeout);
        HttpConnectionParams.setSoTimeout(httpclient.getParams(), timeout);
        HttpPost method = new HttpPost(uri);

        if (params != null && params.size() > 0) {
            method.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        }

        return httpclient.execute(method);
    }

    public static HttpResponse post(URI uri, String body, String contentType, String referer) throws Exception {
        HttpClient httpclient = new DefaultHttpClient();
        int timeout = 5 * 1000;
        HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), timeout);
        HttpConnectionParams.setSoTimeout(httpclient.getParams(), timeout);

        // The request is built by makePost, so referer and content type follow that method's
        // rules.
        HttpPost method = HttpUtil.makePost(uri, body, contentType, referer);

        return httpclient.execute(method);
    }

    public static HttpResponse request(Method method, URI uri, List<NameValuePair> params, String referer) throws Exception {
        HttpClient httpclient = new DefaultHttpClient();
        // Only a 10-second connect timeout is set here. Post builds a form request; any other
        // value, null included, builds a GET.
        int timeout = 10 * 1000;
        HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), timeout);
        HttpUriRequest m = null;

        if (method == Method.Post) {
            m = HttpUtil.makeFormPost(uri, params, referer);
        }
        else {
            m = HttpUtil.makeHttpGet(uri, params, referer);
        }

        return httpclient.execute(m);
    }
}
