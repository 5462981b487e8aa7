package com.symevan.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;

import com.symevan.SwipeEvent;
import com.symevan.SwipeHandler;

import java.util.Collections;
import java.util.UUID;

/**
 * The reader over BLE: scan for its service, connect, discover, turn notifications on. Commands
 * are written to one characteristic; replies come back as notifications of another.
 */
public class BluetoothHandler extends SwipeHandler {
	public static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	public static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	public static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	public static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic writer;
	private BluetoothLeScanner scanner;

	public BluetoothHandler(Context context) {
		super(context);
	}

	/**
	 * Looks for the reader's service and connects to the first reader seen.
	 */
	public void scan() {
		BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
		if (scanner == null) {
			fire(SwipeEvent.TYPE_DISCONNECTED, "Bluetooth is off...");
			return;
		}
		ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SERVICE)).build();
		scanner.startScan(Collections.singletonList(filter), new ScanSettings.Builder().build(), scanCallback);
	}

	private final ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			scanner.stopScan(this);
			if (gatt == null) {
				gatt = result.getDevice().connectGatt(context, false, gattCallback);
			}
		}
	};

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				g.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				g.close();
				gatt = null;
				connected = false;
				fire(SwipeEvent.TYPE_DISCONNECTED, "Reader disconnected...");
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			BluetoothGattService service = g.getService(SERVICE);
			if (service == null) {
				g.disconnect();
				return;
			}
			writer = service.getCharacteristic(WRITE);
			BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY);
			g.setCharacteristicNotification(notify, true);
			BluetoothGattDescriptor config = notify.getDescriptor(CONFIG);
			config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			g.writeDescriptor(config);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
			connected = status == BluetoothGatt.GATT_SUCCESS;
			if (connected) {
				fire(SwipeEvent.TYPE_CONNECTED, "Reader connected...");
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
			onReply(characteristic.getValue());
		}
	};

	@Override
	protected boolean write(byte[] data) {
		writer.setValue(data);
		return gatt.writeCharacteristic(writer);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (gatt != null) {
			gatt.disconnect();
		}
	}
}
