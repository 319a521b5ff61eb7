/*
 * A toast that stays for a given number of milliseconds instead of Android's two fixed lengths.
 */
package com.tallerel.sfm.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class CustomToast {

	/**
	 * Shows a string resource as a toast and cancels it after duration ms.
	 * 
	 * @param context
	 *            the context.
	 * @param resId
	 *            string resource id.
	 * @param duration
	 *            how long it shows, in ms.
	 */
	public static void showToast(Context context, int resId, int duration) {
		final Toast toast = Toast.makeText(context, resId, Toast.LENGTH_LONG);
		toast.show();
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				toast.cancel();
			}
		}, duration);
	}
}
