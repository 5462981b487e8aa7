package com.symevan.test;

import android.os.Bundle;
import android.view.View;

import com.symevan.Apdu_Send;
import com.symevan.MessageHandler;
import com.symevan.Settings;
import com.symevan.SwipeEvent;
import com.symevan.SwipeListener;
import com.symevan.enums.CardDetected;
import com.symevan.enums.PrintStatus;
import com.symevan.utils.StringUtils;

/**
 * Contact IC card test screen: while connected, it resets the card in the contact slot and sends
 * a get-challenge APDU, showing each result.
 */
public class ICCardActivity extends BaseActivity {
	MessageHandler _msg;
	volatile boolean ic_flag = false;
	SwipeListener swipeListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setChildContentView(R.layout.activity_iccard);
		setTitle("接触IC卡");
		setBackShow();
		setConnShow();
		iv_status.setOnClickListener(this);
		iv_status.setImageResource(application.getHandler().isConnected() ? R.drawable.connect : R.drawable.disconnect);
		_msg = new MessageHandler(findViewById(R.id.ic_status));
		application.addSwipeListener(swipeListener = new SwipeListener() {
			@Override
			public void onStopped(SwipeEvent event) {
				_msg.sendMessage(event.getValue());
			}

			@Override
			public void onStarted(SwipeEvent event) {
				_msg.sendMessage(event.getValue());
			}

			@Override
			public void onReadData(SwipeEvent event) {
				_msg.sendMessage(event.getValue());
			}

			@Override
			public void onParseData(SwipeEvent event) {
				String res = event.getValue();
				_msg.sendMessage("Final(16)==>" + res);
				if (res.length() < 3) return;
				StringBuffer sb = new StringBuffer();
				for (String t : res.replaceAll("..", "$0 ").split(" ")) {
					sb.append((char) Integer.parseInt(t, 16));
				}
				_msg.sendMessage("Final(10)==>" + sb.toString());
			}

			@Override
			public void onDisconnected(SwipeEvent event) {
				ic_flag = false;
				_msg.sendMessage(event.getValue());
				iv_status.setImageResource(R.drawable.disconnect);
			}

			@Override
			public void onConnected(SwipeEvent event) {
				ic_flag = true;
				checkIC();
				_msg.sendMessage(event.getValue());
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
		if (application.getHandler().isConnected()) {
			ic_flag = true;
			checkIC();
		}
	}

	public void checkIC() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (ic_flag) {
					_msg.sendMessage("请插入接触IC卡...");
					if (application.getSetting().reset(Settings.SLOT_IC) == null) {
						_msg.sendMessage("ic卡复位失败...");
					} else {
						_msg.sendMessage("ic卡复位成功");
						_msg.sendMessage("测试ic卡读写,发送随机数apdu指令:0084000008");
						Apdu_Send send = new Apdu_Send();
						send.setCommand(StringUtils.convertHexToBytes("00840000"));
						send.setLE((short) 8);
						application.getSetting().getDataWithAPDU(Settings.SLOT_IC, send);
					}
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	@Override
	public void onClick(View view) {
		if (view.getId() != R.id.base_status) {
			super.onClick(view);
		} else if (application.getHandler().isConnected()) {
			_msg.sendMessage("蓝牙已经链接上,请勿重新链接...");
		} else {
			scanBLE();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ic_flag = false;
		application.removeSwipeListener(swipeListener);
	}
}
