/*
 * Shows and edits one action in a setup dialog, with a status box of icon-and-text rows above or
 * beside the action editor's form. setAction must come first: it takes the editor's model and
 * resolves its target device and that device's gateway. fillContent then builds the rows, an
 * optional pencil button for picking another target, and a three-column form that the editor
 * attaches to and validates. Picking a device through the pencil calls bindTargetDevice, which
 * rewrites the first two rows in place and moves the form. Dismissing the dialog commits the
 * editor.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.ActionEditor;
import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.action.ColorAction;
import ch.cec.ircontrol.action.CommandAction;
import ch.cec.ircontrol.action.CommandNameEditor;
import ch.cec.ircontrol.action.DeviceCommand;
import ch.cec.ircontrol.action.DeviceSelection;
import ch.cec.ircontrol.action.GenericDeviceAction;
import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.action.MacroAction;
import ch.cec.ircontrol.action.MyStromAction2;
import ch.cec.ircontrol.action.PageAction;
import ch.cec.ircontrol.action.PageActionEditor;
import ch.cec.ircontrol.action.RadioControlAction;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.browse.Repository;
import ch.cec.ircontrol.chromecast.ChromecastAction;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.editor.Validator;
import ch.cec.ircontrol.fritzbox.CommandRequest;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.gateway.BluesoundDevice;
import ch.cec.ircontrol.hue.HueLightAction;
import ch.cec.ircontrol.openhab.OpenhabAction;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.SetupDialog;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.NamedColors;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.shift.ShiftImageButton;

import java.util.ArrayList;

/**
 * This Dialog allows to edit and define a common Action
 *
 */
public abstract class ActionSetupDialog  extends SetupDialog {
	/**
	 * Editor of the action; it supplies the model, fills the form and validates it. It is also
	 * cast to DeviceSelection by the pencil button's click handler.
	 */
	private ActionEditor action;
	private Repository deviceStore;
	/**
	 * Gateway of the target device, looked up through the target's gateway id. It stays null when
	 * the target or its gateway is not found.
	 */
	private BaseGateway2 device;
	/**
	 * Device addressed by a DeviceCommand model, looked up by the id stored in the model.
	 */
	private Device2 targetDevice;
	private Action actionModel;
	/**
	 * Status rows in the order they were added; bindTargetDevice reads indexes 0 and 1 from this
	 * list.
	 */
	private ArrayList<Row> rows = new ArrayList<Row>();
   /**
    * Holds the editor's form; it is kept so bindTargetDevice can shift it after the rows change.
    */
   private RelativeLayout contentLayout;  
   /**
    * Counts only the rows added with non-empty text, so a blank placeholder row does not push the
    * form down.
    */
   private int filledRowCount = 0;

   public ActionSetupDialog(Activity parent)
   {
      // Sizes are picked before scaling. Width is 550 on a large screen, 700 in portrait and 1160
      // in landscape. Height is 930 in phone portrait and 720 otherwise.
      super(parent, 
            ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 550 : (ScreenLayout.isLargeScreen() || ScreenLayout.isPortrait() ? 700 : 1160)),
            ScreenLayout.applyScale(!ScreenLayout.isLargeScreen() && ScreenLayout.isPortrait() ? 930 : 720));      
   }
	
   /**
    * Appends one icon-and-caption row below the earlier ones, using the current row count as its
    * index.
    */
   private void addRow(RelativeLayout container, int iconId, String text)
   {
      final int iconSize; 
      final int leftPos;
      final int rowHeight;
      final int textSize;
      
      // Three size sets are used: large screen (45 px rows), portrait (68 px) and landscape (80 px
      // rows with a 400 px wide caption column).
      if (ScreenLayout.isLargeScreen())
      {
         iconSize = 45;
         leftPos = 80;
         rowHeight = 45;
         textSize = 24;
      } else if (ScreenLayout.isLargeScreen() || ScreenLayout.isPortrait())
      {
         iconSize = 68;
         leftPos = 120;
         rowHeight = 68;
         textSize = 34;
      } else
      {
         iconSize = 80;
         leftPos = 120;
         rowHeight = 80;
         textSize = 34;
      }
      
      // Index of the new row, read before the add at the end so the first row gets index 0.
      int rowno = rows.size();

      ImageView icon = new ImageView(container.getContext());
      RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
            ScreenLayout.applyScale(iconSize), ScreenLayout.applyScale(iconSize));
      icon.setImageResource(iconId);
      // Top of the icon is 20 plus (rowHeight plus a gap) times the index; the gap is 10 in
      // portrait or large-screen layouts and 60 in landscape. For a portrait phone row 1 that is
      // 20 + 78 = 98 before scaling.
      layoutParams.setMargins(ScreenLayout.applyScale(!ScreenLayout.isLargeScreen() ? 20 : 13),
            ScreenLayout.applyScale(20 + (rowHeight + (ScreenLayout.isLargeScreen() || ScreenLayout.isPortrait() ? 10 : 60))*rowno),
            0, 0);
      icon.setLayoutParams(layoutParams);
      container.addView(icon);
      
      TextView title = new TextView(container.getContext());
      title.setText(text);
      title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
            ScreenLayout.textSize(textSize));
      title.setTextColor(NamedColors.defaultColor);
      title.setMaxLines(1);

      layoutParams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      // In portrait the caption sits to the right of the icon at leftPos, with top
      // (rowHeight+15)*index plus 28, e.g. 83+28 = 111 for row 1 on a phone.
      if (ScreenLayout.isLargeScreen() || ScreenLayout.isPortrait())
      {
         layoutParams.setMargins(ScreenLayout.applyScale(leftPos), ScreenLayout.applyScale((rowHeight+15)*rowno + (!ScreenLayout.isLargeScreen() ? 28 : 20)), 0, 0);
      } else
      {
         // In landscape the caption goes under its icon at the same left edge 20. Its top is
         // (80+60)*index + 100, i.e. 80 below the icon's top, inside a 400 px column.
         layoutParams.width = ScreenLayout.applyScale(400);
         layoutParams.setMargins(ScreenLayout.applyScale(20),
                ScreenLayout.applyScale((rowHeight+60)*rowno + 100), 0, 0);
      }
      title.setLayoutParams(layoutParams);
      container.addView(title);
      
      rows.add(new Row(title, icon));
      // Empty text marks a placeholder row; it takes a slot but does not count toward the form
      // offset.
      if (!StringUtils.isEmpty(text))
         filledRowCount++;
   }
   
   /**
    * Builds the dialog body. It relies on setAction having set actionModel and action, since the
    * title and every branch read them.
    */
   @Override
   public void fillContent(final RelativeLayout container, Object arg) {
      final int rowHeight;
      
      setTitle("Edit " + actionModel.getDisplayName());

      // Only the row height is needed here to place the form; it must match the heights used by
      // addRow for the same screen type.
      if (ScreenLayout.isLargeScreen())
      {
         rowHeight = 45;
      } else if (ScreenLayout.isLargeScreen() || ScreenLayout.isPortrait())
      {
         rowHeight = 68;
      } else
      {
         rowHeight = 68;
      }
      
      // First row names the gateway, with its id used when the name is empty.
      if (device != null) {
         addRow(container, device.getIconResource(),
               StringUtils.isEmpty(device.getName()) ? device.getId() : device.getName());
      }
      
      // Only one of these rows is added. A target device not linked to a gateway gets its own row.
      // A DeviceCommand without such a target shows a warning only when the gateway is missing or
      // not secured. Page, command-name and macro editors add a row describing what they point at.
      if (targetDevice != null && !targetDevice.isGatewayLinked())
      {
         addRow(container, R.drawable.target_device, targetDevice.getName());
      } else if (actionModel instanceof DeviceCommand)
      {
         if (device == null || !device.isSecured())
         {
            addRow(container, R.drawable.warning, "Missing or invalid Target");
         }
      } else if (action instanceof PageActionEditor) {
         if (((PageActionEditor)action).getPage() != null)
         {
            addRow(container, R.drawable.layout, "Page");
         } else
         {
            addRow(container, R.drawable.warning, "Missing or invalid Page");
         }
      } else if (action instanceof CommandNameEditor)
      {
         addRow(container, R.drawable.system_run, "Command");
      } else if (actionModel instanceof MacroAction && !StringUtils.isEmpty(((MacroAction)actionModel).getMacroId()))
      {
         addRow(container, R.drawable.rec_on, "Macro");
      }
      
      // Adds up to two more rows, one for the streamer system and one for a device inside it, each
      // falling back to its id for an empty name.
      if (actionModel instanceof BluesoundAction)
      {
         // For a Bluesound action, getSystem holds the id of the streamer gateway. The "device"
         // attribute adds a second row only when it resolves to a known BluesoundDevice.
         String streamerId = ((BluesoundAction)actionModel).getSystem();
         BluesoundSystem bluesound = getDeviceStore().getGateway(streamerId, BluesoundSystem.class);
         if (bluesound != null)
         {
            addRow(container, bluesound.getIconResource(), !StringUtils.isEmpty(bluesound.getName())? bluesound.getName() : bluesound.getId());
            String deviceId = ((BluesoundAction)actionModel).getAttribute("device");
            if (!StringUtils.isEmpty(deviceId)) {
               BluesoundDevice bluesoundDevice = getDeviceStore().getGateway(deviceId, BluesoundDevice.class);
               if (bluesoundDevice != null) {
                  addRow(container, bluesoundDevice.getIconResource(), !StringUtils.isEmpty(bluesoundDevice.getName())? bluesoundDevice.getName() : bluesoundDevice.getId());
               }
            }
         }
         
      }
      

      final int editSize;
      
      // Page, macro and command actions get no pencil button; all other actions get one, even if
      // it ends up hidden below.
      if (actionModel instanceof PageAction || actionModel instanceof MacroAction || actionModel instanceof CommandAction)
      {
         editSize = 0;
      }
      else
      {

         if (ScreenLayout.isLargeScreen())
         {
            editSize = 50;
         }
         else if (ScreenLayout.isLargeScreen() || ScreenLayout.isPortrait())
         {
            editSize = 70;
         }
         else
         {
            editSize = 70;
         }

         ShiftImageButton editButton = new ShiftImageButton(container
               .getContext());
         RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
               ScreenLayout.applyScale(editSize),
               ScreenLayout.applyScale(editSize));
         editButton.setImageResource(R.drawable.pencil);
         // In portrait or on a large screen the button is pinned to the right edge, 10 from the
         // top and the right. In landscape it sits at left 350, top 20, next to the first row in
         // the 400 px column.
         if (ScreenLayout.isLargeScreen() || ScreenLayout.isPortrait())
         {

            int marginLeft = ScreenLayout.applyScale(0), marginTop = ScreenLayout
                  .applyScale((!ScreenLayout.isLargeScreen() ? 10 : 10)), marginRight = ScreenLayout
                  .applyScale((!ScreenLayout.isLargeScreen() ? 10 : 10));
            int marginBottom = 0;
            marginRight = ScreenLayout.applyScale(10);
            marginBottom = ScreenLayout.applyScale(0);
            marginTop = ScreenLayout.applyScale(10);
            layoutParams.setMargins(marginLeft, marginTop, marginRight, marginBottom);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
         } else
         {
            layoutParams.setMargins(ScreenLayout.applyScale(350),
                  ScreenLayout.applyScale(20), 0, 0);
         }
         editButton.setLayoutParams(layoutParams);
         container.addView(editButton);
         // The throttled listener opens a device picker limited to the device types the editor
         // accepts.
         editButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
               // These casts run only when the button is visible, which the visibility check below
               // ties to the editor being a DeviceSelection.
               Class[] acceptedClasses = ((DeviceSelection) action)
                     .getDeviceTypes();
               Activity currentActivity = IRControlApplication
                     .getCurrentActivity();
               DeviceSelectDialog dlg = new DeviceSelectDialog(
                     currentActivity,
                     ScreenLayout.applyScale(400),
                     ScreenLayout.applyScale(135)) {
                  @Override
                  public void onDismiss() {
                     super.onDismiss();
                     Device2 selected = getSelectedDevice();
                     if (selected.getCommand(((DeviceCommand)actionModel).getCommand()) == null)
                     {
                        // selected device does not have the command
                        ((DeviceSelection) action).setCommandText("");
                     }
                     ((DeviceSelection) action).setDevice(selected);
                     
                     // bind the new device to the gateway and update the display
                     bindTargetDevice(selected);
                  }
               };
               dlg.setDeviceStore(getDeviceStore());
               dlg.show();
               // Devices are loaded after show(), with the accepted classes and the flag value 16.
               dlg.loadDevicesWithFlags(acceptedClasses, 16);
            }
         });
         // INVISIBLE rather than GONE keeps the button's space in the layout while blocking
         // clicks.
         if (!(action instanceof DeviceSelection)) {
            editButton.setVisibility(View.INVISIBLE);
         }
      }
      
      // With exactly one filled row a blank second row is added, so bindTargetDevice can always
      // write index 1 for the target.
      if (filledRowCount == 1)
      {
         addRow(container,  0, "");
      }

      // The form container spans the dialog.
      contentLayout = new RelativeLayout(container.getContext());
      RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
      if (ScreenLayout.isLargeScreen() || ScreenLayout.isPortrait())
      {
         // In portrait it starts below the filled rows at filledRowCount*(rowHeight+30). Two rows
         // on a phone give 2*98 = 196 before scaling.
         rlp.setMargins(0, ScreenLayout.applyScale(filledRowCount * (rowHeight + 30)), 0, 0);
         contentLayout.setBackgroundColor(Color.BLACK);
      } else
      {
         // In landscape it starts at left 420, just right of the 400 px status column, so no row
         // offset is needed.
         rlp.setMargins(ScreenLayout.applyScale(420),
               ScreenLayout.applyScale(20), 0, 0);
      }
      contentLayout.setLayoutParams(rlp);
      container.addView(contentLayout);
      
      // A 2 px white rule at the top of the form separates it from the status rows in the stacked
      // layouts.
      if (ScreenLayout.isLargeScreen() || ScreenLayout.isPortrait())
      {
         RelativeLayout hr = new RelativeLayout(contentLayout.getContext());
         hr.setBackgroundColor(Color.WHITE);
         rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
               ScreenLayout.applyScale(2));
         hr.setLayoutParams(rlp);
         contentLayout.addView(hr);
      }
      
      // Three columns whose widths are set per screen type; the large-screen widths total 520 and
      // the others 635 before scaling.
      final FormBuilder form = new FormBuilder(contentLayout, 3);
      form.setDarkTheme();
      if (ScreenLayout.isLargeScreen()) {
         form.setColumnWidths(new int[] { ScreenLayout.applyScale(165),
               ScreenLayout.applyScale(270), ScreenLayout.applyScale(85) });
         form.setMarginLeft(ScreenLayout.applyScale(20));
         form.setCurrentY(ScreenLayout.applyScale(10));
      } else
      {
         form.setColumnWidths(new int[] { ScreenLayout.applyScale(220),
               ScreenLayout.applyScale(330), ScreenLayout.applyScale(85) });
         form.setMarginLeft(ScreenLayout.applyScale(23));
         form.setCurrentY(ScreenLayout.applyScale((ScreenLayout.isLargeScreen() || ScreenLayout.isPortrait() ? 30 : 0)));
      }
      form.setTextSize(ScreenLayout.textSize((!ScreenLayout.isLargeScreen() ? 30 : 20)));

      // The editor is attached and reset before it becomes the validator. The listener then
      // enables OK only while the form is valid, and refresh draws the first state.
      action.attach(form);
      action.reset();
      form.setValidator(action);
      form.setStateListener(new FormBuilder.StateChangeListener() {
         @Override
         public void onStateChanged(Validator form, boolean valid) {
            getOk().setEnabled(valid);
         }
      });
      form.refresh();
   }
   
	/**
	 * Falls back to the SetupDataManager singleton when no store was set, so lookups never run
	 * against a null store.
	 */
	public Repository getDeviceStore()
	{
		return deviceStore == null ? SetupDataManager.getInstance() : deviceStore;
	}
	
	/**
	 * The editor commits its values after the base class handles the dismissal.
	 */
	@Override
	public void onDismiss() {
		super.onDismiss();
		
		action.commit();
	}

	/**
	 * Must be called before the dialog is filled. setDeviceStore should come first, because the
	 * editor receives the raw store field, which may still be null. The lookups below go through
	 * getDeviceStore and so use its fallback.
	 */
	public void setAction(ActionEditor action) {
		this.action = action;
		this.action.setDeviceStore(deviceStore);
		actionModel = action.getModel();
		// Only DeviceCommand models resolve a target. The gateway is then found through the
		// target's own gateway id.
		if (actionModel instanceof DeviceCommand)
		{
		   String targetId = ((DeviceCommand)actionModel).getDevice();
		   String command = ((DeviceCommand)actionModel).getCommand();
		   
         targetDevice = getDeviceStore().getControlById(targetId);
         if (targetDevice != null) {
            device = getDeviceStore().findGateway(targetDevice.getGateway());
         }
		}
	}

	/**
	 * Replaces the repository used for lookups; without a call, the setup data singleton is used.
	 */
	public void setDeviceStore(Repository store) {
		deviceStore = store;
	}

	/**
	 * Rewrites an existing row in place; rowNo must be below the number of rows added so far.
	 */
	private void setRowContent(String text, int icon, int rowNo)
	{
		Row row = rows.get(rowNo);
		row.update(text, icon);
	}
	
   /** update the action dialog after binding the target device.
    * The gateway is updated if it changes together with the target device.
    * This can happen by clicking the pen icon */
   private void bindTargetDevice(Device2 newTarget)
   {
      final int rowHeight;
      
      if (ScreenLayout.isLargeScreen())
      {
         rowHeight = 45;
      } else if (ScreenLayout.isLargeScreen() || ScreenLayout.isPortrait())
      {
         rowHeight = 68;
      } else
      {
         rowHeight = 68;
      }

      // The gateway is looked up again from the new target, because picking another device can
      // change the gateway too.
      targetDevice = newTarget;
      
      device = null;
      String gateway = newTarget.getGateway();
      if (!StringUtils.isEmpty(gateway)) {
         device = getDeviceStore().findGateway(gateway);
      }

      // rowno counts the rows written and sets the form's new offset. A missing gateway writes a
      // warning at row 0 and leaves row 1 as it was, with offset 0. A secured or persistent
      // gateway blanks row 1, giving offset 98 on a portrait phone. Otherwise both rows are
      // filled, giving 196.
      int rowno = 0;
      if (device == null) {
         setRowContent("Missing or invalid Device", R.drawable.warning, rowno);
      } else
      {
         setRowContent(StringUtils.isEmpty(device.getName()) ? device.getId() : device.getName(),
                       device.getIconResource(), rowno++);
      
         if (device.isSecured() || device.isPersistent())
         {
            // hide the target row
            setRowContent("", 0, rowno);
         } else
         {
            setRowContent(newTarget.getName(), R.drawable.target_device, rowno++);
         }
      }
      // move content back
      RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
      // Only the stacked layouts move the form; in landscape it sits beside the rows at a fixed
      // place.
      if (ScreenLayout.isLargeScreen() || ScreenLayout.isPortrait())
      {
         layoutParams.setMargins(0, ScreenLayout.applyScale((rowHeight + 30) * rowno), 0, 0);
         contentLayout.setLayoutParams(layoutParams);
      }
   }
   

	/**
	 * Picks the help page by language, German or any other, and by the first action type in the
	 * list that the model is an instance of. The order decides for a model matching several types,
	 * and a model matching none gets the general actions page.
	 */
	@Override
	public String resolveHelpUrl(String language) {
		if("de".equals(language))
		{
			if (actionModel instanceof BluesoundAction) {
				return "http://help.example/handbuch/layout-editor/aktionen/bluesound-aktion";
			} if (actionModel instanceof ChromecastAction) {
				return "http://help.example/handbuch/layout-editor/aktionen/chromecast-aktion";
			} if (actionModel instanceof CommandRequest) {
				return "http://help.example/handbuch/layout-editor/aktionen/fritzaktion";
			} if (actionModel instanceof OpenhabAction) {
				return "http://help.example/handbuch/layout-editor/aktionen/openhab-aktion";
			} if (actionModel instanceof GenericDeviceAction) {
				return "http://help.example/handbuch/layout-editor/aktionen/generische-aktion";
			} if (actionModel instanceof IrAction) {
				return "http://help.example/handbuch/layout-editor/aktionen/infrarot-aktion";
			} if (actionModel instanceof CommandAction) {
				return "http://help.example/handbuch/layout-editor/aktionen/kommand-aktion";
			} if (actionModel instanceof ColorAction) {
				return "http://help.example/handbuch/layout-editor/aktionen/farb-aktion";
			} if (actionModel instanceof RadioControlAction) {
				return "http://help.example/handbuch/layout-editor/aktionen/funktisnal-aktion";
			} if (actionModel instanceof HueLightAction) {
				return "http://help.example/handbuch/layout-editor/aktionen/hue-aktion";
			} if (actionModel instanceof MyStromAction2) {
				return "http://help.example/handbuch/layout-editor/aktionen/mystrom-aktion";
			} if (actionModel instanceof PageAction) {
				return "http://help.example/handbuch/layout-editor/aktionen/page-aktion";
			} else
			{
				return "http://help.example/handbuch/layout-editor/aktionen/";
			}
		} else
		{
			if (actionModel instanceof BluesoundAction) {
				return "http://help.example/manual/layout-editor/actions/bluesound-action";
			} if (actionModel instanceof ChromecastAction) {
				return "http://help.example/manual/layout-editor/actions/chromecast-action";
			} if (actionModel instanceof CommandRequest) {
				return "http://help.example/manual/layout-editor/actions/fritzaction";
			} if (actionModel instanceof OpenhabAction) {
				return "http://help.example/manual/layout-editor/actions/openhab-action";
			} if (actionModel instanceof GenericDeviceAction) {
				return "http://help.example/manual/layout-editor/actions/generic-action";
			} if (actionModel instanceof IrAction) {
				return "http://help.example/manual/layout-editor/actions/infrared-aktion";
			} if (actionModel instanceof CommandAction) {
				return "http://help.example/manual/layout-editor/actions/kommand-action";
			} if (actionModel instanceof ColorAction) {
				return "http://help.example/manual/layout-editor/actions/color-action";
			} if (actionModel instanceof RadioControlAction) {
				return "http://help.example/manual/layout-editor/actions/radio-control-action";
			} if (actionModel instanceof HueLightAction) {
				return "http://help.example/manual/layout-editor/actions/hue-action";
			} if (actionModel instanceof MyStromAction2) {
				return "http://help.example/manual/layout-editor/actions/mystrom-action";
			} if (actionModel instanceof PageAction) {
				return "http://help.example/manual/layout-editor/actions/page-action";
			} else
			{
				return "http://help.example/manual/layout-editor/actions/";
			}
		}
	}
	
	
	/** entry of the actions status box */
	private class Row
	{
		/**
		 * Caption and icon of one status row, as added by addRow.
		 */
		private TextView title;
		private ImageView icon;
		
		public Row(TextView title, ImageView icon)
		{
			this.title = title;
			this.icon = icon;
		}
		
		/**
		 * Replaces text and image; callers pass icon 0 together with empty text to blank a row.
		 */
		public void update(String content, int icon)
		{
			title.setText(content);
			this.icon.setImageResource(icon);
		}
	}
}
