package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.widget.Button;

import ch.cec.ircontrol.browse.Repository;
import ch.cec.ircontrol.command.CommandEditor;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.SetupDialog;
import ch.cec.ircontrol.setup.activity.ButtonBuilder;
import ch.cec.ircontrol.widget.ScreenLayout;

/**
 * Helper class holding the state of the learn dialog
 */
public class LearnHelper implements ButtonBuilder {

   private LearnDialog dialog;
   CommandEditor editor;
   Thread learnThread;
   private Repository remote;
   boolean learnRequested = false;
   boolean learnActive = false;
   
   /**
    * The screen-size check result is unused. The width is always 230.
    */
   @Override
   public Button addButton(String text, int align) {
      ScreenLayout.isLargeScreen();
      return addButton(text, align, 230);
   }

   @Override
   public Button addButton(String text, int align, int width) {
      return dialog.addButton(text, align, width);
   }

   /**
    * Shows the learn dialog for the given command on the given parent view. If no command is specified a new command is
    * created.
    *
    * @param parent
    * @param device
    * @param command
    */
   public void showLearnDialog(Activity parent, BaseGateway2 gateway, Device2 device, Command command) {
      LearnDialog dialog;
      int height = ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 520 : 720);
      int width = ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 580 : 740);
      dialog = new LearnDialog(this, parent, width, height, command, device, gateway);
      this.dialog = dialog;
      this.dialog.show(command);
   }
   
   public void setTitle(String title){
      if(this.dialog != null)dialog.setTitle(title);
   }
   
   public boolean isEnabled(){
      return true;
   }
   
   /**
    * Without an explicit remote, the shared SetupDataManager instance is the repository.
    */
   public Repository getRemote(){
      if(this.remote == null)
         return SetupDataManager.getInstance();
      else return this.remote;
   }
   
   public void onCancel(){
	   
   }

   /**
    * Only sets a flag. The learn task starts when content is set up, and the dialog closes once
    * the form is complete.
    */
   public void startLearning() {
      this.learnRequested = true;
      
   }
}
