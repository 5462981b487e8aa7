/*
 * Screen that reads an identity card through the shared Settings object and shows its text fields
 * and photo. onCreate takes the BluetoothHandler and Settings from the application, makes a
 * Handler on the creating thread's looper for view updates, and registers a SwipeListener that
 * relays connection messages and switches the status icon. The read button calls getIDData on a
 * new thread, then read decodes the hex reply into decodeInfo, passes the leading bytes to
 * IDCReaderSDK.unpack and, on success, posts the text and the bitmap loaded from wltlib/zp.bmp.
 * onDestroy unregisters the listener added in onCreate.
 */
package com.symevan.test;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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
import com.ivsign.android.IDCReader.IDCReaderSDK;
import com.ivsign.android.IDCReader.IDUtil;
import com.ivsign.android.IDCReader.UserIDCardInfo;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class IDCardActivity extends Activity implements View.OnClickListener {
	static String TAG = IDCardActivity.class.getSimpleName();

	ImageView iv_back, iv_status, iv_icon;
	TextView tv_title, tv_info;
	Button bt_read, bt_reset, bt_off;
	// 读取身份证
	String[] decodeInfo = new String[10];
	/**
	 * Every call to read assigns this: 1 when Init returns 0 and unpack returns 1, otherwise 6.
	 * Only 1 makes read post the decoded text and photo.
	 */
	int readFlag = -99;
	ZCSApplication application;
	String data = "AAAAAA96690508000090010004008168204F2000200020002000200020002000200020002000200020002000310030003100310039003800390031003000310038007F5E7F8989739767025E8973DE5D3A530D54715C5788539095697C695167CE91D07261573200F75320002000200020002000200020002000200020002000200020002000200034003500320035003000310031003900380039003100300031003800310032003100340089739767025E6C51895B405C8973DE5D0652405C200020002000200020003200300030003600300038003200320032003000310036003000380032003200200020002000200020002000200020002000200020002000200020002000200020002000574C66007E00320000FF851C5151513E710DD564F37EE4E1EFABBD71FF7AFAB78B0FB917B041BC255AEDFB38C56BF662669725BF1A5EFDAA2CE5D418A12DE9430CCFAB71891D0DD5CB31BEB97B9388F00F146A389EBE324DCB4D51AED75251515A3E84B721FEA8562973B94B60B1DDA8044CE7039D6B95EE12E14199779A5E78A017967887FD8B96680FA78812054EC0EAEFA9D75292ED33487BFEFAC32C1A48D8C971121B14BC4D19E5C96414B07A880097FAF2F11CF4D7225A078B0A5D6C3C2AE27268149FA84569C9AFEDFBFA49769C92D16BC7B16B984D96D10728DEE5185BB5ED20F6B17CE86ED4DDFA678E8216D89D455014A83B9B26374504DAD697AE512A5679434632E750CADEC576E9AFD2B48EF6E8A40F19CF63A13D54091A2A0457FB7196943BE0B7D9252DF2B69133963CB7324C09BBF34DE96EC66D92176736A89A69939EC1B1D41BDE450D9A858BC9957B72ECBFBBC3BE7E077DC0DB579C30A9D7EF974B6C14283A727AE0372CBEA34D42DF1CD3C9040D42AE51B5688405B1D8936C2E240C1EFD06E1F53339CB6D57B4453A0638B2F124951F2C623F4FAB68E682663E2E908A3FDEF19FCBBCFF044D1EE5515B94EE88C430F42488742E2C9AE2A52A904EECE5D4296B1CC31AE7F374515E2DA3EEADF16274A366AC71CAC89201478572DBEB086C378AA4CC0ECEC498CA3A2D4B05400D506CDF6E8C958CAC85187BD5D4A4E42EB9B2820063F9AFF345542AD7078C85C6A466B0AC4FA025254ADEFF2B148829A81FACA1FD5B4C821A9DDEA9D74CB6025FE01B239C87C8207BC8F6E50BE83C208003AE51F9203BD4C2A9C4A11A24A0B5FDEBC98F15A4186AC21D453476AA43871F1B0EF968281F5CB5D09544B811A56407BFF7E787E664637F7664965718912FE3E19F70B944FC66AFF6FE99B2103D413D652E03BEC101931A5FD3CCEDD21BBA92F7EB56AA566C8FAFE2796FBD0BCDDB35AAD1D84C990FBAE63593F307817F92CEF6BA135B16F01949F40C6FDCAAA7BEDFD3E463F45E2E553DDAC331A1FA1D3C1FEC58A4BF27E06D553DD6F3AFA8204DD128B0E2B60A703EC45ED8538A2B03B1BDFE43D99AECBAF99B938391970B068CC7341F7804A037F678FA528827FBC89FB7809CD8BCB8441CE165C721476E8EE5EE4C5C8D990CAFC1B0D95E353026374FA6FAF78F044FD75EE3F5A90E1702E7F4B45CB171307BD4A99DF103E128D1FF5A3E0B2CC84B52E39ADBAE51F4ED24BBC82E72AAEF558F381C53457CB83929BE337D51C0F74B34283F38400F9F39152BE9147C14E2DE6EE6836DBE59A0F8A323487161B233463005A268BAEC9D780EFE7A5A3EAC9A056B947393ED5C295D3411D842B579090433D3BC5A9B0915FFEC48C2B532E65DD9B485AE510D7A580092A1117DE4A87FB71EDB3DFFFB8569A9F783672C8EAB3A79DE79372C19E4";

	BluetoothHandler _handler;
	private Handler _ui;
	MessageHandler _msg;

	Settings _setting;
	UserIDCardInfo idCardInfo = new UserIDCardInfo();
	SwipeListener swipeListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_idcard);

		// The cast needs the manifest to name ZCSApplication as the application class; any other
		// class throws ClassCastException here.
		application = (ZCSApplication) getApplicationContext();
		
		// initUI reads application.getHandler() itself, so it only needs application to be set
		// first, not _handler.
		initUI();

		_handler = application.getHandler();
		_setting = application.getSetting();

		// onCreate runs on the main thread, so runnables that the worker threads post here update
		// views on the UI thread.
		_ui = new Handler(Looper.myLooper());

		_msg = new MessageHandler(findViewById(R.id.textView1));

		// The listener is kept in a field so that onDestroy can remove this same instance.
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
			public void onCardDetect(CardDetected event) {

			}

			@Override
			public void onPrintStatus(PrintStatus event) {

			}
		});
	}

	private void initUI() {
		iv_back = findViewById(R.id.base_back);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);

		// 标题
		tv_title = findViewById(R.id.base_title);
		tv_title.setText("身份证");

		bt_read = findViewById(R.id.btread);
		bt_read.setOnClickListener(this);

		bt_reset = findViewById(R.id.btReset);
		bt_reset.setOnClickListener(this);

		bt_off = findViewById(R.id.btclose);
		bt_off.setOnClickListener(this);

		tv_info = findViewById(R.id.textView1);
		iv_icon = findViewById(R.id.imageView1);

		iv_status = findViewById(R.id.base_status);
		iv_status.setOnClickListener(this);
		iv_status.setVisibility(View.VISIBLE);

		// This only sets the icon for the state at creation time; later changes come through
		// onConnected and onDisconnected.
		if (application.getHandler().isConnected()) {
			iv_status.setImageResource(R.drawable.connect);
		}
	}
	
	public void sendMessage(String message) {
		_msg.sendMessage(message);
	}

	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.base_back:
			finish();
			break;
		case R.id.base_status:
			// A tap starts a BLE scan only while disconnected; otherwise it just reports that the
			// link is already up.
			if (!application.getHandler().isConnected()) {
				application.scanBLE();
			} else {
				sendMessage("蓝牙已经链接上,请勿重新链接...");
			}
			break;
		case R.id.btReset:
			
			String res = _setting.writeIDReset();
			
			// A null reply, or one not starting with "00", counts as failure. For example, "00..."
			// reports success and "01..." reports failure.
			if(res == null || !res.startsWith("00")){
				sendMessage("ID复位失败!");
				break;
			}
			
			if (res.startsWith("00")) {
				sendMessage("ID复位成功!");
			}

			break;
		case R.id.btread:

			// readIDCard runs getIDData on its own thread rather than on the UI thread.
			readIDCard();

			break;
		case R.id.btclose:

			_setting.writeIDOff();

			break;

		default:
			break;
		}

	}

	private void readIDCard() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String ss = _setting.getIDData();
				
				// A null reply reports an error and skips decoding. Otherwise an upper-cased copy
				// of the hex string goes to read.
				if(ss != null){
					read(ss.toUpperCase());
				}else{					
					sendMessage("数据读取错误");
				}
				
			}
		}).start();

	}

	private void read(String str) {
		// These two posts are queued on the main looper before any result posts, so the old text
		// and photo are cleared and the default face is shown first.
		_ui.post(new Runnable() { // 清理文本数据域
					@Override
					public void run() {
						tv_info.setText("");
					}
				});
		_ui.post(new Runnable() {  //设置头像缺省图像
					@Override
					public void run() {
						iv_icon.setImageResource(R.drawable.face);
					}
				});
		byte[] recData = StringUtils.convertHexToBytes(str);

		try {
			// 文字信息
			byte[] dataBuf = new byte[256];
			// This copies bytes 14 to 269 of the reply. A reply that decodes to fewer than 270
			// bytes throws here and jumps to the catch below.
			for (int i = 0; i < 256; i++) {
				dataBuf[i] = recData[14 + i];
			}
			// 256 bytes of UTF-16LE give 128 characters, and the substring ranges below split them
			// exactly from 0 to 128, for example 15 for the name and 18 for the number at 61 to
			// 79.
			String TmpStr = new String(dataBuf, "UTF-16LE");
			TmpStr = new String(TmpStr.getBytes("UTF-8"));

			decodeInfo[0] = TmpStr.substring(0, 15); // 姓名
			decodeInfo[1] = TmpStr.substring(15, 16); // 性别
			decodeInfo[2] = TmpStr.substring(16, 18); // 民族
			decodeInfo[3] = TmpStr.substring(18, 26); // 出生日期
			decodeInfo[4] = TmpStr.substring(26, 61);// 住址
			decodeInfo[5] = TmpStr.substring(61, 79); // 证件号码
			decodeInfo[6] = TmpStr.substring(79, 94); // 发证机关
			decodeInfo[7] = TmpStr.substring(94, 102); // 有效期限 起
			decodeInfo[8] = TmpStr.substring(102, 110);// 有效期限 止
			decodeInfo[9] = TmpStr.substring(110, 128);// 保留区域

			// "1" maps to the male label; any other value, including a blank, maps to the female
			// label.
			if (decodeInfo[1].equals("1")) {
				decodeInfo[1] = "男";
			} else {
				decodeInfo[1] = "女";
			}
			// A two-character code such as "01" parses to 1 for decodeNation. A non-numeric code
			// throws NumberFormatException into the catch.
			int code = Integer.parseInt(decodeInfo[2]); // 民族代码
			decodeInfo[2] = IDUtil.decodeNation(code); // 民族

		} catch (Exception e) {
			// The catch clears only the nation. decodeInfo is reused across reads, so any fields
			// the try did not reach keep their values from the previous card.
			decodeInfo[2] = "";
		}

		for (String ss : decodeInfo) {
			
			// String.valueOf logs entries that were never set as "null" instead of throwing.
			Log.e("文字信息:", String.valueOf(ss));
		}

		// 图像信息

		try {
			int ret = IDCReaderSDK.Init();

			// Init must return 0 before unpack is tried; any other value marks the read as failed.
			if (ret == 0) {
				byte[] datawlt = new byte[1384];
				// 解码授权数据
				byte[] byLicData = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

				// This copies the first 1295 bytes of the reply into the 1384-byte buffer and
				// leaves the rest zero. A shorter reply throws and sets the flag to 6.
				for (int i = 0; i < 1295; i++) {
					datawlt[i] = recData[i];// 头像部分
				}

				int t = IDCReaderSDK.unpack(datawlt, byLicData);

				if (t == 1) {
					readFlag = 1;
				} else {
					readFlag = 6;// 解码异常，请移开身份证，再次读卡！

				}

			} else {
				readFlag = 6;// 初始化异常
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			readFlag = 6; // 解码异常
		}

		// On failure nothing more is posted, so the view keeps the cleared text and the default
		// face.
		if (readFlag == 1) {// 成功
			// 文字信息
			_ui.post(new Runnable() {
				@Override
				public void run() {
					tv_info.setText("姓名：" + decodeInfo[0] + "\n" + "性别："
							+ decodeInfo[1] + "\n" + "民族：" + decodeInfo[2]
							+ "\n" + "出生日期：" + decodeInfo[3] + "\n" + "地址："
							+ decodeInfo[4] + "\n" + "身份号码：" + decodeInfo[5]
							+ "\n" + "签发机关：" + decodeInfo[6] + "\n" + "有效期限："
							+ decodeInfo[7] + "-" + decodeInfo[8] + "\n"
							+ decodeInfo[9] + "\n");
				}
			});

			_ui.post(new Runnable() {  //图片信息
					@Override
					public void run() {
						FileInputStream fis;
						try {
							// The path is built from the external storage root. If the file is
							// missing or cannot be read, the stack trace is printed and the
							// default face stays.
							fis = new FileInputStream(Environment.getExternalStorageDirectory()+ "/wltlib/zp.bmp");
							Bitmap bmp = BitmapFactory.decodeStream(fis);
							fis.close();
							iv_icon.setImageBitmap(bmp);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				});

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the listener stops its callbacks from writing to this finished activity's
		// views.
		application.removeSwipeListener(swipeListener);
	}
}
