/*
 * Small static helpers: a Java-style byte array literal for a byte array, en-US decimal formatting
 * cached per thread, the last component of a file path, loading and saving Properties files, and a
 * null default.
 */
package com.ixbevo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public class Util {
	private static final ThreadLocal<Map<String, DecimalFormat>> sharedDecimalFormatters = new ThreadLocal<Map<String, DecimalFormat>>()
		{
			@Override protected Map<String, DecimalFormat> initialValue()
			{
				return new HashMap<String, DecimalFormat>();
			}
		};

	public static String bytesLiteral (byte[] data)
	{
		if (data == null) return "null";

		StringBuilder sb = new StringBuilder();
		sb.append("{");

		for (int i = 0; i < data.length; i++) {
			// Integer.toHexString widens the byte with its sign, so -1 prints as (byte)0xffffffff
			// and 10 as (byte)0xa.
			sb.append("(byte)0x" + Integer.toHexString(data[i]) + ", ");
		}

		if (data.length > 0) {
			// Only the space is removed, so {10} gives "{(byte)0xa,}" with the trailing comma
			// kept; an empty array gives "{}".
			sb.deleteCharAt(sb.length() - 1); // delete trailing space
		}
		sb.append("}");
		return sb.toString();
	}

	public static String formatDecimal (double value, boolean grouping, int precision, String negativePrefix)
	{
		// 以 en-US 格式化，可設定千位分隔、小數位數及負數前綴；格式物件依參數在每個執行緒快取
		String key = "DF|" + (grouping ? "G|" : "NG|") + precision + "|" + negativePrefix;
		// DecimalFormat objects are not thread-safe, so each thread gets its own cache.
		Map<String, DecimalFormat> sharedFormatters = sharedDecimalFormatters.get();
		DecimalFormat df = sharedFormatters.get(key);

		if (df == null) {
			df = new DecimalFormat();
			df.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));
			if(negativePrefix != null) {
				df.setNegativePrefix(negativePrefix);
			}
			df.setMaximumFractionDigits(precision);
			df.setMinimumFractionDigits(precision);
			df.setGroupingSize(3);
			df.setGroupingUsed(grouping);
			sharedFormatters.put(key, df);
		}

		return df.format(value);
	}

	public static String getLastPathComponent (String path)
	{
		if (path == null) return null;
		int i = path.lastIndexOf(File.separatorChar);
		if (i == -1) return path;

		if (i == path.length() - 1) {
			// ends with separator
			int j = path.lastIndexOf(File.separatorChar, i - 1);
			return path.substring(j + 1, i);
		}
		else {
			return path.substring(i + 1);
		}
	}

	//! @return null if file doesn't exist or error occurs
	public static Properties loadProperties (File file)
	{
		// A missing path or a directory returns null before any stream is opened.
		if (! file.isFile()) return null;
		
		InputStream is = null;

		try {
			is = new FileInputStream(file);
			Properties props = new Properties();
			props.load(is);
			return props;
		}
		catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		finally {
			// The stream is closed on every path, and a failed close only prints its stack trace.
			if (is != null) {
				try {
					is.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	//! @return false if the file can't be opened or written (e.g. a full disk)
	public static boolean saveProperties (File file, Properties props)
	{
		OutputStream os = null;

		try {
			os = new FileOutputStream(file);
			// store, unlike the deprecated save, reports write errors.
			props.store(os, null);
			return true;
		}
		catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		finally {
			if (os != null) {
				try {
					os.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static <T> T nvl (T value, T defaultValue)
	{
		return value == null ? defaultValue : value;
	}
}
