/*
 * Launcher screen of the test app: its buttons open one activity per reader feature or start a BLE
 * scan. A status icon and a text line show the reader connection. Events reach it through a
 * SwipeListener on the shared application object, and only read, parse, connect and disconnect
 * events are shown. onResume clears the status line and resyncs the icon, since the link may have
 * changed while another screen was in front.
 */
package com.symevan.test;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.symevan.MessageHandler;
import com.symevan.SwipeEvent;
import com.symevan.SwipeListener;
import com.symevan.enums.CardDetected;
import com.symevan.enums.PrintStatus;

public class MainActivity extends Activity {
	TextView tv_version, tv_power;
	ImageView iv_status;
	ZCSApplication application;
	MessageHandler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_content);
		application = (ZCSApplication) getApplicationContext();
		iv_status = findViewById(R.id.base_status);
		iv_status.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reports an existing link; otherwise it asks the application to scan for the
				// reader over BLE.
				if (application.getHandler().isConnected()) {
					sendMessage("Reader has connected...");
				} else {
					application.scanBLE();
				}
			}
		});
		iv_status.setVisibility(View.VISIBLE);
		// Only the connected icon is set here; onResume sets either state.
		if (application.getHandler().isConnected()) {
			iv_status.setImageResource(R.drawable.connect);
		}
		handler = new MessageHandler(findViewById(R.id.main_status));
		// Stop, start, permission, card-detect and print-status events are ignored on this screen.
		application.addSwipeListener(new SwipeListener() {
			@Override
			public void onStopped(SwipeEvent evt) {}

			@Override
			public void onStarted(SwipeEvent evt) {}

			@Override
			public void onReadData(SwipeEvent evt) {
				sendMessage(evt.getValue());
			}

			@Override
			public void onParseData(SwipeEvent evt) {
				sendMessage(evt.getValue());
			}

			@Override
			public void onDisconnected(SwipeEvent evt) {
				sendMessage(evt.getValue());
				iv_status.setImageResource(R.drawable.disconnect);
			}

			@Override
			public void onConnected(SwipeEvent evt) {
				sendMessage(evt.getValue());
				iv_status.setImageResource(R.drawable.connect);
			}

			@Override
			public void onPermission(SwipeEvent evt) {
			}
			
			@Override
			public void onCardDetect(CardDetected type) {

			}

			@Override
			public void onPrintStatus(PrintStatus status) {

			}
		});
	}
	
	/**
	 * Maps each button id to a target activity, each launched with a fresh explicit Intent.
	 * btnConnect starts a scan instead of opening a screen, and unknown ids do nothing.
	 */
	public void btnClick(View view) {
		Intent intent = new Intent();
		switch (view.getId()) {
		case R.id.btnmagneticcard:
			intent.setClass(this, MagneticCardActivity.class);
			startActivity(intent);
			break;
		case R.id.btniccard:
			intent.setClass(this, ICCardActivity.class);
			startActivity(intent);
			break;
		case R.id.btnrfcard:
			intent.setClass(this, RFActivity.class);
			startActivity(intent);
			break;
		case R.id.btnm1card:
			intent.setClass(this, M1Activity.class);
			startActivity(intent);
			break;
		case R.id.btnidcard:
			intent.setClass(this, IDCardActivity.class);
			startActivity(intent);
			break;
		case R.id.btnprint:
			intent.setClass(this, PrinterActivity.class);
			startActivity(intent);
			break;
		case R.id.btnpad:
			intent.setClass(this, PinPadActivity.class);
			startActivity(intent);
			break;
		case R.id.btnConnect:
			application.scanBLE();
			break;
		default:
			break;
		}
	}
	
	private void sendMessage(String str) {
		handler.sendMessage(str);
	}

	/**
	 * Returns the versionName that the package manager reports for the given package, or "" when
	 * the package is not found.
	 */
	private String getLocalVersionName(Context ctx, String pname) {
		String versionName = "";
		PackageManager pm = ctx.getPackageManager();
		PackageInfo pi;
		try {
			pi = pm.getPackageInfo(pname, 0);
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionName;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ending this screen kills the whole process, so every other screen and any reader link
		// held by the process end with it.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	protected void onResume() {
		super.onResume();
		((TextView) findViewById(R.id.main_status)).setText("");
		// Both branches read isConnected, so the icon matches the link each time the screen
		// returns to the front.
		if (application != null && application.getHandler().isConnected()) {
			iv_status.setImageResource(R.drawable.connect);
		} else if (application != null && !application.getHandler().isConnected()) {
			iv_status.setImageResource(R.drawable.disconnect);
		}
	}
}
