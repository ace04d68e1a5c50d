/*
 * Shows a list of possible property targets and records the one the user picks. The constructor
 * builds the adapter and the dialog and shows it at once, so a caller then sets the store and
 * calls loadSubsystems to fill the list. loadSubsystems gathers available gateways,
 * platform-supported devices, an AppStoreHandler and the application instance, sorts them and
 * appends them to the adapter. Selecting a row sets selectedSubsystem, and OK calls the onClosed
 * hook, where a subclass reads getSelectedSubsystem.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.browse.Repository;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.TargetDescriptor;
import ch.cec.ircontrol.gateway.AppStoreHandler;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.setup.ListPanel;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.SetupDialog;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.widget.ScreenLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SubsystemSelectDialog
{
   private SetupDialog dialog;
   /**
    * Replaced by every selection, including null, so it reflects the last row chosen.
    */
   private TargetDescriptor selectedSubsystem;
   private SelectableArrayAdapter<TargetDescriptor> adapter;
   private Repository store;

   public SubsystemSelectDialog()
   {
      Activity activity = IRControlApplication.getCurrentActivity();
      final int Width = ScreenLayout.scaleValue(ScreenLayout.isLargeScreen() ? 600 : 700);
      final int Height = ScreenLayout.scaleValue(500);
      
      // Created before the dialog so it already exists when fillContent attaches it to the list.
      adapter = new SelectableArrayAdapter<TargetDescriptor>(activity, R.layout.listitem)
      {
         @Override
         public View createItemView(int position, ViewGroup parent)
         {
            final int FontSize = ScreenLayout.isLargeScreen() ? 20 : 30;
            final TargetDescriptor subsystem = getItem(position);
            RelativeLayout layout = new RelativeLayout(parent.getContext());
            
            final int ListHeight = ScreenLayout.scaleValue(ScreenLayout.isLargeScreen() ? 44 : 52);
            layout.setLayoutParams(new AbsListView.LayoutParams(
                  AbsListView.LayoutParams.MATCH_PARENT, 
                  ListHeight));
            
            TextView label = new TextView(layout.getContext());
            label.setText(subsystem.getTypeName());
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(FontSize));
            label.setTextColor(getSelectedTextColor());
            
            RelativeLayout.LayoutParams label1Params = new RelativeLayout.LayoutParams(
                  RelativeLayout.LayoutParams.WRAP_CONTENT, 
                  RelativeLayout.LayoutParams.WRAP_CONTENT);
            label1Params.setMargins(ScreenLayout.scaleValue(6), ScreenLayout.scaleValue(3), 0, 0);
            label.setLayoutParams(label1Params);
            layout.addView(label);
            
            TextView label2 = new TextView(layout.getContext());
            // A blank name falls back to the id.
            label2.setText(StringUtils.isBlank(subsystem.getName()) ? subsystem.getId() : subsystem.getName());
            label2.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 20 : 30));
            label2.setTextColor(getSelectedTextColor());
            
            RelativeLayout.LayoutParams label2Params = new RelativeLayout.LayoutParams(
                  RelativeLayout.LayoutParams.WRAP_CONTENT, 
                  RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The fixed left margin puts names in a column apart from the type names in the same
            // row.
            label2Params.setMargins(ScreenLayout.scaleValue(ScreenLayout.isLargeScreen() ? 270 : 330), ScreenLayout.scaleValue(3), 0, 0);
            label2.setLayoutParams(label2Params);
            layout.addView(label2);
            
            return layout;
         }
      };

      dialog = new SetupDialog(activity, Width, Height)
      {
         @Override
         public void fillContent(RelativeLayout contentLayout, Object data)
         {
            final int ListWidth = 0;
            final int MarginTop = ScreenLayout.scaleValue(13);
            
            ListPanel subsystemDialog = new ListPanel("Subsystems")
            {
               @Override
               public void onItemSelected(Object item)
               {
                  super.onItemSelected(item);
                  // OK is enabled only while a row is selected.
                  getOk().setEnabled(item != null);
                  
                  selectedSubsystem = (TargetDescriptor) item;
               }
            };
            subsystemDialog.build(contentLayout, ListWidth, MarginTop, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, true);
            subsystemDialog.resetListTopMargin();
            subsystemDialog.hideButtons();
            subsystemDialog.setDataAdapter(adapter);
         }
         

         @Override
         public void onOkClicked()
         {
            super.onOkClicked();
            SubsystemSelectDialog.this.onClosed();
         }
      };
      // Shown from the constructor before any items exist; the list fills once loadSubsystems adds
      // to the adapter.
      dialog.show();
      dialog.setTitle("Select Subsystem");
   }
   
   public Repository getStore()
   {
      // Null store falls back to the SetupDataManager singleton, read afresh on each call.
      return store == null ? SetupDataManager.getInstance() : store;
   }
   
   public void setStore(Repository value)
   {
      store = value;
   }
   
   public TargetDescriptor getSelectedSubsystem()
   {
      return selectedSubsystem;
   }
   
   public void onClosed()
   {
   }
   
   /**
    * Runs synchronously on the caller's thread and appends without clearing, so a second call adds
    * every entry again.
    */
   public void loadSubsystems()
   {
      ArrayList<TargetDescriptor> list = new ArrayList<TargetDescriptor>();
      for(BaseGateway2 gateway : getStore().getGateways())
      {
         if(gateway.isAvailable())
            list.add(gateway);
      }
      
      for(Device2 device : getStore().getControls())
      {
         if(device.isPlatformSupported())
            list.add(device);
      }
      
      // The app store handler and the application itself are offered whatever the store holds.
      list.add(new AppStoreHandler());
      list.add(IRControlApplication.getInstance());
      
      // Type names are tested for equality case-sensitively but compared ignoring case. Example:
      // "Hue" and "hue" are not equal, so they are compared by type name, which gives 0, and their
      // ids are never consulted.
      Collections.sort(list, new Comparator<TargetDescriptor>()
      {
         @Override 
         public int compare(TargetDescriptor control1, TargetDescriptor control2)
         {
            String cmp1, cmp2;
            if(control1.getTypeName().equals(control2.getTypeName()))
            {
               cmp1 = control1.getId();
               cmp2 = control2.getId();
            }
            else
            {
               cmp1 = control1.getTypeName();
               cmp2 = control2.getTypeName();
            }
            
            return cmp1.compareToIgnoreCase(cmp2);
         }
      });
      
      adapter.addAll(list);
   }
}
