/*
 * Stand-in for the Umeng update SDK: the Umeng service is not rebuilt, so every update check
 * (update, forceUpdate) answers "no update": the listener set by setUpdateListener is called on
 * the main thread with Umeng's UpdateStatus.No (1) and no response, and no update dialog shows.
 */
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {

	/** Umeng's UpdateStatus.No: the app is up to date. */
	private static final int STATUS_NO_UPDATE = 1;

	private static UmengUpdateListener sUpdateListener;

	/** Umeng's default settings (Wi-Fi only, dialog pop-up) have no effect in this stand-in. */
	public static void setDefault() {
	}

	/** No update is ever found, so Umeng's update dialog never pops up. */
	public static void setUpdateAutoPopup(boolean updateAutoPopup) {
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		sUpdateListener = listener;
	}

	/** No update is ever found, so no dialog button is ever pressed. */
	public static void setDialogListener(UmengDialogButtonListener listener) {
	}

	public static void update(Context context) {
		answerNoUpdate();
	}

	public static void forceUpdate(Context context) {
		answerNoUpdate();
	}

	private static void answerNoUpdate() {
		final UmengUpdateListener listener = sUpdateListener;
		if (listener == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				listener.onUpdateReturned(STATUS_NO_UPDATE, null);
			}
		});
	}
}
