/*
 * Magnetic-stripe test screen that shows the reader's connection state and fills the card number,
 * holder and expiry fields from parsed swipe data. While the reader is connected and the screen is
 * visible, a background thread polls the magnetic head. Events arrive through a SwipeListener that
 * is registered on the shared application object in onCreate and removed in onDestroy. mag_flag
 * links the lifecycle and connection callbacks to the polling loop: it is set true before
 * checkSwipe starts the loop, and clearing it ends the loop after its current pass.
 */
package com.symevan.test;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.symevan.MessageHandler;
import com.symevan.SwipeEvent;
import com.symevan.SwipeListener;
import com.symevan.enums.CardDetected;
import com.symevan.enums.PrintStatus;

public class MagneticCardActivity extends Activity implements View.OnClickListener {
	ZCSApplication application;
	ImageView iv_back;
	TextView tv_title;
	ImageView iv_status;
	EditText et_no, et_holder, et_expdate;
	TextView tv_msg;
	MessageHandler _msg;
	private Handler _ui;
	/**
	 * The connect and disconnect callbacks, onStop, onRestart and onDestroy all write this flag.
	 * The loop in checkSwipe runs only while it is true.
	 */
	volatile boolean mag_flag = false;
	SwipeListener swipeListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_magneticcard);
		application = (ZCSApplication) getApplicationContext();
		initUI();
		// This Handler uses the creating thread's looper, which is the main thread since onCreate
		// runs there, so onParseData can post field updates from whichever thread delivers the
		// event.
		_ui = new Handler(Looper.myLooper());
		_msg = new MessageHandler(findViewById(R.id.mag_status));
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
				// Drops the first two characters of the event value and treats the rest as hex
				// text. Only text longer than 36 characters is handled, so shorter values change
				// nothing on screen.
				String res = event.getValue().substring(2);
				StringBuffer sb = new StringBuffer();
				if (res.length() > 36) {
					sendMessage("Final(16)==>" + res);
					// decode hex byte pairs into characters
					String[] ss = res.replaceAll("..", "$0 ").split(" ");
					// For example, "4142" is split into ["41","42"], which become the characters
					// "AB". An odd length leaves a final one-digit piece, and a non-hex pair makes
					// parseInt throw.
					for (String str : ss) {
						sb.append((char) Integer.parseInt(str, 16));
					}
					sendMessage("Final(10)==>" + sb.toString());
					// All spaces are removed before parsing, so a holder name loses its spaces
					// too.
					String data = sb.toString().replaceAll(" ", "");
					int idx = data.indexOf("^");
					// The fields are filled only when the text has both a '^' and a '?' after
					// position 0; otherwise all three fields are cleared.
					if (idx >0 && data.indexOf("?") > 0) {
						_ui.post(new Runnable() {
							@Override
							public void run() {
								// Worked example: for "xyz1234^AB^2512?" the number is "1234",
								// taken from index 3 up to the first '^'. The second '^' is at 10,
								// which is below 16 minus 4, so the holder is "AB" and the expiry
								// is the four characters "2512" after it.
								int idx = data.indexOf("^");
								String cardNo = data.substring(3, idx);
								String cardHolder = "";
								String expDate = "";
								int idx1 = data.indexOf("^", idx+1);
								// Without a second '^' followed by at least four characters, the
								// holder and expiry stay empty while the number is still shown.
								if(idx1>0 && idx1 < (data.length() - 4)) {
									cardHolder = data.substring(idx+1, idx1);
									expDate = data.substring(idx1+1, idx1+1+4);
								}
								et_no.setText(cardNo);
								et_holder.setText(cardHolder);
								et_expdate.setText(expDate);
							}
						});
					} else {
						_ui.post(new Runnable() {
							@Override
							public void run() {
								et_no.setText("");
								et_holder.setText("");
								et_expdate.setText("");
							}
						});
					}
				}
			}

			@Override
			public void onDisconnected(SwipeEvent event) {
				// Clearing the flag ends the polling loop once its current pass finishes.
				mag_flag = false;
				sendMessage(event.getValue());
				iv_status.setImageResource(R.drawable.disconnect);
			}

			@Override
			public void onConnected(SwipeEvent event) {
				// The flag must be set before checkSwipe, because the new thread's loop exits at
				// once if it reads false.
				mag_flag = true;
				checkSwipe();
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
		// Polling starts here if the reader is already connected, else from onConnected.
		if (application.getHandler().isConnected()) {
			mag_flag = true;
			checkSwipe();
		}
	}

	private void initUI() {
		iv_back = findViewById(R.id.base_back);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);
		tv_title = findViewById(R.id.base_title);
		tv_title.setText(R.string.magnetic);
		et_no = findViewById(R.id.mag_cardno);
		et_holder = findViewById(R.id.mag_holder);
		et_expdate = findViewById(R.id.mag_expdate);
		iv_status = findViewById(R.id.base_status);
		iv_status.setOnClickListener(this);
		iv_status.setVisibility(View.VISIBLE);
		// Only the connected icon is set here; when the reader is disconnected, the icon stays as
		// the layout defines it.
		if (application.getHandler().isConnected()) {
			iv_status.setImageResource(R.drawable.connect);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.base_back:
			finish();
			break;
		case R.id.base_status:
			// Tapping the status icon starts a BLE scan through the application only when no
			// reader is connected.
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

	private void checkSwipe() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// magOpen must return a reply starting "00", and a null reply counts as failure.
				// On failure the thread reports it and ends, unless magDebug returns true, in
				// which case polling goes on anyway.
				String open = application.getSetting().magOpen();
				if(open==null || !open.startsWith("00")) {
					boolean flag = application.getSetting().magDebug();
					if(!flag) {
						sendMessage("Magnetic head communication failure...");
						return;
					}
				}
				while(mag_flag) {
					sendMessage("Pls swipe magnetic credit card...");
					// Each pass prompts again and calls magSwipe; only a reply starting "00" leads
					// to magRead and then magReset. Their replies are not kept, and the fields are
					// filled only from onParseData.
					String res = application.getSetting().magSwipe();
					if(res!=null && !res.equals("") && res.startsWith("00")) {
						application.getSetting().magRead();
						application.getSetting().magReset();
					}
					try {
						// Waits 800 ms between passes. An interrupt is only logged, and the loop
						// keeps going while mag_flag is true.
						Thread.sleep(800);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Stopping the screen stops polling; onRestart starts a new thread if the reader is still
		// connected.
		mag_flag = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (application.getHandler().isConnected()) {
			mag_flag = true;
			checkSwipe();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mag_flag = false;
		// Removing the listener keeps later reader events from reaching this finished screen's
		// views.
		application.removeSwipeListener(swipeListener);
	}
}
