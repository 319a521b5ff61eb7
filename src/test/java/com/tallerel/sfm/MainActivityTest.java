package com.tallerel.sfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.tallerel.sfm.activity.AboutActivity;
import com.tallerel.sfm.activity.BluetoothSearchActivity;
import com.tallerel.sfm.activity.MainActivity;
import com.tallerel.sfm.activity.OptionsActivity;
import com.tallerel.sfm.activity.SelectViewActivity;
import com.tallerel.sfm.fragment.BedLightFragment;
import com.tallerel.sfm.fragment.BedMassageFragment;
import com.tallerel.sfm.fragment.BedMemoryFragment;
import com.tallerel.sfm.stub.BedStandIn;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static final String ADDRESS = StartApp.BED_ADDRESS;

	private BedStandIn bed;

	@Before
	public void setUp() {
		StartApp.android(true);
		bed = new BedStandIn(ADDRESS);
	}

	/**
	 * Reads MainActivity's private page kind by reflection; the assertions below tie 0 to
	 * positions, 1 to massage and 2 to lamp.
	 */
	private static int kind(MainActivity main) {
		return (Integer) ReflectionHelpers.getField(main, "curFlagment");
	}

	@Test
	public void pagesFollowTheViewSelection() {
		MainActivity main = Rig.main("bedding2", ADDRESS);
		// bedding2 gives four pages instead of the adapter's default three, so the lamp is page 3
		// and massage is page 2.
		assertEquals(4, main.mPager.getAdapter().getCount());
		assertTrue(Rig.page(main, 3) instanceof BedLightFragment);
		assertEquals(R.drawable.img_lamp, Rig.shown(main.findViewById(R.id.topImage)));
		// Selecting a page updates both the top image and the page kind.
		assertEquals(2, kind(main));
		assertTrue(Rig.page(main, 2) instanceof BedMassageFragment);
		assertEquals(R.drawable.img_massage, Rig.shown(main.findViewById(R.id.topImage)));
		assertEquals(1, kind(main));
		assertTrue(Rig.page(main, 0) instanceof BedMemoryFragment);
		assertEquals(R.drawable.img_positions, Rig.shown(main.findViewById(R.id.topImage)));
		assertEquals(0, kind(main));
	}

	@Test
	public void bedding4MassagePageIsPage3() {
		MainActivity main = Rig.main("bedding4", ADDRESS);
		// BaseFragmentAdapter returns massage at count - 2, so massage at page 3 means bedding4
		// gives five pages.
		assertTrue(Rig.page(main, 3) instanceof BedMassageFragment);
		assertEquals(1, kind(main));
	}

	@Test
	public void connectsToTheSavedBedAndSendsKeyFrames() {
		MainActivity main = Rig.main("bedding2", ADDRESS);
		assertTrue(main.ismConnected());
		assertEquals(Rig.text(R.string.connected_success), Rig.toast());
		Rig.touch(main.findViewById(R.id.bedZg), MotionEvent.ACTION_DOWN);
		assertEquals("E5FE1600100000F6", Rig.hex(bed.frames.get(0)));
	}

	@Test
	public void bluetoothOffAsksToTurnItOn() {
		// Turns the adapter off again after setUp turned it on, before MainActivity is built.
		StartApp.android(false);
		MainActivity main = Rig.main("bedding2", ADDRESS);
		assertEquals(Rig.text(R.string.please_activate_bt), Rig.toast());
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
				shadowOf(main).getNextStartedActivity().getAction());
		assertFalse(bed.isConnected());
	}

	@Test
	public void refusedConnectAsksToRebootBluetooth() {
		bed.refuseConnect = true;
		MainActivity main = Rig.main("bedding2", ADDRESS);
		assertEquals(Rig.text(R.string.please_reboot_bt), Rig.toast());
		assertFalse(main.ismConnected());
		assertFalse(main.getmBluetoothLeService().isDiscoverying);
	}

	@Test
	public void noSavedBedTriesNoConnect() {
		// With no saved address, the service is still bound, but no GATT connection to the bed is
		// ever created.
		MainActivity main = Rig.main("bedding2", null);
		assertNotNull(main.getmBluetoothLeService());
		assertTrue(shadowOf(Rig.adapter().getRemoteDevice(ADDRESS)).getBluetoothGatts().isEmpty());
		// touches while not connected keep one receiver
		Rig.touch(main.mPager, MotionEvent.ACTION_DOWN);
		Rig.touch(main.mPager, MotionEvent.ACTION_DOWN);
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication())
				.getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).size());
	}

	@Test
	public void lostLinkIsToldAndStopsSending() {
		MainActivity main = Rig.main("bedding2", ADDRESS);
		// The link was up, so the service reports disconnected rather than unconnected; after
		// that, sendSingleMessage writes nothing.
		bed.dropLink();
		Rig.idle(0);
		assertFalse(main.ismConnected());
		assertEquals(Rig.text(R.string.disconnect), Rig.toast());
		main.sendSingleMessage(0x800);
		assertTrue(bed.frames.isEmpty());
	}

	@Test
	public void statusFramesReachTheShownPage() {
		MainActivity main = Rig.main("bedding2", ADDRESS);
		View lamp = Rig.page(main, 3).getView().findViewById(R.id.ivLamp);
		// 0x40 is bit 6 of the status byte; on a 16-length frame it turns the lamp on.
		bed.notifyStatus(Rig.status(16, 0x40, 0));
		Rig.idle(0);
		assertEquals(R.drawable.ic_lamp_on, Rig.shown(lamp));
		// bit 5 set, or another length: nothing changes
		bed.notifyStatus(Rig.status(16, 0x20, 0));
		bed.notifyStatus(Rig.status(17, 0x00, 0));
		Rig.idle(0);
		assertEquals(R.drawable.ic_lamp_on, Rig.shown(lamp));

		View massage = Rig.page(main, 2).getView();
		// A 19-length frame also reaches the massage page, where it sets the 30-minute image to
		// off.
		bed.notifyStatus(Rig.status(19, 0, 3));
		Rig.idle(0);
		assertEquals(R.drawable.img_30min_off, Rig.shown(massage.findViewById(R.id.img30min)));
	}

	@Test
	public void screenOffDropsTheLinkAndATouchConnectsAgain() {
		MainActivity main = Rig.main("bedding2", ADDRESS);
		// Screen off closes the link and clears MainActivity's service reference; the next touch
		// on the pager connects again.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Rig.idle(0);
		assertFalse(bed.isConnected());
		assertNull(main.getmBluetoothLeService());
		Rig.touch(main.mPager, MotionEvent.ACTION_DOWN);
		assertTrue(bed.isConnected());
		assertTrue(main.ismConnected());
	}

	@Test
	public void stoppingKeepsTheLinkOnlyUnderItsOwnScreens() {
		ActivityController<MainActivity> main = Rig.controller("bedding2", ADDRESS);
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(main.get(), OptionsActivity.class);
		ShadowActivityManager tasks = shadowOf((ActivityManager) main.get().getSystemService(
				Context.ACTIVITY_SERVICE));
		// With OptionsActivity on top, stopping MainActivity keeps the link up.
		tasks.setTasks(Collections.singletonList(task));
		main.pause().stop();
		Rig.idle(0);
		assertTrue(bed.isConnected());
		// With no tasks, Constants.isTopActivity returns false, so the next stop drops the link.
		tasks.setTasks(Collections.<ActivityManager.RunningTaskInfo> emptyList());
		main.restart().resume().pause().stop();
		Rig.idle(0);
		assertFalse(bed.isConnected());
	}

	@Test
	public void menuOpensTheChooserAndTheSettingScreens() {
		MainActivity main = Rig.main("bedding2", ADDRESS);
		Class<?>[] screens = { AboutActivity.class, OptionsActivity.class,
				BluetoothSearchActivity.class };
		// Menu ids 2, 3 and 4 open About, Options and Bluetooth search, so id - 2 indexes the
		// screens array.
		for (int id = 2; id <= 4; id++) {
			assertTrue(shadowOf(main).clickMenuItem(id));
			assertEquals(screens[id - 2].getName(), shadowOf(main)
					.getNextStartedActivity().getComponent().getClassName());
		}
		// Home opens the view chooser and finishes MainActivity.
		assertTrue(shadowOf(main).clickMenuItem(android.R.id.home));
		assertEquals(SelectViewActivity.class.getName(), shadowOf(main)
				.getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void othersViewRepeatsItsKeyEvery500ms() {
		// A null view selection builds the others view, which keeps sending its key on its own
		// once the link is up.
		Rig.main(null, ADDRESS);
		bed.frames.clear();
		Rig.idle(500);
		// Each 500 ms of idling adds exactly one frame, and the second frame carries the same
		// repeated key.
		assertEquals(1, bed.frames.size());
		Rig.idle(500);
		assertEquals(2, bed.frames.size());
		assertEquals("E5FE160F000010E7", Rig.hex(bed.frames.get(1)));
	}
}
