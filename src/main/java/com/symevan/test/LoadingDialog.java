package com.symevan.test;

import android.app.Dialog;
import android.content.Context;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

/**
 * A dialog showing a message that runs the given animation.
 */
public class LoadingDialog extends Dialog {
	public LoadingDialog(Context context, int theme, int anim, String message) {
		super(context, theme);
		TextView text = new TextView(context);
		text.setText(message);
		setContentView(text);
		text.startAnimation(AnimationUtils.loadAnimation(context, anim));
	}
}
