/*
 * Stand-in for the JPush SDK: the JPush push service is not rebuilt, so starting it and reporting
 * the app's pauses and resumes to it do nothing.
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

	public static void setDebugMode(boolean debugMode) {
	}

	public static void init(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
