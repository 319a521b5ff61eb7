/*
 * Shared helpers of the app's screens.
 */
package com.tallerel.sfm.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

public class Constants {

	/**
	 * Whether the given activity is on top of the app's task.
	 * 
	 * @param context
	 *            any context of the app.
	 * @param className
	 *            full class name of the activity.
	 * @return true when ActivityManager reports that activity on top, false when it reports none.
	 */
	public static boolean isTopActivity(Context context, String className) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (null == tasks || tasks.isEmpty()) {
			return false;
		}
		ComponentName topActivity = tasks.get(0).topActivity;
		return null != topActivity
				&& className.equals(topActivity.getClassName());
	}
}
