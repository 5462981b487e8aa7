/*
 * Stand-in for the ID card reader library's native photo decoder, which no registry serves. It
 * takes the frame's photo bytes (after the 14-byte header and 256 bytes of text) as a 32x32 grey
 * picture and writes it as wltlib/zp.bmp under external storage, where the caller reads it back.
 */
package com.ivsign.android.IDCReader;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class IDCReaderSDK {
	private static final int PHOTO = 14 + 256;
	private static final int SIDE = 32;

	public static int Init() {
		return 0;
	}

	/**
	 * 1 once the picture is written, 0 when the file can't be written.
	 */
	public static int unpack(byte[] wlt, byte[] licence) {
		int row = SIDE * 3;
		ByteBuffer bmp = ByteBuffer.allocate(54 + row * SIDE).order(ByteOrder.LITTLE_ENDIAN);
		bmp.put((byte) 'B').put((byte) 'M').putInt(bmp.capacity()).putInt(0).putInt(54);
		bmp.putInt(40).putInt(SIDE).putInt(SIDE).putShort((short) 1).putShort((short) 24);
		bmp.putInt(0).putInt(row * SIDE).putInt(2835).putInt(2835).putInt(0).putInt(0);
		for (int i = 0; i < SIDE * SIDE; i++) {
			byte grey = wlt[PHOTO + i];
			bmp.put(grey).put(grey).put(grey);
		}
		File dir = new File(Environment.getExternalStorageDirectory(), "wltlib");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, "zp.bmp"))) {
			out.write(bmp.array());
			return 1;
		} catch (IOException e) {
			return 0;
		}
	}
}
