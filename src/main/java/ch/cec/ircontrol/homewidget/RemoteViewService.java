/*
 * Hosts the home-screen widgets and the custom notifications that are built from setup pages, and
 * runs the actions behind their clicks. Intents arrive through onStartCommand: they load a
 * per-widget context from the page file stored in shared preferences, queue an update for the
 * background worker, run a click, or rebuild pages and notifications. Each context keeps its page
 * builders and the registered items whose index is the click's ControlID. widgetContexts is shared
 * between the start-command thread, the worker and event delivery, and access to it is serialised
 * on the service instance.
 */
package ch.cec.ircontrol.homewidget;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.MainActivity;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.Logger;
import ch.cec.ircontrol.browse.PageBuilder;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventBus;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.setup.PageType;
import ch.cec.ircontrol.setup.PageType2;
import ch.cec.ircontrol.setup.SetupPage2;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.BackgroundWidget;
import ch.cec.ircontrol.widget.Dismissible;
import ch.cec.ircontrol.widget.ImageWidget;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.Widget;

import java.util.HashMap;

public class RemoteViewService extends Service implements EventListener {

    /**
     * Cache of contexts keyed by id: home widgets use their app widget id, notifications use the
     * setup page's notification id, and the worker treats ids below zero as notifications.
     */
    private HashMap<Integer, WidgetRemoteView> widgetContexts = new HashMap<>();
    /**
     * Queue of ids waiting for a rebuild by the worker; key and value are the same id, so repeated
     * requests for one widget collapse into a single update.
     */
    private HashMap<Integer, Integer> pendingUpdates = new HashMap<>();

    /**
     * Keeps the worker loop going; onDestroy and the UPDATE_ALL path with no home widgets set it
     * to false.
     */
    private boolean running = false;
    private ThreadPool.TaskThread worker;

    /**
     * Scales by densityDpi / 160 and rounds, e.g. 100 dp at 480 dpi gives 300.
     */
    public static float dpToPx(float dp)
    {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return Math.round(dp * (metrics.densityDpi / 160f));
    }

    /**
     * Rebuilds every placed home widget, reusing a cached context or loading one from preferences;
     * an id with no stored page is skipped.
     */
    private synchronized void rebuildAllWidgets(){
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        // Get the widgetIDs of all instances
        ComponentName component =  new ComponentName(this, WidgetProvider.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(component);
        for (int appWidgetId : appWidgetIds) {
            Log.log("RemoteView Service rebuild Widget "+ appWidgetId, LogCategory.REMOTEVIEW);
            WidgetRemoteView context = widgetContexts.get(appWidgetId);
            if (context == null) {
                context = loadWidgetContext(appWidgetId);
            }
            if (context != null) {
                updateWidget(appWidgetManager, context);
            }
        }
    }

    private void removeNotification(WidgetRemoteView remoteContext){
        Log.log("Remove Notification "+ remoteContext.getWidgetId(), LogCategory.REMOTEVIEW);
        NotificationManager notificationManager = (NotificationManager) IRControlApplication.getInstance().getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(remoteContext.getWidgetId());
            // The context's items are released only when a notification manager was available to
            // cancel the notification.
            remoteContext.releaseAll();
        }
    }

    /**
     * Builds the notification page, registers its context under the notification id (replacing any
     * earlier one) and posts it; a disabled page is skipped.
     */
    private void buildNotification(SetupPage2 setupPage) {
        Log.log("Build Notification "+ setupPage.getNotificationId(), LogCategory.REMOTEVIEW);
        if (!setupPage.isEnabled()) {
            return;
        }
        PageBuilder pageBuilder = new PageBuilder(setupPage.getFileName());
        pageBuilder.buildPage(null, null, PageType.NOTIFICATION);
        ComponentName component =  new ComponentName(this, WidgetProvider.class);
        WidgetRemoteView remoteContext = new WidgetRemoteView(setupPage.getNotificationId(), component);
        remoteContext.setController(PageType.NOTIFICATION, pageBuilder);
        widgetContexts.put(remoteContext.getWidgetId(), remoteContext);
        PageBuilder bigPageBuilder = null;
        // The big view gets its own builder: the page is built again, its widgets are cleared and
        // only the BIGNOTIFICATION fragment is rendered, so that controller holds just the big
        // layout's widgets.
        if (pageBuilder.hasFragment(PageType.BIGNOTIFICATION)) {
            bigPageBuilder = new PageBuilder(setupPage.getFileName());
            bigPageBuilder.buildPage(null, null, PageType.NOTIFICATION);
            bigPageBuilder.clearWidgets();
            bigPageBuilder.renderFragment(PageType.BIGNOTIFICATION, null);
            remoteContext.setController(PageType.BIGNOTIFICATION, bigPageBuilder);
        }
        // Items are cleared once, before both views are built, so the small and big views register
        // their widgets in the same context and a ControlID from either one resolves through
        // getItem.
        remoteContext.clearItems();
        RemoteViews rview = null;
        rview = buildViews(setupPage, remoteContext, PageType.NOTIFICATION);
        RemoteViews bigView  = buildViews(setupPage, remoteContext, PageType.BIGNOTIFICATION);

        // The channel id must match the one created in ensureNotificationChannel, which runs at
        // the start of every onStartCommand.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(IRControlApplication.getInstance().getApplicationContext(), "ircontrol");
        builder.setSmallIcon(R.mipmap.ircontrol_icon);
        builder.setOngoing(false);
        builder.setOnlyAlertOnce(true);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setCategory(NotificationCompat.CATEGORY_TRANSPORT);
        if (bigView != null) {
            builder.setCustomBigContentView(bigView);
        }
        builder.setCustomContentView(rview);
        NotificationManager notificationManager = (NotificationManager) IRControlApplication.getInstance().getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(remoteContext.getWidgetId(), builder.build());
        }
    }

    /**
     * From Android O on, a notification needs an existing channel; creating a channel that already
     * exists has no effect, so calling this on every start is harmless.
     */
    private void ensureNotificationChannel() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            NotificationChannel channel = new NotificationChannel("ircontrol",
                    "IRControl", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("IRControl Notifications");
            channel.enableVibration(false);

            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Rebuilds and reposts a notification from the page file of its NOTIFICATION controller,
     * keeping the existing builders; nothing happens when the setup is unknown or disabled.
     */
    private void updateNotification(WidgetRemoteView remoteContext) {
        Log.log("Update Notification "+ remoteContext.getWidgetId(), LogCategory.REMOTEVIEW);
        String fileName = remoteContext.getController(PageType.NOTIFICATION).getFileName();
        if (fileName == null || fileName == null) {
            return;
        }
        SetupPage2 setupPage = DeviceStore.getInstance().getSetup(fileName);
        if (setupPage == null || !setupPage.isEnabled()) {
            return;
        }
        RemoteViews rview = null;
        remoteContext.clearItems();
        rview = buildViews(setupPage, remoteContext, PageType.NOTIFICATION);
        RemoteViews bigView  = buildViews(setupPage, remoteContext, PageType.BIGNOTIFICATION);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(IRControlApplication.getInstance().getApplicationContext(), "ircontrol");
        builder.setSmallIcon(R.mipmap.ircontrol_icon);
        builder.setOngoing(false);
        builder.setOnlyAlertOnce(true);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setCategory(NotificationCompat.CATEGORY_TRANSPORT);
        if (bigView != null) {
            builder.setCustomBigContentView(bigView);
        }
        builder.setCustomContentView(rview);
        NotificationManager notificationManager = (NotificationManager) IRControlApplication.getInstance().getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(remoteContext.getWidgetId(), builder.build());
        }
    }

    private void cancelAllNotifications() {
        NotificationManager notificationManager = (NotificationManager) IRControlApplication.getInstance().getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    /**
     * Starts the application, and only when no setups are loaded yet does it load log settings and
     * build Pages.xml as a widget page on a pool thread, so onCreate does not wait for parsing.
     */
    private void initData() {
        IRControlApplication.getInstance().startup(true);
        SetupPage2[] setups = DeviceStore.getInstance().getSetups();
        if (setups.length > 0) {
            return;
        }
        Logger.loadSettings(this);
        String[] pageNames = new String[] {"Pages.xml"};
        ThreadPool.execute(new NoOpTask() {
            @Override
            public void run() {
                for (String pageName : pageNames) {
                    PageBuilder builder = new PageBuilder(pageName);
                    builder.buildPage(null, null, PageType.WIDGET);
                }
            }
        }, "Service Initialisation");

    }

    /**
     * Starts the single worker loop, or, when one is already running, interrupts it so that it
     * leaves its sleep early and picks up newly queued ids.
     */
    private synchronized void startWorker(){
        if (worker != null) {
            worker.interrupt();
            return;
        }
        running = true;
        Runnable runnable = new Runnable(){
            @Override
            public void run() {
                while (running) {
                    // With an empty queue the worker sleeps five seconds; an interrupt from
                    // startWorker ends the sleep sooner.
                    if (pendingUpdates.size() > 0) {
                        try {
                            int appWidgetId;
                            WidgetRemoteView context;
                            // Taking an id and loading its context happen under the service lock,
                            // the same lock onStartCommand holds while queuing, while the rebuild
                            // itself runs outside the lock.
                            synchronized (RemoteViewService.this) {
                                appWidgetId = pendingUpdates.values().iterator().next();
                                pendingUpdates.remove(appWidgetId);
                                context = widgetContexts.get(appWidgetId);
                                if (context == null) {
                                    context = loadWidgetContext(appWidgetId);
                                }
                            }
                            AppWidgetManager widgetManager = AppWidgetManager.getInstance(RemoteViewService.this);
                            if (context != null) {
                                // Negative ids belong to notifications, others to home widgets.
                                if (context.getWidgetId() < 0) {
                                    updateNotification(context);
                                } else {
                                    updateWidget(widgetManager, context);
                                }
                            }
                        } catch (Exception e) {
                            Log.logThrowable("Error while updateting widget", LogCategory.REMOTEVIEW, e);
                        }
                    } else {
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {

                        }
                    }
                }
                // Cleared when the loop ends so that a later startWorker creates a new thread.
                worker = null;
            }
        };
        worker = ThreadPool.newNamedTaskThread("Gateway Worker");
        worker.execute(runnable);
     }

     /**
      * Lays out the page's widgets in one RemoteViews, registers each widget as a clickable item
      * of the context and wires click and update intents; returns null when the controller for the
      * type is missing or has no widgets.
      */
     public RemoteViews buildViews(SetupPage2 setupPage, WidgetRemoteView context, PageType type) {
        int pageWidth = setupPage.getBasePageWidth();
        int pageHeight = setupPage.getBasePageHeight();
        Point screenSize = new Point(pageWidth, pageHeight);

        int maxScreenSize = 1800;
        RemoteViews rview;
        if (PageType.BIGNOTIFICATION.equals(type)) {
            rview = new RemoteViews(context.getComponent().getPackageName(), R.xml.bignotification_layout);
            // A big notification uses its own layout and a smaller frame height than the 1800 used
            // for widgets and small notifications.
            maxScreenSize = (int) ScreenLayout.densityScale(256.0F);
        } else {
            rview = new RemoteViews(context.getComponent().getPackageName(), R.xml.widget_layout);
        }
        rview.removeAllViews(R.id.containerlayout);
        int offsetTop = 0;
        int offsetBottom =0;
        int offsetLeft = 0;
        int offsetRight = 0;
        // The page sits in a 3000 by maxScreenSize frame; the padding fills the remainder. For a
        // 1000 by 600 page with height 1800: a notification page is anchored top-left with right
        // 2000 and bottom 1200, any other page is centred with 1000 left and right and 600 top and
        // bottom.
        if (PageType2.Notification.name().equals(setupPage.getPageType())) {
            offsetRight = 3000 - pageWidth;
            offsetBottom = maxScreenSize - pageHeight;
        } else {
            offsetLeft = (3000 - pageWidth) / 2;
            offsetRight = (3000 - pageWidth) / 2;
            offsetTop = (maxScreenSize - pageHeight) / 2;
            offsetBottom = (maxScreenSize - pageHeight) / 2;
        }
        rview.setViewPadding(R.id.containerlayout, offsetLeft, offsetTop, offsetRight, offsetBottom);
        PageBuilder controller = context.getController(type);
        if ((controller == null) || (controller.getWidgets().length == 0)) {
            return null;
        }

        BackgroundWidget backgroundWidget = controller.getFragmentConfig(type);
        // onstart actions run only while the context is not yet marked created; markCreated is
        // called by updateWidget.
        if (!context.isCreated()) {
            backgroundWidget.runActions("onstart");
        }
        if ((backgroundWidget.getBgColor() != null) && (StringUtils.hasValue(backgroundWidget.getBgColor()) )) {
            rview.setInt(R.id.containerlayout, "setBackgroundColor", Color.parseColor(backgroundWidget.getBgColor()));
        }
        if (! StringUtils.isEmpty(backgroundWidget.getBgPicture())) {
            ImageWidget imageWidget = new ImageWidget();
            imageWidget.setBitmapPath(backgroundWidget.getBgPicture());
            imageWidget.setHeight(-1);
            imageWidget.setWidth(-1);
            if ( backgroundWidget.isStretched() ) {
                imageWidget.setStretch(true);
                imageWidget.setHeight(pageHeight);
                imageWidget.setWidth(pageWidth);
            } else {
                imageWidget.setHAlign("center");
                imageWidget.setVAlign("center");
            }
            // An explicit size on the background config overrides both the stretched and the
            // centred size.
            if ((backgroundWidget.getWidth() > 0) && (backgroundWidget.getHeight() > 0)) {
                imageWidget.setWidth(backgroundWidget.getWidth());
                imageWidget.setHeight(backgroundWidget.getHeight());
            }
            RemoteViews childView = imageWidget.buildRemoteViews(context, screenSize);
            if (childView != null) {
                rview.addView(R.id.containerlayout, childView);
                imageWidget.notifyStart();
            }
        }

        // When the background widget asks for an update, this intent comes back to onStartCommand
        // as an APPWIDGET_UPDATE for this id, which queues the id for the worker.
        Intent updateBGIntent = new Intent(getApplicationContext(), RemoteViewService.class);
        updateBGIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        updateBGIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, context.getWidgetId());
        backgroundWidget.setUpdateAction(new UpdateWidgetAction(getApplicationContext(), updateBGIntent));

        for (Widget widget : controller.getWidgets()){
            // Every widget is registered before the visibility check, so hidden widgets also get a
            // ControlID and the numbering stays the same when visibility changes.
            int controlId = context.addItem(widget);
            Intent intent = new Intent(getApplicationContext(), RemoteViewService.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, context.getWidgetId());
            widget.setUpdateAction(new UpdateWidgetAction(getApplicationContext(), intent));
            if (!widget.isVisible()) {
                continue;
            }
            boolean clickable = false;
            RemoteViews childView = widget.buildRemoteViews(context, screenSize);
            if (childView != null) {
                rview.addView(R.id.containerlayout, childView);
                if (!context.isCreated()) {
                    widget.notifyStart();
                }
                // Clickable when the first action fires on "click" or on an empty event type, or
                // when the widget is a clickable Dismissible. The click handler runs actions with ""
                // to match. A widget that could not be rendered gets no click target.
                if (((widget.getActionArray().length > 0)
                        && (("click".equals(widget.getActionArray()[0].getTrigger()))
                        || "".equals(widget.getActionArray()[0].getTrigger())))
                        || ((widget instanceof Dismissible) && ((Dismissible) widget).isClickable())) {
                    clickable = true;
                }
            } else {
                Log.logWithoutThrowable("WidgetType " + widget.getTypeName() + " could not been created for Android Home Widget due to limitations of Android OS.", LogCategory.CONFIGURATION);
            }


            if (clickable) {
                Intent clickIntent = new Intent(getApplicationContext(), WidgetProvider.class);
                clickIntent.setAction("Click");
                clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, context.getWidgetId());
                clickIntent.putExtra("ControlID", controlId);
                // The request code keeps PendingIntents apart per widget and control, so
                // FLAG_UPDATE_CURRENT does not overwrite another button's extras: widget 5,
                // control 3 gives 5003; a negative notification id is masked first, e.g. -1
                // becomes 65535 and gives 65535003.
                PendingIntent clickPI = PendingIntent.getBroadcast(getApplicationContext(), (context.getWidgetId() & 0xFFFF)*1000+controlId, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                int viewId = R.id.btnWidget;

                // A Dismissible chooses which child view receives the click; other widgets use the
                // btnWidget view.
                if ( widget instanceof Dismissible) {
                    viewId = ((Dismissible) widget).getClickViewId();
                }
                childView.setOnClickPendingIntent(viewId, clickPI);
            }
        }
        return rview;
    }

    /**
     * Looks up the page file stored for the widget id, builds its page and caches a new context,
     * replacing any cached one; returns null when no page is stored.
     */
    public WidgetRemoteView loadWidgetContext(int appWidgetId) {
        SharedPreferences sharedPref = getSharedPreferences("IRControlSettings",Context.MODE_PRIVATE);
        String fileName = sharedPref.getString("WidgetID"+appWidgetId, null);
        Log.log("Page = " + fileName, LogCategory.REMOTEVIEW);
        PageBuilder pageBuilder;
        WidgetRemoteView remoteContext;
        if ( fileName != null ) {
            pageBuilder = new PageBuilder(fileName);
            pageBuilder.build(null, null);
            ComponentName component =  new ComponentName(this, WidgetProvider.class);
            remoteContext = new WidgetRemoteView(appWidgetId, component);
            remoteContext.setController(PageType.WIDGET, pageBuilder);
            widgetContexts.put(appWidgetId, remoteContext);
        } else {
            Log.logWithoutThrowable("There is no page reference stored for widget id "+appWidgetId, LogCategory.REMOTEVIEW);
            return null;
        }
        return remoteContext;
    }

    /**
     * Rebuilds a home widget from the page stored for its id and pushes it to the launcher; the
     * context is marked created even when the setup is not found.
     */
    public void updateWidget(AppWidgetManager appWidgetManager, WidgetRemoteView context) {
        Log.log("RemoteView Service Update Widget "+ context.getWidgetId(), LogCategory.REMOTEVIEW);
        SharedPreferences sharedPref = getSharedPreferences("IRControlSettings",Context.MODE_PRIVATE);
        String fileName = sharedPref.getString("WidgetID"+context.getWidgetId(), null);
        SetupPage2 setupPage = DeviceStore.getInstance().getSetup(fileName);
        if (setupPage != null) {
            RemoteViews rview;
            // Items are cleared first so the ControlIDs from buildViews match the intents in the
            // views being pushed.
            context.clearItems();
            rview = buildViews(setupPage, context, PageType.WIDGET);
            appWidgetManager.updateAppWidget(context.getWidgetId(), rview);
        }
        context.markCreated();
    }

    /**
     * The order matters: log settings and data are loaded first, then the service listens for
     * events, and only then are the placed widgets rebuilt.
     */
    @Override
    public void onCreate() {
        MainActivity.setAppContext(getApplicationContext());
        Logger.loadSettings(this);
        Log.logVerbose("Start RemoteView Service", LogCategory.REMOTEVIEW);
        initData();
        // register EventListener
        EventBus.addListener(this);
        rebuildAllWidgets();
        super.onCreate();
    }

    /**
     * Stopping the loop flag lets the worker exit after its current sleep or update.
     */
    @Override
    public void onDestroy() {
        running = false;
        EventBus.removeListener(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Handles every request from WidgetProvider and from the update intents made in buildViews;
     * the method holds the service lock, and every path except UPDATE_ALL ends by starting or
     * waking the worker.
     */
    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        int appWidgetId=0;
        ensureNotificationChannel();
        if ((intent != null) ) {

            Log.log("RemoteView Service Action: " + intent.getAction(), LogCategory.REMOTEVIEW);
            WidgetRemoteView widgetContext;
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplicationContext());


            if ("SHUTDOWN".equals(intent.getAction())||"SHUTDOWN".equals(intent.getAction())) {
                widgetContexts.clear();
                pendingUpdates.clear();
                ComponentName component =  new ComponentName(this, WidgetProvider.class);
                int[] appWidgetIds = widgetManager.getAppWidgetIds(component);
                cancelAllNotifications();
            }

            // UPDATE_ALL reloads every home widget and recreates every notification page from
            // scratch, and stops the service when no home widget is placed.
            if ("UPDATE_ALL".equals(intent.getAction())) {
                ComponentName component =  new ComponentName(this, WidgetProvider.class);
                int[] appWidgetIds = widgetManager.getAppWidgetIds(component);
                cancelAllNotifications();
                for (int aAppWidgetId : appWidgetIds) {
                    refreshWidget(aAppWidgetId);
                }
                SetupPage2[] notifications = DeviceStore.getInstance().getSetupsOfType(PageType2.Notification);
                for(SetupPage2 setup: notifications) {
                    buildNotification(setup);
                }
                if (appWidgetIds.length == 0) {
                    running = false;
                    stopSelf();
                }
                // This path returns without calling startWorker.
                return super.onStartCommand(intent, flags, startId);
            }
            // A missing id reads as 0, which the branches below treat as no widget.
            appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            widgetContext = widgetContexts.get(appWidgetId);
            if (widgetContext != null) {
                Log.log("RemoteView Context found for Widget: " + widgetContext.getTitle(), LogCategory.REMOTEVIEW);
            }
            String packageName = intent.getPackage();

            // A request whose id has no cached context also lands here, including a Click or a
            // null action, so it only loads the context and queues a rebuild; with a cached
            // context a null action queues nothing.
            if ((AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction()) || AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(intent.getAction()) || (widgetContext == null)) && (appWidgetId != 0)) {

                //we get the context or build one
                if (widgetContext == null) {
                    widgetContext = loadWidgetContext(appWidgetId);
                }

                if (widgetContext != null) {
                    pendingUpdates.put(appWidgetId, appWidgetId);
                }


            } else if ("Click".equals(intent.getAction())) {
                int controlId = intent.getIntExtra("ControlID",-1);

                if ((appWidgetId == 0) || (controlId == -1)) {
                    Log.logWithoutThrowable("RemoteView Service Control not registered " + controlId, LogCategory.REMOTEVIEW);
                } else {
                    if (widgetContext != null) {

                        Widget item = widgetContext.getItem(controlId);

                        // An unknown ControlID or an empty item list means the views and the
                        // context are out of step, so the views are rebuilt at once, which
                        // registers the items again, before the lookup is retried.
                        if ((item == null) || (!widgetContext.hasItems())){
                            // Rebuild the context when the item is missing or no items are registered
                            Log.log("There are no Action Widgets on RemoteView Context. Rebuild Context", LogCategory.REMOTEVIEW);
                            if (appWidgetId < 0) {
                                updateNotification(widgetContext);
                            } else {
                                updateWidget(widgetManager,widgetContext);
                            }
                            item = widgetContext.getItem(controlId);
                        }
                        if (item != null) {
                            Log.log("RemoteView Service execute Action on Widget: "+ appWidgetId + " / " +  item.getTypeName() + " / " +  item.getSuffix(), LogCategory.REMOTEVIEW);
                            // Dismissible widgets handle the click themselves; other widgets run
                            // their actions with the empty trigger, which buildViews also treats
                            // as a click.
                            if ( item instanceof Dismissible) {
                                ((Dismissible) item).onHomeScreenClick();
                            } else if (item.getActionArray().length > 0) {
                                item.runActions("");
                            } else {
                                Log.log("There is no Action to execute on Widget "+ appWidgetId + " / " +  item.getTypeName()+ " / " +  item.getSuffix(), LogCategory.REMOTEVIEW);
                            }
                        } else {
                            Log.log("Widget with controlID " + controlId + " not found. Action could not been executed", LogCategory.REMOTEVIEW);
                        }
                    } else {
                        Log.logWithoutThrowable("RemoteView Service Control not registered " + controlId, LogCategory.REMOTEVIEW);
                    }
                }
            } else if (AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED.equals(intent.getAction())) {
                // Pushes a layout holding only the centring padding; the widgets come back with
                // the next update. With the default 200 by 150 page this gives 1400 left and right
                // and 825 top and bottom.
                if (appWidgetId != 0) {
                    Bundle activityBundle = widgetManager.getAppWidgetOptions(appWidgetId);
                    // Get the maximum width and minimum height specified for the widget
                    int maxWidth = activityBundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
                    int minHeight = activityBundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
                    int maxWidthPx = (int) dpToPx(maxWidth);
                    int minHeightPx = (int) dpToPx(minHeight);

                    SharedPreferences sharedPref = getSharedPreferences("IRControlSettings", Context.MODE_PRIVATE);
                    String fileName = sharedPref.getString("WidgetID" + appWidgetId, null);
                    SetupPage2 setupPage = DeviceStore.getInstance().getSetup(fileName);
                    int pageWidth = 200;
                    int pageHeight = 150;
                    if (setupPage != null) {
                        pageHeight = setupPage.getBasePageHeight();
                        pageWidth = setupPage.getBasePageWidth();
                    }
                    RemoteViews rview;
                    rview = new RemoteViews(packageName, R.xml.widget_layout);
                    int offsetLeft = (3000 - pageWidth) / 2;
                    int offsetTop = (1800 - pageHeight) / 2;
                    int offsetBottom = (1800 - pageHeight) / 2;
                    int offsetRight = (3000 - pageWidth) / 2;
                    rview.setViewPadding(R.id.containerlayout, offsetLeft, offsetTop, offsetRight, offsetBottom);
                    widgetManager.updateAppWidget(appWidgetId, rview);
                }

            } else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(intent.getAction())) {
                // Releases and forgets the context and removes the stored page reference, so later
                // requests for this id find no page.
                if (appWidgetId != 0) {
                    Log.log("RemoteView Service Delete Widget: " + appWidgetId, LogCategory.REMOTEVIEW);
                    widgetContext = widgetContexts.get(appWidgetId);
                    if (widgetContext != null) {
                        widgetContext.releaseAll();
                    }
                    widgetContexts.remove(appWidgetId);

                    SharedPreferences sharedPref = getSharedPreferences("IRControlSettings", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.remove("WidgetID" + appWidgetId);
                    // commit writes synchronously, so the reference is gone before the service
                    // handles the next intent.
                    editor.commit();

                }
            } else if ("UPDATE_PAGE".equals(intent.getAction())) {
                ComponentName component = new ComponentName(this, WidgetProvider.class);
                String fileName = intent.getStringExtra("PageFile");
                if ( fileName != null ) {
                    SetupPage2 setupPage = DeviceStore.getInstance().getSetup(fileName);
                    if ( setupPage != null ) {
                        // For a widget page every placed widget is checked: an uncached one is
                        // loaded from its stored page and updated, a cached one is rebuilt with a
                        // fresh builder only when it shows this file.
                        if ( "Widget".equals(setupPage.getPageType() )) {
                            int[] appWidgetIds = widgetManager.getAppWidgetIds(component);
                            for (int aAppWidgetId : appWidgetIds) {
                                widgetContext = widgetContexts.get(aAppWidgetId);
                                if (widgetContext == null) {
                                    widgetContext = loadWidgetContext(aAppWidgetId);
                                    if (widgetContext == null) {
                                        continue;
                                    }
                                } else {
                                    if (!widgetContext.getController(PageType.WIDGET).getFileName().equals(fileName)) {
                                        continue;
                                    }
                                    // rebuild the context with a fresh page builder
                                    widgetContext.releaseAll();
                                    PageBuilder pageBuilder = new PageBuilder(fileName);
                                    pageBuilder.build(null, null);
                                    widgetContext.setController(PageType.WIDGET, pageBuilder);
                                }
                                updateWidget(widgetManager, widgetContext);
                            }
                        } else if ("Notification".equals(setupPage.getPageType() )) {
                            // A notification page replaces its current notification: the old one
                            // is cancelled and its items released before the new one is built.
                            widgetContext = widgetContexts.get(setupPage.getNotificationId());
                            if ( widgetContext != null) {
                                removeNotification(widgetContext);
                            }
                            try {
                                buildNotification(setupPage);
                            }catch (Exception e) {
                                Log.logThrowable("Error while building notification", LogCategory.REMOTEVIEW, e);
                            }
                        }
                    }
                }
            } else if ("REMOVE_NOTIFICATION".equals(intent.getAction())) {
                // The id comes from the intent's widget id extra and matches the notification id
                // used as key in widgetContexts.
                widgetContext = widgetContexts.get(appWidgetId);
                if ( widgetContext != null) {
                    removeNotification(widgetContext);
                }
            }
        }
        startWorker();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Holds the service lock so the context map cannot change while every context receives the
     * event.
     */
    @Override
    public synchronized void onEvent(Event event) {
        for ( WidgetRemoteView remoteView: widgetContexts.values()) {
            remoteView.onEvent(event);
        }
    }

    /**
     * Always reloads the context from preferences, replacing any cached one, then pushes new
     * views; an id without a stored page is skipped.
     */
    public void refreshWidget(int appWidgetId) {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplicationContext());
        WidgetRemoteView remoteContext = loadWidgetContext(appWidgetId);
        if ( remoteContext != null) {
            updateWidget(widgetManager, remoteContext);
        }
    }
}
