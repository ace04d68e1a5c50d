/*
 * Shows a tabbed diagnostics screen with four tabs: gateways and network services with their
 * reachability, memory, screen and Wi-Fi figures, the application log, and the threads of the
 * ThreadPool. onSetupTabs creates the tab buttons, and onSetupContent wires them and builds the
 * Service tab. After that, onTabClicked clears rootLayout and rebuilds whichever tab is selected,
 * recording it in tabIndex so onSaveInstanceState and onRestoreInstanceState can bring the same
 * tab back. Reachability checks run on pool threads and write into the shared aliveStates map
 * keyed by gateway id, then post adapter redraws to the UI thread, where the row views read that
 * map.
 */
package ch.cec.ircontrol;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils.TruncateAt;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogAdapter;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.LogFilter;
import ch.cec.ircontrol.browse.Logger;
import ch.cec.ircontrol.browse.PageBuilder;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.IconButton;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventBus;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.gateway.GatewayDevice;
import ch.cec.ircontrol.net.NetworkManager;
import ch.cec.ircontrol.net.ServiceEntry;
import ch.cec.ircontrol.setup.ListPanel;
import ch.cec.ircontrol.setup.MessageDialog;
import ch.cec.ircontrol.setup.YesNoDialog2;
import ch.cec.ircontrol.setup.activity.SetupBaseActivity;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.setup.dialogs.LogEntryDialog;
import ch.cec.ircontrol.setup.dialogs.LogFilterDialog;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.ContextualTask;
import ch.cec.ircontrol.util.NamedColors;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.ThreadPool.PoolThread;
import ch.cec.ircontrol.util.ThreadPool.TaskThread;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.shift.ShiftToggleButton;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Registers as an EventListener so a network rescan event triggers a fresh reachability check.
 * Most PageView members return null or false, or do nothing, because content is built directly
 * into the layout given to onSetupContent.
 */
public class SystemInfoActivity extends SetupBaseActivity implements EventListener, PageView
{
    /**
     * The four tab buttons in the order service, info, log, thread. It is filled in onSetupContent
     * and walked by deselectOthers to keep exactly one tab checked.
     */
    private ToggleButton[] tabButtons;

    /**
     * Container that each tab builds into. onTabClicked empties it before building the next tab,
     * so views from the previous tab never stay behind.
     */
    private RelativeLayout rootLayout;

    /**
     * Replaced with a new adapter each time the Service tab is built. Redraw tasks posted by
     * refreshGatewayStates always act on whichever adapter the field holds at that moment.
     */
    private SelectableArrayAdapter<BaseGateway2> gatewayAdapter;
    /**
     * Filled once, when the Thread tab is built, from a snapshot of the ThreadPool; it is not
     * updated afterwards.
     */
    private SelectableArrayAdapter<Thread> threadAdapter;

    /**
     * Maps a gateway or service id to its last known reachability: TRUE, FALSE, or null for
     * unknown. Pool threads write to it in refreshGatewayStates while createItemView reads it on
     * the UI thread, which is why it is wrapped in a synchronized map.
     */
    private Map<String, Boolean> aliveStates = Collections.synchronizedMap(new HashMap<String, Boolean>());
    private IconButton infoButton;
    private ShiftToggleButton logTab;
    private ShiftToggleButton threadTab;
    private ShiftToggleButton infoTab;
    private ShiftToggleButton serviceTab;
    private IconButton setupButton;
    /**
     * Selected tab: 0 before onSetupTabs runs, then 1 Service, 2 Info, 3 Log, 4 Thread.
     * onTabClicked uses it to find the previously highlighted tab, and the deferred Log build
     * checks it before building.
     */
    private int tabIndex = 0;

    /**
     * Adapter of the Log tab. The delete, filter, info and initial-filter actions all reach it
     * through this field, so they always act on the log list that was built most recently.
     */
    private LogAdapter logViewModel;

    /**
     * Runs when any tab button is clicked. It restores the default style of the tab recorded in
     * tabIndex, highlights the clicked one, and, if the click left it checked, rebuilds rootLayout
     * with that tab's content. A ToggleButton flips its checked state before the listener runs, so
     * clicking the tab that is already selected unchecks it; the else branch checks it again
     * without rebuilding.
     */
    private void onTabClicked(final View view)
    {
        // Stays null when tabIndex is 0, so no tab is restyled on a click made before any tab
        // index was recorded.
        ToggleButton oldTab = null;
        
        if(tabIndex == 1)
        {
            oldTab = serviceTab; 
        }
        else if(tabIndex == 2)
        {
            oldTab = infoTab;
        }
        else if(tabIndex == 3)
        {
            oldTab = logTab;
        }
        else if(tabIndex == 4)
        {
            oldTab = threadTab;
        }
        
        // Fires even when the old tab is the one just clicked. The next lines then give it the
        // highlight again, so in that case it ends up white and large.
        if(oldTab != null)
        {
            oldTab.setTextColor(NamedColors.defaultColor);
            oldTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 18 : 26));
        }
        
        ToggleButton tb = (ToggleButton) view;
        tb.setTextColor(Color.WHITE);
        tb.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 20 : 30));
        // At this point the click has already toggled the state, so true means the tab was just
        // selected and false means the selected tab was clicked again.
        if(tb.isChecked())
        {
            deselectOthers(tb);
            // Every tab builds into the same rootLayout, so the previous tab's views are removed
            // first.
            rootLayout.removeAllViews();
            // Only the Log tab branch updates tabIndex before its build method. Any other tab
            // gives the Logger lock back here, so leaving the Log tab frees the log for other
            // users.
            if(tb.equals(logTab))
            {
                tabIndex = 3;
                buildLogTab(rootLayout);
            }
            else
            {
                Logger.releaseLock(this);
            }
            if(tb.equals(serviceTab))
            {
                tabIndex = 1;
                buildServiceTab(rootLayout);
            }
            if(tb.equals(infoTab))
            {
                tabIndex = 2;
                buildInfoTab(rootLayout);
            }
            if(tb.equals(threadTab))
            {
                tabIndex = 4;
                buildThreadTab(rootLayout);
            }
        }
        else
        {
            // Checks the tab again so that one tab always stays selected. Its content is left as
            // it was.
            tb.setChecked(true);
        }
    }

    /**
     * Unchecks every tab except the given one. Tabs are compared with equals, so the tb passed in
     * must be one of tabButtons for one tab to stay checked.
     */
    private void deselectOthers(ToggleButton tb)
    {
        for(ToggleButton t : tabButtons)
        {
            if(!t.equals(tb))
            {
                t.setChecked(false);
            }
        }
    }

    /**
     * Builds the gateway list. It sets up a new adapter whose rows show reachability and details,
     * adds column headers that depend on orientation and screen size, adds reload and restart
     * buttons, then fills the list and starts a reachability check. On small screens in portrait,
     * port, address and the Info column are dropped and the IP line shows the port instead.
     */
    private void buildServiceTab(RelativeLayout parent)
    {
        // The anonymous subclass with an empty title is used as a plain list panel; no behaviour
        // is overridden.
        ListPanel controller = new ListPanel("") {};
        gatewayAdapter = new SelectableArrayAdapter<BaseGateway2>(this, R.layout.listitem)
        {
            @Override
            public View createItemView(int index, ViewGroup parent)
            {
                // All offsets below are unscaled and pass through ScreenLayout.applyScale. Column
                // starts are 10 for the bulb, 50 or 60 for type and id, 390 or 440 for IP and MAC,
                // 570 for the port, and 770 or 800 for the landscape Info column.
                BaseGateway2 gateway = getItem(index);
                int iconTextSize = ScreenLayout.isLargeScreen() ? 20 : 30;
                int iconSize = ScreenLayout.isLargeScreen() ? 25 : 33;
                int leftMarginTypeIdText = ScreenLayout.isLargeScreen() ? 50 : 60;
                int middleInfoLeftMarginText = ScreenLayout.isLargeScreen() ? 390 : 440;
                int bottomMarginText = ScreenLayout.isLargeScreen() ? 35 : 50;
                int secondRowTopMarginText = ScreenLayout.isLargeScreen() ? 65 : 94;
                
                RelativeLayout listitem = new RelativeLayout(parent.getContext());
                // Row height is 70/90 in landscape and 100/140 in portrait, before scaling. A
                // gateway with a warning and a summary on a small portrait screen grows to 180 further
                // down.
                int height = ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 70 : 90 );
                if(ScreenLayout.isPortrait())
                {
                    height = ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 100 : 140);
                }
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height);
                listitem.setLayoutParams(params);

                // A missing entry and a stored null both read as null, which gives the gray bulb.
                // TRUE gives green and FALSE gives red.
                Boolean alive = aliveStates.get(gateway.getId());
                ImageView indicator = new ImageView(listitem.getContext());
                int lightRes = alive == null ? R.drawable.graybulp : (Boolean.TRUE.equals(alive) ? R.drawable.greenbulp : R.drawable.redbulp);
                indicator.setBackgroundResource(lightRes);
                RelativeLayout.LayoutParams indicatorParams = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(iconSize), ScreenLayout.applyScale(iconSize));
                // In portrait, the bulb is moved down to the id row (top 35 or 50). In landscape
                // it sits between the two text rows (top 20 or 30).
                if(ScreenLayout.isPortrait())
                {
                    indicatorParams.setMargins(ScreenLayout.applyScale(10), ScreenLayout.applyScale(bottomMarginText), 0, 0);
                }
                else
                {
                    indicatorParams.setMargins(ScreenLayout.applyScale(10), ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 20 : 30), 0, 0);
                }
                indicator.setLayoutParams(indicatorParams);
                listitem.addView(indicator);

                // First text row at top 6: the gateway's type name. The id goes directly below it
                // at bottomMarginText.
                TextView itemText = new TextView(listitem.getContext());
                itemText.setText(gateway.getTypeName());
                itemText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(iconTextSize));
                itemText.setTextColor(getSelectedTextColor());
                RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                relParams.setMargins(ScreenLayout.applyScale(leftMarginTypeIdText), ScreenLayout.applyScale(6), 0, 0);
                itemText.setLayoutParams(relParams);
                listitem.addView(itemText);

                TextView itemid = new TextView(listitem.getContext());
                itemid.setText(gateway.getId());
                itemid.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(iconTextSize));
                itemid.setTextColor(getSelectedTextColor());
                relParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                relParams.setMargins(ScreenLayout.applyScale(leftMarginTypeIdText), ScreenLayout.applyScale(bottomMarginText), 0, 0);
                itemid.setLayoutParams(relParams);
                listitem.addView(itemid);
                
                // IP, port and MAC are shown only for GatewayDevice instances. Other gateways
                // leave the middle column empty.
                if(gateway instanceof GatewayDevice)
                {
                    GatewayDevice gw = (GatewayDevice) gateway;
                    TextView itemNet = new TextView(listitem.getContext());
                    if(ScreenLayout.isLargeScreen() && !ScreenLayout.isPortrait())
                    {
                        if(gw.getCurrentIp() == null)
                        {
                            itemNet.setText("[UNKNOWN]");
                        }
                        else
                        {
                            itemNet.setText(gw.getCurrentIp());
                        }
                        itemNet.setText(gw.getCurrentIp());
                    }
                    else
                    {
                        // A null IP shows [UNKNOWN] and leaves the port out, even when a port is
                        // known.
                        if(gw.getCurrentIp() == null)
                        {
                            itemNet.setText("[UNKNOWN]");
                        }
                        else
                        {
                            itemNet.setText(gw.getCurrentIp() + ":" + gw.getPort());
                        }
                    }
                    itemNet.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(iconTextSize));
                    itemNet.setTextColor(getSelectedTextColor());
                    relParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    if(ScreenLayout.isPortrait())
                    {
                        relParams.setMargins(ScreenLayout.applyScale(middleInfoLeftMarginText), ScreenLayout.applyScale(6), 0, 0);
                    }
                    else
                    {
                        relParams.setMargins(ScreenLayout.applyScale(middleInfoLeftMarginText), ScreenLayout.applyScale(6), 0, 0);
                    }
                    itemNet.setLayoutParams(relParams);
                    listitem.addView(itemNet);
                    
                    // The separate port column is created only for a nonzero port, so a port of 0
                    // leaves that column blank.
                    if(ScreenLayout.isLargeScreen() && !ScreenLayout.isPortrait())
                    {
                        TextView itemPort = new TextView(listitem.getContext());
                        if(gw.getPort() != 0)
                        {
                            itemPort.setText(Integer.toString(gw.getPort()));
                            itemPort.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(iconTextSize));
                            itemPort.setTextColor(getSelectedTextColor());
                            relParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            relParams.setMargins(ScreenLayout.applyScale(570), ScreenLayout.applyScale(6), 0, 0);
                            itemPort.setLayoutParams(relParams);
                            listitem.addView(itemPort);
                        }
                    }

                    // MAC goes on the second row of the middle column, under the IP.
                    TextView mac = new TextView(listitem.getContext());
                    mac.setText(gw.getMac());
                    mac.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(iconTextSize));
                    mac.setTextColor(getSelectedTextColor());
                    relParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    relParams.setMargins(ScreenLayout.applyScale(middleInfoLeftMarginText), ScreenLayout.applyScale(bottomMarginText), 0, 0);
                    mac.setLayoutParams(relParams);
                    listitem.addView(mac);
                }
                
                // The address is left out on small portrait screens only. A null address adds no
                // view.
                if(ScreenLayout.isLargeScreen() || !ScreenLayout.isPortrait())
                {
                    String addr = gateway.getAddress();
                    if(addr != null)
                    {
                        TextView usbAddr = new TextView(listitem.getContext());
                        usbAddr.setText(addr);
                        usbAddr.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(iconTextSize));
                        usbAddr.setTextColor(getSelectedTextColor());
                        relParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        // In large portrait, the address moves to a third row at top 65 below the
                        // type column. In landscape it takes the Info column at 770 on the first
                        // row.
                        if(ScreenLayout.isPortrait())
                        {
                            relParams.setMargins(ScreenLayout.applyScale(leftMarginTypeIdText), ScreenLayout.applyScale(secondRowTopMarginText), 0, 0);
                        }
                        else
                        {
                            relParams.setMargins(ScreenLayout.applyScale(770), ScreenLayout.applyScale(6), 0, 0);
                        }
                        usbAddr.setLayoutParams(relParams);
                        listitem.addView(usbAddr);
                    }
                }
                
                // The summary is always a single line, cut with an ellipsis, so a long summary
                // cannot make the row taller.
                String summary = gateway.getSummary();
                if(!StringUtils.isEmpty(summary))
                {
                    TextView itemSummary = new TextView(listitem.getContext());
                    itemSummary.setText(summary);
                    itemSummary.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(iconTextSize));
                    itemSummary.setEllipsize(TruncateAt.END);
                    itemSummary.setTextColor(getSelectedTextColor());
                    itemSummary.setLines(1);
                    relParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // Placement: large portrait puts it at 400 on the third row, small portrait at
                    // 60 on the third row (top 94), landscape at 770 on the second row.
                    if(ScreenLayout.isPortrait())
                    {
                        if(ScreenLayout.isLargeScreen())
                        {
                            relParams.setMargins(ScreenLayout.applyScale(400), ScreenLayout.applyScale(secondRowTopMarginText), 0, 0);
                        }
                        else
                        {
                            relParams.setMargins(ScreenLayout.applyScale(leftMarginTypeIdText), ScreenLayout.applyScale(secondRowTopMarginText), 0, 0);
                        }
                    }
                    else
                    {
                        relParams.setMargins(ScreenLayout.applyScale(770), ScreenLayout.applyScale(bottomMarginText), 0, 0);
                    }
                    itemSummary.setLayoutParams(relParams);
                    listitem.addView(itemSummary);
                }

                // A gateway with a warning gets a 30×30 warning icon and its description, both in
                // the same area as the summary.
                if(gateway.hasWarning())
                {
                    ImageView warning = new ImageView(listitem.getContext());
                    warning.setBackgroundResource(R.drawable.warning);
                    relParams = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(30), ScreenLayout.applyScale(30));
                    // In large portrait the icon top is secondRowTopMarginText + 6, which is 65 +
                    // 6 = 71 before scaling. That puts it on the third row beside the description.
                    if(ScreenLayout.isPortrait())
                    {
                        if(ScreenLayout.isLargeScreen())
                        {
                            relParams.setMargins(ScreenLayout.applyScale(400), ScreenLayout.applyScale(secondRowTopMarginText + 6), 0, 0);
                        }
                        else
                        {
                            if(!StringUtils.isEmpty(gateway.getSummary()))
                            {
                                // Summary occupies the second row, so the warning goes to a third row
                                relParams.setMargins(ScreenLayout.applyScale(leftMarginTypeIdText), ScreenLayout.applyScale(134), 0, 0);
                                // params is the same LayoutParams object already set on listitem,
                                // so changing its height here resizes the row. Example: a small
                                // portrait row grows from applyScale(140) to applyScale(180) to
                                // fit the fourth row.
                                params.height = ScreenLayout.applyScale(180);
                            }
                            else
                            {
                                relParams.setMargins(ScreenLayout.applyScale(leftMarginTypeIdText), ScreenLayout.applyScale(secondRowTopMarginText + 6), 0, 0);
                            }
                        }
                    }
                    else
                    {
                        relParams.setMargins(ScreenLayout.applyScale(770), ScreenLayout.applyScale(bottomMarginText), 0, 0);
                    }
                    warning.setLayoutParams(relParams);
                    listitem.addView(warning);

                    // The description follows the icon on the same row. It is one line with an
                    // ellipsis so it cannot spill into the next row.
                    TextView text = new TextView(listitem.getContext());
                    text.setText(gateway.getDescription());
                    text.setTextColor(getSelectedTextColor());
                    text.setEllipsize(TruncateAt.END);
                    text.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(iconTextSize));
                    text.setMaxLines(1);
                    relParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // On small portrait screens the text starts at 60 + 40 = 100, to the right of
                    // the 30-wide icon at 60. Its top is 128 under a summary and 94 otherwise.
                    if(!ScreenLayout.isLargeScreen() && ScreenLayout.isPortrait())
                    {
                        boolean hasSummary = !StringUtils.isEmpty(gateway.getSummary());
                        if(hasSummary)
                        {
                            relParams.setMargins(ScreenLayout.applyScale(leftMarginTypeIdText + 40), ScreenLayout.applyScale(128), 0, 0);
                        }
                        else
                        {
                            relParams.setMargins(ScreenLayout.applyScale(leftMarginTypeIdText + 40), ScreenLayout.applyScale(secondRowTopMarginText), 0, 0);
                        }
                    }
                    else
                    {
                        if(ScreenLayout.isPortrait())                                                
                        {
                            relParams.setMargins(ScreenLayout.applyScale(440), ScreenLayout.applyScale(secondRowTopMarginText), 0, 0);
                        }
                        else
                        {
                            relParams.setMargins(ScreenLayout.applyScale(800), ScreenLayout.applyScale(bottomMarginText), 0, 0);
                        }
                    }
                    text.setLayoutParams(relParams);
                    listitem.addView(text);
                }
                
                return listitem;
            }
        };
        
        // The panel fills rootLayout. The default panel buttons are hidden because this tab adds
        // its own reload and restart buttons further down.
        controller.build(parent, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        controller.hideButtons();
        controller.resetListTopMargin();
        controller.setDataAdapter(gatewayAdapter);

        // Compact mode: the longer screen side is under 1024 and the app is in MODE_SLEEP.
        // onSetupContent already moved the whole content down in that case, so the list's own top
        // margin is dropped.
        if(Math.max(ScreenLayout.getScreenWidth(), ScreenLayout.getScreenHeight()) < 1024
                && IRControlApplication.getMode() == IRControlApplication.MODE_SLEEP)
        {
            RelativeLayout.LayoutParams lparams = (android.widget.RelativeLayout.LayoutParams) controller.getContainer().getLayoutParams();
            lparams.topMargin = 0;
        }
        
        // The headers are added to the panel container with the same left offsets as the row
        // columns, so each header lines up with its column.
        RelativeLayout list = controller.getContainer();
        TextView typeHeader = new TextView(list.getContext());
        // In portrait the Info column moves under Type and ID, so the first header names all
        // three.
        if(ScreenLayout.isPortrait())                        
        {
            typeHeader.setText("Type / ID / Info");
        }
        else
        {
            typeHeader.setText("Type / ID");            
        }
        int textSize = ScreenLayout.isLargeScreen() ? 20 : 30;
        int topMargin = 10;
        int typeHeaderlLeftMargin = ScreenLayout.isLargeScreen() ? 50 : 60;
        int IPHeaderLeftMargin = ScreenLayout.isLargeScreen() ? 390 : 440;
        int buttonWidth = ScreenLayout.isLargeScreen() ? 40 : 50;
        typeHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(textSize));
        typeHeader.setTextColor(Color.WHITE);
        RelativeLayout.LayoutParams typeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        typeParams.setMargins(ScreenLayout.applyScale(typeHeaderlLeftMargin), ScreenLayout.applyScale(topMargin), 0, 0);
        typeHeader.setLayoutParams(typeParams);
        list.addView(typeHeader);

        // The middle header matches what the rows show: port, IP and MAC except on small portrait
        // screens, where only IP and MAC are named.
        if(ScreenLayout.isLargeScreen() || !ScreenLayout.isPortrait())
        {
            TextView nameHeader = new TextView(list.getContext());
            nameHeader.setText("IP / Port / Mac");
            nameHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(textSize));
            nameHeader.setTextColor(Color.WHITE);
            RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            nameParams.setMargins(ScreenLayout.applyScale(IPHeaderLeftMargin), ScreenLayout.applyScale(topMargin), 0, 0);
            nameHeader.setLayoutParams(nameParams);
            list.addView(nameHeader);
        }
        else
        {
            TextView nameHeader = new TextView(list.getContext());
            nameHeader.setText("IP / Mac");
            nameHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(textSize));
            nameHeader.setTextColor(Color.WHITE);
            RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            nameParams.setMargins(ScreenLayout.applyScale(IPHeaderLeftMargin), ScreenLayout.applyScale(topMargin), 0, 0);
            nameHeader.setLayoutParams(nameParams);
            list.addView(nameHeader);            
        }

        // A separate Port header appears only where the rows have a separate port column, that is
        // large landscape at offset 570.
        if(ScreenLayout.isLargeScreen() && !ScreenLayout.isPortrait())
        {
            TextView nameHeader = new TextView(list.getContext());
            nameHeader.setText("Port");
            nameHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(textSize));
            nameHeader.setTextColor(Color.WHITE);
            RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            nameParams.setMargins(ScreenLayout.applyScale(570), ScreenLayout.applyScale(topMargin), 0, 0);
            nameHeader.setLayoutParams(nameParams);
            list.addView(nameHeader);
        }

        // The Info header at 770 exists only in landscape, matching the landscape placement of
        // address, summary and warning.
        if(!ScreenLayout.isPortrait())
        {
            TextView fwHeader = new TextView(list.getContext());
            fwHeader.setText("Info");
            fwHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(textSize));
            fwHeader.setTextColor(Color.WHITE);
            RelativeLayout.LayoutParams fwParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            fwParams.setMargins(ScreenLayout.applyScale(770), ScreenLayout.applyScale(topMargin), 0, 0);
            fwHeader.setLayoutParams(fwParams);
            list.addView(fwHeader);
        }

        // The adapter was just created and is empty, so the list is filled only once here.
        fillGatewayList();

        // Reload sits 70 from the right edge and restart 10 from it. Both are registered with the
        // panel as button views.
        IconButton reloadButton = new IconButton(parent.getContext());
        reloadButton.setBackgroundResource(R.drawable.reload);
        RelativeLayout.LayoutParams addRemotePanelParams = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(buttonWidth), ScreenLayout.applyScale(40));
        addRemotePanelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addRemotePanelParams.setMargins(ScreenLayout.applyScale(0), ScreenLayout.applyScale(5), ScreenLayout.applyScale(70), 0);
        reloadButton.setLayoutParams(addRemotePanelParams);
        controller.getContainer().addView(reloadButton);
        controller.addButtonView(reloadButton);
        // The network scan runs in the background, and refreshGatewayStates starts right away
        // without waiting for it. Reachability is therefore checked against whatever connection
        // state exists at that moment.
        reloadButton.setOnClickListener(new ThrottledClickListener()
        {
            @Override
            public void onThrottledClick(View v)
            {
                ThreadPool.execute(new NoOpTask()
                {
                    @Override
                    public void run()
                    {
                        NetworkManager.getInstance().updateConnectionState();
                    }
                }, "Scan Network");

                refreshGatewayStates();
            }
        });

        IconButton addClientButton = new IconButton(parent.getContext());
        addClientButton.setBackgroundResource(R.drawable.restart);
        RelativeLayout.LayoutParams addClientParams = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(buttonWidth), ScreenLayout.applyScale(40));
        addClientParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addClientParams.setMargins(ScreenLayout.applyScale(0), ScreenLayout.applyScale(5), ScreenLayout.applyScale(10), 0);
        addClientButton.setLayoutParams(addClientParams);
        controller.getContainer().addView(addClientButton);
        controller.addButtonView(addClientButton);
        // Asks for confirmation before restarting the application.
        addClientButton.setOnClickListener(new ThrottledClickListener()
        {

            @Override
            public void onThrottledClick(View v)
            {
                YesNoDialog2 restartDialog = new YesNoDialog2(SystemInfoActivity.this)
                {
                    @Override
                    public void onYesClicked()
                    {
                        super.onYesClicked();
                        // After Yes, the reload waits 200 ms and then closes the dialog. reloadAll
                        // clears the list at once and does the restart on a pool thread.
                        this.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                reloadAll();
                                close();
                            }
                        }, 200);
                    }
                };

                // The dialog is shown first, then given its title and message.
                restartDialog.show();
                restartDialog.setTitle("System Restart");
                restartDialog.addMessage("Restart " + "IR Control" + " System?");
            }
        });

        controller.resetButtons();
        // Starts an initial reachability check so the bulbs leave gray without the user pressing
        // reload.
        refreshGatewayStates();
    }

    /**
     * Builds a scrollable read-only form of label and value pairs: memory, window and header
     * sizes, display density and pixels, and network details. Values are read once when the tab is
     * built and are not refreshed while it stays open.
     */
    private void buildInfoTab(RelativeLayout parent)
    {
        ScrollView view = new ScrollView(parent.getContext());
        ViewGroup.LayoutParams slparams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(slparams);
        parent.addView(view);
        
        RelativeLayout layout = new RelativeLayout(view.getContext());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.addView(layout);
        
        // Three columns: label, value, and a narrow 10-wide spacer. Each row takes two
        // addSimpleLabel calls followed by nextRow.
        FormBuilder form = new FormBuilder(layout, 3);
        form.setDarkTheme();
        form.setTextSize(ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 20 : 30));
        form.setCurrentY(ScreenLayout.applyScale(10));
        form.setItemHeight(ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 26 : 34));
        if(ScreenLayout.isLargeScreen())        
        {
            form.setColumnWidths(new int[] { ScreenLayout.applyScale(200), ScreenLayout.applyScale(259), ScreenLayout.applyScale(10) });        
        }
        else
        {
            form.setColumnWidths(new int[] { ScreenLayout.applyScale(300), ScreenLayout.applyScale(300), ScreenLayout.applyScale(10) });        
        }
        form.setMarginLeft(ScreenLayout.applyScale(13));

        // Memory figures are in bytes and formatted with the default locale's digit grouping.
        ActivityManager amanager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo meminfo = new ActivityManager.MemoryInfo();
        amanager.getMemoryInfo(meminfo);
        NumberFormat nf = NumberFormat.getInstance();

        // This value replaces the starting Y set a few lines above, so the first row starts at 30
        // scaled.
        form.setCurrentY(ScreenLayout.applyScale(30));

        form.addSimpleLabel("Total Memory");
        form.addSimpleLabel(nf.format(meminfo.totalMem));
        form.nextRow();
        form.addSimpleLabel("Available Memory");
        form.addSimpleLabel(nf.format(meminfo.availMem));

        // Two nextRow calls in a row leave a blank row that separates groups of values.
        form.nextRow();
        form.nextRow();

        form.addSimpleLabel("Base Window height");
        form.addSimpleLabel(Integer.toString(ScreenLayout.getScreenHeight()));
        form.nextRow();
        form.addSimpleLabel("Base Window width");
        form.addSimpleLabel(Integer.toString(ScreenLayout.getScreenWidth()));
        form.nextRow();
        form.addSimpleLabel("Header height");
        // Shows the scaled value of 70 units.
        form.addSimpleLabel(Integer.toString(ScreenLayout.applyScale(70)));

        form.nextRow();
        form.nextRow();

        // Display metrics are the raw density and pixel counts, unlike the base window sizes
        // above, which come from ScreenLayout.
        DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();

        form.addSimpleLabel("Screen DPI");
        form.addSimpleLabel(Integer.toString(displayMetrics.densityDpi));
        form.nextRow();

        form.nextRow();
        form.addSimpleLabel("Display width");
        form.addSimpleLabel(Integer.toString(displayMetrics.widthPixels));
        form.nextRow();
        form.addSimpleLabel("Display height");
        form.addSimpleLabel(Integer.toString(displayMetrics.heightPixels));
        form.nextRow();

        form.nextRow();

        // getSystemService may return null. In that case info stays null and the Speed row is
        // skipped.
        WifiInfo info = null;
        final WifiManager wifiManager = (WifiManager) IRControlApplication.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(wifiManager != null)
        {
            info = wifiManager.getConnectionInfo();
        }
        
        // SSID, IP and MAC come from NetworkManager, not from WifiInfo. Only the link speed
        // depends on the Wi-Fi connection info.
        form.addSimpleLabel("SSID");
        form.addSimpleLabel(NetworkManager.getInstance().getSsid());
        form.nextRow();
        
        form.addSimpleLabel("IP");
        form.addSimpleLabel(NetworkManager.getInstance().getLocalIp());
        form.nextRow();

        form.addSimpleLabel("Mac");
        form.addSimpleLabel(NetworkManager.getInstance().getWlanMac());
        form.nextRow();

        if(info != null)
        {
            form.addSimpleLabel("Speed");
            form.addSimpleLabel(Integer.toString(info.getLinkSpeed()) + " Mbps");
            form.nextRow();

        }
    }

    /**
     * Builds the log list with delete, filter and entry-detail buttons, applying any available
     * filter in the background. The method runs a second time from the retry path once the lock is
     * free, so it must remain able to build from scratch into parent.
     */
    private void buildLogTab(RelativeLayout parent)
    {
        // In frog mode, the number of log entries is written to the log first.
        if(IRControlApplication.isFrogMode())
        {
            Log.log("Number of Log Entries: " + Logger.getEntryCount(), LogCategory.CORE);
        }
        // The Log tab needs exclusive use of the Logger, keyed on this activity, and releases it
        // on leaving the tab or in onDestroy. If the lock is busy, a pool thread tries 10 more
        // times, 500 ms apart, for up to 5 seconds before giving up, so the UI thread stays free
        // (a System Info left before gives the lock back in its onDestroy on that thread).
        boolean lock = Logger.acquireLock(this);
        if(!lock)
        {
            ThreadPool.execute(new NoOpTask()
            {
                @Override
                public void run()
                {
                    boolean lock = false;
                    // Retry for a while before giving up on the log database
                    for(int i = 0; i < 10; i++)
                    {
                        ThreadPool.sleepQuietly(500);
                        if(Logger.acquireLock(SystemInfoActivity.this))
                        {
                            lock = true;
                            break;
                        }
                    }
                    if(!lock)
                    {
                        // When the lock cannot be obtained, the message is handed to
                        // ThreadPool.postToUiThread and the tab stays empty. No list or buttons
                        // are built, and tabIndex is already 3.
                        ThreadPool.postToUiThread(new NoOpTask()
                        {
                            @Override
                            public void run()
                            {
                                new MessageDialog(SystemInfoActivity.this, "PowerLog Database locked, access not possible.", ScreenLayout.applyScale(430), ScreenLayout.applyScale(250)).show();
                            }
                        });
                        return;
                    }
                    // The tab is built on the UI thread. buildLogTab takes the lock itself, so it
                    // is handed back first; it stays released if the tab was left meanwhile.
                    ThreadPool.postToUiThread(new NoOpTask()
                    {
                        @Override
                        public void run()
                        {
                            Logger.releaseLock(SystemInfoActivity.this);
                            if(tabIndex == 3 && !isDestroyed())
                            {
                                buildLogTab(parent);
                            }
                        }
                    });
                }
            }, "Log Lock");
            return;
        }
        
        // The info button is enabled only while a list entry is selected and disabled when the
        // selection is cleared.
        ListPanel log = new ListPanel("Log")
        {
            @Override
            public void onItemSelected(Object value)
            {
                super.onItemSelected(value);
                infoButton.setEnabled(value != null);
            }
        };
        
        // The adapter is tied to the panel as its owner before the panel is built and given the
        // adapter.
        logViewModel = new LogAdapter();
        logViewModel.setOwner(log);
        log.build(parent, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        log.resetListTopMargin();
        log.hideButtons();
        // Same compact-mode condition as the Service tab: the panel's own top margin is dropped
        // because the content is already shifted down.
        if(Math.max(ScreenLayout.getScreenWidth(), ScreenLayout.getScreenHeight()) < 1024
                && IRControlApplication.getMode() == IRControlApplication.MODE_SLEEP)
        {
            RelativeLayout.LayoutParams lparams = (android.widget.RelativeLayout.LayoutParams) log.getContainer().getLayoutParams();
            lparams.topMargin = 0;
        }

        log.setAdapter(logViewModel);

        // The three 40×40 buttons are aligned right at 3, 69 and 135 from the right edge, so they
        // sit in a row from right to left: delete, filter, info.
        IconButton deleteButton = new IconButton(log.getContainer().getContext());
        deleteButton.setBackgroundResource(R.drawable.delete);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(40), ScreenLayout.applyScale(40));
        layoutParams.setMargins(0, ScreenLayout.applyScale(3), ScreenLayout.applyScale(3), 0);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        deleteButton.setLayoutParams(layoutParams);
        log.getContainer().addView(deleteButton);
        log.addButtonView(deleteButton);
        deleteButton.setOnClickListener(new ThrottledClickListener()
        {

            @Override
            public void onThrottledClick(View v)
            {
                // Clears the stored log entries and then empties the adapter, so the list matches
                // the emptied store without a reload.
                Logger.clearLogs();
                logViewModel.clear();
            }
        });

        setupButton = new IconButton(log.getContainer().getContext());
        setupButton.setBackgroundResource(R.drawable.setup2);
        layoutParams = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(40), ScreenLayout.applyScale(40));
        layoutParams.setMargins(0, ScreenLayout.applyScale(3), ScreenLayout.applyScale(69), 0);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        this.setupButton.setLayoutParams(layoutParams);
        log.getContainer().addView(this.setupButton);
        log.addButtonView(this.setupButton);
        // The filter dialog gives back categories and levels. The same filter is applied to the
        // list and to Logger, so later entries are filtered the same way.
        this.setupButton.setOnClickListener(new ThrottledClickListener()
        {
            @Override
            public void onThrottledClick(View v)
            {
                LogFilterDialog dialog = new LogFilterDialog()
                {
                    @Override
                    public void applyLogFilter(LogCategory[] logCategories, Integer[] logLevels)
                    {
                        super.applyLogFilter(logCategories, logLevels);
                        // A null category array means no filter: both the adapter and Logger get
                        // null, and every entry is shown again.
                        if(logCategories != null)
                        {
                            LogFilter filter = new LogFilter(logCategories, logLevels);
                            logViewModel.applyFilter(filter);
                            Logger.setFilter(filter);
                        }
                        else
                        {
                            logViewModel.applyFilter((LogAdapter.EntryFilter) null);
                            Logger.setFilter((LogFilter) null);
                        }
                    }
                };
                dialog.show(SystemInfoActivity.this);
            }
        });
        
        infoButton = new IconButton(log.getContainer().getContext());
        infoButton.setBackgroundResource(R.drawable.information_icon);
        layoutParams = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(40), ScreenLayout.applyScale(40));
        layoutParams.setMargins(0, ScreenLayout.applyScale(3), ScreenLayout.applyScale(135), 0);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        infoButton.setLayoutParams(layoutParams);
        // Starts disabled because no entry is selected when the tab is first built.
        infoButton.setEnabled(false);
        log.getContainer().addView(infoButton);
        log.addButtonView(infoButton);
        infoButton.setOnClickListener(new ThrottledClickListener()
        {
            @Override
            public void onThrottledClick(View v)
            {
                // The selected list position goes through toEntryIndex because, once filtered, a
                // list position need not equal the entry's index in the log.
                LogEntryDialog dialog = new LogEntryDialog(logViewModel.toEntryIndex(log.getSelectedPosition()));
                dialog.showEntryDetail(SystemInfoActivity.this);                        
            }
        });
        
        // A new LogFilter is applied only when it reports itself available. Filtering happens on a
        // pool thread, while a message dialog without buttons serves as a busy notice.
        final LogFilter filter = new LogFilter();
        if(filter.isAvailable())
        {
            // OK and Cancel are hidden so this dialog cannot be closed by hand. Only the pool task
            // below closes it.
            MessageDialog dialog = new MessageDialog(this, "Apply Filter", ScreenLayout.applyScale(350), ScreenLayout.applyScale(200));
            dialog.setTitle("Log");
            dialog.show();
            dialog.getOk().setVisibility(View.INVISIBLE);
            dialog.getCancel().setVisibility(View.INVISIBLE);
            dialog.refresh();
            ThreadPool.execute(new NoOpTask()
            {
                @Override
                public void run()
                {
                    // The 500 ms pause comes before filtering. The filtering itself runs on the
                    // pool thread, and the dismiss is passed back through postToUiThread.
                    ThreadPool.sleepQuietly(500);
                    logViewModel.applyFilter(filter);
                    ThreadPool.postToUiThread(new NoOpTask()
                    {
                        @Override
                        public void run()
                        {
                            dialog.close();
                        }
                    });
                }
            }, "Initial Log Filter");            
        }
        
        // Called after the three buttons are added with addButtonView, so the panel includes them.
        log.resetButtons();
    }

    /**
     * Builds the Thread tab: a list of running task threads followed by pool threads, each with
     * name, use count for pool threads, and state. Summary counts go beside the list in landscape
     * and above it in portrait or compact mode. The list is a snapshot; rebuilding the tab is the
     * only way to refresh it.
     */
    private void buildThreadTab(RelativeLayout parent)
    {
        final ListPanel threads = new ListPanel("") {};
        
        threadAdapter = new SelectableArrayAdapter<Thread>(this, R.layout.listitem)
        {
            @Override
            public View createItemView(int index, ViewGroup parent)
            {
                Thread thread = getItem(index);
                
                RelativeLayout listitem = new RelativeLayout(parent.getContext());
                listitem.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 30 : 54)));

                // Name column: 390 wide on large screens, 420 otherwise, at x 10, so long names
                // cannot run into the Used column.
                setTextSize(ScreenLayout.isLargeScreen() ? 18 : 26);
                addTextWithWidth(listitem, thread.getName(), 10, 3, ScreenLayout.isLargeScreen() ? 390 : 420);

                // Only PoolThread instances have a use count, so task threads leave the Used
                // column empty.
                if(thread instanceof PoolThread)
                {
                    PoolThread pt = (PoolThread)thread;
                    
                    TextView itemText = new TextView(listitem.getContext());
                    itemText.setText(Integer.toString(pt.getExecutedCount()));
                    itemText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 18 : 26));
                    itemText.setTextColor(getSelectedTextColor());
                    RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    relParams.setMargins(ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 400 : 440), ScreenLayout.applyScale(3), 0, 0);
                    itemText.setLayoutParams(relParams);
                    listitem.addView(itemText);                    
                }

                TextView itemText = new TextView(listitem.getContext());
                itemText.setText(thread.getState().toString());
                itemText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 18 : 26));
                itemText.setTextColor(getSelectedTextColor());
                RelativeLayout.LayoutParams  relParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // The State column sits at 500 on large screens. Otherwise it is at 540 in
                // portrait and 580 in landscape, the same offsets as the State header.
                relParams.setMargins(ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 500 : ScreenLayout.isPortrait() ? 540 : 580), ScreenLayout.applyScale(3), 0, 0);
                itemText.setLayoutParams(relParams);
                listitem.addView(itemText);

                return listitem;
            }
        };
        
        // Same compact condition as elsewhere: the longer screen side is under 1024 while in
        // MODE_SLEEP.
        boolean needsCompactMode = Math.max(ScreenLayout.getScreenWidth(), ScreenLayout.getScreenHeight()) < 1024
                && IRControlApplication.getMode() == IRControlApplication.MODE_SLEEP;
        int x = ScreenLayout.applyScale(13);
        // The list top leaves room for the form. Examples: small portrait starts at 160 so the two
        // rows of counts fit above; small landscape starts at 20 because the counts go to the
        // right at 900; compact mode uses 90.
        int y = ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? ScreenLayout.isPortrait() ? 90 : 10 : needsCompactMode ? 90 : ScreenLayout.isPortrait() ? 160 : 20);
        // Full width is passed through unscaled
        int width = ScreenLayout.isLargeScreen() ? ScreenLayout.applyScale(650) : needsCompactMode ? RelativeLayout.LayoutParams.MATCH_PARENT : ScreenLayout.isPortrait() ? RelativeLayout.LayoutParams.MATCH_PARENT : ScreenLayout.applyScale(840);
        // The list fills the remaining height. In landscape its width of 650 or 840 leaves space
        // on the right for the counts, which start at 700 or 900.
        int height = RelativeLayout.LayoutParams.MATCH_PARENT;
        threads.build(parent, x, y, width, height, true);
        threads.resetListTopMargin();
        threads.hideButtons();
        
        threads.setDataAdapter(threadAdapter);
        
        // The headers go in the panel container at the row offsets: 13 for Name, 400 or 440 for
        // Used, and the State offset as above.
        RelativeLayout list = threads.getContainer();
        TextView typeHeader = new TextView(list.getContext());
        typeHeader.setText("Name");
        typeHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 18 : 26));
        typeHeader.setTextColor(Color.WHITE);
        RelativeLayout.LayoutParams typeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        typeParams.setMargins(ScreenLayout.applyScale(13), ScreenLayout.applyScale(10), 0, 0);
        typeHeader.setLayoutParams(typeParams);
        list.addView(typeHeader);
        
        TextView usedHeader = new TextView(list.getContext());
        usedHeader.setText("Used");
        usedHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 18 : 26));
        usedHeader.setTextColor(Color.WHITE);
        RelativeLayout.LayoutParams usedParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        if(ScreenLayout.isLargeScreen())
        {
            usedParams.setMargins(ScreenLayout.applyScale(400), ScreenLayout.applyScale(10), 0, 0);            
        }
        else
        {
            usedParams.setMargins(ScreenLayout.applyScale(440), ScreenLayout.applyScale(10), 0, 0);                        
        }
        usedHeader.setLayoutParams(usedParams);
        list.addView(usedHeader);
        
        TextView stateHeader = new TextView(list.getContext());
        stateHeader.setText("State");
        stateHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 18 : 26));
        stateHeader.setTextColor(Color.WHITE);
        RelativeLayout.LayoutParams stateParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        stateParams.setMargins(ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 500 : ScreenLayout.isPortrait() ? 540 : 580), ScreenLayout.applyScale(10), 0, 0);
        stateHeader.setLayoutParams(stateParams);
        list.addView(stateHeader);

        // Task threads are listed before pool threads, and both are read once at this point.
        TaskThread[] running = ThreadPool.getRunningTasks();
        PoolThread[] pools = ThreadPool.getThreads();
        ArrayList<Thread> allOfThem = new ArrayList<Thread>();
        allOfThem.addAll(Arrays.asList(running));
        allOfThem.addAll(Arrays.asList(pools));
        threadAdapter.addAll(allOfThem.toArray(new Thread[allOfThem.size()]));
        
        // The form is added straight to parent, next to the list panel, not inside it.
        FormBuilder form = new FormBuilder(parent, 3);
        form.setTextSize(ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 20 : 30));
        form.setDarkTheme();
        int marginLeft;
        // In portrait or compact mode the form starts at the top left, above the list. In
        // landscape it starts at 30 down, in the column to the right of the list.
        if(ScreenLayout.isPortrait() || needsCompactMode)
        {
            form.setItemHeight(ScreenLayout.applyScale(needsCompactMode ? 34 : ScreenLayout.isLargeScreen() ? 28 : 40));                    
            form.setCurrentY(ScreenLayout.applyScale(10));
            marginLeft = ScreenLayout.applyScale(13);
        }
        else
        {
            form.setCurrentY(ScreenLayout.applyScale(30));
            form.setItemHeight(ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 28 : 40));        
            marginLeft = ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 700 : 900);            
        }
        
        // A label column of 200 or 260, a value column of 200, and a 10-wide spacer.
        int[] colWidth = new int[]{ ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 200 : 260), ScreenLayout.applyScale(200), ScreenLayout.applyScale(10) };
        form.setColumnWidths(colWidth);
        form.setMarginLeft(marginLeft);
        form.addSimpleLabel("Pool Threads");
        form.addSimpleLabel(Integer.toString(ThreadPool.getThreads().length));
        form.nextRow();
        form.addSimpleLabel("Free Pool Threads");
        form.addSimpleLabel(Integer.toString(ThreadPool.getFreeThreadCount()));
        form.nextRow();
        
        // In portrait or compact mode the second pair of counts starts again at the top, at x 400,
        // so the four counts form two columns of two rows instead of four stacked rows.
        if(ScreenLayout.isPortrait() || needsCompactMode)
        {
            form.setCurrentY(ScreenLayout.applyScale(10));
            form.setMarginLeft(ScreenLayout.applyScale(400));
        }

        // Fetches the running tasks again instead of reusing the snapshot above, so this count can
        // differ from the number of task rows in the list.
        form.addSimpleLabel("Other Threads");
        form.addSimpleLabel(Integer.toString(ThreadPool.getRunningTasks().length));
        form.nextRow();
        form.addSimpleLabel("Waiting Tasks");
        form.addSimpleLabel(Integer.toString(ThreadPool.getWaitingTaskCount()));
        form.nextRow();
    }

    /**
     * Appends every service entry and every DeviceStore gateway to gatewayAdapter in sorted order.
     * It only appends, so the adapter must be empty or newly created before the call; reloadAll
     * clears it first.
     */
    private void fillGatewayList()
    {
        ArrayList<BaseGateway2> allGateways = new ArrayList<BaseGateway2>();

        ServiceEntry[] zps = ServiceEntry.getAllServices();
        allGateways.addAll(Arrays.asList(zps));
        allGateways.addAll(Arrays.asList(DeviceStore.getInstance().getGateways()));
        // Gateways of the same type are ordered by id, case-sensitively. Different types are
        // ordered by lowercase type name. Example: types Zeta and alpha give alpha first. Type
        // names and ids must be non-null or the comparison throws.
        Collections.sort(allGateways, new Comparator<BaseGateway2>()
        {
            @Override
            public int compare(BaseGateway2 object1, BaseGateway2 object2)
            {
                String name1 = null;
                String name2 = null;
                // Names that differ only in case, such as IR and ir, fail the equals test but
                // compare equal once lowercased. Collections.sort is stable, so they keep their
                // insertion order, with services before DeviceStore gateways.
                if(object1.getTypeName().equals(object2.getTypeName()))
                {
                    name1 = object1.getId();
                    name2 = object2.getId();
                }
                else
                {
                    name1 = object1.getTypeName().toLowerCase();
                    name2 = object2.getTypeName().toLowerCase();
                }
                return name1.compareTo(name2);
            }
        });

        gatewayAdapter.addAll(allGateways);
    }

    /**
     * Clears the list and all known states, then restarts the application on a pool thread and
     * refills the list on the UI thread. Because aliveStates is empty, every bulb shows gray until
     * the new checks report.
     */
    private void reloadAll()
    {
        gatewayAdapter.clear();
        aliveStates.clear();
        // Redraws at once so the list shows empty while the restart runs.
        gatewayAdapter.notifyDataSetChanged();

        ThreadPool.execute(new NoOpTask()
        {
            @Override
            public void run()
            {
                try
                {
                    IRControlApplication.getInstance().restart();
                }
                catch(Exception e)
                {
                    // A failed restart is logged without its exception, and the list is refilled
                    // anyway.
                    Log.logWithoutThrowable("Error while processing system restart", LogCategory.APPLICATION);
                }

                // The list is refilled on the UI thread only after the restart call has returned
                // or failed, so it shows the gateways that exist after the restart.
                ThreadPool.postToUiThread(new NoOpTask()
                {
                    @Override
                    public void run()
                    {
                        fillGatewayList();
                        refreshGatewayStates();
                    }
                });
            }
        }, "Reload Process");
    }

    /**
     * Starts one pool task per DeviceStore gateway plus one task that checks every service entry
     * in turn. Each task stores the new state in aliveStates and posts a list redraw only when the
     * state changed or is still unknown. The method returns right away; results arrive later
     * through the posted redraws.
     */
    private void refreshGatewayStates()
    {
        BaseGateway2[] gateways = DeviceStore.getInstance().getGateways();
        // Each gateway is checked on its own thread, named with its id, so one slow gateway does
        // not hold up the others.
        for(final BaseGateway2 g : gateways)
        {
            ThreadPool.execute(new ContextualTask(g)
            {
                @Override
                public void run()
                {
                    BaseGateway2 gw = (BaseGateway2) getTarget();
                    try
                    {
                        // The old state is read before isActivated is called, so the comparison
                        // below is against what the list currently shows.
                        Boolean oldState = aliveStates.get(gw.getId());
                        Boolean newState = gw.isActivated(); 
                        // Both FALSE and null are logged as not alive.
                        Log.log("Gateway " + gw.getId() + (Boolean.TRUE.equals(newState) ? " is alive" : " is not alive"), LogCategory.NETWORK);
                        // Cases: both null stores null and still redraws. Null to TRUE or TRUE to
                        // FALSE matches the second clause. TRUE to null matches the third. TRUE to
                        // TRUE matches none, so no redraw is posted.
                        if(oldState == null && newState == null
                                || newState != null && !newState.equals(oldState)
                                || oldState != null && !oldState.equals(newState))
                        {
                            aliveStates.put(gw.getId(), newState);
                            // The adapter redraw is handed to postToUiThread instead of running on
                            // the checking thread.
                            ThreadPool.postToUiThread(new NoOpTask()
                            {
                                @Override
                                public void run()
                                {
                                    gatewayAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                    catch(Exception e)
                    {
                        // A failing check is logged with the gateway id, and the stored state is
                        // left unchanged.
                        Log.logThrowable("Error while determine state of Gateway " + gw.getId(), LogCategory.GATEWAYCOMM, e);
                    }
                }
            }, "Gateway State Thread " + g.getId());
        }

        // Service entries are checked one after another on a single thread, unlike gateways.
        ThreadPool.execute(new NoOpTask()
        {
            @Override
            public void run()
            {
                ServiceEntry[] zcps = ServiceEntry.getAllServices();
                for(final ServiceEntry desc : zcps)
                {
                    Boolean oldState = aliveStates.get(desc.getId());
                    Boolean newState = desc.isActivated();
                    // Same change test as for gateways: a redraw is posted on any change and also
                    // when both states are null.
                    if(newState == null && oldState == null
                            || newState != null && !newState.equals(oldState)
                            || oldState != null && !oldState.equals(newState))
                    {
                        aliveStates.put(desc.getId(), desc.isActivated());

                        ThreadPool.postToUiThread(new NoOpTask()
                        {
                            @Override
                            public void run()
                            {
                                gatewayAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
        }, "Service Descriptor State Thread");
    }

    /**
     * Returns no view; this activity's content is built into the layout passed to onSetupContent.
     */
    @Override
    public View getView()
    {
        return null;
    }

    /**
     * The back click listener is ignored.
     */
    @Override
    public void setBackClickListener(View.OnClickListener listener)
    {
    }

    /**
     * Builds the title bar and, in compact mode, changes the global scale and moves the content
     * down. It then wires the tab buttons, builds the Service tab, and finally starts listening
     * for events. Expects onSetupTabs to have run first, because it reads the four tab fields set
     * there.
     */
    @Override
    public void onSetupContent(RelativeLayout parent)
    {
        rootLayout = parent;
        // Metrics are refreshed first because every size below is computed through ScreenLayout.
        ScreenLayout.updateMetrics(this);
        // The title icon and the System Info text are added to the existing titlelayout view, 35
        // and 96 or 120 from the left.
        RelativeLayout title = (RelativeLayout) findViewById(R.id.titlelayout);
        int yoff = 10;
        int size = ScreenLayout.isLargeScreen() ? 53 : 73;
        ImageView imageView = new ImageView(this);
        imageView.setImageResource(R.drawable.dialoginformation);
        android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(ScreenLayout.applyScale(size), ScreenLayout.applyScale(size));
        params.topMargin = ScreenLayout.applyScale(yoff);
        params.leftMargin = ScreenLayout.applyScale(35);
        imageView.setLayoutParams(params);
        title.addView(imageView);

        TextView text = new TextView(this);
        text.setText("System Info");
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 30 : 45));
        RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lparams.topMargin = ScreenLayout.applyScale(yoff + 2);
        lparams.leftMargin = ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 96 : 120);
        text.setLayoutParams(lparams);
        title.addView(text);

        // In compact mode the scale is set before the top margin is computed, so the offset of 90
        // is scaled with the new value. The Log and Thread tabs drop their own top margin in the
        // same case.
        if(Math.max(ScreenLayout.getScreenWidth(), ScreenLayout.getScreenHeight()) < 1024
                && IRControlApplication.getMode() == IRControlApplication.MODE_SLEEP)
        {
            ScreenLayout.setScale(1024);
            RelativeLayout.LayoutParams slparams = (android.widget.RelativeLayout.LayoutParams) parent.getLayoutParams();
            int off = ScreenLayout.applyScale(90);
            slparams.topMargin = off;
        }

        int headerMargin = ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 70 : 90);
        int defaultMargin = ScreenLayout.applyScale(180);
        if(!ScreenLayout.isLargeScreen())
        {
            if(ScreenLayout.isPortrait())
            {
                headerMargin = ScreenLayout.applyScale(50);
                defaultMargin = ScreenLayout.applyScale(140);
            }
        }

        // If onSetupTabs had not created the tabs, these entries would be null and the loop below
        // would throw.
        tabButtons = new ToggleButton[] { serviceTab, infoTab, logTab, threadTab };

        // Clicks go through a throttled listener to onTabClicked. Each tab is given the header
        // height and the default text style, 20 or 30.
        for(ToggleButton b : tabButtons)
        {
            b.setOnClickListener(new ThrottledClickListener()
            {
                @Override
                public void onThrottledClick(View v)
                {
                    onTabClicked(v);
                }
            });
            b.getLayoutParams().height = getHeaderHeight();
            b.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 20 : 30));
            b.setTextColor(NamedColors.defaultColor);
        }
        
        // The Service tab is checked and built directly, without onTabClicked, so it keeps the
        // default style. tabIndex is already 1 from onSetupTabs.
        serviceTab.setChecked(true);
        buildServiceTab(parent);

        // Registered last so that a rescan event cannot reach refreshGatewayStates before
        // gatewayAdapter exists.
        EventBus.addListener(this);
    }

    /**
     * Creates the four tab buttons with the same margin and marks Service as selected. In
     * MODE_SLEEP it also sets the scale on screens whose longer side is under 1024 and locks the
     * orientation to landscape, turned by the sensor.
     */
    @Override
    public void onSetupTabs(RelativeLayout tabs, int selectedIndex)
    {
        if(IRControlApplication.getMode() == IRControlApplication.MODE_SLEEP)
        {
            if(Math.max(ScreenLayout.getScreenWidth(), ScreenLayout.getScreenHeight()) < 1024)
            {
                ScreenLayout.setScale(1024);
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        int defaultMargin = ScreenLayout.applyScale(180);
        if(!ScreenLayout.isLargeScreen())
        {
            defaultMargin = ScreenLayout.applyScale(180);
        }
        
        serviceTab = addTab("Service", R.drawable.network_device, defaultMargin);
        infoTab = addTab("Info", R.drawable.information_icon, defaultMargin);
        logTab = addTab("Log", R.drawable.document_edit, defaultMargin);
        threadTab = addTab("Thread", R.drawable.chip, defaultMargin);

        // tabIndex is set to 1 together with the checked Service tab, so the first click elsewhere
        // restores the Service tab's style.
        setTabChecked(serviceTab, true);
        tabIndex = 1;
        
        // A blank tab is appended after the four real tabs.
        addBlankTab();
    }

    /**
     * Only an event from the Network sender with the rescan property starts a new reachability
     * check. Every other event is ignored.
     */
    @Override
    public void onEvent(Event e)
    {
        if("Network".equals(e.getSender()) && "rescan".equals(e.getProperty()))
        {
            refreshGatewayStates();
        }
    }

    /**
     * Ignores the title. A String argument picks this overload over Activity's CharSequence one,
     * so such calls leave the window title unchanged.
     */
    @Override
    public void setTitle(String title)
    {
        
    }
    
    /**
     * Has no PageBuilder and offers no pages, so isPageAvailable always answers false.
     */
    @Override
    public PageBuilder getController()
    {
        return null;
    }

    @Override
    public boolean isPageAvailable(String name)
    {
        return false;
    }

    /**
     * Gives back the Logger lock even if the Log tab was never opened, then stops listening for
     * events.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Logger.releaseLock(this);
        EventBus.removeListener(this);
        // Starts one more round of gateway checks while the activity is being destroyed.
        refreshGatewayStates();
    }

    /**
     * Restores the tab saved under buttonset; a missing key reads as 0. Index 1 or 0 needs no work
     * because onSetupContent already built the Service tab.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // tabIndex is set to the saved tab before onTabClicked runs, so onTabClicked resets that
        // same tab's style and then highlights it again.
        this.tabIndex = savedInstanceState.getInt("buttonset");
        // Each tab is checked before onTabClicked is called, so it takes the branch that deselects
        // the others and rebuilds the content.
        if(this.tabIndex == 2)
        {
            infoTab.setChecked(true);
            onTabClicked(infoTab);
        }
        if(this.tabIndex == 3)
        {
            logTab.setChecked(true);
            onTabClicked(logTab);
        }
        else if(this.tabIndex == 4)
        {
            threadTab.setChecked(true);
            onTabClicked(threadTab);
        }
    }

    /**
     * Saves the tab index under the key that onRestoreInstanceState reads.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("buttonset", tabIndex);
    }

    /**
     * Passing 0 for both animations turns off the transition when the activity is paused.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        overridePendingTransition(0, 0);
    }
}
