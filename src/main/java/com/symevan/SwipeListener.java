package com.symevan;

import com.symevan.enums.CardDetected;
import com.symevan.enums.PrintStatus;

/**
 * Reader events. SwipeHandler calls these on the main thread.
 */
public interface SwipeListener {
	void onStopped(SwipeEvent event);

	void onStarted(SwipeEvent event);

	void onReadData(SwipeEvent event);

	void onParseData(SwipeEvent event);

	void onDisconnected(SwipeEvent event);

	void onConnected(SwipeEvent event);

	void onPermission(SwipeEvent event);

	void onCardDetect(CardDetected type);

	void onPrintStatus(PrintStatus status);
}
