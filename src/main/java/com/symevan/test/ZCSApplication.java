package com.symevan.test;

import android.app.Application;

import com.symevan.Settings;
import com.symevan.SwipeListener;
import com.symevan.ble.BluetoothHandler;

/**
 * Holds the reader link that every BLE screen shares.
 */
public class ZCSApplication extends Application {
	private BluetoothHandler handler;
	private Settings setting;

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new BluetoothHandler(this);
		setting = Settings.getInstance(handler);
	}

	public BluetoothHandler getHandler() {
		return handler;
	}

	public Settings getSetting() {
		return setting;
	}

	public void scanBLE() {
		handler.scan();
	}

	public void addSwipeListener(SwipeListener listener) {
		handler.addSwipeListener(listener);
	}

	public void removeSwipeListener(SwipeListener listener) {
		handler.removeSwipeListener(listener);
	}
}
