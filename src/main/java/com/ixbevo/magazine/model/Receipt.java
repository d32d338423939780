/*
 * Holds a purchase receipt as identifier, token and optional data, and converts it to and from
 * plain maps with the same three keys.
 */
package com.ixbevo.magazine.model;

import android.text.TextUtils;

import com.ixbevo.util.MapUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Receipt {
	String token;
	String data;
	String identifier;

	/**
	 * Non-map entries and invalid maps are skipped; a null input gives an empty list rather than
	 * null.
	 */
	public static List<Receipt> create(List<Object> list) {
		final List<Receipt> array = new ArrayList<Receipt>();
		if (null == list)
			return array;
		for (Object map : list) {
			if (!(map instanceof Map))
				continue;
			final Receipt x = create((Map<String, Object>) map);
			if (null != x)
				array.add(x);
		}
		return array;
	}

	public static Receipt create(Map<String, Object> map) {
		if (null == map)
			return null;

		final String identifier = MapUtil.getString(map, "identifier", null);
		final String token = MapUtil.getString(map, "token", null);
		final String data = MapUtil.getString(map, "data", null);
		// Identifier and token are both required, while data may be null or empty.
		if (TextUtils.isEmpty(identifier))
			return null;
		if (TextUtils.isEmpty(token))
			return null;

		return new Receipt(identifier, token, data);
	}

	/**
	 * A null list gives null here, unlike create, which returns an empty list.
	 */
	public static List<Map<String, Object>> toMaps(List<Receipt> receipts) {
		if (null == receipts)
			return null;
		final List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Receipt item : receipts) {
			list.add(item.toMap());
		}
		return list;
	}

	public Receipt(String identifier, String token, String data) {
		this.identifier = identifier;
		this.token = token;
		this.data = data;
	}

	public String getData() {
		return data;
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getToken() {
		return token;
	}

	public void setData(String data) {
		this.data = data;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * Writes the same keys create reads, so create(toMap()) reproduces any receipt that has a
	 * non-empty identifier and token.
	 */
	public Map<String, Object> toMap() {
		final Map<String, Object> map = new HashMap<String, Object>();
		map.put("identifier", identifier);
		map.put("token", token);
		map.put("data", data);
		return map;
	}

	@Override
	public String toString() {
		return "Receipt " + identifier;
	}
}
