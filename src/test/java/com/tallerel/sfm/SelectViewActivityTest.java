/*
 * Checks that tapping the bedding4 button stores "bedding4" both in App and in the viewSelection
 * preference, finishes the chooser and starts MainActivity. MainActivity is then built from that
 * exact intent, and its pager is expected to hold five pages.
 */
package com.tallerel.sfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.tallerel.sfm.activity.MainActivity;
import com.tallerel.sfm.activity.SelectViewActivity;
import com.tallerel.sfm.util.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectViewActivityTest {

	@Test
	public void bedding4IsSavedAndOpensFivePages() {
		StartApp.android(true);
		SelectViewActivity chooser = Robolectric.setupActivity(SelectViewActivity.class);
		chooser.findViewById(R.id.btnBedding4).performClick();

		assertEquals("bedding4", ((App) chooser.getApplication()).getViewSelection());
		assertEquals("bedding4", Rig.prefs().getString("viewSelection", null));
		assertTrue(chooser.isFinishing());
		Intent next = shadowOf(chooser).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// Passing the started intent to buildActivity runs MainActivity as the chooser launched
		// it, with the selection already saved.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertEquals(5, main.mPager.getAdapter().getCount());
	}
}
