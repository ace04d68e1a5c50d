/*
 * Decides whether a log entry passes, using a table of categories that each have a minimum level.
 * The table comes either from the two preferences the filter dialog writes or directly from the
 * caller. accepts looks up the category and compares the level, and matches does the same for a
 * stored entry by reading both values out of its bytes through Logger.
 */
package ch.cec.ircontrol.browse;

import android.content.Context;
import android.content.SharedPreferences;

import ch.cec.ircontrol.IRControlApplication;

/**
 * Lets through the log entries of the chosen categories, each from its chosen level up (levels
 * are 1-based, DEBUG=1 .. SYSTEM=6). The Logger uses it for the console, the log viewer for the
 * stored entries.
 */
public class LogFilter implements LogAdapter.EntryFilter {

	private final LogCategory[] categories;
	private final Integer[] levels;

	/**
	 * The filter the log filter dialog saved: "LogCategoryFilter" (category codes) and
	 * "LogLevelFilter" (levels), parallel comma lists. None is in force when either is missing or
	 * their lengths differ.
	 */
	public LogFilter() {
		SharedPreferences pref = IRControlApplication.getInstance().getSharedPreferences("IRControlSettings", Context.MODE_PRIVATE);
		String filter = pref.getString("LogCategoryFilter", null);
		String filterLevels = pref.getString("LogLevelFilter", null);
		// Splitting gives parallel arrays in which index i pairs a category code with its level.
		// For example, "2,5" with "1,3" lets category 2 through from level 1 and category 5 from
		// level 3.
		String[] codes = filter != null ? filter.split(",") : new String[0];
		String[] levelTexts = filterLevels != null ? filterLevels.split(",") : new String[0];
		if (codes.length != levelTexts.length) {
			codes = new String[0];
		}
		categories = new LogCategory[codes.length];
		levels = new Integer[codes.length];
		for (int i = 0; i < codes.length; i++) {
			// A non-numeric entry in either list makes parseInt throw NumberFormatException out of
			// the constructor.
			categories[i] = LogCategory.fromCode(Integer.parseInt(codes[i]));
			levels[i] = Integer.parseInt(levelTexts[i]);
		}
	}

	public LogFilter(LogCategory[] categories, Integer[] levels) {
		this.categories = categories;
		this.levels = levels;
	}

	/** True when a category is chosen, so the filter selects something. */
	public boolean isAvailable() {
		return categories.length > 0;
	}

	public boolean accepts(LogCategory category, int level) {
		for (int i = 0; i < categories.length; i++) {
			if (categories[i] == category) {
				// The first slot for the category decides, so a category listed twice only uses
				// its first level. A category that is not listed is always rejected.
				return level >= levels[i];
			}
		}
		return false;
	}

	@Override
	public boolean matches(byte[] entry) {
		return accepts(Logger.getSource(entry), Logger.getLevel(entry));
	}
}
