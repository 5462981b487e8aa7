/*
 * Exercises the ID card, printer and PIN pad screens against the simulated BLE reader. The tests
 * press the screens' buttons and check status texts, what the reader received (printed text, image
 * size, PIN pad state) and the screens' own fields such as padFlag. Several checks first run with
 * the reader missing or not ready, then working, then closed.
 */
package com.symevan.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;

import com.symevan.reader.BleReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReaderScreensTest {
	@Test
	public void idCardResetReadAndPowerOff() {
		BleReader ble = Bench.connect();
		IDCardActivity a = Robolectric.setupActivity(IDCardActivity.class);
		a.findViewById(R.id.btReset).performClick();
		Bench.idle();
		// No ID frame is set on the reader yet, so the reset fails.
		assertEquals("ID复位失败!", Bench.text(a, R.id.textView1));

		// The frame the reader returns is the screen's own data array.
		ble.reader.idFrame = a.data;
		a.findViewById(R.id.btReset).performClick();
		Bench.idle();
		assertEquals("ID复位成功!", Bench.text(a, R.id.textView1));
		a.findViewById(R.id.btread).performClick();
		Bench.until("text", () -> Bench.text(a, R.id.textView1).startsWith("姓名："));
		String shown = Bench.text(a, R.id.textView1);
		assertTrue(shown, shown.contains("性别：男\n民族：汉\n出生日期：19891018\n地址：广西玉林市"));
		assertTrue(shown, shown.contains("身份号码：452501198910181214\n签发机关：玉林市公安局玉州分局"));
		assertTrue(shown, shown.contains("有效期限：20060822-20160822"));
		ImageView photo = a.findViewById(R.id.imageView1);
		// The photo is 32 pixels wide, the size the photo decoder library writes.
		assertEquals(32, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

		a.findViewById(R.id.btclose).performClick();
		// The close button powers the ID module off, so the next read gives the read error.
		assertFalse(ble.reader.idOn);
		a.findViewById(R.id.btread).performClick();
		Bench.until("read error", () -> Bench.text(a, R.id.textView1).equals("数据读取错误"));
	}

	@Test
	public void printerPrintsTextAndTestImage() {
		PrinterActivity a = Robolectric.setupActivity(PrinterActivity.class);
		a.findViewById(R.id.btnPrint2).performClick();
		Bench.idle();
		assertEquals("蓝牙设备没有连接上...", Bench.text(a, R.id.print_status));

		BleReader ble = Bench.connect();
		a.findViewById(R.id.btnPrint2).performClick();
		Bench.idle();
		// Connected but with empty input, the screen asks for text. The text entered next reaches
		// the printer with no wait before the check.
		assertEquals("请输入需要打印的内容...", Bench.text(a, R.id.print_status));
		((EditText) a.findViewById(R.id.print_data)).setText("打印测试 123");
		a.findViewById(R.id.btnPrint2).performClick();
		assertEquals("[打印测试 123]", ble.reader.printed.toString());

		a.findViewById(R.id.btnTest).performClick();
		Bench.until("image", () -> ble.reader.printedImage != null);
		assertArrayEquals(new int[] { 48, 48 }, ble.reader.printedImage);
	}

	@Test
	public void pinPadBuildsClearsCancelsAndConfirms() {
		BleReader ble = Bench.connect();
		PinPadActivity a = Robolectric.setupActivity(PinPadActivity.class);
		EditText pin = a.findViewById(R.id.padpin);
		ble.reader.padKeys.addAll(List.of("31", "32", "08", "33", "34", "0d"));
		a.findViewById(R.id.btnpad).performClick();
		Bench.until("confirm", () -> !a.padFlag);
		Bench.idle();
		assertEquals("34", pin.getText().toString());
		assertFalse(ble.reader.padOpen);

		// 1b after a digit cancels, replacing the PIN field with the cancel message.
		ble.reader.padKeys.addAll(List.of("35", "1b"));
		a.findViewById(R.id.btnpad).performClick();
		Bench.until("cancel", () -> pin.getText().toString().equals("取消输入..."));
		assertFalse(a.padFlag);

		ble.reader.padOpen = false;
		a.findViewById(R.id.btnpad).performClick();
		Bench.until("open", () -> ble.reader.padOpen);
		a.findViewById(R.id.btnclose).performClick();
		assertFalse(a.padFlag);
		assertFalse(ble.reader.padOpen);
	}

	@Test
	public void pinPadStartsAfterTryWithoutReader() {
		PinPadActivity a = Robolectric.setupActivity(PinPadActivity.class);
		a.findViewById(R.id.btnpad).performClick();
		// Without a reader, a tap only reports the missing link; after connecting, the same button
		// starts input.
		Bench.until("no reader", () -> Bench.text(a, R.id.pad_status).equals("Reader is disconnect..."));
		BleReader ble = Bench.connect();
		ble.reader.padKeys.add("37");
		a.findViewById(R.id.btnpad).performClick();
		Bench.until("digit", () -> ((EditText) a.findViewById(R.id.padpin)).getText().toString().equals("7"));
		a.findViewById(R.id.btnclose).performClick();
	}
}
