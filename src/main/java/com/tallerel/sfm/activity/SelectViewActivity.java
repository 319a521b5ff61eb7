/*
 * Start-up chooser with three image buttons. One shared listener maps the pressed button to a view
 * name, opens MainActivity with a fade transition and closes this screen. It then records the
 * choice both in the App object and under viewSelection in enso_config.
 */
package com.tallerel.sfm.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.tallerel.sfm.R;
import com.tallerel.sfm.util.App;

public class SelectViewActivity extends Activity {

	public static final String TAG = SelectViewActivity.class.getSimpleName();

	private ImageButton btnBedding2, btnBedding3,
			btnBedding4;

	protected App app = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_select_view);

		app = (App) getApplication();
		btnBedding2 = (ImageButton) findViewById(R.id.btnBedding2);
		btnBedding3 = (ImageButton) findViewById(R.id.btnBedding3);
		btnBedding4 = (ImageButton) findViewById(R.id.btnBedding4);

		ButtonListener listenr = new ButtonListener();

		btnBedding2.setOnClickListener(listenr);
		btnBedding3.setOnClickListener(listenr);
		btnBedding4.setOnClickListener(listenr);

	}

	class ButtonListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			SharedPreferences pres = getSharedPreferences("enso_config",
					MODE_PRIVATE);
			SharedPreferences.Editor editor = pres.edit();
			// Stays null if the click comes from a view without one of the three ids, and null is
			// then what gets stored as the selection.
			String viewSelection = null;
			switch (v.getId()) {
			case R.id.btnBedding2:
				viewSelection = "bedding2";
				break;
			case R.id.btnBedding3:
				viewSelection = "bedding3";
				break;
			case R.id.btnBedding4:
				viewSelection = "bedding4";
				break;
			default:
				break;
			}
			
			
			startActivity(new Intent(SelectViewActivity.this, MainActivity.class));
			SelectViewActivity.this.finish();
			SelectViewActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

			// startActivity only queues the launch, so recording the choice after it on this same
			// click still sets it before MainActivity's onCreate runs on the main thread.
			app.setViewSelection(viewSelection);
			editor.putString("viewSelection", viewSelection);
			editor.commit();
		}

	}
}
