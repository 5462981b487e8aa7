/*
 * Test screen that drives a reader over USB with its own UsbHandler and Settings, instead of the
 * application's Bluetooth objects. Each public method that takes a View runs one test: connect and
 * read the version, kernel init, an APDU exchange, showing a picture, or an M1 card read. Events
 * are logged. Parsed data is shown on screen and also sent through the SocketSendUtil singleton,
 * which onCreate initializes. When permission is granted, a connect starts from onPermission.
 */
package com.symevan.test;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.symevan.Apdu_Send;
import com.symevan.MessageHandler;
import com.symevan.Settings;
import com.symevan.SwipeEvent;
import com.symevan.SwipeListener;
import com.symevan.emv.EMVParam;
import com.symevan.enums.CardDetected;
import com.symevan.enums.PrintStatus;
import com.symevan.usb.USBConstants;
import com.symevan.usb.UsbHandler;
import com.symevan.utils.StringUtils;

import java.io.InputStream;

public class USBActivity extends Activity{
	
	/**
	 * Log tag used by every listener callback and the connect result.
	 */
	static String TAG="ZCS160";
	private SocketSendUtil socket;
	UsbHandler _handler;
	Settings _setting;

	MessageHandler message;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		init();
		socket = SocketSendUtil.getInstance();
		socket.init("192.168.2.115", 1111);
		
	}
	
	private void init(){
		_handler = new UsbHandler(this);
		// Settings wraps this USB handler, so every _setting command here goes over USB.
		_setting = new Settings(_handler);
		
		TextView tv = findViewById(R.id.status);
		message = new MessageHandler(tv);
		//APP开发者可以监听该事件。
		_handler.addSwipeListener(new SwipeListener() {
			@Override
			public void onStopped(SwipeEvent event) {
				Log.d(TAG, "onStopped:"+event.getValue());
			}

			@Override
			public void onStarted(SwipeEvent event) {
				Log.d(TAG,"onStarted:"+ event.getValue());
			}

			@Override
			public void onReadData(SwipeEvent event) {
				Log.d(TAG,"onReadData:"+ event.getValue());
			}

			@Override
			public void onParseData(SwipeEvent event) {
				message.sendMessage(event.getValue());
				socket.sendData("onParseData:"+event.getValue());
			}

			@Override
			public void onDisconnected(SwipeEvent event) {
				Log.d(TAG,"onDisconnected:"+ event.getValue());
			}

			@Override
			public void onConnected(SwipeEvent event) {
				Log.d(TAG,"onConnected:"+ event.getValue());
			}

			@Override
			public void onPermission(SwipeEvent event) {
				// Finishes the flow that open() starts: once the permission request is granted,
				// connect is tried again.
				if(event.getType() == SwipeEvent.TYPE_PERMISSION_GRANTED){
					_handler.connect();
				}
			}

			@Override
			public void onCardDetect(CardDetected type) {

			}

			@Override
			public void onPrintStatus(PrintStatus status) {

			}
		});
	}
	
	
	
	
	public void open(View v){
		// Any return code other than USB_NO_PERMISSION, success or failure, goes on to
		// readVersion.
		int nRet = _handler.connect();
		Log.d(TAG, "Conn res:"+nRet);
		if(nRet == USBConstants.USB_NO_PERMISSION){
			_handler.checkPermission();
		}else {
			_setting.readVersion();
		}
	}
	
	public void icReset(View v){
		EMVParam param = new EMVParam();
		// Despite its name, this only initializes the kernel with a default EMVParam. It does not
		// reset a card.
		_handler.kernelInit(param);
	}
	
	public void icRandom(View v){
		Apdu_Send send = new Apdu_Send();
		send.setCommand(StringUtils.convertHexToBytes("00a40400"));
		// Lc 0x0E = 14 matches the 28 hex digits (14 bytes) passed as data below. This exchange
		// runs on the UI thread.
		send.setLC((short)0x0E);
		send.setDataIn(StringUtils.convertHexToBytes("315041592e5359532e4444463031"));
		System.out.println(_setting.getDataWithAPDU(send));
	}
	
	public void mag(View v){
		socket.sendData("111111111111111111");
		new Thread(new Runnable() 
	    {
			public void run() 
			{
				try 
				{  
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inPreferredConfig = Bitmap.Config.RGB_565; 
					opt.inPurgeable = true;
					opt.inInputShareable = true; 
					InputStream is = getResources().openRawResource(R.drawable.battery_full_testpicture);
					Bitmap bitmap = BitmapFactory.decodeStream(is,null,opt);
					is.close();
					// Adding "" turns any return value into text, so a null result is shown as
					// "null".
					String resp = _setting.setShowPicture(bitmap)+"";
	                message.sendMessage(resp);
					if(!bitmap.isRecycled()){
					    bitmap.recycle();
					}
					bitmap = null;
	            } 
				catch (Exception e) 
				{  
					socket.sendData(e.toString());
	            }
	        }
	    }).start();
	}
	
	public void m1Card(View v){
		new Thread(new Runnable() {
			@Override
			public void run() {

				// Order: request the UID, select with it, authenticate, then read blocks 00 to 03.
				// The flow stops only when no UID comes back, and later results are printed even
				// if an earlier step failed.
				String uid = _setting.m1Request();
				System.out.println( uid+"");
				if(uid == null) return;
				System.out.println(_setting.m1Select(uid)+"");
				System.out.println(_setting.m1Auth("0E","EEEEEEEEEEEE")+"");
				System.out.println(_setting.m1ReadBlock("00")+"");
				System.out.println(_setting.m1ReadBlock("01")+"");
				System.out.println(_setting.m1ReadBlock("02")+"");
				System.out.println(_setting.m1ReadBlock("03")+"");
			}
		}).start();
		
	}
	
	@Override
	protected void onDestroy() {
		// The USB handler is torn down before the activity's own teardown.
		_handler.onDestroy();
		super.onDestroy();
	}
}
