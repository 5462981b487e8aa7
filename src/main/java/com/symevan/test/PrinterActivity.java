/*
 * Lets the user print typed text or a bundled test image over the application's shared Bluetooth
 * handler, and shows status messages in a text view. onCreate wires up the views, sets a short
 * reply timeout on the handler and adds a listener to the application that updates the status text
 * and the connection icon. onDestroy removes that listener. Clicks can go back, start a BLE scan
 * when the link is down, print the text field, or start a worker thread that decodes and prints an
 * image. The timeout is 1 while this screen is shown and goes back to 3 once it stops.
 */
package com.symevan.test;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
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
import com.symevan.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;

public class PrinterActivity extends Activity implements View.OnClickListener {
	TextView	tv ;
	
	Button bt_test;
	Button bt_print;
	EditText et_data;
	TextView tv_title;
	ImageView iv_back;
	ImageView iv_status;

	private static final String TAG = "BTPrinter";

	private Settings _setting;
	MessageHandler _msg;
	BluetoothHandler printer;
	/**
	 * Comes from a cast of getApplicationContext(), so the app's application class must be
	 * ZCSApplication or onCreate throws ClassCastException.
	 */
	ZCSApplication application;
	SwipeListener swipeListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_printer);
		
		application = (ZCSApplication) getApplicationContext();
	
		tv = findViewById(R.id.print_status);		
		_msg = new MessageHandler(tv);
		
		et_data=findViewById(R.id.print_data);
		
		iv_back = findViewById(R.id.base_back);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);
		
		tv_title = findViewById(R.id.base_title);
		tv_title.setText("打印机");
		
		iv_status = findViewById(R.id.base_status);
		iv_status.setOnClickListener(this);
		iv_status.setVisibility(View.VISIBLE);
		if(application.getHandler().isConnected()){
			iv_status.setImageResource(R.drawable.connect);
		}
		
		bt_test = findViewById(R.id.btnTest);
		bt_test.setOnClickListener(this);

		bt_print = findViewById(R.id.btnPrint2);
		bt_print.setOnClickListener(this);

		//设置返回数据的超时时间。
		printer=application.getHandler();
		// onResume sets this value again and onStop raises it to 3.
		printer.setTimeout(1);
		
		
		_setting = application.getSetting();
		// The callbacks write to this screen's status text and connection icon. A listener is
		// added on each onCreate and removed in onDestroy.
		application.addSwipeListener(swipeListener = new SwipeListener() {

			@Override
			public void onStopped(SwipeEvent event) {
				
			}

			@Override
			public void onStarted(SwipeEvent event) {
			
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
	
	public void onClick(View view){
		switch (view.getId()){
		case R.id.base_back:
			finish();
			break;
		case R.id.base_status:
			// The status icon also works as a connect button: it scans only when the handler
			// reports no link.
			if(!application.getHandler().isConnected())
				application.scanBLE();
			else 
				sendMessage("蓝牙已经链接上,请勿重新链接...");
			break;
		case R.id.btnPrint2:
			// Both print paths need a live link. Without one they show a message and return, and
			// nothing is sent.
			if (!printer.isConnected()) {
				sendMessage("蓝牙设备没有连接上...");
				return;
			}
			String tmp = et_data.getText().toString();
			if (tmp == null || tmp.equals("")) {
				sendMessage("请输入需要打印的内容...");
				return;
			}
			// Text printing runs on the UI thread, unlike the test print below.
			_setting.prnStr(tmp);
			break;
		case R.id.btnTest:
			if (!printer.isConnected()) {
				sendMessage("蓝牙设备没有连接上...");
				return;
			}
			// Decoding the bitmap and sending it run on a new worker thread, so the UI stays
			// responsive during the test print.
			new Thread(new Runnable() {
				@Override
				public void run() {
					printTest();
				}
			}).start();
			break;
		}
	}
	
	private void printTest(){
			String prndata = "开始打印测试...1234567890abcdefgABCDEFG打印机测试打印字符,测试成功!";	
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// RGB_565 stores 2 bytes per pixel instead of the default 4, which halves the memory
			// used to decode the QR image.
			opt.inPreferredConfig = Bitmap.Config.RGB_565; 
			opt.inPurgeable = true;
			opt.inInputShareable = true; 
			InputStream is = getResources().openRawResource(R.drawable.qrcode2);
			Bitmap bitmap = BitmapFactory.decodeStream(is,null,opt);
			// The stream is closed before printing. A close failure is only logged, and the
			// decoded bitmap is still printed.
			try { is.close(); } catch (IOException e) { e.printStackTrace(); }
			_setting.prnImg(bitmap);
			// The bitmap is recycled as soon as prnImg returns, so prnImg must be finished with
			// the pixels by then.
			if(!bitmap.isRecycled()){
			    bitmap.recycle();
			}
			bitmap = null;
	}
	
	/**
	 * Encodes the text as GBK, turns each byte into hex and adds "0a" at line ends. Each ASCII
	 * byte (0..127) adds 2 width units, and every second non-ASCII byte adds 3, so a GBK
	 * double-byte character counts 3. A line is closed when the count reaches 48. For example, 24
	 * ASCII characters give 48, and 16 two-byte characters give 16×3 = 48.
	 */
	private String unPackData(String data){
		long count= 0;
		long doubleByteCount = 0;
		StringBuffer sb = new StringBuffer();
		StringBuffer sb2 = new StringBuffer();
		try {
			byte[] bytes = data.getBytes("GBK");
			for (byte b : bytes) {
				sb2.append(StringUtils.convertBytesToHex(new byte[]{b}));
				if(b<=128 && b>=0)
					count+=2;
				else{
				    doubleByteCount++;
				    if(doubleByteCount>1){
				    	count+=3;
				    	doubleByteCount=0;
				    }
				}
				// count is reset after each line break, so this only fires when the running count
				// reaches exactly 48.
				if(count != 0 && count % 48 == 0) {
					sb.append(sb2.toString()).append("0a");
					sb2.setLength(0);
					count = 0;
				}
			}
			// Flushes the last partial line with its own "0a". When count is 0, nothing is
			// pending.
			if(count != 0 && count % 48 != 0) {
				sb.append(sb2.toString()).append("0a");
				sb2.setLength(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * Passes the text to the MessageHandler bound to the print_status view.
	 */
	public void sendMessage(String message){
		_msg.sendMessage(message);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Restores the longer timeout so other screens that share the handler do not keep the 1
		// set here.
		printer.setTimeout(3);
	}

	@Override
	protected void onResume() {
		super.onResume();
		printer.setTimeout(1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Without removing the listener, the application would keep calling into this destroyed
		// activity and its views.
		application.removeSwipeListener(swipeListener);
	}
}
