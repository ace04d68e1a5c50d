/*
 * The node constructor reads a task from XML, the setters and ScheduleEditor edit it, and toXml
 * writes it. nextExecution gives the scheduled times, and a caller can test it minute by minute
 * through isDue. allowsTemperature is a separate check the caller makes before running. nextTime
 * resolves the date, daily, weekday and monthday kinds. A temperature task also uses nextTime,
 * with its timeLimit kind, to find where each polling window starts.
 */
package ch.cec.ircontrol.macro;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.w3c.dom.Node;

import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.gateway.ReadingSource;
import ch.cec.ircontrol.setup.EditMode;
import ch.cec.ircontrol.util.XmlUtils;

/**
 * A schedule entry that runs a macro, written as a &lt;MacroTask&gt; element. Only hour and minute
 * of startTime count, except for the date type, which runs once at startTime. A temperature task polls
 * every interval minutes, within the window of its time limit type (startTime to timeTo), and runs
 * when the reading of its sensor gateway lies between tempLow and tempHigh.
 */
public class MacroTask {
	private String macro;
	/**
	 * type and timeLimit both start as empty. nextTime gives 0 for empty, so a task without a type
	 * never runs by time.
	 */
	private MacroType type = MacroType.empty;
	private MacroType timeLimit = MacroType.empty;
	private Weekday weekday;
	private int dayOfMonth;
	private int interval;
	private Long startTime;
	/**
	 * timeTo is epoch milliseconds, like startTime; windowEnd takes only its hour and minute.
	 */
	private Long timeTo;
	private Float tempLow;
	private Float tempHigh;
	private String gateway;
	/**
	 * Kept only in memory; toXml does not write it.
	 */
	private EditMode editMode;

	public MacroTask() {
	}

	public MacroTask(Node node) {
		macro = XmlUtils.getChildText(node, "macro");
		// type must name a MacroType constant or valueOf throws; the optional elements are read
		// only when present.
		type = MacroType.valueOf(XmlUtils.getChildText(node, "type"));
		if (XmlUtils.isParsableAs(node, "timelimit", String.class)) {
			timeLimit = MacroType.valueOf(XmlUtils.getChildText(node, "timelimit"));
		}
		if (XmlUtils.isParsableAs(node, "weekday", String.class)) {
			weekday = Weekday.valueOf(XmlUtils.getChildText(node, "weekday"));
		}
		// A missing dayofmonth or interval reads as 0, which matches no day of month and turns
		// polling off.
		dayOfMonth = XmlUtils.getIntChild(node, "dayofmonth", 0);
		interval = XmlUtils.getIntChild(node, "interval", 0);
		startTime = XmlUtils.getLong(node, "time", null);
		timeTo = XmlUtils.getLong(node, "timeto", null);
		if (XmlUtils.isParsableAs(node, "templow", Float.class)) {
			tempLow = XmlUtils.getFloat(node, "templow");
		}
		if (XmlUtils.isParsableAs(node, "temphigh", Float.class)) {
			tempHigh = XmlUtils.getFloat(node, "temphigh");
		}
		if (XmlUtils.isParsableAs(node, "gateway", String.class)) {
			gateway = XmlUtils.getChildText(node, "gateway");
		}
	}

	/**
	 * The first execution time strictly after since, in ms; 0 when there is none (no type, a past
	 * date, no time set).
	 */
	public long nextExecution(Date since) {
		if (MacroType.temperature.equals(type)) {
			return nextPoll(since.getTime());
		}
		return nextTime(type, since.getTime());
	}

	/** True when an execution falls within the minute that ends at now. */
	public boolean isDue(long now) {
		// Looking from one minute back finds an execution in (now - 60 s, now]. A daily 07:30 task
		// checked at 07:30:20 is due; checked at 07:31:20 its next time is tomorrow, so calling
		// once a minute runs it once.
		long next = nextExecution(new Date(now - 60000));
		return next > 0 && next <= now;
	}

	/**
	 * A temperature task runs only while its sensor gateway reads a level between tempLow and
	 * tempHigh (each bound optional); every other task always runs.
	 */
	public boolean allowsTemperature() {
		if (!MacroType.temperature.equals(type)) {
			return true;
		}
		// A missing gateway, one that is not a ReadingSource, or one with no reading blocks the
		// task.
		BaseGateway2 g = DeviceStore.getInstance().findGateway(gateway);
		if (!(g instanceof ReadingSource)) {
			return false;
		}
		Float level = ((ReadingSource) g).getLevel();
		if (level == null) {
			return false;
		}
		// Both bounds are inclusive: with tempLow 18 and tempHigh 22, readings of 18.0 and 22.0
		// both allow the task.
		return (tempLow == null || level >= tempLow) && (tempHigh == null || level <= tempHigh);
	}

	private long nextTime(MacroType kind, long since) {
		if (startTime == null) {
			return 0;
		}
		if (MacroType.date.equals(kind)) {
			Calendar cal = GregorianCalendar.getInstance();
			cal.setTimeInMillis(startTime);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			// Seconds are cleared so the task fires on the whole minute. A time at or before since
			// gives 0, so a date task runs once.
			return cal.getTimeInMillis() > since ? cal.getTimeInMillis() : 0;
		}
		if (!MacroType.daily.equals(kind) && !MacroType.weekday.equals(kind) && !MacroType.monthday.equals(kind)) {
			return 0;
		}
		Calendar time = GregorianCalendar.getInstance();
		time.setTimeInMillis(startTime);
		Calendar cal = GregorianCalendar.getInstance();
		cal.setTimeInMillis(since);
		// Only hour and minute come from startTime; the date comes from since.
		cal.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
		cal.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// Day by day from the day of since; a day of month that a month lacks is skipped.
		for (int i = 0; i < 400; i++) {
			// Strictly after since, so with since exactly at 07:30 today the result is tomorrow's
			// 07:30.
			if (cal.getTimeInMillis() > since && matchesDay(kind, cal)) {
				return cal.getTimeInMillis();
			}
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
		return 0;
	}

	private boolean matchesDay(MacroType kind, Calendar cal) {
		if (MacroType.weekday.equals(kind)) {
			// getNumber is compared with Calendar.DAY_OF_WEEK, so it has to follow Calendar's
			// numbering, where Sunday is 1.
			return weekday != null && cal.get(Calendar.DAY_OF_WEEK) == weekday.getNumber();
		}
		if (MacroType.monthday.equals(kind)) {
			return cal.get(Calendar.DAY_OF_MONTH) == dayOfMonth;
		}
		return true;
	}

	/** The next poll of a temperature task: a whole multiple of interval minutes of the day. */
	private long nextPoll(long since) {
		if (interval <= 0) {
			return 0;
		}
		long step = interval * 60000L;
		Calendar cal = GregorianCalendar.getInstance();
		cal.setTimeInMillis(since);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		long midnight = cal.getTimeInMillis();
		// Polls fall on multiples of step counted from midnight, strictly after since. With
		// interval 15 and since 10:07, 607 / 15 = 40, plus 1 gives 41 steps, which is 10:15; since
		// exactly 10:15 gives 10:30.
		long next = midnight + ((since - midnight) / step + 1) * step;
		if (MacroType.empty.equals(timeLimit)) {
			return next;
		}
		// Within a window: from a window start (startTime by the time limit type) to the same day's
		// time of timeTo.
		long start = nextTime(timeLimit, since - 24L * 3600000L);
		for (int i = 0; i < 400 && start > 0; i++) {
			long end = windowEnd(start);
			if (next < start) {
				// When a window opens after the next grid poll, the poll moves to the window start
				// itself, which need not lie on the interval grid.
				next = start;
			}
			// The end is inclusive; with timeTo null the window is the start minute alone.
			if (next <= end) {
				return next;
			}
			// Otherwise the following window is tried. nextTime gives 0 when there is none, as
			// with a past date limit, and that ends the loop.
			start = nextTime(timeLimit, start);
		}
		return 0;
	}

	private long windowEnd(long start) {
		if (timeTo == null) {
			return start;
		}
		Calendar to = GregorianCalendar.getInstance();
		to.setTimeInMillis(timeTo);
		Calendar cal = GregorianCalendar.getInstance();
		cal.setTimeInMillis(start);
		// Seconds and milliseconds keep the values of start, which nextTime has already cleared.
		cal.set(Calendar.HOUR_OF_DAY, to.get(Calendar.HOUR_OF_DAY));
		cal.set(Calendar.MINUTE, to.get(Calendar.MINUTE));
		return cal.getTimeInMillis();
	}

	public String getSummary() {
		// A temperature task is summarized by its time-limit kind, so a weekday window shows the
		// weekday's label.
		MacroType kind = MacroType.temperature.equals(type) ? timeLimit : type;
		if (MacroType.weekday.equals(kind) && weekday != null) {
			return weekday.getLabel();
		}
		if (MacroType.monthday.equals(kind)) {
			return "Day " + dayOfMonth;
		}
		if (MacroType.date.equals(kind) && startTime != null) {
			return new SimpleDateFormat("dd.MM.yyyy").format(new Date(startTime));
		}
		// Any other kind, or a date task without startTime, falls back to the kind's label.
		return kind.getLabel();
	}

	public String getTimeSummary() {
		SimpleDateFormat format = new SimpleDateFormat("HH:mm");
		String text = startTime != null ? format.format(new Date(startTime)) : "";
		// The range is shown only for temperature tasks, the only ones that use timeTo.
		if (MacroType.temperature.equals(type) && timeTo != null) {
			text += " - " + format.format(new Date(timeTo));
		}
		return text;
	}

	public ScheduleEditor createEditor() {
		return new ScheduleEditor(this);
	}

	public String toXml(String indent) {
		String xml = indent + "<MacroTask>\r\n";
		xml += indent + "\t<macro>" + XmlUtils.escapeXml(macro) + "</macro>\r\n";
		xml += indent + "\t<type>" + type.name() + "</type>\r\n";
		// timelimit, dayofmonth and interval are always written, so a task read back keeps its
		// default values explicitly.
		xml += indent + "\t<timelimit>" + timeLimit.name() + "</timelimit>\r\n";
		if (weekday != null) {
			xml += indent + "\t<weekday>" + weekday.name() + "</weekday>\r\n";
		}
		xml += indent + "\t<dayofmonth>" + dayOfMonth + "</dayofmonth>\r\n";
		xml += indent + "\t<interval>" + interval + "</interval>\r\n";
		if (startTime != null) {
			// Times are written as epoch milliseconds, the form XmlUtils.getLong reads back in the
			// constructor.
			xml += indent + "\t<time>" + startTime + "</time>\r\n";
		}
		if (timeTo != null) {
			xml += indent + "\t<timeto>" + timeTo + "</timeto>\r\n";
		}
		if (tempLow != null) {
			xml += indent + "\t<templow>" + tempLow + "</templow>\r\n";
		}
		if (tempHigh != null) {
			xml += indent + "\t<temphigh>" + tempHigh + "</temphigh>\r\n";
		}
		if (gateway != null) {
			xml += indent + "\t<gateway>" + XmlUtils.escapeXml(gateway) + "</gateway>\r\n";
		}
		return xml + indent + "</MacroTask>\r\n";
	}

	public String getMacro() {
		return macro;
	}

	public void setMacro(String macro) {
		this.macro = macro;
	}

	public MacroType getType() {
		return type;
	}

	public void setType(MacroType type) {
		this.type = type;
	}

	public MacroType getTimeLimit() {
		return timeLimit;
	}

	public void setTimeLimit(MacroType timeLimit) {
		this.timeLimit = timeLimit;
	}

	public Weekday getWeekday() {
		return weekday;
	}

	public void setWeekday(Weekday weekday) {
		this.weekday = weekday;
	}

	public int getDayOfMonth() {
		return dayOfMonth;
	}

	public void setDayOfMonth(int dayOfMonth) {
		this.dayOfMonth = dayOfMonth;
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public Long getStartTime() {
		return startTime;
	}

	public void setStartTime(Long startTime) {
		this.startTime = startTime;
	}

	public Long getTimeTo() {
		return timeTo;
	}

	public void setTimeTo(Long timeTo) {
		this.timeTo = timeTo;
	}

	public Float getTempLow() {
		return tempLow;
	}

	public void setTempLow(Float tempLow) {
		this.tempLow = tempLow;
	}

	public Float getTempHigh() {
		return tempHigh;
	}

	public void setTempHigh(Float tempHigh) {
		this.tempHigh = tempHigh;
	}

	public String getGateway() {
		return gateway;
	}

	public void setGateway(String gateway) {
		this.gateway = gateway;
	}

	public EditMode getEditMode() {
		return editMode;
	}

	public void setEditMode(EditMode editMode) {
		this.editMode = editMode;
	}
}
