/*
 * Settings screen with two controls: a switch for the feedback flag and a text field for renaming
 * the connected device. The switch writes its value both to the App object and to the isFeedBack
 * key in enso_config, and onResume rereads it from App so the switch matches the shared state.
 * Renaming goes through the static MainActivity.mActivity: when that activity reports a connection
 * and the trimmed text is not empty, sendDeviceName is called and the name is stored as
 * last_connected_device. onStop broadcasts a disconnect action when neither this screen nor
 * MainActivity is on top.
 */
package com.tallerel.sfm.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.tallerel.sfm.R;
import com.tallerel.sfm.util.App;
import com.tallerel.sfm.util.Constants;
import com.tallerel.sfm.util.CustomToast;

import org.apache.commons.lang.StringUtils;

public class OptionsActivity extends SherlockActivity {

	private static final String TAG = OptionsActivity.class.getSimpleName();
	private EditText connectedDeviceName;
	private Switch switchFeedbackOn;

	private App globalVariables;
	
	private ImageView topImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_options);
		
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.bg_bar));
		getSupportActionBar().setCustomView(R.layout.custom_view);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		
		topImage = (ImageView) findViewById(R.id.topImage);
		topImage.setImageDrawable(getResources().getDrawable(R.drawable.img_setting));
		
		getSupportActionBar().setIcon(R.drawable.btn_return);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		globalVariables = (App) getApplication();

		switchFeedbackOn = (Switch) findViewById(R.id.switchFeedbackOn);
		// Set before the listener is attached, so this initial value does not trigger a preference
		// write.
		switchFeedbackOn.setChecked(globalVariables.isFeedBack());

		connectedDeviceName = (EditText) findViewById(R.id.ConnectedDevice);

		CheckedChangeListener checkedChangeListener = new CheckedChangeListener();

		switchFeedbackOn.setOnCheckedChangeListener(checkedChangeListener);
		connectedDeviceName
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {

						// Only the Done action applies the name; any other action just hides the
						// cursor and returns false so default handling continues.
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							String newDeviceName = connectedDeviceName
									.getText().toString().trim();

							// Without a connection, the field is cleared and the event consumed,
							// so nothing is sent or saved.
							if (!((MainActivity)MainActivity.mActivity).ismConnected()) {
								CustomToast.showToast(MainActivity.mActivity.getBaseContext(),
										R.string.noDevice,
										1000);
								connectedDeviceName.setText("");
								return true;
							}

							// An empty or all-blank entry, since the text was trimmed above, is
							// rejected and the field goes back to the name MainActivity currently
							// holds.
							if (StringUtils.isEmpty(newDeviceName)) {

								CustomToast.showToast(MainActivity.mActivity.getBaseContext(),
										R.string.less_input,
										1000);
								connectedDeviceName
										.setText(((MainActivity)MainActivity.mActivity).getmDeviceName());
								return true;
							}

							((MainActivity)MainActivity.mActivity).sendDeviceName(newDeviceName);

							// Saved under the same key BluetoothSearchActivity writes when a
							// device is picked, so the new name replaces the scanned one.
							SharedPreferences pres = getSharedPreferences(
									"enso_config", MODE_PRIVATE);
							SharedPreferences.Editor editor = pres.edit();
							editor.putString("last_connected_device",
									newDeviceName);
							editor.commit();

							Log.d(TAG, "new name:" + newDeviceName);
						}
						connectedDeviceName.setCursorVisible(false);
						// Also reached after a successful Done; returning false lets the editor's
						// default Done handling still run.
						return false;
					}

				});
	}

	class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {

			SharedPreferences pres = getSharedPreferences("enso_config",
					MODE_PRIVATE);
			SharedPreferences.Editor editor = pres.edit();
			// Only the feedback switch is handled; for any other id, commit writes an editor with
			// no changes.
			switch (buttonView.getId()) {

			case R.id.switchFeedbackOn:
				globalVariables.setFeedBack(isChecked);

				editor.putBoolean("isFeedBack", isChecked);

				break;

			default:
				break;
			}
			editor.commit();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, " onDestroy ");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, " onStop ");
		// Checked after this screen stops: unless Constants.isTopActivity reports MainActivity or
		// this activity on top, the com.tallerel.sfm.ACTION_DISCONNECT broadcast is sent.
		if (!Constants.isTopActivity(getApplicationContext(),
				"com.tallerel.sfm.activity.MainActivity")
				&& !Constants.isTopActivity(getApplicationContext(),
						"com.tallerel.sfm.activity.OptionsActivity")) {
			Intent intent = new Intent("com.tallerel.sfm.ACTION_DISCONNECT");
			sendBroadcast(intent);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The listener is attached by now, so if App's value differs from the switch,
		// onCheckedChanged fires and writes that same value back to App and preferences.
		switchFeedbackOn.setChecked(globalVariables.isFeedBack());

		// The field is filled only when connected; otherwise it keeps whatever text it already
		// had.
		if (((MainActivity)MainActivity.mActivity).ismConnected()) {
			connectedDeviceName.setText(((MainActivity)MainActivity.mActivity).getmDeviceName());
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

}
