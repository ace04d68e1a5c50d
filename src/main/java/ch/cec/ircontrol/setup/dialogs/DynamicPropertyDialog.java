/*
 * Builds a dialog for choosing a dynamic property: a subsystem field with a search button, and
 * below it a list of that subsystem's properties. The search button opens SubsystemSelectDialog on
 * the same store; when a subsystem is picked, its id goes into the field and loadProperties
 * fetches and sorts its properties on a pool thread, then replaces the list. If
 * setSelectedProperty was called before show, fillContent resolves that property's target, fills
 * the list at once, preselects it and titles the dialog for editing. Each list selection updates
 * selectedProperty, and OK calls the onClosed hook so a caller can read getSelectedProperty.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.browse.Repository;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.device.TargetDescriptor;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.gateway.AppStoreHandler;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.setup.ListPanel;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.SetupDialog;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.ScreenLayout;

import java.util.Arrays;
import java.util.Comparator;

public class DynamicPropertyDialog
{
   /**
    * Created in the constructor; show only displays it, and its content is built by fillContent.
    */
   private SetupDialog dialog;
   /**
    * This field, the adapter and the list panel are created in fillContent and are null before it
    * runs; applySelectedProperty needs all three, which is why it is called only from there.
    */
   private EditText subsystemInput;
   private SelectableArrayAdapter<DynamicProperty> propertyAdapter;
   private ListPanel propertyDialog;
   /**
    * Written by the loader thread and read by the task it posts.
    */
   private DynamicProperty[] properties;
   /**
    * Set by picking a subsystem or by applySelectedProperty.
    */
   private TargetDescriptor selectedTarget;
   /**
    * Preset through setSelectedProperty to open in edit mode, then overwritten by each list
    * selection.
    */
   private DynamicProperty selectedProperty;
   private Repository store;

   public DynamicPropertyDialog()
   {
      // The dialog is attached to whichever activity the application reports as current at
      // construction time.
      Activity activity = IRControlApplication.getCurrentActivity();
      final int Width = ScreenLayout.scaleValue(ScreenLayout.isLargeScreen() ? 550 : 700);
      final int Height = ScreenLayout.scaleValue(ScreenLayout.isLargeScreen() ? 500 : 650);
      
      dialog = new SetupDialog(activity, Width, Height)
      {
         @Override 
         public String resolveHelpUrl(String lang)
         {
            if("de".equals(lang))
               return "http://docs.example/handbuch/layout-editor/dynamische-attribute/";
            return "http://docs.example/manual/layout-editor/dynamic-attributes/";
         }
         
         @Override
         public void fillContent(RelativeLayout contentLayout, Object data)
         {
            // Three columns per row: a label, the input and the inline search button, with widths
            // set just below.
            FormBuilder form = new FormBuilder(contentLayout, 3);
            form.setDarkTheme();
            form.setTextSize(ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 20 : 23));
            form.setCurrentY(ScreenLayout.scaleValue(20));
            
            final int InlineHeight = ScreenLayout.scaleValue(ScreenLayout.isLargeScreen() ? 44 : 52);
            
            if(ScreenLayout.isLargeScreen())
               form.setColumnWidths(new int[] {
                     ScreenLayout.scaleValue(120), 
                     ScreenLayout.scaleValue(240), 
                     ScreenLayout.scaleValue(50)});
            else
               form.setColumnWidths(new int[] {
                     ScreenLayout.scaleValue(160), 
                     ScreenLayout.scaleValue(400), 
                     ScreenLayout.scaleValue(60)});

            form.addSimpleLabel("Subsystem");
            subsystemInput = form.addEditText(FormBuilder.InputKind.text);
            // The field is updated only from the chooser's close callback, not from typing into
            // it.
            form.addLupeInline().setOnClickListener(new ThrottledClickListener()
            {
               @Override
               public void onThrottledClick(View v)
               {
                  SubsystemSelectDialog subsystemDialog = new SubsystemSelectDialog()
                  {
                     @Override
                     public void onClosed()
                     {
                        super.onClosed();
                        
                        // This runs on any close of the subsystem dialog; getSelectedSubsystem is
                        // null if nothing was picked, and the current selection is then kept.
                        TargetDescriptor picked = getSelectedSubsystem();
                        if(picked == null)
                           return;
                        selectedTarget = picked;
                        subsystemInput.setText(selectedTarget.getId());
                        // loadProperties belongs to the enclosing anonymous SetupDialog and is
                        // reached from this nested callback.
                        loadProperties();
                     }
                  };
                  // The store is set before loadSubsystems because loading reads it.
                  subsystemDialog.setStore(getStore());
                  subsystemDialog.loadSubsystems();
               }
            });
            form.nextRow();
            
            propertyDialog = new ListPanel("Dynamic Properties")
            {
               @Override
               public void onItemSelected(Object item)
               {
                  super.onItemSelected(item);
                  getOk().setEnabled(item != null);
                  
                  // Every selection, including null, replaces selectedProperty, so after editing
                  // getSelectedProperty reports the last list choice rather than the preset.
                  selectedProperty = (DynamicProperty) item;
               }
            };
            
            propertyAdapter = new SelectableArrayAdapter<DynamicProperty>(contentLayout.getContext(), R.layout.listitem)
            {
               @Override
               public View createItemView(int position, ViewGroup parent)
               {
                  final int FontSize = ScreenLayout.isLargeScreen() ? 20 : 30;
                  
                  final DynamicProperty prop = getItem(position);
                  RelativeLayout layout = new RelativeLayout(parent.getContext());
                  layout.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, 
                        InlineHeight));
                  
                  TextView label = new TextView(layout.getContext());
                  label.setText(prop.getPath());
                  label.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(FontSize));
                  label.setTextColor(getSelectedTextColor());
                  label.setLines(1);
                  // Middle truncation keeps both the start and the end of a long path visible.
                  label.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                  
                  RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, 
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                  labelParams.setMargins(ScreenLayout.scaleValue(12), ScreenLayout.scaleValue(3), 0, 0);
                  label.setLayoutParams(labelParams);
                  layout.addView(label);
                  
                  return layout;
               }
            };
            final int DialogHeight = 
                  ScreenLayout.isLargeScreen() ? 100 : 120;
            
            propertyDialog.build(
                  contentLayout, 
                  ScreenLayout.scaleValue(0), 
                  ScreenLayout.scaleValue(DialogHeight), 
                  FrameLayout.LayoutParams.MATCH_PARENT, 
                  FrameLayout.LayoutParams.MATCH_PARENT, 
                  true);
            propertyDialog.resetListTopMargin();
            propertyDialog.hideButtons();
            propertyDialog.setDataAdapter(propertyAdapter);
            
            String title = "Add Dynamic Property";
            // Edit mode depends only on a preset property, so the title says edit even when its
            // target cannot be resolved and the list stays empty.
            if(selectedProperty != null)
            {
               applySelectedProperty();
               title = "Edit Dynamic Property";
            }
            
            setTitle(title);
         }
         
         
         @Override
         public void onOkClicked()
         {
            super.onOkClicked();
            // The outer onClosed is empty, so a subclass overrides it to act on the chosen
            // property after the base OK handling.
            DynamicPropertyDialog.this.onClosed();
         }
         
         public void loadProperties()
         {
            // Reads selectedTarget when the task runs; the only shown caller sets it just before.
            ThreadPool.execute(new NoOpTask()
            {
               @Override
               public void run()
               {
                  properties = selectedTarget.getDynamicProperties();
                  
                  // Sorted by path ignoring case, so "alpha" comes before "Beta".
                  Arrays.sort(properties, new Comparator<DynamicProperty>()
                  {
                     @Override 
                     public int compare(DynamicProperty prop1, DynamicProperty prop2)
                     {
                        return prop1.getPath().compareToIgnoreCase(prop2.getPath());
                     }
                  });

                  ThreadPool.post(new NoOpTask()
                  {
                     @Override
                     public void run()
                     {
                        // Clearing first makes picking another subsystem replace the list instead
                        // of appending to it.
                        propertyAdapter.clear();
                        propertyAdapter.addAll(properties);
                     }
                  });
               }
            }, "Dynamic Property Loader");
         }
      };
    }
   
   /**
    * Runs synchronously inside fillContent and resolves the preset property's target by its
    * source: a gateway id, a device id (a gateway-linked device resolves to its gateway), or the
    * target strings "AppStore" and "IRControl". If nothing resolves, selectedTarget keeps its
    * earlier value, null on a first build, and the list stays empty.
    */
   private void applySelectedProperty()
   {
      if(DynamicProperty.Source.Gateway == selectedProperty.getSource())
      {
         BaseGateway2 gateway = getStore().findGateway(selectedProperty.getTarget());
         if(gateway != null)
            selectedTarget = gateway;
      }
      else if(DynamicProperty.Source.Device == selectedProperty.getSource())
      {
         Device2 device = getStore().getControlById(selectedProperty.getTarget());
         if(device != null)
         {
            if(device.isGatewayLinked())
               selectedTarget = getStore().findGateway(device.getGateway());
            else
               selectedTarget = device;
         }
      }
      else if("AppStore".equals(selectedProperty.getTarget()))
      {
         selectedTarget = new AppStoreHandler();
      }
      else if("IRControl".equals(selectedProperty.getTarget()))
      {
         selectedTarget = IRControlApplication.getInstance();
      }
      
      if(selectedTarget != null)
      {
         final DynamicProperty prop = selectedProperty;
         // The field shows the property's stored target, which for a gateway-linked device is the
         // device id while the list shows the gateway's properties.
         subsystemInput.setText(prop.getTarget());
         
         DynamicProperty[] props = selectedTarget.getDynamicProperties();
         // Unlike loadProperties this sort is case-sensitive, so "Beta" comes before "alpha"
         // because uppercase letters compare lower.
         Arrays.sort(props, new Comparator<DynamicProperty>()
         {
            @Override 
            public int compare(final DynamicProperty p1, final DynamicProperty p2)
            {
               return p1.getPath().compareTo(p2.getPath());
            }
         });
         // The adapter was just created in fillContent, so it starts empty and needs no clear.
         propertyAdapter.addAll(props);
         
         // Selection happens after the items are added so the panel can find the preset among
         // them.
         propertyDialog.selectItem(prop);
      }
   }

   public void show()
   {
      dialog.show();
   }
   
   public Repository getStore()
   {
      // The subsystem chooser is given this same store, so both dialogs read one repository.
      return store == null ? SetupDataManager.getInstance() : store;
   }
   
   public void setSelectedProperty(DynamicProperty value)
   {
      selectedProperty = value;
   }
   
   public void setStore(Repository value)
   {
      store = value;
   }
   
   public DynamicProperty getSelectedProperty()
   {
      return selectedProperty;
   }
   
   /**
    * Called after OK; empty unless a subclass overrides it.
    */
   public void onClosed()
   {
   }
}
