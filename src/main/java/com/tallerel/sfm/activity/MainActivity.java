/*
 * Drives a Bluetooth Low Energy bed controller from a swipeable set of fragment pages by binding
 * to BluetoothLeService and turning its broadcasts into connection state and UI updates. Binding
 * starts in onResume or on a touch of the pager, the connection callback asks the service to
 * connect to the address saved in the "enso_config" preferences, and the services-discovered
 * broadcast picks the read and write characteristics that writeMessage needs. Outgoing commands
 * are 8-byte key-code frames built by buildBluetoothPackage, sent once or repeated by a Handler
 * loop until stopTimer. Incoming 16- or 19-byte frames are parsed for lamp and LED bits and handed
 * to fragments according to curFlagment. The link is dropped on screen off or when none of three
 * app activities is on top, and the receiver is removed on destroy.
 */
package com.tallerel.sfm.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.tallerel.sfm.R;
import com.tallerel.sfm.adapter.BaseFragmentAdapter;
import com.tallerel.sfm.fragment.BedLightFragment;
import com.tallerel.sfm.fragment.BedMassageFragment;
import com.tallerel.sfm.fragment.BedMemoryFragment;
import com.tallerel.sfm.service.BluetoothLeService;
import com.tallerel.sfm.util.App;
import com.tallerel.sfm.util.Constants;
import com.tallerel.sfm.util.CustomToast;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * The main activity of enso.
 * 
 */
public class MainActivity extends SherlockFragmentActivity {

	/**
	 * The log tag for this class.
	 */
	public static final String TAG = MainActivity.class.getSimpleName();

	/** Current activity. */
	public static Activity mActivity;

	/** The app which extends the application. */
	protected App app = null;

	// The last read characteristic
	private BluetoothGattCharacteristic readCharacteristic;

	// The last write characteristic
	private BluetoothGattCharacteristic sendCharacteristic;

	// Bluetooth adapter
	private BluetoothAdapter mBluetoothAdapter;

	/** Whether bluetooth is connected or not. */
	private boolean mConnected = false;

	/** Whether bluetooth service is initialize success or not. */
	private boolean isInitSuccess = false;

	// last connected device's name
	private String mDeviceName;

	/** Device's mac address which selectedby user. */
	private String mDeviceAddress;

	/** Bluetooth service object. */
	private BluetoothLeService mBluetoothLeService;

	/** Pager indicator which is used to show the current select fragment. */
	private PageIndicator mIndicator;

	/** Adapter of viewPager. */
	private BaseFragmentAdapter mAdapter;

	/** Common usage viewPager. */
	public ViewPager mPager;

	/** The timer in android. */
	private final Handler handler = new Handler();

	/** Key code which send to device regular. */
	private long keyCode;

	/** The runnable which send messages to device. */
	private Runnable runnable;

	/** The top image which is used to picture the motion. */
	private ImageView topImage;

	/** The index of current selected fragment. */
	private int curFlagment;

	/** The vibrator service of this device. */
	private Vibrator mVibrator;

	/** Bluetooth service connection which is used to connect bluetooth. */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			// The binder is cast to the service's LocalBinder, which is how the activity gets the
			// direct reference used later for connect, disconnect and characteristic writes.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			if (!mBluetoothLeService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
				finish();
			}
			Log.d(TAG, "service 绑定成功");
			// Automatically connects to the device upon successful start-up
			// initialization.
			if (StringUtils.isNotEmpty(mDeviceAddress)) {
				// Connecting here covers the usual case where onResume or autoConnectedBluetooth
				// asked to bind but mBluetoothLeService was still null when they checked it. An
				// empty address, meaning no device was ever saved, skips the connect.
				mBluetoothLeService.connect(mDeviceAddress);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			Log.d(TAG, "onServiceDisconnected");
			// Clearing the reference makes writeMessage drop frames and makes the next onResume or
			// pager touch bind again.
			if (null != mBluetoothLeService) {
				mBluetoothLeService = null;
			}
		}
	};

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Connection flags, characteristics and isInitSuccess are private and set only here,
			// in displayGattServices and in disconnectBluetooth, so this receiver is where the
			// activity learns the service's connection state.
			final String action = intent.getAction();
			Log.d(TAG, "action = " + action);
			if ("com.tallerel.sfm.service.ACTION_GATT_CONNECTED".equals(action)) {
				mConnected = true;
			} else if ("com.tallerel.sfm.service.ACTION_GATT_DISCONNECTED"
					.equals(action)) {
				// A disconnect resets all three readiness markers, so writeMessage and isInit
				// refuse to send until a new service discovery fills the characteristics again.
				mConnected = false;
				isInitSuccess = false;
				sendCharacteristic = null;
				readCharacteristic = null;
				CustomToast.showToast(getBaseContext(),
						R.string.disconnect, 1000);
			} else if ("com.tallerel.sfm.service.ACTION_GATT_UNCONNECTED"
					.equals(action)) {
				CustomToast.showToast(getBaseContext(),
						R.string.please_reboot_bt, 1000);
			} else if ("com.tallerel.sfm.service.ACTION_GATT_SERVICES_DISCOVERED"
					.equals(action)) {
				// Pick up the read and write characteristics of the
				// discovered services.
				try {
					if (null == mBluetoothLeService) {
						Log.e(TAG, "null == mBluetoothLeService");
					}
					// Discovery arrives after a successful connect. Any exception from reading the
					// services is logged and swallowed so the receiver keeps handling later
					// broadcasts.
					displayGattServices(mBluetoothLeService
							.getSupportedGattServices());
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
			} else if ("com.tallerel.sfm.service.ACTION_DATA_AVAILABLE".equals(action)) {
				// Update lamp status
				byte[] data = intent
						.getByteArrayExtra("com.tallerel.sfm.service.EXTRA_DATA");
				// checkReturnValue passes only 16- and 19-byte frames. The two lengths carry the
				// same status byte one position apart (13 or 14), each followed by the LED byte.
				if (null != data && checkReturnValue(data)) {
					if (16 == data.length) {
						// Bit 5 of the status byte must be 0 for the frame to update the UI, and
						// bit 6 is the lamp state. Example: data[13] = 0x40 gives status1Byte 0
						// and lampStatus 1. Sign extension from shifting a negative byte does not
						// matter because the mask keeps only the low bit.
						int status1Byte = (data[13] >> 5) & 0x01;
						int lampStatus = (data[13] >> 6) & 0x01;
						if (1 != status1Byte) {
							// curFlagment, set by the page listener, picks the consumer: 2 is the
							// lamp page, so only the lamp bit goes out; 0 and 1 are the position
							// and massage pages, which get the raw LED byte.
							if (2 == curFlagment) {
								updateLampStatus(lampStatus);
							} else {
								if ((1 == curFlagment || curFlagment == 0)) {
									updateLedStatus(data[14]);
								}
							}
						}
					} else if (19 == data.length) {
						// Same decoding as the 16-byte case shifted by one: status at index 14,
						// LED byte at index 15.
						int status1Byte = (data[14] >> 5) & 0x01;
						int lampStatus = (data[14] >> 6) & 0x01;
						if (1 != status1Byte) {
							if (2 == curFlagment) {
								updateLampStatus(lampStatus);
							} else {
								if ((1 == curFlagment || curFlagment == 0)) {
									updateLedStatus(data[15]);
								}
							}
						}
					}
				}
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)
					|| "com.tallerel.sfm.ACTION_DISCONNECT".equals(action)) {
				// 后台运行，关闭蓝牙服务
				Log.d(TAG, "屏幕熄灭或者跳转到主页，关闭蓝牙连接");
				// Screen off or the app's own disconnect broadcast drops the GATT link and
				// unbinds. The receiver stays registered, so a later reconnect is still heard.
				disconnectBluetooth();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.bg_bar));
		getSupportActionBar().setCustomView(R.layout.custom_view);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setIcon(R.drawable.btn_return);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		topImage = (ImageView) findViewById(R.id.topImage);

		app = (App) getApplication();

		// mActivity is static and keeps pointing at the most recently created instance.
		mActivity = this;

		// FragmentAdapter signs
		mAdapter = new BaseFragmentAdapter(getSupportFragmentManager());

		// The view selection fixes the page count: bedding2 and bedding3 get 4 pages, bedding4
		// gets 5, and any other value keeps whatever count the adapter starts with. The runnable
		// and page listener capture the same string, so it cannot change during this activity's
		// life.
		final String viewSelection = app.getViewSelection();
		if (viewSelection.equals("bedding2")) {
			mAdapter.setCount(4);
		} else if (viewSelection.equals("bedding3")) {
			mAdapter.setCount(4);
		} else if (viewSelection.equals("bedding4")) {
			mAdapter.setCount(5);
		}
		mAdapter.setViewSelection(viewSelection);

		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		mPager.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// While the service is discovering, returning true consumes the touch so the pager
				// cannot be swiped. Otherwise every finger-down tries autoConnectedBluetooth, and
				// returning false lets the pager handle the gesture normally.
				if (null == mBluetoothLeService
						|| !mBluetoothLeService.isDiscoverying) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						autoConnectedBluetooth();
					}
					return false;
				}
				return true;
			}
		});

		runnable = new Runnable() {
			@Override
			public void run() {
				// Sends the current keyCode and reposts itself, forming a repeat loop that runs
				// until stopTimer or onDestroy removes it.
				sendContinueMessage();
				// The repeat interval is 100 ms, except in the "others" view where any key code
				// other than 1, 2, 4 or 8 repeats every 500 ms. Example: the 0x1000000F code set
				// below for "others" matches none of them, so it repeats every 500 ms.
				int time = 100;
				if (viewSelection.equals("others")) {
					if (Long.parseLong("00000001", 16) != keyCode
							&& Long.parseLong("00000002", 16) != keyCode
							&& Long.parseLong("00000004", 16) != keyCode
							&& Long.parseLong("00000008", 16) != keyCode)
						time = 500;
				}
				handler.postDelayed(this, time);
			}
		};

		mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		mIndicator.setViewPager(mPager);
		if (viewSelection.equals("others")) {
			topImage.setImageDrawable(getResources().getDrawable(
					R.drawable.img_massage));
			// In the "others" view the repeat loop starts straight from onCreate, before any link
			// exists. writeMessage discards those frames until both characteristics are found.
			setContinueKeyCode(Long.parseLong("1000000F",
					16));
		}

		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Maps the page position to curFlagment and the top image. In each bedding layout
				// the last page is the lamp page (2) and the page before it is the massage page
				// (1). Every other page, including all pages of other selections, counts as a
				// position page (0). Example: bedding4 position 3 gives the massage image and
				// curFlagment 1.
				if (viewSelection.equals("bedding2") && 2 == position) {
					topImage.setImageDrawable(getResources().getDrawable(
							R.drawable.img_massage));
					curFlagment = 1;
				} else if (viewSelection.equals("bedding2") && 3 == position) {
					topImage.setImageDrawable(getResources().getDrawable(
							R.drawable.img_lamp));
					curFlagment = 2;
				} else if (viewSelection.equals("bedding3") && 2 == position) {
					topImage.setImageDrawable(getResources().getDrawable(
							R.drawable.img_massage));
					curFlagment = 1;
				} else if (viewSelection.equals("bedding3") && 3 == position) {
					topImage.setImageDrawable(getResources().getDrawable(
							R.drawable.img_lamp));
					curFlagment = 2;
				} else if (viewSelection.equals("bedding4") && 3 == position) {
					topImage.setImageDrawable(getResources().getDrawable(
							R.drawable.img_massage));
					curFlagment = 1;
				} else if (viewSelection.equals("bedding4") && 4 == position) {
					topImage.setImageDrawable(getResources().getDrawable(
							R.drawable.img_lamp));
					curFlagment = 2;
				} else {
					topImage.setImageDrawable(getResources().getDrawable(
							R.drawable.img_positions));
					curFlagment = 0;
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// Ask for location access, which is needed to find the dongle.
		if (Build.VERSION.SDK_INT >= 23) {
			// On API 23 and above, coarse location is requested only after the explanation dialog
			// is dismissed. Request code 1 is matched in onRequestPermissionsResult.
			if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("This app needs location access");
				builder.setMessage("Please grant location access so this app can detect dongle.");
				builder.setPositiveButton(android.R.string.ok, null);
				builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						requestPermissions(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, 1);
					}
				});
				builder.show();
			}
		}
		// Use this check to determine whether BLE is supported on the device.
		// Then
		// you can
		// selectively disable BLE-related features.
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			CustomToast.showToast(getBaseContext(),
					R.string.ble_not_supported, 1000);
			finish();
		}

		// Initializes a Bluetooth adapter. For API level 18 and above, get a
		// reference to
		// BluetoothAdapter through
		// bluetoothManager.
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();

		// Checks if Bluetooth is supported on the device.
		if (mBluetoothAdapter == null) {
			CustomToast.showToast(getBaseContext(),
					R.string.error_bluetooth_not_supported, 1000);
			finish();
		} else {
			// 打开蓝牙
			if (!mBluetoothAdapter.isEnabled()) {
				Intent enableBtIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				// Request code 1 here arrives in onActivityResult. It shares the number with the
				// permission request but comes back through a different callback.
				startActivityForResult(enableBtIntent, 1);
			}

			// 读取配置信息
			SharedPreferences pres = this.getSharedPreferences(
					"enso_config", Context.MODE_PRIVATE);
			// The saved switches in "enso_config" are copied into App each time this activity is
			// created, with false for any key never written.
			app.setFeedBack(pres.getBoolean("isFeedBack", false));
			app.setActuator1On(pres.getBoolean("isActuator1On", false));
			app.setActuator2On(pres.getBoolean("isActuator2On", false));
			app.setInstallationOn(pres.getBoolean("isInstallationOn", false));
			mVibrator = (Vibrator) getApplication().getSystemService(
					Context.VIBRATOR_SERVICE);
			// The App flag keeps the receiver from being registered a second time while an earlier
			// registration is still active. onDestroy clears the flag after unregistering.
			if (!app.isBroadcast()) {
				registerGattUpdateReceiver();
				app.setBroadcast(true);
				Log.d(TAG, "注册广播");
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1: {
			// An empty grantResults, as when the request is cancelled, is treated like a denial
			// and shows the limited-functionality dialog.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Log.d(TAG, "coarse location permission granted");
			} else {
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Functionality limited");
				builder.setMessage("Since location access has not been granted, this app will not be able to discover dongle when in the background.");
				builder.setPositiveButton(android.R.string.ok, null);
				builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
					}
				});
				builder.show();
			}
			return;
		}
		}
	}

	/**
	 * Send continue message to device.
	 */
	private void sendContinueMessage() {
		// Sends whatever key code setContinueKeyCode stored last.
		writeMessage(buildBluetoothPackage(this.keyCode));
	}

	/**
	 * Send single message to device.
	 * 
	 * @param keyCode
	 *            the key code.
	 */
	public void sendSingleMessage(long keyCode) {
		try {
			// Blocks whichever thread calls sendSingleMessage for 100 ms before the frame is
			// written.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		writeMessage(buildBluetoothPackage(keyCode));
	}

	/**
	 * Update LED status.
	 * 
	 * @param status
	 *            status value.
	 */
	public void updateLedStatus(final byte status) {

		// runOnUiThread puts the fragment update on the main thread whichever thread calls this.
		// Every attached massage and memory fragment gets the byte, not only the visible page.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				List<Fragment> list = getSupportFragmentManager().getFragments();
				for (Fragment fragment : list) {
					if (fragment instanceof BedMassageFragment) {
						((BedMassageFragment) fragment).updateTimerStatus(status);
					} else if (fragment instanceof BedMemoryFragment) {
						((BedMemoryFragment) fragment).updateTimerStatus(status);
					}
				}
			}
		});
		
	}

	/**
	 * Update Lamp status.
	 * @param status status value.
	 */
	public void updateLampStatus(final int status) {
		// Every attached BedLightFragment receives the lamp bit (0 or 1), whichever page is
		// showing.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				List<Fragment> list = getSupportFragmentManager().getFragments();
				for (Fragment fragment : list) {
					if (fragment instanceof BedLightFragment) {
						((BedLightFragment)fragment).updateLampStatus(status);
					}
				}
			}
		});
	}

	/**
	 * Check return value.
	 * 
	 * @param value
	 *            return value
	 * @return Whether the return value is correct or not.
	 */
	public boolean checkReturnValue(byte[] value) {
		// Only the length is checked, so any 16- or 19-byte payload passes whatever its content.
		switch (value.length) {
		case 16:
			return true;
		case 19:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Whether bluetooth service is initialization success or not.
	 * 
	 * @return Whether bluetooth service is initialization success or not.
	 */
	public boolean isInit() {
		// Returns true only when both characteristics exist and discovery finished. Otherwise it
		// also tells the service to disconnect, so checking readiness ends a half-ready link. That
		// path needs mBluetoothLeService to be bound.
		boolean result = true;
		if (null == sendCharacteristic || null == readCharacteristic
				|| !isInitSuccess) {
			mBluetoothLeService.disconnect();
			result = false;
		}
		return result;
	}

	// Iterates through the supported GATT Services/Characteristics and keeps
	// the read and write characteristics.
	private void displayGattServices(List<BluetoothGattService> gattServices) {
		// A null list leaves the characteristics and isInitSuccess unchanged.
		if (gattServices == null)
			return;
		String uuid = null;
		// Loops through available GATT Services.
		for (BluetoothGattService gattService : gattServices) {
			uuid = gattService.getUuid().toString();

			// Loops through available Characteristics.
			List<BluetoothGattCharacteristic> gattCharacteristics = gattService
					.getCharacteristics();
			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
				uuid = gattCharacteristic.getUuid().toString();
				// Matching uses the lower-case 128-bit UUID strings that UUID.toString produces.
				// If several services hold a match, the last one found wins. Notification is only
				// enabled on the local GATT client here; this method writes no descriptor.
				if ("0000ffe4-0000-1000-8000-00805f9b34fb".equals(uuid)) {
					this.readCharacteristic = gattCharacteristic;
					// Enable notifications for this characteristic locally
					mBluetoothLeService.getmBluetoothGatt()
							.setCharacteristicNotification(readCharacteristic,
									true);
				} else if ("0000ffe9-0000-1000-8000-00805f9b34fb".equals(uuid)) {
					this.sendCharacteristic = gattCharacteristic;
				}
			}
		}
		// Both characteristics must be present before isInitSuccess is set and the success toast
		// is shown. A partial match leaves writeMessage unable to send.
		if (null != this.readCharacteristic
				&& null != this.sendCharacteristic) {
			isInitSuccess = true;
			CustomToast.showToast(getBaseContext(),
					R.string.connected_success, 1000);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		if (!mBluetoothAdapter.isEnabled()) {
			CustomToast.showToast(getBaseContext(),
					R.string.please_activate_bt, 1000);
		} else {
			// Each resume while disconnected reloads the last saved device and binds the service.
			// Binding is asynchronous, so on a first bind mBluetoothLeService is still null below
			// and onServiceConnected performs the connect. If the service is already bound,
			// connect is called directly here.
			if (!mConnected) {
				SharedPreferences pres = this.getSharedPreferences(
						"enso_config", Context.MODE_PRIVATE);
				mDeviceAddress = pres.getString("last_connected_address", "");
				mDeviceName = pres.getString("last_connected_device", "");
				Log.d(TAG, "mDeviceAddress:" + mDeviceAddress);
				Log.d(TAG, "mDeviceName:" + mDeviceName);

				// 启动蓝牙服务
				Intent gattServiceIntent = new Intent(this,
						BluetoothLeService.class);
				// The result only tells whether the bind request was accepted. It is logged as one
				// of two divider strings.
				boolean bound = bindService(gattServiceIntent,
						mServiceConnection, BIND_AUTO_CREATE);
				if(bound){
					Log.d(TAG, "---------------");
				}else{
					Log.d(TAG, "===============");
				}

				if (null != mBluetoothLeService
						&& StringUtils.isNotEmpty(mDeviceAddress)) {
					final boolean result = mBluetoothLeService
							.connect(mDeviceAddress);
					Log.d(TAG, "Connect request result=" + result);
				}
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop");
		// Moving to OptionsActivity or AboutActivity keeps the link because they are in the list.
		// Any other activity on top, including one from another app, triggers disconnectBluetooth.
		if (!(Constants.isTopActivity(getApplicationContext(),
				"com.tallerel.sfm.activity.MainActivity")
				|| Constants.isTopActivity(getApplicationContext(),
						"com.tallerel.sfm.activity.OptionsActivity") || Constants
					.isTopActivity(getApplicationContext(),
							"com.tallerel.sfm.activity.AboutActivity"))) {
			disconnectBluetooth();
		}
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		// Removing the runnable stops the repeat loop from posting after destroy. If
		// unregisterReceiver throws because no registration is active, the catch logs it and the
		// App flag stays as it was.
		handler.removeCallbacks(this.runnable);
		try {
			unregisterReceiver(mGattUpdateReceiver);
			app.setBroadcast(false);
		} catch (Exception e) {
			Log.e(TAG, "注销广播");
		}
	}

	private void registerGattUpdateReceiver() {
		// From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so other apps cannot
		// send to it, while system broadcasts such as screen off still arrive.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(),
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		}
	}

	private static IntentFilter makeGattUpdateIntentFilter() {
		// Each action here must match a string compared in mGattUpdateReceiver. An action left out
		// of the filter is never delivered.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.tallerel.sfm.service.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.tallerel.sfm.service.ACTION_GATT_UNCONNECTED");
		intentFilter.addAction("com.tallerel.sfm.service.ACTION_GATT_DISCONNECTED");
		intentFilter
				.addAction("com.tallerel.sfm.service.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.tallerel.sfm.service.ACTION_DATA_AVAILABLE");
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction("com.tallerel.sfm.ACTION_DISCONNECT");
		return intentFilter;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			// Declining to enable Bluetooth only shows a reminder. Accepting retries the connect
			// if the service is bound and an address is known; otherwise onResume binds and
			// connects.
			if (Activity.RESULT_CANCELED == resultCode) {
				CustomToast.showToast(getBaseContext(),
						R.string.please_activate_bt, 1000);
			} else if (Activity.RESULT_OK == resultCode) {
				Log.d(TAG, "打开蓝牙");
				if (mBluetoothLeService != null
						&& StringUtils.isNotEmpty(mDeviceAddress)) {
					final boolean result = mBluetoothLeService
							.connect(mDeviceAddress);
					Log.d(TAG, "Connect request result=" + result);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Build bluetooth message package.
	 * 
	 * @param keycode
	 *            key code.
	 * @return byte stream.
	 */
	public byte[] buildBluetoothPackage(long keycode) {
		// Frame layout: three fixed header bytes, the low 32 bits of keycode little-endian in
		// bytes 3 to 6, and a checksum in byte 7. Example: keycode 0x1000000F gives bytes 3 to 6 =
		// 0x0F, 0x00, 0x00, 0x10. Bits above 32 are dropped.
		byte[] bytes = new byte[8];
		bytes[0] = (byte) 0xE5;
		bytes[1] = (byte) 0xFE;
		bytes[2] = (byte) 0x16;
		bytes[3] = (byte) keycode;
		bytes[4] = (byte) (keycode >>> 8);
		bytes[5] = (byte) (keycode >>> 16);
		bytes[6] = (byte) (keycode >>> 24);
		// calcChecksum skips the last slot, so byte 7 still being zero while it runs does not
		// affect the result.
		bytes[7] = (byte) calcChecksum(bytes);
		return bytes;
	}

	/**
	 * Compute check sum of byte stream.
	 * 
	 * @param bytes
	 *            byte stream.
	 * @return check sum.
	 */
	public int calcChecksum(byte[] bytes) {
		// Adds every byte except the last as a signed Java byte and returns the bitwise
		// complement, of which callers keep the low 8 bits. Example for keycode 0: 0xE5 (-27) +
		// 0xFE (-2) + 0x16 (22) = -7, and ~(-7) = 6, so the frame ends in 0x06.
		int sum = 0;
		for (int i = 0; i < bytes.length - 1; i++) {
			sum += bytes[i];
		}
		return (~sum);
	}

	/**
	 * Building device information package, as it need 18 byte stream.
	 * 
	 * @param name
	 *            device name.
	 * @return byte stream.
	 */
	public byte[] buildDeviceNamePackage(String name) {
		// Builds an 18-byte frame: two header bytes, name bytes from index 2, zero padding, and
		// the checksum at index 17. One byte is copied per character, so the name must be at most
		// 15 characters and encode to one byte each to fit before the checksum.
		byte[] bytes = new byte[18];
		byte[] strbyte = name.getBytes();
		bytes[0] = (byte) 0xef;
		bytes[1] = (byte) 0x02;
		for (int i = 2; i < name.length() + 2; i++) {
			bytes[i] = strbyte[i - 2];
		}
		bytes[17] = (byte) calcChecksum(bytes);
		return bytes;
	}

	/**
	 * Send device information to device.
	 * 
	 * @param name
	 *            device name
	 */
	public void sendDeviceName(String name) {
		writeMessage(buildDeviceNamePackage(name));
	}

	private void writeMessage(byte[] msg) {
		// Error: Trying to write before the service is initialized
		if (null == sendCharacteristic || null == readCharacteristic
				|| null == mBluetoothLeService) {
			// Frames are dropped without any error until discovery has found both characteristics
			// and the service is bound.
			return;
		}

		// Write message (immediate)
		StringBuilder sb = new StringBuilder();
		// Logs each byte as a signed decimal followed by "|"; for example, 0xE5 logs as -27.
		for (byte b : msg)
			sb.append(b+"|");
		Log.w(TAG, sb.toString());
		sendCharacteristic.setValue(msg);
		mBluetoothLeService.wirteCharacteristic(sendCharacteristic);
	}

	/**
	 * Set regular message's key code.
	 * 
	 * @param keyCode
	 *            key code.
	 */
	public void setContinueKeyCode(long keyCode) {
		// Replaces the code the loop sends and posts the runnable with no delay, so the first
		// frame goes out on the next Handler turn.
		this.keyCode = keyCode;
		handler.postDelayed(this.runnable, 0);
	}

	/**
	 * Button up.
	 */
	public void buttonUp() {
		// Stopping the loop first ensures no repeated frame follows the key code 0 that marks the
		// release. The 0 frame is sent only while connected.
		stopTimer();
		if (ismConnected()) {
			sendSingleMessage(0);
		}
	}

	/**
	 * Stop timer.
	 */
	public void stopTimer() {
		handler.removeCallbacks(this.runnable);
	}

	/**
	 * Shaking mobile phone.
	 */
	public void vibrate() {
		// mVibrator is set only in the branch of onCreate where a Bluetooth adapter exists.
		mVibrator.vibrate(500);
	}

	/**
	 * Automatically connect Bluetooth device which selected last time.
	 */
	public void autoConnectedBluetooth() {
		// While not connected, this shows the noDevice toast, reloads only the saved address (not
		// the name), binds the service and registers the receiver unless the App flag shows it
		// registered. It then connects directly if the service is already bound; otherwise
		// onServiceConnected connects.
		if (!mBluetoothAdapter.isEnabled()) {
			CustomToast.showToast(getBaseContext(),
					R.string.please_activate_bt, 1000);
		} else {
			if (!mConnected) {
				CustomToast.showToast(getBaseContext(), R.string.noDevice, 1000);
				SharedPreferences pres = this.getSharedPreferences(
						"enso_config", Context.MODE_PRIVATE);
				mDeviceAddress = pres.getString("last_connected_address", "");
				// 启动蓝牙服务
				Intent gattServiceIntent = new Intent(this,
						BluetoothLeService.class);
				boolean bound = bindService(gattServiceIntent,
						mServiceConnection, BIND_AUTO_CREATE);
				if(bound){
					Log.d(TAG, "---------------");
				}else{
					Log.d(TAG, "===============");
				}
				if (!app.isBroadcast()) {
					registerGattUpdateReceiver();
					app.setBroadcast(true);
				}
				if (null != mBluetoothLeService
						&& StringUtils.isNotEmpty(mDeviceAddress)) {
					final boolean result = mBluetoothLeService
							.connect(mDeviceAddress);
					Log.d(TAG, "Connect request result=" + result);
				}
			}
		}
	}
	
	public void disconnectBluetooth() {
		try {
			// The GATT disconnect runs only while connected, but the unbind runs whenever a
			// service reference exists. Exceptions, such as unbinding a connection that is not
			// bound, are logged and swallowed.
			if (mConnected && null != mBluetoothLeService) {
				mBluetoothLeService.disconnect();
				mConnected = false;
			}
			if (null != mBluetoothLeService){
				Log.d(TAG, "解除" + mBluetoothLeService.toString());
				unbindService(mServiceConnection);
				if (null != mBluetoothLeService) {
					mBluetoothLeService = null;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home goes back to SelectViewActivity and finishes this activity with a slide animation.
		// Ids 2, 3 and 4 are the ones assigned in onCreateOptionsMenu.
		if (item.getItemId() == android.R.id.home) {
			Intent intent = new Intent(this, SelectViewActivity.class);
			startActivity(intent);
			finish();
			overridePendingTransition(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
		} else if (item.getItemId() == 2) {
			Intent intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
		} else if (item.getItemId() == 3) {
			Intent intent = new Intent(this, OptionsActivity.class);
			startActivity(intent);
		} else if (item.getItemId() == 4) {
			Intent intent = new Intent(this, BluetoothSearchActivity.class);
			startActivity(intent);
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		/*
		 * 1st：组号；2nd：自定义ID；3rd：顺序号；4th：标题标题显示的字符串。
		 */
		SubMenu sub = menu.addSubMenu("Setting");
		// The item ids must stay in step with onOptionsItemSelected. The submenu always shows in
		// the action bar together with its title.
		sub.setIcon(R.drawable.btn_setting);
		sub.add(0, 2, 0, "About");
		sub.add(0, 3, 0, "Options");
		sub.add(0, 4, 0, "Select device");
		sub.getItem().setShowAsAction(
				MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	public String getmDeviceName() {
		return mDeviceName;
	}

	public boolean ismConnected() {
		return mConnected;
	}

	public BluetoothLeService getmBluetoothLeService() {
		// Returns null whenever the service is unbound, for example after disconnectBluetooth or
		// before the first bind completes.
		return mBluetoothLeService;
	}

	
}
