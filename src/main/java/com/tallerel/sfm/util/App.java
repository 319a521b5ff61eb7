/*
 * The application object: the switches and the view selection that the screens share while the
 * app runs. MainActivity copies the saved switches from enso_config into it on each create.
 */
package com.tallerel.sfm.util;

import android.app.Application;

public class App extends Application {

	/** The view chosen in SelectViewActivity: bedding2, bedding3, bedding4 or others. */
	private String viewSelection;

	/** Whether each press vibrates. */
	private boolean isFeedBack = false;

	private boolean isActuator1On = false;

	private boolean isActuator2On = false;

	private boolean isInstallationOn = false;

	/** Whether MainActivity's GATT receiver is registered. */
	private boolean isBroadcast = false;

	/**
	 * The view selection; when none is set this run, the one SelectViewActivity saved in
	 * enso_config, and "others" when none was saved.
	 */
	public String getViewSelection() {
		if (null != viewSelection) {
			return viewSelection;
		}
		return getSharedPreferences("enso_config", MODE_PRIVATE).getString(
				"viewSelection", "others");
	}

	public void setViewSelection(String viewSelection) {
		this.viewSelection = viewSelection;
	}

	public boolean isFeedBack() {
		return isFeedBack;
	}

	public void setFeedBack(boolean isFeedBack) {
		this.isFeedBack = isFeedBack;
	}

	public void setActuator1On(boolean isActuator1On) {
		this.isActuator1On = isActuator1On;
	}

	public void setActuator2On(boolean isActuator2On) {
		this.isActuator2On = isActuator2On;
	}

	public void setInstallationOn(boolean isInstallationOn) {
		this.isInstallationOn = isInstallationOn;
	}

	public boolean isBroadcast() {
		return isBroadcast;
	}

	public void setBroadcast(boolean isBroadcast) {
		this.isBroadcast = isBroadcast;
	}
}
