/*
 * Shows a dialog in which the user picks one command of a device from a list sorted by key.
 * Callers set the device, and optionally a gateway and a repository, before the dialog is filled.
 * setDevice looks the gateway up from the repository when none was set. fillContent then draws the
 * gateway's icon and name, adds a device row when the device is not gateway-linked, and places the
 * command list below them. loadCommands fills an adapter that exists from construction, so
 * commands can be loaded before the list is built; getSelectedCommand reads the choice once
 * fillContent has run.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.browse.Repository;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.setup.ListPanel;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.SetupDialog;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.NamedColors;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.widget.ScreenLayout;

import java.util.Arrays;
import java.util.Comparator;

public abstract class CommandSelectDialog extends SetupDialog {

  /**
   * Created in fillContent and null until then, so getSelectedCommand must not be called before
   * fillContent.
   */
  private ListPanel listView;
  /**
   * Built once in the constructor and attached to the list that fillContent builds; each row shows
   * only the command's key.
   */
  private SelectableArrayAdapter<Command> adapter;
  /**
   * Gateway whose icon and name head the dialog; fillContent dereferences it, so it must be set by
   * setGateway or resolved by setDevice first.
   */
  private BaseGateway2 gateway;
  private Device2 device;
  /**
   * Optional injected repository; when null, getDeviceStore falls back to the SetupDataManager
   * singleton.
   */
  private Repository deviceStore;

  public CommandSelectDialog(Activity activity) {
    // Dialog size in unscaled units is 550 by 600 on large screens and 620 by 720 otherwise,
    // converted by ScreenLayout.scaleValue.
    super(activity, ScreenLayout.scaleValue(ScreenLayout.isLargeScreen() ? 550 : 620),
                    ScreenLayout.scaleValue(ScreenLayout.isLargeScreen() ? 600 : 720));
    adapter = new SelectableArrayAdapter<Command>(activity, R.layout.listitem) {

      @Override public View createItemView(int position, ViewGroup parent) {
        final Command item = getItem(position);
        RelativeLayout view = new RelativeLayout(parent.getContext());
        // Each row spans the full list width and is 45 scaled units high on large screens, 60
        // otherwise.
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, ScreenLayout.scaleValue(ScreenLayout.isLargeScreen() ? 45 : 60)));
        TextView text = new TextView(view.getContext());
        text.setText(item.getKey());
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 20 : 30));
        text.setTextColor(NamedColors.defaultColor);
        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textParams.setMargins(ScreenLayout.scaleValue(ScreenLayout.isLargeScreen() ? 10 : 14), ScreenLayout.scaleValue(6), 0, 0);
        text.setLayoutParams(textParams);

        view.addView(text);
        return view;
      }
    };
  }
  
  @Override public void fillContent(RelativeLayout contentRoot, Object data) {
    setTitle("Select IR Command");
    int gwIconSize;
    int offset;
    int height;
    BaseGateway2 pointer = gateway;
    // Small screens get larger sizes: icon 68, text left offset 120 and text size 34, against 45,
    // 80 and 24 on large screens.
    if (!ScreenLayout.isLargeScreen()) {
      gwIconSize = 68;
      offset = 120;
      height = 34;
    }
    else {
      gwIconSize = 45;
      offset = 80;
      height = 24;
    }
    ImageView iconImageView = new ImageView(contentRoot.getContext());
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ScreenLayout.scaleValue(gwIconSize), ScreenLayout.scaleValue(gwIconSize));
    iconImageView.setImageResource(pointer.getIconResource());
    layoutParams.setMargins(ScreenLayout.scaleValue(10), ScreenLayout.scaleValue(20), 0, 0);
    iconImageView.setLayoutParams(layoutParams);
    contentRoot.addView(iconImageView);
    TextView oemName = new TextView(contentRoot.getContext());
    // Shows the gateway id when the gateway's name is blank.
    oemName.setText(StringUtils.isBlank(pointer.getName()) ? pointer.getId() : pointer.getName());
    oemName.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(height));
    oemName.setTextColor(NamedColors.defaultColor);
    RelativeLayout.LayoutParams oemParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    oemParams.setMargins(ScreenLayout.scaleValue(offset), ScreenLayout.scaleValue(25), 0, 0);
    oemName.setLayoutParams(oemParams);
    contentRoot.addView(oemName);
    // A device not linked to the gateway gets a second row one icon height below the gateway row;
    // on a small screen the icon top is 68 + 30 = 98 and the name top is 68 + 35 = 103.
    if (!device.isGatewayLinked()) {
      ImageView deviceImageView = new ImageView(contentRoot.getContext());
      RelativeLayout.LayoutParams ileLayoutParams = new RelativeLayout.LayoutParams(ScreenLayout.scaleValue(gwIconSize), ScreenLayout.scaleValue(gwIconSize));
      deviceImageView.setImageResource(R.drawable.target_device);
      ileLayoutParams.setMargins(ScreenLayout.scaleValue(10), ScreenLayout.scaleValue(gwIconSize + 30), 0, 0);
      deviceImageView.setLayoutParams(ileLayoutParams);
      contentRoot.addView(deviceImageView);
      TextView deviceName = new TextView(contentRoot.getContext());
      deviceName.setText(device.getName());
      deviceName.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(height));
      deviceName.setTextColor(NamedColors.defaultColor);
      RelativeLayout.LayoutParams devNameParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      devNameParams.setMargins(ScreenLayout.scaleValue(offset), ScreenLayout.scaleValue(gwIconSize + 35), 0, 0);
      deviceName.setLayoutParams(devNameParams);
      contentRoot.addView(deviceName);
    }
    listView = new ListPanel("") {

      @Override public void onItemSelected(Object item) {
        super.onItemSelected(item);
        // OK is enabled only while a command is selected, and clearing the selection disables it
        // again.
        getOk().setEnabled(item != null);
      }
    };
    // The list top clears the header rows: 110 on small or 70 on large screens with only the
    // gateway row, and 180 or 130 when the device row is shown too.
    int topY = device.isGatewayLinked() ? (ScreenLayout.isLargeScreen() ? 70 : 110) : (ScreenLayout.isLargeScreen() ? 130 : 180);
    listView.build(contentRoot, ScreenLayout.scaleValue(0), ScreenLayout.scaleValue(topY), -1, -1, false);
    RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) listView.getContainer().getLayoutParams();
    layoutParams2.bottomMargin = ScreenLayout.scaleValue(2);
    listView.setDataAdapter(adapter);
    listView.resetListTopMargin();
  }
  
  public void setGateway(BaseGateway2 gw) {
    this.gateway = gw;
  }
  
  /**
   * Looks the device up by id through getDeviceStore; an unknown id returns without touching the
   * list.
   */
  public void loadCommands(String devId) {
    Repository deviceStore = getDeviceStore();
    Device2 remote = deviceStore.getControlById(devId);
    if (remote == null)
      return;
    Command[] commands = remote.getCommands();
    // Orders by key with String.compareTo, which is case-sensitive, so for example "Power" sorts
    // before "mute".
    Arrays.sort(commands, new Comparator<Command>() {

      @Override public int compare(Command o1, Command o2) {
        return o1.getKey().compareTo(o2.getKey());
      }
    });
    adapter.addAll(Arrays.asList(commands));
  }
  
  public Command getSelectedCommand() {
    return (Command) listView.getSelectedItem();
  }
  
  public Repository getDeviceStore() {
    // An injected repository wins; otherwise the shared SetupDataManager instance is used.
    return deviceStore == null ? SetupDataManager.getInstance() : deviceStore;
  }
  
  /**
   * Order matters: a gateway set earlier with setGateway is kept, otherwise it is looked up by the
   * device's gateway id; a later setGateway call replaces it.
   */
  public void setDevice(Device2 device) {
    this.device = device;
    if (gateway == null) {
      Repository deviceStore = getDeviceStore();
      this.gateway = deviceStore.findGateway(device.getGateway());
    }
  }
  
  public void setDeviceStore(Repository deviceStore) {
    this.deviceStore = deviceStore;
  }
}
