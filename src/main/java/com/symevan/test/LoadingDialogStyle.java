/*
 * Loading dialog preset to the loading_dialog_style theme and the loading_animation1 animation, so
 * callers pass only the context and message.
 */
package com.symevan.test;

import android.content.Context;

/**
 * 设置dialog样式
 * 
 */
public class LoadingDialogStyle extends LoadingDialog {
	
	static final int mTheme = R.style.loading_dialog_style;
	static final int mAnim = R.anim.loading_animation1;

	public LoadingDialogStyle(Context context, String message) {
		super(context, mTheme, mAnim, message);
	}
	

}
