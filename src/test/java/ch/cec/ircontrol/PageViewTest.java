/*
 * Checks the touch lock on a page: the same owner may lock again, and any other owner, whether it
 * calls acquire or tryLock, is refused until the holder releases.
 */
package ch.cec.ircontrol;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageViewTest {

	@Test
	public void onlyOneControlAtATimeHoldsTheTouchLock() {
		PageView page = Robolectric.buildActivity(TabControlpageActivity.class).setup().get();
		assertTrue(page.tryLock("Wheel_a"));
		assertTrue(page.tryLock("Wheel_a"));
		assertFalse(page.acquire("VolumeSlider_amp"));
		// An unlock by a name that does not hold the lock leaves the lock with Wheel_a, as the
		// next refusal shows.
		page.unlock("VolumeSlider_amp");
		assertFalse(page.tryLock("Wheel_b"));
		page.release("Wheel_a");
		assertTrue(page.acquire("VolumeSlider_amp"));
		page.unlock("VolumeSlider_amp");
	}
}
