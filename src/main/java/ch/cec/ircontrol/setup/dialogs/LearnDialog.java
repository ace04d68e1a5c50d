/*
 * A setup dialog that shows the editor form for a new or existing command, prepares the device's
 * gateway according to the command model type, and controls a send-test button. The ready field is
 * shared state: background init tasks set it, and SendEnabler and LearnThreadTask read it.
 * refreshState posts a SendEnabler to this view, so background tasks can request a button update
 * that runs on the view's thread. If a learn was requested, fillContent ends by starting
 * LearnThreadTask, and EnabledChangeListener closes the dialog once the form becomes complete.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.command.CommandEditor;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.HarmonyCommand;
import ch.cec.ircontrol.command.HttpCommand;
import ch.cec.ircontrol.command.SonyItem;
import ch.cec.ircontrol.command.TcpStep;
import ch.cec.ircontrol.broadlink.SendIrPacket;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.SonyTarget;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.IconButton;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.harmony.HarmonyGateway;
import ch.cec.ircontrol.setup.EditMode;
import ch.cec.ircontrol.setup.SetupDialog;
import ch.cec.ircontrol.setup.activity.ButtonBuilderAware;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.shift.ShiftButton;

class LearnDialog extends SetupDialog {
   IconButton sendButton;
   /**
    * True once the gateway for the current model can send; it is never reset to false here.
    */
   boolean ready;
   final LearnHelper helper;
   final Command command;
   final Device2 device;
   final BaseGateway2 baseGateway;
   /**
    * Sony connection; fillContent or SonyInitTask sets it and connects it once, and
    * SendTestCommandTask sends to it in place of device.
    */
   SonyTarget gateway;

   LearnDialog(LearnHelper helper, Activity parent, int width, int height, Command command,
         Device2 device, BaseGateway2 baseGateway) {
      super(parent, width, height);
      this.helper = helper;
      this.command = command;
      this.device = device;
      this.baseGateway = baseGateway;
      // The send button is created in the constructor, so it already exists when fillContent
      // enables or hides it.
      addSendButton(this);
   }

   private RelativeLayout buttonBar;
   private int buttonBarX;

   /**
    * A row at the top of the content for the buttons a ButtonBuilderAware editor adds.
    */
   void addButtonBar() {
      buttonBar = new RelativeLayout(getContext());
      buttonBar.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
            ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 70 : 100)));
      getContentLayout().addView(buttonBar);
      // Running x position for addButton; it starts 13 scaled units from the left.
      buttonBarX = ScreenLayout.applyScale(13);
   }

   /**
    * Adds a button with the icon to the button bar, left to right.
    */
   Button addButton(String text, int iconId, int width) {
      // addButtonBar must have run first, since buttonBar is only created there.
      ShiftButton button = new ShiftButton(getContext());
      button.setText(text);
      button.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, LayoutParams.MATCH_PARENT);
      params.leftMargin = buttonBarX;
      button.setLayoutParams(params);
      buttonBar.addView(button);
      // Each button advances the next position by its width plus 6 scaled units: width 200 with a
      // start of 13 puts the next one at 219 before scaling the gap.
      buttonBarX += width + ScreenLayout.applyScale(6);
      return button;
   }

   /**
    * Called when the dialog state has changed and the invoker should refresh the state of e.g. ui elements.
    */
   final void refreshState() {
      this.post((new SendEnabler(this)));
   }

   /**
    * Sends a Test Command to the device specified in the model
    */
   final void sendTestCommand() {
      ThreadPool.execute(new SendTestCommandTask(this),"Send Test IR Command");
	}

   public void addSendButton(RelativeLayout parent) {
      sendButton = new IconButton(parent.getContext());
      sendButton.setBackgroundResource(R.drawable.send);
      sendButton.setEnabled(false);
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(40),
            ScreenLayout.applyScale(40));
      params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      // Fixed right margin of 203 scaled units on a 40-unit square button.
      params.setMargins(0, ScreenLayout.applyScale(3), ScreenLayout.applyScale(153 + 50),0);
      sendButton.setLayoutParams(params);
      parent.addView(sendButton);
      sendButton.setOnClickListener(new SendClickListener(this));
   }

   /**
    * Builds the editor form for the command and prepares the gateway.
    * 
    * @param parent
    */
   @Override
   public void fillContent(RelativeLayout parent, Object content) {
      boolean addLabel = false;
      ButtonBuilderAware buttonBuilderAware = null;
      if(command != null) {
         // An existing command is edited in place; with no command, the device creates a new one
         // in create mode.
         helper.editor = (CommandEditor) command.getEditItem();
         (helper.editor).setEditState(EditMode.edit);
      }else {
         helper.editor = (CommandEditor) device.createCommand().getEditItem();
         (helper.editor).setEditState(EditMode.create);
      }
      (helper.editor).setRepository(helper.getRemote());
      // Editors that add their own buttons get a button bar, and the form starts lower to clear
      // it: 80 on large screens and 110 otherwise, instead of 13.
      if (helper.editor instanceof ButtonBuilderAware) {
         addLabel = true;
         addButtonBar();
         buttonBuilderAware = (ButtonBuilderAware) helper.editor;
         buttonBuilderAware.setButtonBuilder(helper);
      }
      int textSize = 20;
      if(!ScreenLayout.isLargeScreen())textSize = 30;
         FormBuilder builder = new FormBuilder(parent, 3);
      builder.setTextSize(ScreenLayout.textSize(textSize));
      builder.setDarkTheme();
      builder.setCurrentY(ScreenLayout.applyScale((addLabel ? (ScreenLayout.isLargeScreen() ? 80 : 110): 13)));
      if(ScreenLayout.isLargeScreen())
    	  builder.setColumnWidths(new int[]{ScreenLayout.applyScale(133),ScreenLayout.applyScale(365),ScreenLayout.applyScale(40)});
      else
    	  builder.setColumnWidths(new int[]{ScreenLayout.applyScale(220),ScreenLayout.applyScale(460),ScreenLayout.applyScale(40)});
      helper.editor.attach(builder);
      // In edit mode the editor reloads its values, and send is enabled as soon as they are valid.
      if(helper.editor.getEditState() == EditMode.edit){
         (helper.editor).reset();
         sendButton.setEnabled((helper.editor).isValid());
      }
      
      builder.setValidator(helper.editor);
      builder.setStateListener(new EnabledChangeListener(this));
      // check readyness of gateway
      if (helper.editor.getModel() instanceof SonyItem) {
         String sonyKey = ((SonyItem) helper.editor.getModel()).getSonyKey();
         // With no key, the Sony gateway is started and connected in the background. With a key,
         // the device is connected once, synchronously, and is ready at once.
         if (sonyKey == null) {
            ThreadPool.execute(new SonyInitTask(this),"Initialize Sony Gateway");
         } else {
            if (gateway == null) {
               // connect to the sony device once
               gateway = (SonyTarget) device;
               gateway.connectTo(gateway.getDeviceName());
            }
            ready = true;
         }
      } else if (helper.editor.getModel() instanceof HarmonyCommand) {
         HarmonyCommand model = (HarmonyCommand) helper.editor.getModel();
         // A label already present means ready. Otherwise the init task runs only for a
         // HarmonyGateway; with any other gateway, ready stays false and send stays disabled.
         if (model.getLabel() != null) {
            ready = true;
         } else {
            if (baseGateway instanceof HarmonyGateway) {
               ThreadPool.execute(new HarmonyInitTask(this,model),"Initialize Harmony Gateway");
            }
         }
      } else if(helper.editor.getModel() instanceof SendIrPacket){
    	  // refreshState runs before the init task starts, so the send state is set while ready is
    	  // still false.
    	  refreshState();
    	  ThreadPool.execute(new BroadlinkInitTask(this),"Initialize Broadlink Gateway");
    	  
      } else if(helper.editor.getModel() instanceof HttpCommand || helper.editor.getModel() instanceof TcpStep){
          // HTTP and TCP commands have no test send; ready stays false and the button is hidden.
          sendButton.setVisibility(View.INVISIBLE);
       } else {
         ready = true;
      }
      // refresh content
      builder.refresh();
      // start learning process
      if (helper.learnRequested) {
         // Learning waits on the ready flag inside LearnThreadTask, so it can start before the
         // init tasks finish.
         ThreadPool.execute(new LearnThreadTask(this), "Start Learn Process");
      }
   }

   /**
    * Returns if the dialog can learn a new learn value.
    * @return
    */
   public boolean canLearn() {
      return helper.isEnabled();
   }

   /**
    * Called just before the dialog is displayed
    */
   @Override
   public void onShown() {
      super.onShown();
      // Any learning left running in the editor is stopped before the dialog shows.
      helper.editor.stopLearning();
   }

   /**
    * Called when the dialog is hidden
    */
   @Override
   public void onDismiss() {
      super.onDismiss();
      // The editor is told first, then the helper's cancel hook runs.
      helper.editor.onHide();
      helper.onCancel();
   }
}
