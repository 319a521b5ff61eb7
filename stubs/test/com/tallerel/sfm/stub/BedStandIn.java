/*
 * Stand-in for the bed's Bluetooth LE controller, riding Robolectric's Bluetooth shadows. For its
 * address it answers a GATT connect as the bed would: it connects (or refuses), offers a service
 * with the notify characteristic ffe4 and the write characteristic ffe9, keeps every frame
 * written to it in order, sends status frames as notifications and can drop the link.
 */
package com.tallerel.sfm.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class BedStandIn {

	/** Every frame written to the write characteristic, in order. */
	public final List<byte[]> frames = new ArrayList<byte[]>();

	/** Whether connects are refused. */
	public boolean refuseConnect = false;

	private final String address;

	private BluetoothGatt gatt;

	private BluetoothGattCallback appCallback;

	private final BluetoothGattCharacteristic notifyCharacteristic = new BluetoothGattCharacteristic(
			UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb"),
			BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);

	public BedStandIn(String address) {
		this.address = address;
		BluetoothManager manager = (BluetoothManager) RuntimeEnvironment
				.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
		shadowOf(manager.getAdapter().getRemoteDevice(address))
				.setGattConnectionInterceptor(this::answer);
	}

	private void answer(final BluetoothGatt gatt) {
		this.gatt = gatt;
		final ShadowBluetoothGatt shadow = shadowOf(gatt);
		appCallback = shadow.getGattCallback();
		shadow.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				appCallback.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				appCallback.onServicesDiscovered(g, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g,
					BluetoothGattCharacteristic characteristic, int status) {
				frames.add(characteristic.getValue().clone());
				appCallback.onCharacteristicWrite(g, characteristic, status);
			}
		});
		BluetoothGattService service = new BluetoothGattService(
				UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(notifyCharacteristic);
		service.addCharacteristic(new BluetoothGattCharacteristic(
				UUID.fromString("0000ffe9-0000-1000-8000-00805f9b34fb"),
				BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(notifyCharacteristic);
		// The answer comes later, as a real controller's would.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (refuseConnect) {
					appCallback.onConnectionStateChange(gatt, 133,
							BluetoothProfile.STATE_DISCONNECTED);
				} else {
					shadow.notifyConnection(address);
				}
			}
		});
	}

	/** Sends a status frame as a notification of ffe4. */
	public void notifyStatus(byte[] frame) {
		notifyCharacteristic.setValue(frame);
		appCallback.onCharacteristicChanged(gatt, notifyCharacteristic, frame);
	}

	/** Drops the link, as a bed switched off would. */
	public void dropLink() {
		shadowOf(gatt).notifyDisconnection(address);
	}

	/** Whether a GATT connection to this bed is up. */
	public boolean isConnected() {
		return null != gatt && shadowOf(gatt).isConnected();
	}
}
