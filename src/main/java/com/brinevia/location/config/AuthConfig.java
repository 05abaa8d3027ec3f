/*
 * Holds the static key and sign, fills their defaults in init and renders them as URL-encoded ak
 * and mcode query parameters.
 */
package com.brinevia.location.config;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import com.brinevia.location.AppContext;

/**
 * Access key (ak) and signature (mcode) the service sends to the map API. Both come from the bind
 * extras "key" and "sign".
 */
public class AuthConfig {

	public static String key = null;
	public static String sign = null;

	/**
	 * A client that sent no signature is identified by the package name of the host app.
	 */
	public static void init() {
		if (key == null) {
			key = "";
		}
		// An empty sign counts as missing, the same as null.
		if (sign == null || sign.length() == 0) {
			sign = AppContext.getServiceContext().getPackageName();
		}
	}

	/**
	 * The query part that authenticates a map API call.
	 */
	public static String getAuthParams() {
		try {
			// Both values are URL-encoded, so a key of "k 1" becomes "ak=k+1", and null values
			// give empty parameters. Java always supports UTF-8, so the catch exists only for the
			// checked exception.
			return "ak=" + URLEncoder.encode(key == null ? "" : key, "UTF-8")
					+ "&mcode=" + URLEncoder.encode(sign == null ? "" : sign, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "ak=&mcode=";
		}
	}
}
