/*
 * Stand-in for the Umeng update SDK: told the outcome of an update check (see UmengUpdateAgent).
 */
package com.umeng.update;

public interface UmengUpdateListener {

	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
