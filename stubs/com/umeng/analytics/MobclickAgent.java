/*
 * Stand-in for the Umeng analytics SDK (5.x API): the Umeng service is not rebuilt, so events and
 * page visits go nowhere, and the online configuration is empty: updateOnlineConfig hands an empty
 * configuration to the listener on the main thread, and getConfigParams answers "" for every key,
 * as Umeng does for a key that is not configured.
 */
package com.umeng.analytics;

import org.json.JSONObject;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.umeng.analytics.onlineconfig.UmengOnlineConfigureListener;

public class MobclickAgent {

	private static UmengOnlineConfigureListener sOnlineConfigureListener;

	public static void onEvent(Context context, String eventId) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void openActivityDurationTrack(boolean enabled) {
	}

	public static void setAutoLocation(boolean enabled) {
	}

	public static void setOnlineConfigureListener(UmengOnlineConfigureListener listener) {
		sOnlineConfigureListener = listener;
	}

	public static void updateOnlineConfig(Context context) {
		final UmengOnlineConfigureListener listener = sOnlineConfigureListener;
		if (listener == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				listener.onDataReceived(new JSONObject());
			}
		});
	}

	public static String getConfigParams(Context context, String key) {
		return "";
	}
}
