package com.symevan;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

/**
 * Shows text on a TextView. Callable from any thread; the text is set on the main thread.
 */
public class MessageHandler {
	private final Handler ui = new Handler(Looper.getMainLooper());
	private final TextView view;

	public MessageHandler(TextView view) {
		this.view = view;
	}

	public void sendMessage(final String message) {
		ui.post(new Runnable() {
			@Override
			public void run() {
				view.setText(message);
			}
		});
	}
}
