/*
 * isLicenseValid asks LicenseManager only on its first call and returns the kept answer after
 * that, until reset clears it.
 */
package ch.cec.ircontrol.license;

/**
 * The licence check behind IRControlApplication.isActiveMode. The only licence record the app
 * keeps is the positive "license" value in the "ipacSettings" preferences (LicenseManager); the
 * answer is read from there once and kept until the next startup resets it.
 */
public class LicenseChecker {

	/**
	 * Static, so reset called on any instance clears the answer for every caller.
	 */
	private static Boolean licenseValid;

	/** Drops the kept answer, so the next check reads the stored licence again. */
	public void reset() {
		licenseValid = null;
	}

	public static boolean isLicenseValid() {
		if (licenseValid == null) {
			licenseValid = LicenseManager.hasLicense();
		}
		return licenseValid;
	}
}
