package com.tallerel.sfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import com.tallerel.sfm.activity.MainActivity;
import com.tallerel.sfm.stub.BedStandIn;
import com.tallerel.sfm.util.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.droidsonroids.gif.GifDrawable;

@RunWith(RobolectricTestRunner.class)
public class ControlPagesTest {

	private BedStandIn bed;

	private MainActivity main;

	@Before
	public void setUp() {
		StartApp.android(true);
		bed = new BedStandIn(StartApp.BED_ADDRESS);
		main = Rig.main("bedding2", StartApp.BED_ADDRESS);
	}

	@Test
	public void massageKeyIsSentOnceAndLedMarksTheTimer() {
		View page = Rig.page(main, 2).getView();
		((App) main.getApplication()).setFeedBack(true);
		Rig.touch(page.findViewById(R.id.btnMasHeadAdd), MotionEvent.ACTION_DOWN);
		// Holding the massage key over the idle period still gives exactly one frame, which shows
		// this key is not repeated while held.
		Rig.idle(300);
		Rig.touch(page.findViewById(R.id.btnMasHeadAdd), MotionEvent.ACTION_UP);
		assertEquals(1, bed.frames.size());
		assertEquals("E5FE1600080000FE", Rig.hex(bed.frames.get(0)));
		// The vibrator check passes only because feedback was switched on at the start of this
		// test.
		assertTrue(shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE))
				.isVibrating());

		bed.notifyStatus(Rig.status(16, 0, 2));
		Rig.idle(0);
		// In this frame the 20-minute image shows off and the 10-minute image shows on.
		assertEquals(R.drawable.img_20min_off, Rig.shown(page.findViewById(R.id.img20min)));
		assertEquals(R.drawable.img_10min_on, Rig.shown(page.findViewById(R.id.img10min)));
	}

	@Test
	public void memoryRepeatsWhileHeldAndSendsZeroOnRelease() {
		View memoryA = Rig.page(main, 0).getView().findViewById(R.id.bedMemoryA);
		Rig.touch(memoryA, MotionEvent.ACTION_DOWN);
		Rig.idle(300);
		// A held memory key repeats during the 300 ms, giving four identical frames, unlike the
		// single-send keys.
		assertEquals(4, bed.frames.size());
		for (byte[] frame : bed.frames) {
			assertEquals("E5FE1600200000E6", Rig.hex(frame));
		}
		Rig.touch(memoryA, MotionEvent.ACTION_UP);
		Rig.idle(300);
		assertEquals(5, bed.frames.size());
		// Release adds one more frame that differs from the key frame, making five in all.
		assertEquals("E5FE160000000006", Rig.hex(bed.frames.get(4)));

		// a press that the pager cancels is a release too
		View page = Rig.page(main, 0).getView();
		// For both buttons, down followed by a pager cancel gives exactly two frames: the key and
		// then the same release frame as an up.
		for (int id : new int[] { R.id.bedMemoryA, R.id.btnTimer }) {
			bed.frames.clear();
			Rig.touch(page.findViewById(id), MotionEvent.ACTION_DOWN);
			Rig.touch(page.findViewById(id), MotionEvent.ACTION_CANCEL);
			Rig.idle(300);
			assertEquals(2, bed.frames.size());
			assertEquals("E5FE160000000006", Rig.hex(bed.frames.get(1)));
		}
		// After the cancels, the background is not left showing the animation.
		assertFalse(page.findViewById(R.id.bgImgView).getBackground() instanceof GifDrawable);
	}

	@Test
	public void flatIsSentOnceAndShowsItsGifWhilePressed() {
		View page = Rig.page(main, 1).getView();
		View gif = page.findViewById(R.id.bgImgView);
		Rig.touch(page.findViewById(R.id.bedFlat), MotionEvent.ACTION_DOWN);
		Rig.idle(300);
		assertEquals(1, bed.frames.size());
		assertEquals("E5FE1600000008FE", Rig.hex(bed.frames.get(0)));
		// The animation shows only while flat is held; releasing removes it without sending a
		// second frame.
		assertTrue(gif.getBackground() instanceof GifDrawable);
		Rig.touch(page.findViewById(R.id.bedFlat), MotionEvent.ACTION_UP);
		assertFalse(gif.getBackground() instanceof GifDrawable);
		assertEquals(1, bed.frames.size());

		bed.notifyStatus(Rig.status(16, 0, 3));
		Rig.idle(0);
		View timer = page.findViewById(R.id.ivTimer);
		assertEquals(View.VISIBLE, timer.getVisibility());
		// This status frame makes the timer icon visible and shows the 30-minute image.
		assertEquals(R.drawable.ic_timer_30min, Rig.shown(timer));
	}

	@Test
	public void lampKeyIsSentAndTheLampFollowsTheBed() {
		View page = Rig.page(main, 3).getView();
		Rig.touch(page.findViewById(R.id.btnLamp), MotionEvent.ACTION_DOWN);
		// The lamp frame is checked straight after down, with no idle, so it is sent during the
		// touch handling itself.
		assertEquals("E5FE160000020004", Rig.hex(bed.frames.get(0)));
		bed.notifyStatus(Rig.status(19, 0x40, 0));
		Rig.idle(0);
		// Setting 0x40 turns the lamp image on, and clearing it turns the image off.
		assertEquals(R.drawable.ic_lamp_on, Rig.shown(page.findViewById(R.id.ivLamp)));
		bed.notifyStatus(Rig.status(19, 0, 0));
		Rig.idle(0);
		assertEquals(R.drawable.ic_lamp_off, Rig.shown(page.findViewById(R.id.ivLamp)));
	}
}
