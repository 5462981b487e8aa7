/*
 * Stand-in for the card reader device's BLE side: it makes a StandInReader seen by scans for the
 * reader's service, serves that service when the app connects over GATT, and answers each write
 * of the command characteristic with a notification of the reply characteristic.
 */
package com.symevan.reader;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.symevan.ble.BluetoothHandler;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BleReader {
	public static final String ADDRESS = "00:11:22:33:44:55";

	public final StandInReader reader = new StandInReader();
	private BluetoothGatt gatt;

	/**
	 * Turns Bluetooth on, grants the app's install-time permissions and puts the reader in range.
	 */
	public BleReader(Application app) {
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setGattConnectionInterceptor(this::serve);
		ByteBuffer adv = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
		adv.put((byte) 17).put((byte) 0x07);
		adv.putLong(BluetoothHandler.SERVICE.getLeastSignificantBits());
		adv.putLong(BluetoothHandler.SERVICE.getMostSignificantBits());
		ScanRecord record = ScanRecord.parseFromBytes(adv.array());
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, record, -50, 0));
	}

	private void serve(BluetoothGatt g) {
		gatt = g;
		ShadowBluetoothGatt shadow = shadowOf(g);
		BluetoothGattService service = new BluetoothGattService(BluetoothHandler.SERVICE,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(BluetoothHandler.WRITE,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BluetoothHandler.NOTIFY,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		notify.addDescriptor(new BluetoothGattDescriptor(BluetoothHandler.CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(write);
		service.addCharacteristic(notify);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(notify);
		final BluetoothGattCallback app = shadow.getGattCallback();
		// This wrapper passes only four callback kinds on to the app's callback. Others, such as
		// onCharacteristicRead or onMtuChanged, are dropped, unlike Android, which delivers each
		// one to the app's callback.
		shadow.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
				app.onConnectionStateChange(gatt, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt gatt, int status) {
				app.onServicesDiscovered(gatt, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
				app.onDescriptorWrite(gatt, descriptor, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
				app.onCharacteristicWrite(gatt, c, status);
				// The reply is notified at once, inside the write callback, whereas on Android a
				// notification arrives as its own later event.
				byte[] reply = reader.answer(c.getValue());
				if (reply != null) {
					notify.setValue(reply);
					app.onCharacteristicChanged(gatt, notify);
				}
			}
		});
		shadow.notifyConnection(ADDRESS);
	}

	/**
	 * The reader goes out of range.
	 */
	public void drop() {
		shadowOf(gatt).notifyDisconnection(ADDRESS);
	}
}
