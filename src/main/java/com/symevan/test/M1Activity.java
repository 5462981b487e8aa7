/*
 * Screen that polls for an M1 card through the shared Settings object and shows the reply as three
 * 32-character blocks. checkM1 starts a thread that reads sector "00" about once a second while
 * the volatile m1_flag is true. onCreate starts polling if the link is already up, and onConnected
 * starts it later; onDisconnected and onDestroy clear the flag to end it. Results reach the
 * EditTexts only through posts to _ui. The SwipeListener relays event text and turns parsed hex
 * data into characters.
 */
package com.symevan.test;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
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

public class M1Activity extends Activity implements View.OnClickListener {
	ImageView iv_back, iv_status;
	TextView tv_title;

	BluetoothHandler _handler;
	private Handler _ui;
	
	EditText et_block0, et_block1, et_block2;

	MessageHandler _msg;
	Settings _setting;
	/**
	 * This is volatile so the polling thread sees the false written by onDisconnected or onDestroy
	 * and leaves its loop after the current pass.
	 */
	volatile boolean m1_flag = false;
	SwipeListener swipeListener;

	ZCSApplication application;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_m1card);
		
		application = (ZCSApplication) getApplicationContext();
		
		initUI();
		
		_handler = application.getHandler();
		_setting = application.getSetting();
		
		// This Handler is created on the main thread, so the polling thread's posts update views
		// on the UI thread.
		_ui = new Handler(Looper.myLooper());
		
		_msg = new MessageHandler(
				findViewById(R.id.m1_status));
		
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
				
				String res = event.getValue();
				StringBuffer sb = new StringBuffer();
				
				sendMessage("Final(16)==>"+res);
				
				// Values shorter than 3 characters are only echoed in hex and not converted.
				if(res.length() < 3){
					return;
				}
				
				// 每两位十六进制转为一个字符
				String[]ss=res.replaceAll("..", "$0 ").split(" ");
						
				// replaceAll adds a space after every two characters, so "4142" becomes "41 42 ",
				// which splits into "41" and "42" and is appended as 'A' and 'B'. An odd trailing
				// digit stays a one-character token, and a non-hex pair throws
				// NumberFormatException.
				for(String str : ss){
					sb.append((char)Integer.parseInt(str, 16));
				}
				
				sendMessage("Final(10)==>"+sb.toString());
				
			}

			@Override
			public void onDisconnected(SwipeEvent event) {
				
				m1_flag = false;
				
				sendMessage(event.getValue());
				iv_status.setImageResource(R.drawable.disconnect);
			}

			@Override
			public void onConnected(SwipeEvent event) {
				
				// The flag is set before checkM1 so the new loop does not end on its first check.
				m1_flag = true;
				checkM1();
				
				sendMessage(event.getValue());
				iv_status.setImageResource(R.drawable.connect);
			}

			@Override
			public void onPermission(SwipeEvent event) {

			}

			@Override
			public void onCardDetect(CardDetected event) {

			}

			@Override
			public void onPrintStatus(PrintStatus event) {

			}
		});
		
		// Polling starts here when the link is already up at creation, else from onConnected.
		if(application.getHandler().isConnected()){
			m1_flag = true;
			checkM1();
		}
		
		
	}

	private void initUI() {
		iv_back = findViewById(R.id.base_back);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);

		// 标题
		tv_title = findViewById(R.id.base_title);
		tv_title.setText("M1卡");

		
		et_block0 = findViewById(R.id.m1_cardno);
		et_block1 = findViewById(R.id.m1_holder);
		et_block2 = findViewById(R.id.m1_expdate);
		
		
		iv_status = findViewById(R.id.base_status);
		iv_status.setOnClickListener(this);
		iv_status.setVisibility(View.VISIBLE);

		if (application.getHandler().isConnected()) {
			iv_status.setImageResource(R.drawable.connect);
		}
	}

	public void checkM1() {

		new Thread(new Runnable() {

			@Override
			public void run() {

				while (m1_flag) {

					sendMessage("请刷M1卡...");
					
					// A null reply reports failure. A 96-character reply is split into three
					// blocks at 0–32, 32–64 and 64–96. Any other length clears the three fields.
					String res = _setting.m1ReadSec("FFFFFFFFFFFF", "00");
					
					if (res == null) {
						sendMessage("M1卡数据读取失败...请使用默认密码m1卡测试");
								
					} else if (res.length() == 96) {
						sendMessage("读卡成功...");
						// res is effectively final inside this iteration, so the posted runnable
						// shows this pass's reply even after the loop moves on.
						_ui.post(new Runnable() {

							@Override
							public void run() {
								Log.e("123", res+","+res.length());
								Log.e("123", res.substring(0,32));
								Log.e("123", res.substring(32,32+32));
								Log.e("123", res.substring(64,96));
								et_block0.setText(res.substring(0,32));
								et_block1.setText(res.substring(32,32+32));
								et_block2.setText(res.substring(64,96));

								
							}
						});


					}else{
						_ui.post(new Runnable() {

							@Override
							public void run() {
								et_block0.setText("");
								et_block1.setText("");
								et_block2.setText("");							
	
							}
						});
					}

					try {
						// The pause sets the poll rate to about one read per second. An interrupt
						// only prints its trace, and the loop keeps going while the flag is true.
						Thread.sleep(1000);
					} catch (InterruptedException e) {

						e.printStackTrace();
					}

				}
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.base_back:
			finish();
			break;
		case R.id.base_status:
			
			if(!application.getHandler().isConnected()){
				application.scanBLE();
			}else{
				sendMessage("蓝牙已经链接上,请勿重新链接...");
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
		// Clearing the flag ends the polling thread after its current pass, and removing the
		// listener stops onConnected from starting it again.
		m1_flag = false;
		application.removeSwipeListener(swipeListener);
    }
}
