/*
 * Presents three background services of the app as gateway entries, so they can be listed with a
 * running state and a one-line status text. The entries are built once in a static block and,
 * because the constructor is private, they are the only instances; getAllServices and findByClass
 * read that fixed list. isActivated delegates to isServiceRunning, and getAddress builds a status
 * line specific to each service class.
 */
package ch.cec.ircontrol.net;

import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.MainActivity;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.homewidget.RemoteViewService;
import ch.cec.ircontrol.homewidget.WidgetProvider;
import ch.cec.ircontrol.macro.MacroTask;
import ch.cec.ircontrol.macro.ScheduleManager;
import ch.cec.ircontrol.setup.PageType2;
import ch.cec.ircontrol.setup.SetupPage2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ServiceEntry extends BaseGateway2
{

    private String displayName;
    private Class serviceClass;

    /**
     * Fixed registry of the three entries created below; nothing adds or removes entries later.
     */
    private static ArrayList<ServiceEntry> services = new ArrayList<ServiceEntry>();

    static
    {
        services.add(new ServiceEntry(ScheduleManager.class, "IRControl Schedule Manager"));
        services.add(new ServiceEntry(RemoteViewService.class, "IRControl RemoteView Service"));
        services.add(new ServiceEntry(MulticastDnsService.class, "MulticastDNS Service"));
    }

    private ServiceEntry(Class serviceClass, String displayName)
    {
        this.serviceClass = serviceClass;
        this.displayName = displayName;
    }

    public static ServiceEntry[] getAllServices()
    {
        // Returns a new array on each call, so callers cannot change the registry through it.
        return services.toArray(new ServiceEntry[services.size()]);
    }

    /**
     * Finds the entry that wraps the given service class. Returns null
     * when the class is not registered.
     */
    public static ServiceEntry findByClass(Class serviceClass)
    {
        for (ServiceEntry service : services)
        {
            // equals is called on the argument, so passing null throws NullPointerException
            // instead of returning null.
            if (serviceClass.equals(service.getServiceClass()))
                return service;
        }
        return null;
    }

    @Override
    public boolean usesWorkerThread()
    {
        return false;
    }

    public Class getServiceClass()
    {
        return serviceClass;
    }

    @Override
    public boolean isActivated()
    {
        return isServiceRunning();
    }

    public boolean isServiceRunning()
    {
        // The mDNS service is checked through its own isCreated flag instead of the list of
        // running Android services.
        if (MulticastDnsService.class.equals(serviceClass))
        {
            return MulticastDnsService.isCreated();
        }
        else
        {
            ActivityManager mgr = (ActivityManager) MainActivity.getAppContext().getSystemService
                    (Context.ACTIVITY_SERVICE);

            if (mgr != null)
            {
                // Other services count as running when any service reported by ActivityManager has
                // exactly this class name.
                for (ActivityManager.RunningServiceInfo service : mgr.getRunningServices(Integer.MAX_VALUE))
                {
                    if (serviceClass.getName().equals(service.service.getClassName()))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void start()
    {
    }

    @Override
    public EditItem getEditItem()
    {
        return null;
    }

    @Override
    public void executeCommand(Device2 device, Command command)
    {
    }

    @Override
    public String getTypeName()
    {
        return displayName;
    }

    @Override
    public int getIconResource()
    {
        return 0;
    }

    @Override
    public String getId()
    {
        // The mDNS entry has the fixed id "MulticastDNS"; the others use the simple class name,
        // which getTypeId returns for all three.
        if (MulticastDnsService.class.equals(serviceClass))
        {
            return "MulticastDNS";
        }
        else
        {
            return serviceClass.getSimpleName();
        }
    }

    @Override
    public String getTypeId()
    {
        return serviceClass.getSimpleName();
    }

    @Override
    public String getAddress()
    {
        if (ScheduleManager.class.equals(serviceClass))
        {
            MacroTask macroTask = ScheduleManager.getNextTask();
            if (macroTask != null)
            {
                // The next run is shown as the locale date plus 24-hour HH:mm, then " / " and the
                // macro, for example "Next Task: <date> 07:30 / <macro>".
                long time = macroTask.nextExecution(new Date());
                String timeString = android.text.format.DateFormat.getDateFormat(MainActivity.getAppContext()).format(new
                        Date(time)) + " " + new SimpleDateFormat("HH:mm").format(new Date(time));
                return "Next Task: " + timeString + " / " + macroTask.getMacro();
            }
        }

        if (RemoteViewService.class.equals(serviceClass))
        {
            Context context = IRControlApplication.getInstance().getApplicationContext();
            int appWidgetIds[] = AppWidgetManager.getInstance(context)
                    .getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
            SetupPage2[] pages = DeviceStore.getInstance().getSetupsOfType(PageType2.Notification);
            // Counts only enabled notification pages; the text "2 Home Widget(s), 1
            // Notification(s)" appears only when at least one widget or enabled page exists.
            int count = 0;
            for (SetupPage2 page : pages)
            {
                if (page.isEnabled())
                    count++;
            }
            if (appWidgetIds.length > 0 || count > 0)
            {
                return Integer.toString(appWidgetIds.length) + " Home Widget(s), " + count + " Notification(s)";
            }
        }

        if (MulticastDnsService.class.equals(serviceClass))
        {
            if (MulticastDnsService.isCreated())
            {
                // Reports how many mDNS responses the running service holds, for example "3
                // Host(s) registered".
                return MulticastDnsService.getInstance().getResponses().length + " Host(s) registered";
            }
        }

        // Empty when the matching service has nothing to report.
        return "";
    }
}
