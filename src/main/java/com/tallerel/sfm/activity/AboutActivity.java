/*
 * About screen, opened from MainActivity's Setting submenu: the app's name and version as the
 * manifest gives them, under an action bar like OptionsActivity's.
 */
package com.tallerel.sfm.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.tallerel.sfm.R;

/**
 * Clicks on the action-bar icon come back as android.R.id.home only because the home button is
 * enabled below; onOptionsItemSelected then treats that item as a back press.
 */
public class AboutActivity extends SherlockActivity {

	private static final String TAG = AboutActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.bg_bar));
		getSupportActionBar().setIcon(R.drawable.btn_return);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		// If the package lookup fails, version stays empty, so the text shows the app name over an
		// empty second line and nothing is thrown.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.toString());
		}
		((TextView) findViewById(R.id.aboutText)).setText(getString(R.string.app_name)
				+ "\n" + version);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home item is handled here; every other item goes to the superclass and keeps
		// its result.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
