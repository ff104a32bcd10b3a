/*
 * Stand-in for the Umeng analytics SDK (5.x API): told that the online configuration arrived.
 * The Umeng service is not rebuilt; see MobclickAgent.
 */
package com.umeng.analytics.onlineconfig;

import org.json.JSONObject;

public interface UmengOnlineConfigureListener {

	void onDataReceived(JSONObject configJson);
}
