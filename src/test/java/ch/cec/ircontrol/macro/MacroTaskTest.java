/*
 * Checks how a MacroTask read from its XML element computes its next run and decides whether a
 * moment is due. It covers daily, weekday, monthday, one-off date, empty and temperature types,
 * and checks that toXml output parses back. Times are built by at in the default zone, which setUp
 * switches to UTC so that the expected values and the task's calendar arithmetic agree on any
 * host.
 */
package ch.cec.ircontrol.macro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MacroTaskTest {

    /**
     * Holds the host's default zone so that tearDown can restore it for later tests.
     */
    private TimeZone zone;

    @Before
    public void setUp() {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private static long at(int year, int month, int day, int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        // Calendar months start at 0, so month - 1 lets callers write 12 for December. clear()
        // beforehand zeroes the milliseconds and every field not set here.
        cal.set(year, month - 1, day, hour, minute, 0);
        return cal.getTimeInMillis();
    }

    /** A task as MacroTasks.xml holds it. */
    private static MacroTask task(String fields) throws Exception {
        // Every task runs the macro wakeup; fields supplies the type, time and any other settings.
        String xml = "<MacroTask><macro>wakeup</macro>" + fields + "</MacroTask>";
        return new MacroTask(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement());
    }

    /** Monday, 14 Dec 2026, 10:00. */
    private static final long MONDAY = at(2026, 12, 14, 10, 0);
    /** Only the time of day counts for the repeating types. */
    private static final long SEVEN_THIRTY = at(2020, 1, 1, 7, 30);

    @Test
    public void dailyTaskRunsNextMorningAndIsDueInItsMinute() throws Exception {
        MacroTask daily = task("<type>daily</type><time>" + SEVEN_THIRTY + "</time>");

        // The base moment is 10:00, past that day's 7:30, so the next run is 7:30 on the following
        // day.
        assertEquals(at(2026, 12, 15, 7, 30), daily.nextExecution(new Date(MONDAY)));
        assertTrue(daily.isDue(at(2026, 12, 15, 7, 30)));
        // Two minutes after its time the task is no longer due.
        assertFalse(daily.isDue(at(2026, 12, 15, 7, 32)));
    }

    @Test
    public void weekdayAndMonthdayTasksWaitForTheirDay() throws Exception {
        MacroTask friday = task("<type>weekday</type><weekday>friday</weekday><time>" + SEVEN_THIRTY + "</time>");
        MacroTask day31 = task("<type>monthday</type><dayofmonth>31</dayofmonth><time>" + SEVEN_THIRTY + "</time>");

        // From Monday the next Friday is four days later, at 7:30; the Thursday at 7:30 is not
        // due.
        assertEquals(at(2026, 12, 18, 7, 30), friday.nextExecution(new Date(MONDAY)));
        assertFalse(friday.isDue(at(2026, 12, 17, 7, 30)));
        // February has no 31st: after 31 Jan the next run is 31 March
        assertEquals(at(2027, 3, 31, 7, 30), day31.nextExecution(new Date(at(2027, 1, 31, 8, 0))));
        assertTrue(day31.isDue(at(2027, 3, 31, 7, 30)));
    }

    @Test
    public void dateTaskRunsOnceAndEmptyTaskNever() throws Exception {
        MacroTask once = task("<type>date</type><time>" + at(2026, 12, 24, 18, 0) + "</time>");
        MacroTask none = task("<type>empty</type><time>" + SEVEN_THIRTY + "</time>");

        assertEquals(at(2026, 12, 24, 18, 0), once.nextExecution(new Date(MONDAY)));
        assertTrue(once.isDue(at(2026, 12, 24, 18, 0)));
        // Asked at its own moment, a date task has no later run and returns 0.
        assertEquals(0, once.nextExecution(new Date(at(2026, 12, 24, 18, 0))));
        assertFalse(once.isDue(at(2026, 12, 25, 18, 0)));
        // An empty task never runs: nextExecution gives 0 and isDue is false.
        assertEquals(0, none.nextExecution(new Date(MONDAY)));
        assertFalse(none.isDue(at(2026, 12, 15, 7, 30)));
    }

    @Test
    public void temperatureTaskPollsWithinItsDailyWindowAndNeedsItsSensor() throws Exception {
        MacroTask heating = task("<type>temperature</type><timelimit>daily</timelimit><interval>15</interval>"
                + "<time>" + at(2020, 1, 1, 8, 0) + "</time><timeto>" + at(2020, 1, 1, 9, 0) + "</timeto>"
                + "<templow>18.5</templow><gateway>nosuchsensor</gateway>");

        // after the window of the day: the window start next day, then every 15 minutes
        assertEquals(at(2026, 12, 15, 8, 0), heating.nextExecution(new Date(MONDAY)));
        // Within the 8:00 to 9:00 window, runs fall every 15 minutes from 8:00, so from 8:20 the
        // next is 8:30.
        assertEquals(at(2026, 12, 15, 8, 30), heating.nextExecution(new Date(at(2026, 12, 15, 8, 20))));
        assertTrue(heating.isDue(at(2026, 12, 15, 8, 45)));
        // 9:15 lies past the 9:00 end of the window, so it is not due even though it falls on the
        // 15-minute grid.
        assertFalse(heating.isDue(at(2026, 12, 15, 9, 15)));
        // without a reading gateway the temperature does not allow the run
        assertFalse(heating.allowsTemperature());
        // A daily task without temperature fields passes allowsTemperature.
        assertTrue(task("<type>daily</type><time>" + SEVEN_THIRTY + "</time>").allowsTemperature());
    }

    @Test
    public void savedTaskOfAMacroWithAnAmpersandIsReadBack() throws Exception {
        MacroTask saved = task("<type>daily</type><time>" + SEVEN_THIRTY + "</time>");
        saved.setMacro("Lights & TV");

        // The ampersand must come out escaped in toXml, or the parse below would fail.
        String xml = saved.toXml("");
        MacroTask read = new MacroTask(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement());
        assertEquals("Lights & TV", read.getMacro());
    }
}
