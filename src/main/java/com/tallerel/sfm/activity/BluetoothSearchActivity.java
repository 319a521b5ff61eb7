/*
 * Lets the user pick a Bluetooth LE device. Each time the screen resumes, it asks for Bluetooth to
 * be turned on if it is off, then runs a five-second LE scan. Every device the scan callback
 * reports is added once to arraySource, which backs the list through bleAdapter. btSearching
 * records whether a scan is running: scanLeDevice, the delayed stop task and the item-click
 * handler keep it up to date, and invalidateOptionsMenu rebuilds the menu so the refresh item
 * hides while scanning. Tapping a device stores its address and name in the enso_config
 * preferences, stops any scan and finishes the activity.
 */
package com.tallerel.sfm.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.tallerel.sfm.R;
import com.tallerel.sfm.adapter.BAdapter;
import com.tallerel.sfm.util.CustomToast;

import java.util.ArrayList;

public class BluetoothSearchActivity extends SherlockActivity implements
		AdapterView.OnItemClickListener {

	private static final String TAG = BluetoothSearchActivity.class
			.getSimpleName();

	private Button BtConnect, BtReload;
	private ListView listdevicefound;
	private Handler mHandler;
	private BAdapter bleAdapter = null;
	private ArrayList<BluetoothDevice> arraySource = null;
	private BluetoothAdapter mBA;
	/**
	 * True between startLeScan and the matching stopLeScan; onCreateOptionsMenu reads it to hide
	 * the refresh item, and onPause reads it to decide whether to stop the scan.
	 */
	protected boolean btSearching = false;
	/**
	 * Set when the user cancels the enable-Bluetooth request, so the next onResume does not ask
	 * again; that same onResume clears it, so the request comes back on the resume after that.
	 */
	protected boolean refused = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be requested before setContentView; it provides the spinner that
		// setProgressBarIndeterminateVisibility shows while scanning.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_bluetoothsearch);

		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.bg_bar));
		getSupportActionBar().setIcon(R.drawable.btn_return);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		mHandler = new Handler();

		setProgressBarIndeterminateVisibility(false);

		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBA = bluetoothManager.getAdapter();

		listdevicefound = (ListView) findViewById(R.id.devicefound);
		listdevicefound.setOnItemClickListener(this);
		arraySource = new ArrayList<BluetoothDevice>();
		bleAdapter = new BAdapter(this, arraySource);
		listdevicefound.setAdapter(bleAdapter);
	}

	/**
	 * Starts or stops the LE scan, and does nothing at all when the adapter is off; starting also
	 * posts a stop that runs 5000 ms later on the UI thread. Either drops a stop still queued.
	 */
	private void scanLeDevice(final boolean enable) {
		if (mBA.isEnabled()) {
			mHandler.removeCallbacksAndMessages(null);
			if (enable) {
				// 预设一个Stop扫描的Handler
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						btSearching = false;
						mBA.stopLeScan(mLeScanCallback);
						// Rebuilding the menu makes the refresh item visible again and, through
						// onCreateOptionsMenu, hides the spinner.
						invalidateOptionsMenu();
					}
				}, 5000);

				setSupportProgress(10000);
				setProgressBarIndeterminateVisibility(true);
				btSearching = true;
				mBA.startLeScan(mLeScanCallback);
			} else {
				btSearching = false;
				mBA.stopLeScan(mLeScanCallback);
			}
			invalidateOptionsMenu();

		}
	}

	// Device scan callback.
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			// Scan results may arrive off the UI thread, so the list and adapter are touched only
			// inside runOnUiThread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// BluetoothDevice equality compares addresses, so repeated advertisements from
					// one device produce a single row.
					if (!arraySource.contains(device)) {
						arraySource.add(device);
					}
					bleAdapter.notifyDataSetChanged();

				}
			});
		}
	};

	@Override
	protected void onResume() {
		super.onResume();

		// The request uses code 1, and the answer arrives in onActivityResult, which may set
		// refused before the next resume.
		if (!mBA.isEnabled() && !refused) {
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, 1);
		}
		if (refused) {
			refused = false;
		}
		// Runs even when Bluetooth is off; scanLeDevice then returns without scanning, so no scan
		// starts until the user refreshes after enabling it.
		scanLeDevice(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clearing on pause means each return to this screen starts from an empty list that the
		// new scan refills.
		arraySource.clear();
		bleAdapter.notifyDataSetChanged();

		if (btSearching) {
			scanLeDevice(false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
		case 1:
			// Code 1 is the enable-Bluetooth request sent from both onResume and handleBtOnOff.
			if (resultCode == RESULT_CANCELED) {
				CustomToast.showToast(getBaseContext(),
						R.string.please_activate_bt,
						1000);
				refused = true;
				Log.d(TAG, "拒绝打开蓝牙");
			} else if (resultCode == RESULT_OK) {
				Log.d(TAG, "打开蓝牙");
			} else {
				super.onActivityResult(requestCode, resultCode, data);
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row position indexes arraySource directly because the list adapter is built on that
		// same list.
		BluetoothDevice device = arraySource.get(position);

		if (device != null) {
			// 保存所选设备到配置文件
			SharedPreferences pres = getSharedPreferences("enso_config",
					MODE_PRIVATE);
			SharedPreferences.Editor editor = pres.edit();
			editor.putString("last_connected_address", device.getAddress());
			editor.putString("last_connected_device", device.getName());
			// commit writes synchronously, so the chosen address is stored before the activity
			// finishes.
			editor.commit();

			if (btSearching) {
				mBA.stopLeScan(mLeScanCallback);
				btSearching = false;
			}

			BluetoothSearchActivity.this.finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		switch (item.getItemId()) {
		case R.id.menu_bt_on_off:
			handleBtOnOff();
			break;
		case R.id.menu_bt_refresh:
			handleBtRefresh();
			break;
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}
		return retVal;
	}

	/**
	 * Runs again after each invalidateOptionsMenu; the refresh item is shown only when no scan is
	 * running, and the spinner is hidden at that same point.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean retValue = super.onCreateOptionsMenu(menu);
		getSupportMenuInflater().inflate(R.menu.menu_search, menu);
		menu.findItem(R.id.menu_bt_refresh).setVisible(!btSearching);
		if (!btSearching) {
			setProgressBarIndeterminateVisibility(false);
		}
		return retValue;
	}

	public void onClick(View v) {
		if (v == BtConnect) {
			handleBtOnOff();
		}
		if (v == BtReload) {
			handleBtRefresh();
		}
	}

	/**
	 * When Bluetooth is off, sends the same request code 1 as onResume; when it is on, empties the
	 * device list, shows a notice and calls disable, which returns before the adapter has actually
	 * turned off.
	 */
	protected void handleBtOnOff() {
		if (mBA != null) {
			if (!mBA.isEnabled()) {
				Intent enableBtIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, 1);

			} else {
				arraySource.clear();
				bleAdapter.notifyDataSetChanged();
				new AlertDialog.Builder(this)
						.setMessage(R.string.bt_going_off)
						.setNeutralButton(android.R.string.ok, null)
						.show();
				mBA.disable();
			}
		}
	}

	/**
	 * Starts a new scan only when the adapter is on; otherwise it only tells the user to enable
	 * Bluetooth.
	 */
	protected void handleBtRefresh() {
		if (mBA != null) {
			if (mBA.isEnabled()) {
				scanLeDevice(true);
				invalidateOptionsMenu();
			} else {
				new AlertDialog.Builder(this)
						.setMessage(
								getString(R.string.please_activate_bt))
						.setNeutralButton(android.R.string.ok, null)
						.show();
			}
		}
	}

}
