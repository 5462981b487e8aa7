/*
 * PIN pad test screen: one button starts a worker thread that asks the reader for PIN input and
 * then polls it for key codes every 500 ms. The entered digits are built up in pinstr. The worker
 * changes the PIN field only by posting numbered messages to _uiHandler, which applies them on the
 * main thread. padFlag both blocks a second session and ends the loop. Connection events arrive
 * through a SwipeListener registered in onCreate and removed in onDestroy.
 */
package com.symevan.test;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.symevan.MessageHandler;
import com.symevan.Settings;
import com.symevan.SwipeEvent;
import com.symevan.SwipeListener;
import com.symevan.ble.BluetoothHandler;
import com.symevan.enums.CardDetected;
import com.symevan.enums.PrintStatus;

public class PinPadActivity extends Activity implements View.OnClickListener {
	ZCSApplication application;
	ImageView iv_back;
	TextView tv_title;
	ImageView iv_status;
	EditText et_pin;
	BluetoothHandler _handler;
	Settings _setting;
	MessageHandler _msg;
	/**
	 * Set when a session starts. Cancel, confirm, the close button, a start without a link and
	 * onDestroy clear it, and the polling loop runs only while it is true.
	 */
	volatile boolean padFlag = false;
	SwipeListener swipeListener;
	/**
	 * Holds the digits typed so far. The worker appends to it and clears it while _uiHandler reads
	 * it on the main thread; StringBuffer's synchronized methods keep each single call atomic.
	 */
	private StringBuffer pinstr = new StringBuffer();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pinpad);
		application = (ZCSApplication) getApplicationContext();
		initUI();
		_handler = application.getHandler();
		_setting = application.getSetting();
		// Turns on logging in the shared BluetoothHandler; nothing on this screen turns it off
		// again.
		_handler.setShowLog(true);
		_msg = new MessageHandler(findViewById(R.id.pad_status));
		application.addSwipeListener(swipeListener = new SwipeListener() {
			@Override
			public void onStopped(SwipeEvent event) {
				sendMessage(event.getValue());
			}

			@Override
			public void onStarted(SwipeEvent event) {
				sendMessage(event.getValue());
			}

			@Override
			public void onReadData(SwipeEvent event) {
				sendMessage(event.getValue());
			}

			@Override
			public void onParseData(SwipeEvent event) {
				
			}

			@Override
			public void onDisconnected(SwipeEvent event) {
				sendMessage(event.getValue());
				iv_status.setImageResource(R.drawable.disconnect);
			}

			@Override
			public void onConnected(SwipeEvent event) {
				sendMessage(event.getValue());
				iv_status.setImageResource(R.drawable.connect);
			}

			@Override
			public void onPermission(SwipeEvent event) {
			}

			@Override
			public void onCardDetect(CardDetected type) {

			}

			@Override
			public void onPrintStatus(PrintStatus status) {

			}

		});
	}

	private void initUI() {
		iv_back = findViewById(R.id.base_back);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);
		tv_title = findViewById(R.id.base_title);
		tv_title.setText("PIN PAD");
		iv_status = findViewById(R.id.base_status);
		iv_status.setOnClickListener(this);
		iv_status.setVisibility(View.VISIBLE);
		et_pin = findViewById(R.id.padpin);
		if (application.getHandler().isConnected()) {
			iv_status.setImageResource(R.drawable.connect);
		}
	}

	public void padTest(View v) {
		switch (v.getId()) {
		case R.id.btnpad:
			// A press during a running session is ignored. The flag is set on the main thread
			// before the worker starts, so a quick second press is rejected too.
			if(padFlag) return;
			padFlag = true;
			pinstr.setLength(0);
			new Thread(new Runnable() {
				@Override
				public void run() {
					if(_handler.isConnected()) {
						sendMessage("Waiting for inputing pin...");
						// PIN input is requested once per session; after that the loop only reads
						// key values.
						_setting.padInput();
						 while (padFlag) {
							try {Thread.sleep(500);} catch (InterruptedException e) { e.printStackTrace(); }
							String res = _setting.padGetKeyValue();
							// Replies starting "00" are not reported; every other reply is shown,
							// even one that matches no key below.
							if(!res.startsWith("00")) {
								sendMessage("Key:" + res);
							}
							// 08: clear, 1b: cancel, 0d: confirm, 30-39: digit keys
							if(res.startsWith("08")) {
								pinstr.setLength(0);
								// Message 1 blanks the field. pinstr is cleared first, so the next
								// digit starts a fresh PIN.
								_uiHandler.sendEmptyMessage(1);
							} else if(res.startsWith("1b")) {
								padFlag = false;
								pinstr.setLength(0);
								// Cancel ends the loop, drops the digits and shows a fixed cancel
								// notice through message 2.
								_uiHandler.sendEmptyMessage(2);
							} else if(res.startsWith("0d")) {
								// Confirm ends the loop and closes the pad, but leaves the digits
								// in pinstr and on screen.
								padFlag = false;
								_setting.padClose();
							} else if(res.startsWith("30") || res.startsWith("31")
									|| res.startsWith("32") || res.startsWith("33") 
									|| res.startsWith("34") || res.startsWith("35")
									|| res.startsWith("36") || res.startsWith("37")
									|| res.startsWith("38") || res.startsWith("39")) {
								// The whole reply is parsed as hex, so "35" gives 0x35, which is
								// appended as the character '5'.
								pinstr.append((char)Integer.parseInt(res, 16));
								_uiHandler.sendEmptyMessage(0);
							}
						}
					} else {
						padFlag = false;
						sendMessage("Reader is disconnect...");
					}
				}
			}).start();
			break;
		case R.id.btnclose:
			// Closes the pad right away; the worker loop ends after its current sleep and key
			// read.
			padFlag = false;
			_setting.padClose();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Handler() with no looper binds to the thread running this field initialiser, which is the
	 * main thread for an activity, so handleMessage can touch et_pin. Code 0 shows pinstr, 1
	 * blanks the field and 2 shows the cancel notice.
	 */
	Handler _uiHandler = new Handler() {
        public void handleMessage(Message msg) {
	       	 switch (msg.what) {
			case 0:
				et_pin.setText(pinstr.toString());
				break;
			case 1:
				et_pin.setText("");
				break;
			case 2:
				et_pin.setText("取消输入...");
				break;
			}
        }
	};

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.base_back:
			finish();
			break;
		case R.id.base_status:
			if (application.getHandler().isConnected()) {
				sendMessage("Reader has connected...");
			} else {
				application.scanBLE();
			}
			break;
		default:
			break;
		}
	}

	public void sendMessage(String message) {
		_msg.sendMessage(message);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends a running session's loop after its current pass.
		padFlag = false;
		application.removeSwipeListener(swipeListener);
	}
}
