/*
 * getRemainingTrialDays compares the stored installation time with the current clock on every
 * call; nothing is cached.
 */
package ch.cec.ircontrol.license;

import ch.cec.ircontrol.IRControlApplication;

import java.util.Date;

/**
 * The evaluation period of the trial build. It runs for TRIAL_DAYS days from the installation
 * time that the first start stores (IRControlApplication.initInstallationTime).
 */
public class TrialManager {

	/** The trial length; the same 14 days as LicenseManager's ipac trial. */
	public static final int TRIAL_DAYS = 14;

	private static final long DAY = 86400000L;

	/**
	 * Whole or started days left; 0 once the period is over. Without a stored installation time
	 * the trial counts from now.
	 */
	public static int getRemainingTrialDays() {
		Date installed = IRControlApplication.getInstance().getInstallationDate();
		long now = new Date().getTime();
		long start = installed != null ? installed.getTime() : now;
		long left = start + TRIAL_DAYS * DAY - now;
		if (left <= 0) {
			return 0;
		}
		// Rounds up to started days: with 1.5 days left, (left + DAY - 1) / DAY gives 2, and a
		// single millisecond left still counts as 1.
		return (int) ((left + DAY - 1) / DAY);
	}
}
