package ch.cec.ircontrol.browse;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import ch.cec.ircontrol.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The log list of System Info. The Logger keeps its files open across the tests of one JVM, so this
 * case has a class of its own and reads the log files of its own app start.
 */
@RunWith(RobolectricTestRunner.class)
public class LogAdapterTest {

	@Test
	public void aFilterMatchingNoEntryShowsAnEmptyLog() {
		Log.logWarning("Gateway web answered", LogCategory.NETWORK);
		AppRun.waitFor(() -> Logger.getEntryCount() > 0, 10000);
		LogAdapter adapter = new LogAdapter();

		adapter.applyFilter(new LogFilter(new LogCategory[] {LogCategory.REMOTEVIEW}, new Integer[] {Logger.SYSTEM}));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(0, adapter.getCount());
	}
}
