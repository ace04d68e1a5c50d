/*
 * Lists devices from a repository in a selectable list so the user can pick one target inside a
 * SetupDialog. A load method scans the repository's controls on a pool thread. It keeps those
 * matching the requested classes, the optional gateway filter and the flag bits, sorts them, then
 * posts them into the adapter shared with the row renderer. fillContent attaches that adapter to a
 * ListPanel whose selection enables OK, and getSelectedDevice reads that panel, so it needs
 * fillContent to have run. The repository is the SetupDataManager singleton unless setDeviceStore
 * supplied another.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.browse.Repository;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.setup.ListPanel;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.SetupDialog;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.NamedColors;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.ScreenLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public abstract class DeviceSelectDialog extends SetupDialog
{
   /**
    * Created in fillContent and null until then.
    */
   private ListPanel listDialog;
   private SelectableArrayAdapter<Device2> adapter;
   /**
    * Null means getDeviceStore falls back to the SetupDataManager singleton.
    */
   private Repository storeOverride;
   /**
    * Set only by loadDevicesForGateway and never cleared, so it also narrows later loads on this
    * instance.
    */
   private BaseGateway2 filter;

   public DeviceSelectDialog(Activity activity)
   {
      super(
            activity, 
            ScreenLayout.scaleValue(ScreenLayout.isLargeScreen() ? 620 : 780), 
            ScreenLayout.scaleValue(ScreenLayout.isLargeScreen() ? 435 : 600));
      
      // The adapter exists from construction, so devices can be added or loaded before fillContent
      // attaches it to the list.
      adapter = new SelectableArrayAdapter<Device2>(activity, R.layout.listitem)
      {
         @Override
         public View createItemView(int position, ViewGroup parent)
         {
            final int FontSize1 = ScreenLayout.isLargeScreen() ? 20 : 30;
            final int FontSize2 = ScreenLayout.isLargeScreen() ? 20 : 30;
             
            final Device2 device = getItem(position);
            RelativeLayout layout = new RelativeLayout(parent.getContext());
            layout.setLayoutParams(new AbsListView.LayoutParams(
                  AbsListView.LayoutParams.MATCH_PARENT, 
                  ScreenLayout.scaleValue(ScreenLayout.isLargeScreen() ? 50 : 65)));
            
            // The gateway is looked up first in the singleton and then in the configured store, so
            // a device from an override store still finds its gateway there; with no override both
            // lookups hit the same repository.
            BaseGateway2 gateway = SetupDataManager.getInstance().findGateway(device.getGateway());
            if(gateway == null)
               gateway = getDeviceStore().findGateway(device.getGateway());
            // Without a gateway the row keeps the warning icon.
            int resourceId = R.drawable.warning;
            int left = ScreenLayout.scaleValue(10);
            int top = ScreenLayout.scaleValue(3);
            int size = ScreenLayout.scaleValue(ScreenLayout.isLargeScreen() ? 40 : 55);
            if(gateway != null)
            {
               resourceId = gateway.getIconResource();
            }
            addImage(layout, resourceId, left, top, size);
            
            TextView label1 = new TextView(layout.getContext());
            // For a secured gateway the row shows the gateway's type and name instead of the
            // device's own type and name.
            label1.setText(gateway != null && gateway.isSecured() ? gateway.getTypeName() : device.getDisplayType());
            label1.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(FontSize1));
            label1.setTextColor(NamedColors.defaultColor);
            label1.setMaxLines(1);
            label1.setEllipsize(TextUtils.TruncateAt.END);
            
            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                  ScreenLayout.scaleValue(ScreenLayout.isLargeScreen() ? 180 : 200), 
                  RelativeLayout.LayoutParams.WRAP_CONTENT);
            params1.setMargins(
                  ScreenLayout.scaleValue(ScreenLayout.isLargeScreen() ? 75 : 90), 
                  ScreenLayout.scaleValue(12),
                  0, 
                  0);
            label1.setLayoutParams(params1);
            layout.addView(label1);

            TextView label2 = new TextView(layout.getContext());
            label2.setText(
                  gateway != null && gateway.isSecured() ? 
                     (StringUtils.isBlank(gateway.getName()) ? gateway.getId() : gateway.getName()) : 
                     device.getName());
            label2.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(FontSize2));
            label2.setMaxLines(1);
            // Truncating at the start keeps the end of a long name visible.
            label2.setEllipsize(TextUtils.TruncateAt.START);
            label2.setTextColor(NamedColors.defaultColor);
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                  RelativeLayout.LayoutParams.WRAP_CONTENT, 
                  RelativeLayout.LayoutParams.WRAP_CONTENT);
            params2.setMargins(
                  ScreenLayout.scaleValue(ScreenLayout.isLargeScreen() ? 260 : 300), 
                  ScreenLayout.scaleValue(12), 
                  ScreenLayout.scaleValue(6), 
                  0);
            label2.setLayoutParams(params2);
            layout.addView(label2);

            return layout;
         }
      };
      
      setTitle("Select Target");
   }

   public DeviceSelectDialog(Activity activity, int width, int height)
   {
      this(activity);
   }

   @Override
   public void fillContent(RelativeLayout contentLayout, Object data)
   {
      listDialog = new ListPanel("")
      {
         @Override
         public void onItemSelected(Object item)
         {
            super.onItemSelected(item);

            // OK is enabled only while an item is selected, and a null selection disables it
            // again.
            getOk().setEnabled(item != null);
         }
      };
      listDialog.build(contentLayout, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, false);
      listDialog.setDataAdapter(adapter);
      contentLayout.setBackgroundColor(Color.BLACK);
   }
   
   public void addDevice(Device2 device)
   {
      // Appends on the caller's thread, with no type, flag or duplicate checks and no sorting.
      adapter.add(device);
   }
   
   public void loadDevicesForGateway(BaseGateway2 gateway, final Class<? extends Device2>[] deviceTypes)
   {
      // The filter is read by the pool task when it runs, so it must be set before the load
      // starts.
      this.filter = gateway;
      loadDevicesWithFlags(deviceTypes, 0);
   }
   
   public void loadDevices(final Class<? extends Device2>[] deviceTypes)
   {
      loadDevicesWithFlags(deviceTypes, 0);
   }
   
   /**
    * Each call appends to the adapter without clearing it. Example: flags 0x12 with type T keeps
    * only devices whose class is exactly T and whose getPropertyCount has bit 2 set; flags 3 keeps
    * a device with a directory holding entries or with bit 2 set.
    */
   public void loadDevicesWithFlags(final Class<? extends Device2>[] deviceTypes, int flags)
   {
      // Filled only by the pool task and then handed to the posted task.
      final ArrayList<Device2> devices = new ArrayList<>();
      
      // Progress stays shown until the posted task hides it after adding the devices.
      showProgress();
      
      ThreadPool.execute(new NoOpTask()
      {
         @Override
         public void run()
         {
            for(final Device2 device : getDeviceStore().getControls())
            {
               for(Class<? extends Device2> type : deviceTypes)
               {
                  if (type.isInstance(device))
                  {
                     // The comparison calls getId on the filter, so a device whose gateway is null
                     // is simply skipped rather than failing.
                     if(filter != null && !filter.getId().equals(device.getGateway()))
                        continue;
                     // flag 0x10 requires the exact class, the other bits select devices by their attributes
                     if((flags & 0x10) == 0x10 && !type.equals(device.getClass()))
                        continue;
                                     
                     // A device matching several requested classes is taken only once.
                     if(devices.contains(device))
                        continue;
                     
                     // reset runs on each device that passes the class, gateway and duplicate
                     // checks, before the flag tests, so also on devices the flags then leave out.
                     device.reset();

                     // Masking off 0x10 means flags 0x10 alone keeps every remaining device, just
                     // as 0 does.
                     if((flags & ~0x10) == 0)
                        devices.add(device);
                     if((flags & 1) == 1)
                        if(device.getDirectory() != null && device.getDirectoryEntryCount() > 0)
                           devices.add(device);
                     if((flags & 2) == 2)
                        if((device.getPropertyCount() & 2) != 0)
                           devices.add(device);
                     if((flags & 4) == 4)
                        if((device.getPropertyCount() & 4) != 0)
                           devices.add(device);
                     if((flags & 8) == 8)
                        if((device.getPropertyCount() & 8) != 0)
                           devices.add(device);
                  }
               }
            }
            
            // Ordered by type name, and by id within the same type name; e.g. type names "B" and
            // "A" put A first, and two of type "A" with ids "x2" and "x1" give x1 then x2. Both
            // comparisons are case-sensitive.
            Collections.sort(devices, new Comparator<Device2>()
            {
               @Override 
               public int compare(Device2 device1, Device2 device2)
               {
                  String cmp1, cmp2;
                  if(device1.getTypeName().equals(device2.getTypeName()))
                  {
                     cmp1 = device1.getId();
                     cmp2 = device2.getId();
                  }
                  else
                  {
                     cmp1 = device1.getTypeName();
                     cmp2 = device2.getTypeName();
                  }
                  
                  return cmp1.compareTo(cmp2);
               }
            });
            
            // Adding to the adapter and hiding progress go through ThreadPool.post instead of
            // running on the loading thread.
            ThreadPool.post(new NoOpTask()
            {
               @Override
               public void run()
               {
                  adapter.addAll(devices);
                  hideProgress();
               }
            });
         }
      }, "Load Device List");
   }
   
   public Repository getDeviceStore()
   {
      // The override is read on every call, so setDeviceStore affects loads and row rendering that
      // happen afterwards.
      return storeOverride == null ? SetupDataManager.getInstance() : storeOverride;
   }

   public Device2 getSelectedDevice()
   {
      // Casts whatever the panel holds as selected; the panel exists only after fillContent has
      // run.
      return (Device2) listDialog.getSelectedItem();
   }

   public void setDeviceStore(Repository value)
   {
      storeOverride = value;
   }
}
