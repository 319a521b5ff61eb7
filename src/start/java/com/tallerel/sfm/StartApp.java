/*
 * Starts the app as a user does, with Robolectric as its Android host: the phone has Bluetooth LE
 * switched on, the bed stand-in of stubs/ answers at the saved address, and the launcher opens.
 * It prints the screen that shows and saves its picture under target/. With -Dscreen=bedding2,
 * bedding3 or bedding4 it then taps that button and shows the control pages the same way.
 * Run: mvn -q test -Dtest=StartApp [-Dscreen=bedding4]
 */
package com.tallerel.sfm;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.tallerel.sfm.activity.MainActivity;
import com.tallerel.sfm.activity.SelectViewActivity;
import com.tallerel.sfm.service.BluetoothLeService;
import com.tallerel.sfm.stub.BedStandIn;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	public static final String BED_ADDRESS = "C8:FD:19:00:00:01";

	/**
	 * Android's part: Bluetooth LE present and on (or off), location granted, and the app's
	 * service reachable by bindService, as the system would start it.
	 */
	public static void android(boolean bluetoothOn) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE))
				.getAdapter()).setEnabled(bluetoothOn);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app,
				BluetoothLeService.class), service.onBind(null));
	}

	@Test
	public void start() throws Exception {
		android(true);
		new BedStandIn(BED_ADDRESS);
		RuntimeEnvironment.getApplication().getSharedPreferences("enso_config", 0).edit()
				.putString("last_connected_address", BED_ADDRESS).commit();
		Activity screen = Robolectric.buildActivity(SelectViewActivity.class).setup().get();
		show(screen);
		String choice = System.getProperty("screen");
		if (null != choice) {
			screen.findViewById(R.id.class.getField(
					"btnB" + choice.substring(1)).getInt(null)).performClick();
			screen = Robolectric.buildActivity(MainActivity.class,
					shadowOf(screen).getNextStartedActivity()).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			show(screen);
		}
	}

	private static void show(Activity screen) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		View view = screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		String file = "target/" + screen.getClass().getSimpleName() + ".png";
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Showing " + screen.getClass().getSimpleName() + ", picture: " + file);
	}
}
