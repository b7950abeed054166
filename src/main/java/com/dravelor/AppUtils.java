/*
 * Static helpers for the activities: one-call reads and writes of private SharedPreferences, the
 * scan country code, HTML-to-text cleanup and active-network checks. Each preference helper opens
 * the named file on every call, and callers pass the same string as file name and key.
 */
package com.dravelor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;

import java.util.Locale;

public class AppUtils {

	public static String getString(Context context, String name, String key, String defaultValue) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE).getString(key, defaultValue);
	}

	public static int getInt(Context context, String name, String key, int defaultValue) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE).getInt(key, defaultValue);
	}

	public static boolean getBoolean(Context context, String name, String key, boolean defaultValue) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
	}

	public static void putString(Context context, String name, String key, String value) {
		// commit() writes synchronously before returning, so any later getter sees the value at
		// once; its boolean result is ignored.
		context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	public static void putInt(Context context, String name, String key, int value) {
		context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putInt(key, value).commit();
	}

	public static void putBoolean(Context context, String name, String key, boolean value) {
		context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
	}

	public static String getCountryCode(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String country = tm != null ? tm.getSimCountryIso() : null;
		// A missing telephony service or a blank SIM country falls back to the default locale's
		// country, which may itself be empty.
		if (country == null || country.length() == 0) {
			country = Locale.getDefault().getCountry();
		}
		return country.toUpperCase(Locale.US);
	}

	public static String cleanText(String html) {
		// Script and style blocks are cut together with their contents, because Html.fromHtml
		// would otherwise keep their code as text. The backreference ties each opening tag to its
		// own closing tag, matching case-insensitively and across lines.
		String visible = html.replaceAll("(?is)<(script|style)\\b.*?</\\1>", " ");
		// Html.fromHtml drops the remaining tags and decodes entities, then each run of whitespace
		// or no-break spaces becomes one space, so "<p>a&nbsp;&amp;\n b</p>" gives "a & b".
		return Html.fromHtml(visible).toString().replaceAll("[\\s\\u00A0]+", " ").trim();
	}

	public static boolean isAnyWifiOrInternetAvailable(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		// Also true while a connection is still being set up, unlike isNetworkUsable; both are
		// false when there is no active network.
		return info != null && info.isConnectedOrConnecting();
	}

	public static boolean isNetworkUsable(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected();
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	public static void logDebug(String tag, String message) {
		Log.d(tag, message);
	}
}
