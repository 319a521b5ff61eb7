/*
 * Robolectric tests for the Bluetooth search, options and about screens. Each test except the
 * about test first calls StartApp.android(true), then drives one screen and checks the result
 * through Rig: the "enso_config" shared preferences, the latest toast or dialog, or the frames
 * BedStandIn recorded. The options tests connect to a bed by calling Rig.main, which saves the
 * address and view selection before MainActivity starts. BedStandIn posts its connect answer to
 * the main looper, so it only lands once Rig.idle runs that looper.
 */
package com.tallerel.sfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.view.Menu;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.tallerel.sfm.activity.AboutActivity;
import com.tallerel.sfm.activity.BluetoothSearchActivity;
import com.tallerel.sfm.activity.OptionsActivity;
import com.tallerel.sfm.stub.BedStandIn;
import com.tallerel.sfm.util.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

	/** The options menu, as the action bar asks the screen for it. */
	private static Menu menu(Activity screen) {
		// Each call makes a new RoboMenu and fills it through the screen's own onCreatePanelMenu,
		// so item visibility reflects the screen's state at the moment of the call.
		Menu menu = new RoboMenu(screen);
		screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu;
	}

	/** The name a list row shows. */
	private static String row(ListView list, int position) {
		// Builds a new row view from the adapter, with no recycled view, and reads its deviceName
		// text.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(
				R.id.deviceName)).getText().toString();
	}

	@Test
	public void searchListsEachDeviceOnceAndSavesTheTappedOne() {
		StartApp.android(true);
		BluetoothSearchActivity search = Robolectric.setupActivity(BluetoothSearchActivity.class);
		BluetoothDevice first = Rig.adapter().getRemoteDevice("C8:FD:19:00:00:0A");
		BluetoothDevice second = Rig.adapter().getRemoteDevice("C8:FD:19:00:00:0B");
		shadowOf(second).setName("Guest bed");
		BluetoothAdapter.LeScanCallback scan = shadowOf(Rig.adapter()).getSingleLeScanCallback();
		scan.onLeScan(first, -50, new byte[0]);
		scan.onLeScan(second, -60, new byte[0]);
		// The first device is reported a second time; the expected count of 2 means a repeated
		// device adds no row, and the unnamed device's row is expected to show its address.
		scan.onLeScan(first, -50, new byte[0]);
		// Runs pending main-looper work so that any list update posted there has happened before
		// the rows are counted.
		Rig.idle(0);
		ListView list = (ListView) search.findViewById(R.id.devicefound);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("C8:FD:19:00:00:0A", row(list, 0));
		assertEquals("Guest bed", row(list, 1));

		// Position 1 is "Guest bed"; its address and name are expected under
		// last_connected_address and last_connected_device, and the screen is expected to finish.
		list.performItemClick(null, 1, 1);
		assertEquals("C8:FD:19:00:00:0B", Rig.prefs().getString("last_connected_address", null));
		assertEquals("Guest bed", Rig.prefs().getString("last_connected_device", null));
		assertTrue(search.isFinishing());
	}

	@Test
	public void scanStopsAfter5sAndRefreshNeedsBluetooth() {
		StartApp.android(true);
		BluetoothSearchActivity search = Robolectric.setupActivity(BluetoothSearchActivity.class);
		// Refresh stays hidden while the scan runs; after 5000 ms of looper time, no LE scan
		// callback should remain and refresh should be visible.
		assertFalse(menu(search).findItem(R.id.menu_bt_refresh).isVisible());
		Rig.idle(5000);
		assertTrue(shadowOf(Rig.adapter()).getLeScanCallbacks().isEmpty());
		assertTrue(menu(search).findItem(R.id.menu_bt_refresh).isVisible());

		// With the adapter disabled, refresh is expected to show the please_activate_bt dialog.
		shadowOf(Rig.adapter()).setEnabled(false);
		shadowOf(search).clickMenuItem(R.id.menu_bt_refresh);
		assertEquals(Rig.text(R.string.please_activate_bt), shadowOf(
				ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void optionsKeepFeedbackAndRenameTheConnectedBed() {
		StartApp.android(true);
		// BedStandIn must be built before MainActivity starts, because it intercepts GATT connects
		// to BED_ADDRESS.
		BedStandIn bed = new BedStandIn(StartApp.BED_ADDRESS);
		Rig.main("bedding2", StartApp.BED_ADDRESS);
		OptionsActivity options = Robolectric.setupActivity(OptionsActivity.class);
		((Switch) options.findViewById(R.id.switchFeedbackOn)).setChecked(true);
		assertTrue(((App) options.getApplication()).isFeedBack());
		assertTrue(Rig.prefs().getBoolean("isFeedBack", false));

		EditText name = (EditText) options.findViewById(R.id.ConnectedDevice);
		// A name of only spaces is expected to be rejected with the less_input toast, and nothing
		// is written: frame 0 below is the one for "Bed 1".
		name.setText("   ");
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(Rig.text(R.string.less_input), Rig.toast());
		name.setText("Bed 1");
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// frames keeps each written value in order, compared here as uppercase hex from Rig.hex.
		assertEquals("EF02426564203100000000000000000000B2", Rig.hex(bed.frames.get(0)));
		assertEquals("Bed 1", Rig.prefs().getString("last_connected_device", null));

		// idle(0) delivers the disconnection before the next rename, which should toast noDevice,
		// clear the field and leave one frame.
		bed.dropLink();
		Rig.idle(0);
		name.setText("Bed 2");
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(Rig.text(R.string.noDevice), Rig.toast());
		assertEquals("", name.getText().toString());
		assertEquals(1, bed.frames.size());
	}

	@Test
	public void optionsStoppedWithTheAppHiddenDropsTheLink() {
		StartApp.android(true);
		BedStandIn bed = new BedStandIn(StartApp.BED_ADDRESS);
		Rig.main("bedding2", StartApp.BED_ADDRESS);
		// The activity is paused and stopped without finishing; after idling, the bed link is
		// expected to be down.
		Robolectric.buildActivity(OptionsActivity.class).setup().pause().stop();
		Rig.idle(0);
		assertFalse(bed.isConnected());
	}

	@Test
	public void aboutShowsNameAndVersion() {
		// Expects the app name, a newline and then 1.0.
		AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
		assertEquals(Rig.text(R.string.app_name) + "\n1.0",
				((TextView) about.findViewById(R.id.aboutText)).getText().toString());
	}
}
