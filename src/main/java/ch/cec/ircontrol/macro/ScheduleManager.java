/*
 * Android service that runs scheduled macros from an exact alarm chain. scheduleAlarm finds the
 * earliest upcoming task, stores it in the shared static nextTask and sets an alarm one minute
 * before it, passing the exact execution time as the "Time" extra. When the alarm starts the
 * service, onStartCommand first schedules the following alarm from that time, then on a pool
 * thread waits a minute, runs the due tasks, stops the service and may end the process once no
 * activity is shown and all gateways are idle.
 */
package ch.cec.ircontrol.macro;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.MainActivity;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.Logger;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventBus;
import ch.cec.ircontrol.event.Property;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ScheduleManager extends Service {
    private static MacroTask nextTask;

    /**
     * Existing gateways are taken to mean the app is already running; otherwise only the logger
     * settings are loaded.
     */
    private void ensureStarted(Context ctx) {
        if (DeviceStore.getInstance().getGateways().length > 0) {
            Log.logVerbose("Schedule Manager already started.", LogCategory.SCHEDULEMANAGER);
        } else {
            Logger.loadSettings(this);
            Log.logVerbose("Start Schedule Manager", LogCategory.SCHEDULEMANAGER);
        }
    }

	public ScheduleManager() {
	}

	/**
	 * A now of 0 uses the current time and lets findNextTask apply its own default reference; any
	 * other value is used as the reference, so only tasks strictly after it qualify.
	 */
	public static void scheduleAlarm(Context ctx, long now) {
		long refernceTime= 0;
		if (now == 0) {
		    now = new Date().getTime();
        } else {
            refernceTime = now;
        }
		// Cleared first so getNextTask returns null when no task is left.
		nextTask = null;
		MacroTask next = findNextTask(refernceTime);
		if (next == null) {
			Log.log("There are no (more) macro tasks waiting for execution.", LogCategory.SCHEDULEMANAGER);
			return;
		}
		Intent intent = new Intent(ctx, ScheduleManager.class);
		if (next != null) {
			intent.putExtra("Time", next.nextExecution(new Date(now + 1000)));
		}
		long st = System.currentTimeMillis();
		// Request code 0 with FLAG_CANCEL_CURRENT keeps a single pending alarm for this service,
		// and the cancel drops any alarm set earlier.
		PendingIntent pendingIntent = android.app.PendingIntent.getService(ctx, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		// Cancel old alarm if available
		am.cancel(pendingIntent);
		if (next != null) {
			nextTask = next;
			Date date = new Date(next.nextExecution(new Date(now + 1000)));
            // wake up 1 minute earlier
			Calendar cal = GregorianCalendar.getInstance();
			cal.setTime(date);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			cal.add(Calendar.MINUTE, -1);
			long scheduledTime = cal.getTime().getTime();
			am.setExact(AlarmManager.RTC_WAKEUP, scheduledTime, pendingIntent);
			Log.logVerbose("ScheduleManager: wakeup at " + cal.getTime().toString(), LogCategory.SCHEDULEMANAGER);
		}
	}

	/**
	 * Exposes one System-owned string property named "refresh".
	 */
	public static Property[] getServiceMethods() {
		ArrayList<Property> list = new ArrayList<Property>();
		Property refreshProperty = new Property(Property.PropertyOwner.System, "Schedule Manager", "#null",
				"Schedule Manager", Property.PropertyType.String, "refresh");
		return new Property[] { refreshProperty };
	}

   public static MacroTask getNextTask() {
        return nextTask;
    }

    /**
     * Picks the task with the smallest next execution strictly after the reference; on a tie the
     * earlier entry is kept. A reference of 0 or less becomes now plus 1001 ms. Example: reference
     * 1000 with entries at 5000 and 3000 selects 3000.
     */
    public static MacroTask findNextTask(long sinceTAsk) {
        if (sinceTAsk <= 0 ) sinceTAsk = new Date().getTime() + 1001;
        MacroTask next1 = null;
		for (MacroTask entry: DeviceStore.getInstance().getMacroEntries()) {
			long n = entry.nextExecution(new Date(sinceTAsk));
			if (n > sinceTAsk) {
				if (next1 == null || next1.nextExecution(new Date(sinceTAsk)) > entry.nextExecution(new Date(sinceTAsk)) ) {
					next1 = entry;
				}
			}
		}
		return next1;
	}

    private boolean hasPendingTasks() {
        BaseGateway2[] gateways = DeviceStore.getInstance().getGateways();
        for (BaseGateway2 gateway : gateways) {
            if (!gateway.isIdle()) return true;
        }
        return false;
    }

	/**
	 * Polls once a second while no activity is current. The loop ends without exiting if the next
	 * task is at least 5 s away; otherwise, including when no task is left, the process exits as
	 * soon as every gateway is idle.
	 */
	private void exitWhenIdle() {
	    while (IRControlApplication.getCurrentActivity() == null) {
            MacroTask next = ScheduleManager.findNextTask(0);
            if (next != null && next.nextExecution(new Date()) - new Date().getTime() >= 5000) break;
            if (!hasPendingTasks()) {
                Log.logVerbose("Schedule Manager shutdown", LogCategory.SCHEDULEMANAGER);
                System.exit(0);
            } else {
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                }
            }
        }
    }

	/**
	 * Counts every due task, even one whose run is not allowed, and fires a single refresh event
	 * if any were due. Macros run one after another on this thread, and a failing macro is logged
	 * so the rest still run.
	 */
	public void executeDueTasks(long now) {
		int exected = 0;
		for (MacroTask task : DeviceStore.getInstance().getMacroEntries()) {
			if (task.isDue(now)) {
				exected++;
				if (task.allowsTemperature()) {
					Log.log("Execute scheduled Macro " + task.getMacro(), LogCategory.SCHEDULEMANAGER);
					Macro macro = DeviceStore.getInstance().getMacro(task.getMacro());
					try {
						macro.run();
					} catch (Exception exc) {
						Log.logThrowable("Error while executing Macro", LogCategory.SCHEDULEMANAGER, exc);
					}
				}
			}
		}
		if (exected > 0) {
			EventBus.fire(new Event(null, "refresh", null));
		} else {
			Log.logError("There was no Macro Task that could been executed", LogCategory.SCHEDULEMANAGER);
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Without a "Time" extra nothing runs and no new alarm is set.
        final long time = intent.getLongExtra("Time", 0);
        if (time == 0) {
            Log.logWithoutThrowable("ScheduleManager start without time definition", LogCategory.SCHEDULEMANAGER);
            return START_NOT_STICKY;
        }
		try {
		    MainActivity.setAppContext(getApplicationContext());
			Log.log("Start Schedule Manager for time " + new Date(time).toString(), LogCategory.SCHEDULEMANAGER);
			ensureStarted(getApplicationContext());
			// Using time + 1 as the reference makes findNextTask skip the task now being handled,
			// so the chain continues with the following one.
			scheduleAlarm(getApplicationContext(), time + 1);
			// The alarm fires a minute early, so the minute of sleep brings execution back to the
			// scheduled time; due tasks are checked against the alarm's time, not the clock.
			ThreadPool.execute(new NoOpTask() {
				@Override
				public void run() throws InterruptedException {
				    // Wait one minute before executing the due macros
                    Thread.sleep(60000);
				    executeDueTasks(time);
                    Log.logVerbose("Stop Schedule Manager", LogCategory.SCHEDULEMANAGER);
                    // The service is stopped before exitWhenIdle, so the process may outlive the
                    // service while gateways finish.
                    ScheduleManager.this.stopSelf();
                    exitWhenIdle();
                }
			}, "Execute scheduled Macro");
		} catch (Exception exc) {
			Log.logWithoutThrowable("Error in Schedule Manager Task", LogCategory.SCHEDULEMANAGER);
			exc.printStackTrace();
		}
		return START_NOT_STICKY;
	}
}
