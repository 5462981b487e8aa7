package com.symevan.emv;

import java.util.Map;

public interface TransListener {
	/**
	 * Called once a transaction ends; the map holds the TransConstants keys that were read.
	 */
	void onTransCompleted(boolean success, Map<String, Object> result);
}
