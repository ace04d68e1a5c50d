/*
 * Tracks licensing state in the ipacSettings shared preferences. A value above zero under
 * "license" unlocks the app; otherwise a trial, whose start time in milliseconds is stored under
 * "ipac", allows use for a limited number of days. isAllowed applies this check only in the
 * startup and sleep modes, and setup mode bypasses it. hasPaidDevice starts the trial when a setup
 * page reports isIpacPage in sleep mode, and startTrial never overwrites an existing start time.
 */
package ch.cec.ircontrol.license;

import android.content.Context;
import android.content.SharedPreferences;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.SetupPage2;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class LicenseManager {

    public static boolean hasPaidDevice() {
        // Setups are scanned only in sleep mode. The first page that reports isIpacPage starts the
        // trial and ends the search.
        if (IRControlApplication.getMode() == IRControlApplication.MODE_SLEEP) {
            SetupPage2[] devices = SetupDataManager.getInstance().getSetups();
            for (SetupPage2 sp : devices) {
                if (sp.isIpacPage()) {
                    startTrial();
                    return true;
                }
            }
        }
        return false;
    }

    public static int getTrialDaysLeft() {
        SharedPreferences prefs = IRControlApplication.getInstance().getSharedPreferences("ipacSettings", Context.MODE_PRIVATE);
        long now = new Date().getTime();
        long licensedTill = prefs.getLong("ipac", -1);
        // The countdown covers 14 days after the trial start. A start 3 days ago leaves 11 full
        // days, reported as 11 + 1 = 12 because the division truncates and one is then added.
        licensedTill += 14 * 86400000L;
        int daysLeft = (int) ((licensedTill - now) / 86400000) + 1;
        // Clamped so callers never see a negative count.
        if (daysLeft < 0) return 0;
        return daysLeft;
    }

    public static boolean isAllowed() {
        if (IRControlApplication.getMode() == IRControlApplication.MODE_STARTUP || IRControlApplication.getMode() == IRControlApplication.MODE_SLEEP) {
            if (IRControlApplication.isSetupMode()) {
                return true;
            }
            SharedPreferences prefs = IRControlApplication.getInstance().getSharedPreferences("ipacSettings", Context.MODE_PRIVATE);
            if (prefs.getLong("license", -1) > 0) {
                return true;
            } else {
                long time = prefs.getLong("ipac", -1);
                if (time > 0) {
                    Date date = new Date(time);
                    Calendar cal = GregorianCalendar.getInstance();
                    cal.setTime(date);
                    // Here use is granted for 15 calendar days after the trial start, counted with
                    // DAY_OF_YEAR.
                    cal.add(Calendar.DAY_OF_YEAR, 15);
                    if (cal.getTime().after(new Date())) return true;
                }
            }
            return false;
        }
        // Other modes are allowed without any check.
        return true;
    }

    public static boolean hasLicense() {
        SharedPreferences prefs = IRControlApplication.getInstance().getSharedPreferences("ipacSettings", Context.MODE_PRIVATE);
        if (prefs.getLong("license", -1) > 0) {
            return true;
        }
        if (IRControlApplication.isSetupMode()) {
            return true;
        }

        return false;
    }

    public static void startTrial() {
        SharedPreferences prefs = IRControlApplication.getInstance().getSharedPreferences("ipacSettings", Context.MODE_PRIVATE);
        // Only a missing or non-positive start time is replaced, so repeated calls keep the first
        // start. commit writes synchronously.
        if (prefs.getLong("ipac", -1) <= 0) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("ipac", new Date().getTime());
            editor.commit();
        }

    }
}
