/*
 * Polls a contactless card slot over the application's shared Bluetooth link and sends a fixed
 * APDU each time a card resets. The volatile rf_flag controls a background loop started by
 * checkRF. The flag is set on connect, or at creation if already connected, and cleared on
 * disconnect and in onDestroy, which ends the loop after its current pass. Listener callbacks echo
 * events to the status text, and onParseData also shows the hex reply as characters.
 */
package com.symevan.test;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.symevan.Apdu_Send;
import com.symevan.MessageHandler;
import com.symevan.Settings;
import com.symevan.SwipeEvent;
import com.symevan.SwipeListener;
import com.symevan.ble.BluetoothHandler;
import com.symevan.enums.CardDetected;
import com.symevan.enums.PrintStatus;
import com.symevan.utils.StringUtils;

public class RFActivity extends Activity implements View.OnClickListener {

	TextView tv_title;
	ImageView iv_back;
    ImageView iv_status;
	
	BluetoothHandler _handler;
	Settings _setting;
	ZCSApplication application;
	
	MessageHandler _msg;
	/**
	 * volatile so the polling thread sees changes made by callbacks and onDestroy on other
	 * threads.
	 */
	volatile boolean rf_flag = false;
	SwipeListener swipeListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_rfcard);
		application = (ZCSApplication) getApplicationContext();
		
	    initUI();
		_handler = application.getHandler();
		_setting = application.getSetting();
		_msg = new MessageHandler(findViewById(R.id.rf_status));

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
				// Replies shorter than 3 hex digits are shown only in hex.
				if(res.length()<3) return;
				// Adds a space after every two characters, then splits on spaces. For example,
				// "414243" becomes "41 42 43 ", then ["41","42","43"], then "ABC". split drops the
				// trailing empty token. An odd-length reply leaves a one-digit last token, and a
				// non-hex pair throws NumberFormatException.
				String[] tokens = res.replaceAll("..", "$0 ").split(" ");
				for (String t:tokens) {
					sb.append((char) Integer.parseInt(t, 16));
				}
				sendMessage("Final(10)==>"+sb.toString());
			}

			@Override
			public void onDisconnected(SwipeEvent event) {
				rf_flag = false;
				sendMessage(event.getValue());
				iv_status.setImageResource(R.drawable.disconnect);
			}

			@Override
			public void onConnected(SwipeEvent event) {
				// The flag is set before checkRF starts the thread, so the loop's first check
				// passes.
				rf_flag = true;
				checkRF();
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
		
		// Polling starts here when the link is already up at creation, else from onConnected.
		if(application.getHandler().isConnected()){
			rf_flag = true;
			checkRF();
		}
	}
	
	private void initUI(){
		iv_back = findViewById(R.id.base_back);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);
		
		tv_title = findViewById(R.id.base_title);
		tv_title.setText("非接IC卡");
		
		iv_status = findViewById(R.id.base_status);
		iv_status.setOnClickListener(this);
		iv_status.setVisibility(View.VISIBLE);
		if(application.getHandler().isConnected()){
			iv_status.setImageResource(R.drawable.connect);
		}
	}
	public void checkRF(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The contactless slot, for both reset and getDataWithAPDU.
				int slot = Settings.SLOT_NFC;
				// The flag is checked only at the top of the loop. After it is cleared, the
				// current reset, APDU and 2-second sleep still finish before the thread exits.
				while(rf_flag){
					sendMessage("请刷非接IC卡...");
					String res = _setting.reset(slot);
					if(res == null) {
						sendMessage("ic卡复位失败...");
					}else{
						sendMessage("ic卡复位成功");
						sendMessage("测试ic卡读写,发送随机数apdu指令:0084000008");
						Apdu_Send send = new Apdu_Send();
						// Header bytes with Lc 0 and Le 8, the same command as the hex shown in
						// the message above.
						send.setCommand(StringUtils.convertHexToBytes("00840000"));
						send.setLC((short)0);
						send.setLE((short)8);
						// Lc is 0, so no command data is declared even though a 512-byte buffer is
						// attached.
						byte[] dataIn = new byte[512];
						send.setDataIn(dataIn);
						_setting.getDataWithAPDU(slot,send);
					}
					try {
						// Waits 2 seconds between polls. An interrupt is only logged and does not
						// end the loop.
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	public void onClick(View view) {
		switch (view.getId()){
		case R.id.base_back:
			finish();
			break;
		case R.id.base_status:
			if(!application.getHandler().isConnected())
				application.scanBLE();
			else
				sendMessage("蓝牙已经链接上,请勿重新链接...");
			break;
		}
	}
	public void sendMessage(String message){
		_msg.sendMessage(message);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the flag first lets the polling thread wind down even though the listener is
		// also removed.
		rf_flag = false;
		application.removeSwipeListener(swipeListener);
	}
	
	
}
