/*
 * Tests that LogFilter builds itself from the category and level lists saved in shared
 * preferences, pairing them by position. A saved category passes from its level up; a category
 * that was not saved passes at no level. matches reads the level and category out of a raw stored
 * record. Lists of unequal length, or none saved, make the filter unavailable.
 */
package ch.cec.ircontrol.browse;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogFilterTest {

	/**
	 * commit() writes synchronously, so a LogFilter built on the next line sees the values.
	 */
	private static void saveFilter(String categories, String levels) {
		RuntimeEnvironment.getApplication().getSharedPreferences("IRControlSettings", Context.MODE_PRIVATE).edit()
				.putString("LogCategoryFilter", categories).putString("LogLevelFilter", levels).commit();
	}

	/** A stored log record: timestamp, level, category code, type, message. */
	private static byte[] entry(int level, LogCategory category) {
		// 8 + 4 + 4 + 1 = 17 bytes are written and the last 3 stay zero; ByteBuffer writes
		// big-endian by default.
		return ByteBuffer.allocate(20).putLong(0).putInt(level).putInt(category.getCode()).put(Logger.TYPE_PLAIN)
				.array();
	}

	@Test
	public void theSavedFilterPassesItsCategoriesFromTheirLevelUp() {
		// Paired by position: NETWORK with "3" and CORE with "1"; the asserts show WARNING passes
		// for NETWORK while INFO does not, and CORE passes even DEBUG.
		saveFilter(LogCategory.NETWORK.getCode() + "," + LogCategory.CORE.getCode(), "3,1");
		LogFilter filter = new LogFilter();

		assertTrue(filter.isAvailable());
		assertTrue(filter.accepts(LogCategory.NETWORK, Logger.WARNING));
		assertFalse(filter.accepts(LogCategory.NETWORK, Logger.INFO));
		assertTrue(filter.accepts(LogCategory.CORE, Logger.DEBUG));
		// APPLICATION is not in the saved list, so it is rejected even at SYSTEM.
		assertFalse(filter.accepts(LogCategory.APPLICATION, Logger.SYSTEM));
		assertTrue(filter.matches(entry(Logger.ERROR, LogCategory.NETWORK)));
		assertFalse(filter.matches(entry(Logger.DEBUG, LogCategory.NETWORK)));
	}

	@Test
	public void listsOfDifferentLengthsOrNoneSavedGiveNoFilter() {
		assertFalse(new LogFilter().isAvailable());
		// Two categories but one level: the lists differ in length, so there is no filter.
		saveFilter(LogCategory.NETWORK.getCode() + "," + LogCategory.CORE.getCode(), "3");
		assertFalse(new LogFilter().isAvailable());
	}
}
