/*
 * Stand-in for the Umeng update SDK: the new version an update check found. The Umeng service is
 * not rebuilt and no check finds one (see UmengUpdateAgent).
 */
package com.umeng.update;

public class UpdateResponse {

	public String version;
	public String updateLog;
	public String size;
}
