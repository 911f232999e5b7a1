/*
 * Collects the device and app facts sent to the server: an id, app version, country, screen size,
 * SDK level, library version and language. The constructor settles the id once. When the system
 * gives no Android id, it falls back to a random id kept in private preferences. Every other
 * getter reads live system state on each call, except the library version, which is a constant.
 */
package com.jalvilin.circles.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.util.Locale;
import java.util.UUID;

/**
 * What MobileConnect tells the server of the device and the app. No value is null: each one enters
 * the request's verifier, and the id is also a path part of the click address.
 */
public class DeviceInfo {
	private static final String LIB_VERSION = "1.0";

	private final Context context;
	private final String id;

	public DeviceInfo(Context context) {
		this.context = context;
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (androidId == null) {
			// no system id: keep one of our own for this installation
			SharedPreferences settings = context.getSharedPreferences("AlfaProdution", Context.MODE_PRIVATE);
			// A stored id wins when present. The fresh UUID with its dashes stripped, 32 hex
			// characters, is only the default, so later starts return the same id.
			androidId = settings.getString("udid", UUID.randomUUID().toString().replace("-", ""));
			// commit writes synchronously, so the id is on disk before the constructor returns.
			settings.edit().putString("udid", androidId).commit();
		}
		id = androidId;
	}

	public String getId() {
		return id;
	}

	public String getAppVer() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	public String getCountry() {
		return Locale.getDefault().getCountry();
	}

	public String getScreenSize() {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.widthPixels + "x" + metrics.heightPixels;
	}

	public String getAndroidSdk() {
		return String.valueOf(Build.VERSION.SDK_INT);
	}

	public String getLibVer() {
		return LIB_VERSION;
	}

	public String getLang() {
		return Locale.getDefault().getLanguage();
	}
}
