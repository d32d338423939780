/*
 * Null-tolerant accessors over org.json objects, plus conversions between JSON and Java arrays,
 * maps, strings and files. Most getters take a dotted path such as "a.b.c". Each segment but the
 * last is followed with getJSONObject, and the last is read with the typed getter. A null object,
 * an empty path, a missing or JSON-null value at any level, or a JSONException all give the
 * caller's default, or null, instead of an exception. The array getters build on getJSONArray, and
 * getDate and getUrl build on getString.
 */
package com.ixbevo.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSONUtil {
	public static boolean getBoolean(JSONObject jo, String path, boolean defaultValue) {
		if ( path==null || path.length()==0 )
			return defaultValue;
		if ( jo==null )
			return defaultValue;
		try {
			// Example: the path "user.settings.push" splits into three keys. The loop steps into
			// "user" and then "settings", and "push" is read from the innermost object. If
			// "settings" is absent or JSON null, the default comes back. If it holds a string
			// instead of an object, getJSONObject throws and the catch also returns the default.
			if ( path.indexOf('.')>-1 ) {
				String[] keys = path.split("\\.");
				for ( int i=0, n=keys.length-1; i<n; i++ ) {
					String key = keys[i];
					if ( jo.isNull(key) )
						return defaultValue;
					jo = jo.getJSONObject(key);
				}
				String key = keys[keys.length-1];
				if ( jo.isNull(key) )
					return defaultValue;
				return jo.getBoolean(key);
			}
			// Without a dot the path is one key. isNull is true both for a missing key and for an
			// explicit JSON null.
			if ( jo.isNull(path) )
				return defaultValue;
			return jo.getBoolean(path);
		}
		catch ( JSONException e ) {
			Log.e("HKEJ","Failed to get boolean from JSON object with key path '"+path+"'");
			return defaultValue;
		}
	}

	public static Date getDate(JSONObject json, String key, Date defaultValue) {
		// A missing value makes getString return null, so parse throws and the catch returns
		// defaultValue. The same happens for any text that does not match the yyyy-MM-dd HH:mm:ss
		// pattern. A new formatter is built on each call because SimpleDateFormat cannot be shared
		// between threads. Locale.US keeps parsing independent of the device locale.
		final String date = getString(json,key,null);
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US).parse(date);
		}
		catch ( Exception ex ) {
			return defaultValue;
		}
	}

	public static double getDouble(JSONObject jo, String path, double defaultValue) {
		if ( path==null || path.length()==0 )
			return defaultValue;
		if ( jo==null )
			return defaultValue;
		try {
			if ( path.indexOf('.')>-1 ) {
				String[] keys = path.split("\\.");
				for ( int i=0, n=keys.length-1; i<n; i++ ) {
					String key = keys[i];
					if ( jo.isNull(key) )
						return defaultValue;
					jo = jo.getJSONObject(key);
				}
				String key = keys[keys.length-1];
				if ( jo.isNull(key) )
					return defaultValue;
				// org.json's getDouble also converts numeric strings, so "2.5" reads as 2.5.
				// Non-numeric text throws and ends in the default.
				return jo.getDouble(key);
			}
			if ( jo.isNull(path) )
				return defaultValue;
			return jo.getDouble(path);
		}
		catch ( JSONException e ) {
			Log.e("HKEJ","Failed to get double from JSON object with key path '"+path+"'");
			return defaultValue;
		}
	}

	public static int getInt(JSONObject jo, String path, int defaultValue) {
		if ( path==null || path.length()==0 )
			return defaultValue;
		if ( jo==null )
			return defaultValue;
		try {
			if ( path.indexOf('.')>-1 ) {
				String[] keys = path.split("\\.");
				for ( int i=0, n=keys.length-1; i<n; i++ ) {
					String key = keys[i];
					if ( jo.isNull(key) )
						return defaultValue;
					jo = jo.getJSONObject(key);
				}
				String key = keys[keys.length-1];
				if ( jo.isNull(key) )
					return defaultValue;
				// org.json's getInt truncates fractional numbers, so 3.9 comes back as 3. It also
				// accepts numeric strings.
				return jo.getInt(key);
			}
			if ( jo.isNull(path) )
				return defaultValue;
			return jo.getInt(path);
		}
		catch ( JSONException e ) {
			Log.e("HKEJ","Failed to get int from JSON object with key path '"+path+"'");
			return defaultValue;
		}
	}

	public static int[] getIntArray(JSONObject jo, String path) {
		// Null comes back if the array is missing or if any element cannot be read as an int.
		return toIntArray(getJSONArray(jo,path));
	}

	/**
	 * Unlike the scalar getters, this takes no default: every failure case returns null.
	 */
	public static JSONArray getJSONArray(JSONObject jo, String path) {
		if ( path==null || path.length()==0 )
			return null;
		if ( jo==null )
			return null;
		try {
			if ( path.indexOf('.')>-1 ) {
				String[] keys = path.split("\\.");
				for ( int i=0, n=keys.length-1; i<n; i++ ) {
					String key = keys[i];
					if ( jo.isNull(key) )
						return null;
					jo = jo.getJSONObject(key);
				}
				String key = keys[keys.length-1];
				if ( jo.isNull(key) )
					return null;
				return jo.getJSONArray(key);
			}
			if ( jo.isNull(path) )
				return null;
			return jo.getJSONArray(path);
		}
		catch ( JSONException e ) {
			Log.e("HKEJ","Failed to get array from JSON object with key path '"+path+"'");
			return null;
		}
	}

	public static JSONObject getJSONObject(JSONArray ja, int index) {
		if ( ja==null )
			return null;
		// Rejecting an out-of-range index here keeps ja.get from throwing a JSONException for it.
		if ( index<0 || index>=ja.length() )
			return null;
		try {
			return (JSONObject)ja.get(index);
		}
		catch ( JSONException e ) {
			Log.e("HKEJ","Failed to get object at index "+index+" from JSON array");
			return null;
		}
    }

	public static JSONObject getJSONObject(JSONObject jo, String path) {
		if ( path==null || path.length()==0 )
			return null;
		if ( jo==null )
			return null;
		try {
			if ( path.indexOf('.')>-1 ) {
				String[] keys = path.split("\\.");
				for ( int i=0, n=keys.length-1; i<n; i++ ) {
					String key = keys[i];
					if ( jo.isNull(key) )
						return null;
					jo = jo.getJSONObject(key);
				}
				String key = keys[keys.length-1];
				if ( jo.isNull(key) )
					return null;
				return jo.getJSONObject(key);
			}
			if ( jo.isNull(path) )
				return null;
			return jo.getJSONObject(path);
		}
		catch ( JSONException e ) {
			Log.e("HKEJ","Failed to get object from JSON object with key path '"+path+"'");
			return null;
		}
	}

	public static JSONObject[] getJSONObjects(JSONObject jo, String path) {
		// A single element that is not an object makes the whole result null, not a partial array.
		return toObjectArray(getJSONArray(jo,path));
	}

	public static long getLong(JSONObject jo, String path, long defaultValue) {
		if ( path==null || path.length()==0 )
			return defaultValue;
		if ( jo==null )
			return defaultValue;
		try {
			if ( path.indexOf('.')>-1 ) {
				String[] keys = path.split("\\.");
				for ( int i=0, n=keys.length-1; i<n; i++ ) {
					String key = keys[i];
					if ( jo.isNull(key) )
						return defaultValue;
					jo = jo.getJSONObject(key);
				}
				String key = keys[keys.length-1];
				if ( jo.isNull(key) )
					return defaultValue;
				return jo.getLong(key);
			}
			if ( jo.isNull(path) )
				return defaultValue;
			return jo.getLong(path);
		}
		catch ( JSONException e ) {
			Log.e("HKEJ","Failed to get int from JSON object with key path '"+path+"'");
			return defaultValue;
		}
	}

	public static String getString(JSONObject jo, String path, String defaultValue) {
		if ( path==null || path.length()==0 )
			return defaultValue;
		if ( jo==null )
			return defaultValue;
		try {
			if ( path.indexOf('.')>-1 ) {
				String[] keys = path.split("\\.");
				for ( int i=0, n=keys.length-1; i<n; i++ ) {
					String key = keys[i];
					if ( jo.isNull(key) )
						return defaultValue;
					jo = jo.getJSONObject(key);
				}
				String key = keys[keys.length-1];
				if ( jo.isNull(key) )
					return defaultValue;
				// org.json's getString turns numbers and booleans into text, so a stored 5 comes
				// back as "5".
				return jo.getString(key);
			}
			if ( jo.isNull(path) )
				return defaultValue;
			return jo.getString(path);
		}
		catch ( JSONException e ) {
			Log.e("HKEJ","Failed to get string from JSON object with key path '"+path+"'");
			return defaultValue;
		}
	}

	public static String[] getStrings(JSONObject jo, String path) {
        return toStringArray(getJSONArray(jo,path));
	}

	/**
	 * The path is given as separate segments, so keys may themselves contain dots. A null object
	 * or an empty segment list returns null here, not defaultValue.
	 */
	public static String getStringWithPath(JSONObject jo, String defaultValue, String... path) {
        if ( jo==null || path==null || path.length<=0 )
			return null;
		try {
            String key;
            for ( int i=0, n=path.length-1; i<n; i++ ) {
                key = path[i];
                if ( jo.isNull(key) )
                    return defaultValue;
                jo = jo.getJSONObject(key);
            }
            key = path[path.length-1];
            if ( jo.isNull(key) )
                return defaultValue;

            return jo.getString(key);
		}
		catch ( JSONException e ) {
			Log.e("HKEJ","Failed to get string from JSON object with key path '"+path+"'");
			return defaultValue;
		}
	}

	public static URL getUrl(JSONObject json, String key, URL defaultValue) {
		// A missing string returns the default directly. Text that is not a valid URL makes the
		// URL constructor throw, and the catch also returns the default.
		final String urlString = getString(json,key,null);
		if ( urlString==null )
			return defaultValue;
		try {
			return new URL(urlString);
		}
		catch ( Exception ex ) {
			return defaultValue;
		}
	}

	public static JSONObject parse(String json) throws JSONException {
		if ( json==null )
			return null;
		// nextValue reads only the first JSON value in the text. A top-level array, string or
		// number is logged and gives null. Malformed text throws a JSONException to the caller.
		final Object o = new JSONTokener(json).nextValue();
		if ( o==null )
			return null;
		if ( o instanceof JSONObject )
			return (JSONObject)o;
		Log.d("HKEJ","Invalid JSON string: "+json);
		return null;
	}

	public static JSONObject readFromFile(File file) {
		if ( file==null || !file.isFile() )
			return null;
		JSONObject json=null;
		try {
			// Any failure while reading or parsing is printed and leaves json null. A null result
			// can therefore mean the file is missing, unreadable or not valid JSON.
			json=toJSONObject(IoUtil.read(file));
		}
		catch ( Exception ex ) {
			ex.printStackTrace();
		}
		return json;
	}

	public static int[] toIntArray(JSONArray ja) {
		if ( ja==null )
			return null;
        // i is declared outside the try so the log can report where conversion stopped. For
        // example, [1,"x",3] fails at index 1 and returns null.
        int i=0;
        try {
			int  n= ja.length();
			int[] ia = new int[n];
			for ( ; i<n; i++ )
				ia[i]= ja.getInt(i);
			return ia;
		}
		catch ( Exception ex ) {
			Log.e("HKEJ","Failed to convert JSON array of integers to native array of integers, index="+i);
			return null;
		}
	}

    public static JSONObject toJSON(Map<String,? extends Jsonizable> map) {
        if ( map==null )
            return null;
        JSONObject json=new JSONObject();
        for ( Map.Entry<String,? extends Jsonizable> entry : map.entrySet() ) {
            // Entries with null values are skipped. A value whose toJson throws is printed and
            // left out, while the other entries are still written.
            if ( entry.getValue()==null )
                continue;
            try {
                json.put(entry.getKey(),entry.getValue().toJson());
            }
            catch ( JSONException e ) {
                e.printStackTrace();
            }
        }
        return json;
    }

	public static JSONArray toJSONArray(List<Map<String,Object>> mapList) {
		if ( mapList==null )
			return null;
		JSONArray ja = new JSONArray();
		// Each map becomes one JSONObject, kept in list order.
		for ( Map<String,Object> map : mapList )
			ja.put(new JSONObject(map));
		return ja;
	}

	public static JSONObject toJSONObject(byte[] data) throws JSONException {
		if ( data==null )
			throw new NullPointerException("Data is null");
		// new String(data) decodes with the platform default charset. Unlike most helpers here,
		// null data throws rather than returning null.
		return new JSONObject(new String(data));
	}

	public static JSONObject toJSONObject(InputStream is) throws JSONException, IOException {
		if ( is==null )
			throw new NullPointerException("Input stream is null");
		// A null stream throws a NullPointerException. A read failure surfaces as an IOException,
		// and malformed text as a JSONException.
		return new JSONObject(IoUtil.read(is));
	}

	/**
	 * Each top-level key whose value is an object becomes a fresh modelClass instance, filled by
	 * fromJson. newInstance needs an accessible no-argument constructor. If one key fails (the
	 * value is not an object, instantiation fails, or fromJson throws), the error is printed and
	 * that key is skipped.
	 */
	public static <T extends Jsonizable> Map<String,T> toMap(JSONObject json,Class<T> modelClass) {
		if ( json==null )
			return null;
		Map<String,T> map = new HashMap<String,T>();
		Iterator iter = json.keys();
		while ( iter.hasNext() ) {
			String key = iter.next().toString();
			try {
				Object o = json.getJSONObject(key);
				if (o instanceof JSONObject) {
					T obj = modelClass.newInstance();
					obj.fromJson((JSONObject)o);
					map.put(key, obj);
				}
			}
			catch ( Exception e ) {
				e.printStackTrace();
			}
		}
		return map;
	}

	public static JSONObject[] toObjectArray(JSONArray ja) {
		if ( ja==null )
			return null;
        int i=0;
        try {
			int  n= ja.length();
			JSONObject[] oa = new JSONObject[n];
			// The first element that is not an object stops the loop; the catch logs its index and
			// returns null.
			for ( ; i<n; i++ )
				oa[i]= ja.getJSONObject(i);
			return oa;
		}
		catch ( Exception ex ) {
			Log.e("HKEJ","Failed to convert JSON array of objects to native array of objects, index="+i);
			return null;
		}
	}

	public static String toString(Map<?,?> map) {
		if ( map==null )
			return null;
		return new JSONObject(map).toString();
	}

	public static String[] toStringArray(JSONArray ja) {
		if ( ja==null )
			return null;
        int i=0;
        try {
			int  n= ja.length();
			String[] sa = new String[n];
			// org.json's getString turns number and boolean elements into text. Only a JSON null
			// or an element getString rejects ends the conversion.
			for ( ; i<n; i++ )
				sa[i]= ja.getString(i);
			return sa;
		}
		catch ( Exception ex ) {
			Log.e("HKEJ","Failed to convert JSON array of strings to native array of strings, index="+i);
			return null;
		}
	}

	/**
	 * A null file does nothing, and a null json writes the text "null". toString runs while
	 * holding the object's monitor, so any code that also synchronizes on the same object cannot
	 * change it during serialisation.
	 */
	public static void writeToFile(JSONObject json, File file) throws UnsupportedEncodingException, IOException {
		if ( file==null )
			return;
		String jsonStr;
		if ( json==null )
			jsonStr="null";
		else
			synchronized ( json ) {
				jsonStr=json.toString();
			}
		IoUtil.write(file,jsonStr,true);
	}
}
