/*
 * Stand-in for the Umeng update SDK's settings; the Umeng service is not rebuilt.
 */
package com.umeng.update;

public class UpdateConfig {

	public static void setDebug(boolean debug) {
	}
}
