package com.tallerel.sfm;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.tallerel.sfm.activity.MainActivity;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** What the tests share: MainActivity as the app builds it, touches, frames and toasts. */
public class Rig {

	public static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("enso_config", 0);
	}

	/** MainActivity resumed for a view selection (null: none chosen), the bed saved if given. */
	public static MainActivity main(String selection, String address) {
		return controller(selection, address).get();
	}

	public static ActivityController<MainActivity> controller(String selection, String address) {
		SharedPreferences.Editor editor = prefs().edit();
		if (null != selection) {
			editor.putString("viewSelection", selection);
		}
		if (null != address) {
			editor.putString("last_connected_address", address);
		}
		editor.commit();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		idle(0);
		return main;
	}

	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Swipes to a page and returns its fragment. */
	public static Fragment page(MainActivity main, int position) {
		main.mPager.setCurrentItem(position, false);
		idle(0);
		return main.getSupportFragmentManager().findFragmentByTag(
				"android:switcher:" + R.id.pager + ":" + position);
	}

	public static void touch(View view, int action) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
		idle(0);
	}

	/** A status frame: the status byte at 13 (14 in 19-byte frames), the LED byte after it. */
	public static byte[] status(int length, int statusByte, int led) {
		byte[] frame = new byte[length];
		int at = 19 == length ? 14 : 13;
		frame[at] = (byte) statusByte;
		frame[at + 1] = (byte) led;
		return frame;
	}

	public static BluetoothAdapter adapter() {
		return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(
				Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	public static String hex(byte[] frame) {
		StringBuilder sb = new StringBuilder();
		for (byte b : frame) {
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}

	/** The drawable resource an ImageView shows. */
	public static int shown(View view) {
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	public static String text(int resId) {
		return RuntimeEnvironment.getApplication().getString(resId);
	}
}
