/*
 * Robolectric tests of the trial and licence state on a fixed landscape screen. Each trial test
 * moves the stored installation time back by some days, then reads the About screen's texts or
 * TrialManager's count of days left; the last test clears the licence and checks that the app
 * stays inactive.
 */
package ch.cec.ircontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import ch.cec.ircontrol.license.LicenseChecker;
import ch.cec.ircontrol.license.TrialManager;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class AboutActivityTest {

	private static final long DAY = 86400000L;

	/**
	 * Stores the install time as now minus days; fractions work, so 13.5 days moves it back
	 * 1166400000 ms, and commit writes it at once so the next step already sees it.
	 */
	private static void installedDaysAgo(double days) {
		RuntimeEnvironment.getApplication().getSharedPreferences("IRControlSettings", Context.MODE_PRIVATE).edit()
				.putLong("InstallationTime", new Date().getTime() - (long) (days * DAY)).commit();
	}

	private static String aboutTexts() {
		// A new activity is built on every call, after installedDaysAgo has stored its time.
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		return AppRun.texts(about.getWindow().getDecorView()).toString();
	}

	@Test
	public void aboutShowsTheTrialDaysLeft() {
		installedDaysAgo(3);
		String texts = aboutTexts();
		// Three days in leaves 11 days shown, which matches a 14-day trial.
		assertTrue(texts, texts.contains("The evaluation period ends\nin 11 days"));
	}

	@Test
	public void aboutShowsThatTheEvaluationPeriodIsOverWhenTheTrialHasRunOut() {
		// Twenty days is past the end of the trial.
		installedDaysAgo(20);
		String texts = aboutTexts();
		assertTrue(texts, texts.contains("The evaluation period is over"));
	}

	@Test
	public void aStartedLastDayOfTheTrialCountsAsADayLeft() {
		installedDaysAgo(13.5);
		// 13.5 of 14 days used leaves half a day, which still counts as one whole day left.
		assertEquals(1, TrialManager.getRemainingTrialDays());
	}

	@Test
	public void withoutALicenceTheAppIsNeverActive() {
		// Clearing any licence first keeps the result independent of earlier tests.
		new LicenseChecker().reset();
		assertTrue(!LicenseChecker.isLicenseValid());
		assertTrue(!IRControlApplication.isActiveMode());
	}
}
