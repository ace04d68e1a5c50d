/*
 * Receives the launcher's widget broadcasts and the click broadcasts built by RemoteViewService
 * and forwards them to that service as start intents carrying the widget id and the action. Clicks
 * also carry the ControlID, and onUpdate sends one intent per id with no action, which the service
 * turns into a queued update only when no context is cached for that id.
 */
package ch.cec.ircontrol.homewidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;

public class WidgetProvider extends AppWidgetProvider {

    /**
     * Errors from starting the service are only written to the log file, so a broadcast never
     * fails because the service could not start.
     */
    private void forwardToService(Context context, int appWidgetId, String action) {
        try {
            Intent intent = new Intent(context.getApplicationContext(), RemoteViewService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.setAction(action);
            intent.setPackage(context.getPackageName());
            // From Android O on the service has to be started with startForegroundService.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            Log.logToFile("Error while starting RemoteViewSerivce", LogCategory.REMOTEVIEW, e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches the standard actions, so an update broadcast also reaches
        // onUpdate below.
        super.onReceive (context, intent);

        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        int controlId = intent.getIntExtra("ControlID",-1);
        Log.log("Widget Provider Action "+ intent.getAction(), LogCategory.REMOTEVIEW);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisAppWidget = new ComponentName(context, WidgetProvider.class);
        // A click is forwarded with its ControlID, which the service resolves to a registered
        // item; a missing ControlID arrives as -1 and is rejected there.
        if ("Click".equals(intent.getAction())) {
            try {
                Intent widgetIntent = new Intent(context.getApplicationContext(), RemoteViewService.class);
                widgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                widgetIntent.setAction("Click");
                widgetIntent.putExtra("ControlID", controlId);
                widgetIntent.setPackage(context.getPackageName());
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    context.startForegroundService(widgetIntent);
                } else {
                    context.startService(widgetIntent);
                }
            } catch (Exception e) {
                Log.logThrowable("Error while starting RemoteViewSerivce for processing Click Event", LogCategory.REMOTEVIEW, e);
            }
        } else  if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(intent.getAction())) {
            forwardToService(context, appWidgetId, intent.getAction());
        }
        if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(intent.getAction())) {
            forwardToService(context, appWidgetId, intent.getAction());
        }
        if (AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED.equals(intent.getAction())) {
            forwardToService(context, appWidgetId, intent.getAction());

        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.log("On Update", LogCategory.REMOTEVIEW);
        for (int appWidgetId : appWidgetIds) {
            forwardToService(context, appWidgetId, null);
        }
    }
}
