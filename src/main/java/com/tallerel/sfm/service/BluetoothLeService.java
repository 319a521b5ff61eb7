/*
 * Bound service that holds the GATT link to the bed controller. MainActivity binds it, asks it to
 * connect to the saved address and learns every change of the link from the broadcasts it sends
 * inside the app: connected, services discovered, disconnected, a connect that failed, and the
 * bytes of each notification.
 */
package com.tallerel.sfm.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.List;

/**
 * Service for managing connection and data communication with a GATT server hosted on the bed.
 */
public class BluetoothLeService extends Service {

	private static final String TAG = BluetoothLeService.class.getSimpleName();

	private BluetoothAdapter mBluetoothAdapter;

	private String mBluetoothDeviceAddress;

	private BluetoothGatt mBluetoothGatt;

	/** Whether the link reached the connected state since the last connect. */
	private boolean mConnected = false;

	/** True from a connect until service discovery ends or the link drops. */
	public boolean isDiscoverying = false;

	private final IBinder mBinder = new LocalBinder();

	// GATT events: connection changes and discovered services, and the status frames the
	// bed notifies.
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			Log.d(TAG, "status = " + status + ", newState = " + newState);
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				mConnected = true;
				broadcastUpdate("com.tallerel.sfm.service.ACTION_GATT_CONNECTED");
				// Attempts to discover services after successful connection.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				isDiscoverying = false;
				// A link that was up went down; otherwise the connect attempt failed.
				if (mConnected) {
					mConnected = false;
					broadcastUpdate("com.tallerel.sfm.service.ACTION_GATT_DISCONNECTED");
				} else {
					broadcastUpdate("com.tallerel.sfm.service.ACTION_GATT_UNCONNECTED");
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			isDiscoverying = false;
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate("com.tallerel.sfm.service.ACTION_GATT_SERVICES_DISCOVERED");
			} else {
				Log.w(TAG, "onServicesDiscovered received: " + status);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			final Intent intent = new Intent(
					"com.tallerel.sfm.service.ACTION_DATA_AVAILABLE");
			intent.putExtra("com.tallerel.sfm.service.EXTRA_DATA",
					characteristic.getValue());
			sendBroadcast(intent.setPackage(getPackageName()));
		}
	};

	private void broadcastUpdate(final String action) {
		sendBroadcast(new Intent(action).setPackage(getPackageName()));
	}

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// The GATT connection is closed when the last client unbinds.
		close();
		return super.onUnbind(intent);
	}

	/**
	 * Initializes a reference to the local Bluetooth adapter.
	 * 
	 * @return Return true if the initialization is successful.
	 */
	public boolean initialize() {
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (null != bluetoothManager) {
			mBluetoothAdapter = bluetoothManager.getAdapter();
		}
		if (null == mBluetoothAdapter) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		return true;
	}

	/**
	 * Connects to the GATT server hosted on the bed; the result arrives as a broadcast.
	 * 
	 * @param address
	 *            The device address of the destination device.
	 * @return Return true if the connection is initiated successfully.
	 */
	public boolean connect(final String address) {
		if (null == mBluetoothAdapter || null == address) {
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		isDiscoverying = true;
		// Previously connected device. Try to reconnect.
		if (address.equals(mBluetoothDeviceAddress) && null != mBluetoothGatt) {
			Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
			return mBluetoothGatt.connect();
		}
		final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		mBluetoothDeviceAddress = address;
		return true;
	}

	/**
	 * Disconnects an existing connection; the result arrives as a broadcast.
	 */
	public void disconnect() {
		if (null != mBluetoothGatt) {
			mBluetoothGatt.disconnect();
		}
	}

	/**
	 * Releases the GATT connection.
	 */
	public void close() {
		if (null != mBluetoothGatt) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

	/**
	 * Writes a characteristic to the bed.
	 * 
	 * @param characteristic
	 *            the characteristic holding the frame.
	 */
	public void wirteCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (null != mBluetoothGatt) {
			mBluetoothGatt.writeCharacteristic(characteristic);
		}
	}

	/**
	 * The services the connected bed offers; only valid after service discovery.
	 * 
	 * @return the list of services, or null without a connection.
	 */
	public List<BluetoothGattService> getSupportedGattServices() {
		if (null == mBluetoothGatt) {
			return null;
		}
		return mBluetoothGatt.getServices();
	}

	public BluetoothGatt getmBluetoothGatt() {
		return mBluetoothGatt;
	}
}
