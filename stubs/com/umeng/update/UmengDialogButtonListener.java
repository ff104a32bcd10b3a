/*
 * Stand-in for the Umeng update SDK: told which button of Umeng's update dialog was pressed. No
 * update is ever found, so the dialog never shows (see UmengUpdateAgent).
 */
package com.umeng.update;

public interface UmengDialogButtonListener {

	void onClick(int buttonType);
}
