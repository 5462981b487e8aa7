package com.symevan.test;

import com.symevan.Settings;

import java.lang.reflect.Field;

/**
 * The app under test: Robolectric keeps static fields from one test to the next, so the shared
 * Settings of the previous test's application is dropped before this one makes its own.
 */
public class TestZCSApplication extends ZCSApplication {
	@Override
	public void onCreate() {
		try {
			Field instance = Settings.class.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		super.onCreate();
	}
}
