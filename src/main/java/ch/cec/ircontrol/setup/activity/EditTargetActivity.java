/*
 * Edits a copy of one Device2 target across three tabs: a settings form, a command list and a
 * channel directory with its key mapping. setTarget clones the target and finds its gateway, and
 * it must run before buildContent, because every page reads workingTarget and device. Each tab
 * switch commits the target editor, fades out the old content layout and builds the chosen page
 * into a new one. Commands can be added by hand, from a Control Tower import, or from a LIRC file.
 * Every edit goes to workingTarget and marks it dirty, and onOk commits the editor and copies the
 * result back onto the original target.
 */
package ch.cec.ircontrol.setup.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.PopupMenu;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.api.CodeEntry;
import ch.cec.ircontrol.broadlink.BroadlinkGateway;
import ch.cec.ircontrol.broadlink.BroadlinkIrTarget;
import ch.cec.ircontrol.broadlink.BroadlinkRcTarget;
import ch.cec.ircontrol.broadlink.IrTargetEditor;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.CommandEditor;
import ch.cec.ircontrol.command.HarmonyCommand;
import ch.cec.ircontrol.command.IrCommand;
import ch.cec.ircontrol.command.LearnPage;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.DeviceDirectory.DirectoryEntry;
import ch.cec.ircontrol.device.ItPowerTarget;
import ch.cec.ircontrol.device.ItPowerTargetEditor;
import ch.cec.ircontrol.device.IrDeviceEditor;
import ch.cec.ircontrol.device.ProtocolDefinition;
import ch.cec.ircontrol.device.TargetEditor;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.FormBuilder.StateChangeListener;
import ch.cec.ircontrol.editor.IconButton;
import ch.cec.ircontrol.editor.LockableScrollView;
import ch.cec.ircontrol.editor.RadioButton;
import ch.cec.ircontrol.editor.TabButton;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.editor.Validator;
import ch.cec.ircontrol.editor.ViewAnimator;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.gateway.DeviceRegistry;
import ch.cec.ircontrol.gateway.IRTransGateway;
import ch.cec.ircontrol.gateway.ImageCache;
import ch.cec.ircontrol.harmony.HarmonyDevice;
import ch.cec.ircontrol.irblaster.IRBlasterGateway;
import ch.cec.ircontrol.irdroid.IrDroidTargetEditor;
import ch.cec.ircontrol.irdroid.IrDroidUsbGateway;
import ch.cec.ircontrol.itach.GcItachEditor;
import ch.cec.ircontrol.itach.GcItachTarget;
import ch.cec.ircontrol.itach.GetDevicesCommand;
import ch.cec.ircontrol.itach.ItachGateway;
import ch.cec.ircontrol.lirc.LircReader;
import ch.cec.ircontrol.lirc.LircRemote;
import ch.cec.ircontrol.setup.ClientInfoDialog;
import ch.cec.ircontrol.setup.EditMode;
import ch.cec.ircontrol.setup.ListPanel;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.YesNoDialog2;
import ch.cec.ircontrol.setup.controls.FileBrowser;
import ch.cec.ircontrol.setup.controls.FileReference;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.setup.dialogs.ActionSetupDialog;
import ch.cec.ircontrol.setup.dialogs.ChannelEditor;
import ch.cec.ircontrol.setup.dialogs.CommandListItem;
import ch.cec.ircontrol.setup.dialogs.PictureSelectDialog;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.tuya.TuyaProtocolSetup;
import ch.cec.ircontrol.util.NamedColors;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.shift.ShiftButton;
import ch.cec.ircontrol.widget.shift.ShiftImageButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class EditTargetActivity extends SetupPageBase {

	/**
	 * Built by setupTargetPage from workingTarget. Besides holding the form, it supplies fresh
	 * targets through createTarget for command editing, sending and the Control Tower. It is
	 * committed on every tab switch, in onPrepare and in onOk.
	 */
	protected TargetEditor targetEditor;
	
	/**
	 * The content root given to buildContent. Each tab switch adds a fresh contentLayout to it and
	 * removes the previous one.
	 */
	protected RelativeLayout tabHost;
	/**
	 * Layout of the tab now shown. It is replaced on every toggle selection, and the page setup
	 * methods add their views to whichever instance is current.
	 */
	protected RelativeLayout contentLayout;
	
	/**
	 * A clone of originalTarget that receives every edit, so the original changes only when onOk
	 * copies this clone back onto it.
	 */
	private Device2 workingTarget;
	/**
	 * The gateway found for the target in setTarget. Its type decides which import buttons appear,
	 * and it is also used to send commands and to look up help pages.
	 */
	protected BaseGateway2 device;
	private Device2 originalTarget;

	/**
	 * Created only for targets that are not supported but are standalone, so it stays null
	 * otherwise and the selection callback checks it.
	 */
	private IconButton sendButton;

	/**
	 * Null until setupCommandPage creates it. The command list's selection callback can run
	 * earlier, so it checks for null.
	 */
	private IconButton copyButton;

	/**
	 * The three tab toggles are created in buildContent and compared by identity in
	 * onToggleSelected to choose the page.
	 */
	private ToggleButton targetToggle;

	private ToggleButton commandsToggle;

	private ToggleButton directoryToggle;

	/**
	 * Command that was selected when the content was hidden. onShowContent selects it again.
	 */
	private Object savedSelection;

	/**
	 * Exists only on large or landscape layouts, because small portrait screens offer the Control
	 * Tower through a popup menu. The later visibility checks therefore test for null.
	 */
	private ShiftButton controlTowerButton;

	private ShiftButton loadLircButton;

	/**
	 * Request code for the document picker. The same value is matched in onActivityResult, and
	 * because it is static every instance shares it.
	 */
	private static int lircRequestCode = 1;

	/**
	 * Null until the command page is built, which is why updateEmptyView checks it before use.
	 */
	private TextView emptyView;

	/**
	 * True while the channel list and sort panel are visible on small screens. The mapping button
	 * flips it whenever it swaps those views for the mapping list.
	 */
	private boolean showingMapping = true;
	
	/**
	 * Selects the key that sortChannels sorts by and the field that onSortFinished renumbers. It
	 * starts as id, which matches sortByIdToggle being checked when the panel is built.
	 */
	private SortMode sortMode = SortMode.id;

	private ListPanel commandList;

	private SelectableArrayAdapter<Command> commandAdapter;
	private SelectableArrayAdapter<DirectoryEntry> channelAdapter;

	private CommandListItem channelDialog;

	private ListPanel mappingDialog;

	/**
	 * These two radio buttons act as a pair: each click handler checks its own button and unchecks
	 * the other.
	 */
	private RadioButton sortByIdToggle;

	private RadioButton sortByOrderToggle;

	/**
	 * Opens an action picker for the selected mapping row. It is enabled only while a row is
	 * selected.
	 */
	private IconButton searchButton;

	/**
	 * Holds the sort controls beside or below the channel list. It fades together with the list
	 * when the mapping view is shown.
	 */
	private RelativeLayout channelPanel;

	private enum SortMode {
		id,
		order
	}
	
	/**
	 * Created only on small screens, where the channel view and the mapping view share the same
	 * space.
	 */
	private TabButton mappingButton;
	
	private RelativeLayout pagerHost;

	private LockableScrollView pagerScroll;

	/**
	 * Three-column form that hosts the target editor. It lives inside pagerHost, which lives
	 * inside pagerScroll.
	 */
	private FormBuilder pager;

	/**
	 * One row of the mapping list. Its key ties it to a slot in workingTarget's directory, and
	 * setValue writes through to that slot so the list and the directory stay in step.
	 */
	public class MappingItem {
		
		private String label;
		
		private String key;
		
		private Action value;

		public MappingItem(String label, String key, Action value) {
			this.label = label;
			this.key = key;
			this.value = value;
		}
		
		public Action getValue() {
			return value;
		}
		
		/**
		 * Dispatches on the key: the five named keys map to their setters, and any other key is
		 * read as a digit after its first character. For example, "p7" gives substring "7" and
		 * calls setNumbered(7, value). A key outside these forms would make parseInt throw, but
		 * buildMappingItems only produces valid ones.
		 */
		public void setValue(Action value) {
			this.value = value;
			
			if(key.equals("prefix1")) {
				workingTarget.getDirectory().setPrefixOne(value);
			} else if(key.equals("prefix10")) {
				workingTarget.getDirectory().setPrefixTen(value);
			} else if(key.equals("sufix1")) {
				workingTarget.getDirectory().setSuffixOne(value);
			} else if(key.equals("sufix10")) {
				workingTarget.getDirectory().setSuffixTen(value);
			} else if(key.equals("double")) {
				workingTarget.getDirectory().setDoubleKey(value);
			} else {
				// Numbered keys are stored as "p0" .. "p9"
				int k = Integer.parseInt(key.substring(1));
				workingTarget.getDirectory().setNumbered(k, value);
			}
		}

		public String getKey() {
			return key;
		}

		public String getLabel() {
			return label;
		}
	}
	
	/**
	 * Produces fifteen rows in display order: the five named slots first, then digits 0 to 9. Each
	 * row is seeded with the directory's current action. With no target or no directory it returns
	 * an empty array.
	 */
	private MappingItem[] buildMappingItems() {
		ArrayList<MappingItem> res = new ArrayList<EditTargetActivity.MappingItem>();
		
		if(workingTarget == null || workingTarget.getDirectory() == null)
			return new MappingItem[]{};
		
		res.add(new MappingItem("Prefix 1", "prefix1", workingTarget.getDirectory().getPrefixOne()));
		res.add(new MappingItem("Prefix 10", "prefix10", workingTarget.getDirectory().getPrefixTen()));
		res.add(new MappingItem("Suffix 1", "sufix1", workingTarget.getDirectory().getSuffixOne()));
		res.add(new MappingItem("Suffix 10", "sufix10", workingTarget.getDirectory().getSuffixTen()));
		res.add(new MappingItem("space", "double", workingTarget.getDirectory().getDoubleKey()));

		// Numbered keys are "p0" to "p9", which is the exact form setValue parses back.
		for(int no = 0; no < 10; no++) {
			res.add(new MappingItem(Integer.toString(no), "p"+no, workingTarget.getDirectory().getNumbered(no)));
		}
		
		return res.toArray(new MappingItem[res.size()]);
	}

	/**
	 * Sorts a fresh array of directory entries and replaces the adapter's contents with it. The
	 * two branches differ only in the key, id or sort order. Both keys must be non-null objects,
	 * or compareTo throws.
	 */
	private void sortChannels() {
		if(sortMode.equals(SortMode.id)) {
			DirectoryEntry[] entries = workingTarget.getDirectory().getEntries();
			Arrays.sort(entries, new Comparator<DirectoryEntry>() {
				@Override
				public int compare(DirectoryEntry object1, DirectoryEntry object2) {
					return object1.getId().compareTo(object2.getId());
				}
			});
			channelAdapter.clear();
			channelAdapter.addAll(entries);
		} else {
			DirectoryEntry[] entries = workingTarget.getDirectory().getEntries();
			Arrays.sort(entries, new Comparator<DirectoryEntry>() {
				@Override
				public int compare(DirectoryEntry object1, DirectoryEntry object2) {
					return object1.getSortOrder().compareTo(object2.getSortOrder());
				}
			});
			channelAdapter.clear();
			channelAdapter.addAll(entries);
		}	
	}

	/**
	 * Shows the hint while the command adapter is empty. For example, a count of 0 makes it
	 * visible and a count of 3 hides it.
	 */
	private void updateEmptyView() {
		if(emptyView != null)
			emptyView.setVisibility(commandAdapter.getCount() == 0 ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Does nothing unless the gateway is one of the five listed types. iTach targets use
	 * ControlTowerActivity and its onDevicesLoaded callback, while the others use
	 * ControlTowerActivity2 and its loadEntries callback. Both callbacks pass the received codes
	 * to addImportedCommands and then refresh the empty hint.
	 */
	private void openControlTower() {
		if(device instanceof IrDroidUsbGateway
		|| device instanceof IRTransGateway
		|| device instanceof IRBlasterGateway
		|| device instanceof BroadlinkGateway
		|| device instanceof ItachGateway) {
			// The tower is bound to a new target built by the editor, not to workingTarget.
			// Imported codes reach workingTarget only through addImportedCommands.
			Device2 newTarget = targetEditor.createTarget();
			boolean isItach = newTarget instanceof GcItachTarget;
			IRControlApplication.getCurrentActivity();

			SetupPageBase page;
			if(isItach) {
				ControlTowerActivity tower = new ControlTowerActivity() {
					@Override
					public void onDevicesLoaded(CodeEntry[] entries) {
						super.onDevicesLoaded(entries);
						addImportedCommands(entries);
						// updateEmptyView changes a view, so it is posted to the UI thread rather
						// than run inside the tower callback.
						ThreadPool.postToUiThread(new NoOpTask() {
							@Override
							public void run() {
								updateEmptyView();
							}
						});
					}
				};
				page = tower;
				tower.setHost(newTarget);
			} else {
				ControlTowerActivity2 tower = new ControlTowerActivity2() {
					@Override
					public void loadEntries(CodeEntry[] codes) {
						super.loadEntries(codes);
						addImportedCommands(codes);
						ThreadPool.postToUiThread(new NoOpTask() {
							@Override
							public void run() {
								updateEmptyView();
							}
						});
					}
				};
				page = tower;
				tower.setTowerListener(newTarget);
			}
			page.openDataPage();
		}
	}

	/**
	 * There are two paths. From Android 10 on, the chosen document is read in onActivityResult,
	 * matched by lircRequestCode. On older versions a FileBrowser reads the file itself when it is
	 * dismissed.
	 */
	private void pickLircFile() {
		// From Android 10 on the file is picked through the document picker
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("*/*");
			getActivity().startActivityForResult(intent, lircRequestCode);
		} else {
			FileBrowser picker = new FileBrowser(IRControlApplication.getCurrentActivity()) {
				
				// Set to false after a failed import so isValid reports the failure. A new result
				// from the browser sets it back to true.
				boolean valid = true;
				
				@Override
				public void onActivityResult(int requestCode, int resultCode, Intent data) {
					super.onActivityResult(requestCode, resultCode, data);
					valid = true;
					addOkButton();
				}
				
				@Override
				public boolean isValid() {
					return valid;
				}
			
				@Override
				public void onDismiss() {
					// Every button name of every remote becomes one command whose id is that name.
					// Only IR commands also get the timings. Each command goes into both the
					// target and the adapter, and a file that yields no buttons is reported as an
					// error.
					try {
				        InputStreamReader stream = new InputStreamReader(new FileInputStream(getSelectedFile()));
						LircReader reader = new LircReader(stream);
						
						int count = 0;
						for(LircRemote remote : reader.readRemotes()) {
							for(String num : remote.getButtonNames()) {
								ArrayList<Long> timings = remote.getTimings(num);
								Command newCommand = workingTarget.createCommand();
								newCommand.setId(num);
								if(newCommand instanceof IrCommand)
									((IrCommand)newCommand).setFromTimings(timings);
								workingTarget.addCommand(newCommand);
								commandAdapter.add(newCommand);
								updateEmptyView();
								count++;
							}
						}
						
						if(count == 0) {
							valid = false;
							ClientInfoDialog.show("Error", "Error while reading LIRC file.");
						}
					} catch(Exception ex) {
						Log.logThrowable("Error while importing lirc file", LogCategory.FILESYSTEM, ex);
						valid = false;
						ClientInfoDialog.show("Error", "Error while reading LIRC file.\n" + ex.getMessage());
					}
					// The dismiss continues whether the import worked or failed.
					super.onDismiss();
				}
				
			};
			picker.show();
			picker.setTitle("Select LIRC file");
			picker.openRootDirectory();
		}
	}

	/**
	 * Used on small screens only. Each click swaps the channel list and sort panel with the
	 * mapping list using 600 ms fades, and swaps the button label as well. setupMappingPage builds
	 * the mapping list hidden, so the channel view shows first, which matches showingMapping being
	 * true.
	 */
	private void setupMappingButton() {
		mappingButton = new TabButton(contentLayout.getContext());
		mappingButton.setLabel("Command Mapping", 30);
		mappingButton.setBackgroundResource(R.drawable.setupbutton);
		mappingButton.setSilverStyle(0);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(200), ScreenLayout.applyScale(120));
		layoutParams.setMargins(0, ScreenLayout.applyScale(13), 0, 0);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mappingButton.setLayoutParams(layoutParams);
		contentLayout.addView(mappingButton);

		mappingButton.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				if(showingMapping) {
					mappingButton.setText("Channels");
					ViewAnimator.fadeOut(channelDialog.getRootLayout(), 600);
					ViewAnimator.fadeOut(channelPanel, 600);
					ViewAnimator.fadeIn(mappingDialog.getContainer(), 600);
					showingMapping = false;
				} else {
					mappingButton.setText("Command Mapping");
					ViewAnimator.fadeIn(channelDialog.getRootLayout(), 600);
					ViewAnimator.fadeIn(channelPanel, 600);
					ViewAnimator.fadeOut(mappingDialog.getContainer(), 600);
					showingMapping = true;
				}
			}
		});
		
		setupMappingPage();
	}

	/**
	 * The panel has four placements, chosen by screen size and orientation. On a small portrait
	 * screen it is a full-width bar 200 units high at the bottom, which fits the 200-unit bottom
	 * margin that setupChannelPage gives the channel list in that case.
	 */
	private void setupChannelPanel() {
		boolean isPortrait = ScreenLayout.isPortrait();
		int labelSize = 30;
		int iconSize = 60;
		
		// Large screens use smaller labels and icons: 20 and 40 instead of 30 and 60.
		if(ScreenLayout.isLargeScreen()) {
			labelSize = 20;
			iconSize = 40;
		}
		
		channelPanel = new RelativeLayout(contentLayout.getContext());
		RelativeLayout.LayoutParams layoutParams;
		
		if(!ScreenLayout.isLargeScreen()) {
			if(isPortrait) {
				layoutParams = new RelativeLayout.LayoutParams(-1, ScreenLayout.applyScale(200));
				layoutParams.setMargins(ScreenLayout.applyScale(0), ScreenLayout.applyScale(0), 0, 0);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			} else {
				layoutParams = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(500), ScreenLayout.applyScale(450));
				layoutParams.setMargins(ScreenLayout.applyScale(680), ScreenLayout.applyScale(20), 0, 0);
			}
		} else {
			if(isPortrait) {
				layoutParams = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(300), ScreenLayout.applyScale(250));
				layoutParams.setMargins(ScreenLayout.applyScale(500), 0, 0, ScreenLayout.applyScale(20));
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			} else {
				layoutParams = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(300), ScreenLayout.applyScale(350));
				layoutParams.setMargins(ScreenLayout.applyScale(580), ScreenLayout.applyScale(20), 0, 0);
			}
		}
		channelPanel.setLayoutParams(layoutParams);
		contentLayout.addView(channelPanel);
		
		// Only the bottom bar layout gets a 2-unit top border line, which separates it from the
		// list above.
		if(!ScreenLayout.isLargeScreen() && isPortrait) {
			RelativeLayout border = new RelativeLayout(channelPanel.getContext());
			border.setBackgroundColor(NamedColors.defaultColor);
			border.setLayoutParams(new RelativeLayout.LayoutParams(-1, ScreenLayout.applyScale(2)));
			channelPanel.addView(border);
		}

		TabButton sortmode = new TabButton(channelPanel.getContext());
		sortmode.setLabel("Sortmode", labelSize);
		sortmode.setBackgroundResource(R.drawable.setupbutton);
		sortmode.setSilverStyle(0);
		if(ScreenLayout.isLargeScreen()) {
			layoutParams = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(130), ScreenLayout.applyScale(80));
		} else {
			layoutParams = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(200), ScreenLayout.applyScale(120));
		}
		if(!ScreenLayout.isLargeScreen() && isPortrait) {
			layoutParams.setMargins(ScreenLayout.applyScale(10), ScreenLayout.applyScale(20), 0, 0);
		} else {
			layoutParams.setMargins(ScreenLayout.applyScale(10), ScreenLayout.applyScale(10), 0, 0);
		}
		sortmode.setLayoutParams(layoutParams);
		channelPanel.addView(sortmode);
		
		sortmode.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				channelDialog.toggleSortMode();
			}
		});
		
		// Checked at the start to match the default sortMode of id.
		sortByIdToggle = new RadioButton(channelPanel.getContext());
		sortByIdToggle.makeDark();
		sortByIdToggle.setChecked(true);
		layoutParams = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(iconSize), ScreenLayout.applyScale(iconSize));
		if(!ScreenLayout.isLargeScreen()) {
			if(isPortrait) {
				layoutParams.setMargins(ScreenLayout.applyScale(250), ScreenLayout.applyScale(20), 0, 0);
			} else {
				layoutParams.setMargins(ScreenLayout.applyScale(10), ScreenLayout.applyScale(160), 0, 0);
			}
		} else {
			layoutParams.setMargins(ScreenLayout.applyScale(10), ScreenLayout.applyScale(110), 0, 0);
		}
		sortByIdToggle.setLayoutParams(layoutParams);
		channelPanel.addView(sortByIdToggle);
		// Switches to id order and sorts again right away. The other toggle is unchecked first, so
		// only one stays checked.
		sortByIdToggle.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				sortByOrderToggle.setChecked(false);
				sortByIdToggle.setChecked(true);
				sortMode = SortMode.id;
				sortChannels();
			}
		});
		
		TextView idLabel = new TextView(channelPanel.getContext());
		idLabel.setText("Channel Number");
		idLabel.setTextSize(0, ScreenLayout.textSize(labelSize));
		idLabel.setTextColor(NamedColors.defaultColor);
		layoutParams = new RelativeLayout.LayoutParams(-2, -2);
		if(!ScreenLayout.isLargeScreen()) {
			if(isPortrait) {
				layoutParams.setMargins(ScreenLayout.applyScale(330), ScreenLayout.applyScale(30), 0, 0);
			} else {
				layoutParams.setMargins(ScreenLayout.applyScale(90), ScreenLayout.applyScale(170), 0, 0);
			}
		} else {
			layoutParams.setMargins(ScreenLayout.applyScale(66), ScreenLayout.applyScale(116), 0, 0);
		}
		idLabel.setLayoutParams(layoutParams);
		channelPanel.addView(idLabel);

		sortByOrderToggle = new RadioButton(channelPanel.getContext());
		sortByOrderToggle.makeDark();
		sortByOrderToggle.setChecked(false);
		layoutParams = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(iconSize), ScreenLayout.applyScale(iconSize));
		if(!ScreenLayout.isLargeScreen()) {
			if(isPortrait) {
				layoutParams.setMargins(ScreenLayout.applyScale(250), ScreenLayout.applyScale(100), 0, 0);
			} else {
				layoutParams.setMargins(ScreenLayout.applyScale(10), ScreenLayout.applyScale(230), 0, 0);
			}
		} else {
			layoutParams.setMargins(ScreenLayout.applyScale(10), ScreenLayout.applyScale(160), 0, 0);
		}
		sortByOrderToggle.setLayoutParams(layoutParams);
		channelPanel.addView(sortByOrderToggle);
		// Same as the id toggle, but sets order mode, so sortChannels sorts by sort order and
		// onSortFinished later renumbers the order field.
		sortByOrderToggle.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				sortByOrderToggle.setChecked(true);
				sortByIdToggle.setChecked(false);
				sortMode = SortMode.order;
				
				sortChannels();
			}
		});
		
		TextView nameLabel = new TextView(channelPanel.getContext());
		nameLabel.setText("Channel Order");
		nameLabel.setTextSize(0, ScreenLayout.textSize(labelSize));
		nameLabel.setTextColor(NamedColors.defaultColor);
		layoutParams = new RelativeLayout.LayoutParams(-2, -2);
		if(!ScreenLayout.isLargeScreen()) {
			if(isPortrait) {
				layoutParams.setMargins(ScreenLayout.applyScale(330), ScreenLayout.applyScale(110), 0, 0);
			} else {
				layoutParams.setMargins(ScreenLayout.applyScale(90), ScreenLayout.applyScale(240), 0, 0);
			}
		} else {
			layoutParams.setMargins(ScreenLayout.applyScale(66), ScreenLayout.applyScale(166), 0, 0);
		}
		nameLabel.setLayoutParams(layoutParams);
		channelPanel.addView(nameLabel);
	}

	/**
	 * Asks for confirmation first. On yes, the adapter loses the list's selected item and the
	 * target loses the given command. Both refer to the same command when this is called from the
	 * delete button, which passes the selection.
	 */
	private void deleteCommand(Command command) {
		YesNoDialog2 dialog = new YesNoDialog2(IRControlApplication.getCurrentActivity()) {
			@Override
			public void fillContent(RelativeLayout host, Object anim) {
				super.fillContent(host, anim);
				addMessage("Delete Command " + command.getKey() + "?");
			}
			
			@Override
			public void onYesClicked() {
				commandAdapter.remove((Command) commandList.getSelectedItem());
				workingTarget.removeCommand(command);
				updateEmptyView();
				workingTarget.markDirty();
				super.onYesClicked();
			}
		};
		dialog.show();
		dialog.setTitle("Delete Command");
	}

	public ToggleButton getCommandsToggle() {
		return commandsToggle;
	}
	
	public ToggleButton getDirectoryToggle() {
		return directoryToggle;
	}
	
	public ToggleButton getTargetToggle() {
		return targetToggle;
	}

	/**
	 * Serves three uses. With a null command and copy false it adds a new command. With a command
	 * and copy false it edits that command. With a cloned command and copy true it adds the copy
	 * as a new command. On OK, an edit only refreshes the list, while the other two append the
	 * page's command to both the adapter and the target.
	 */
	private void editCommand(final Command command, final boolean copy) {
		EditCommandPage page = new EditCommandPage() {

			@Override
			public void onOk() {
				super.onOk();
				if(command != null && !copy) {
					commandAdapter.notifyDataSetChanged();
				} else {
					Command newCommand = getCommand();
					commandAdapter.add(newCommand);
					workingTarget.addCommand(newCommand);
					updateEmptyView();
				}
				
				// If the command was learned and the learner identified a protocol, that protocol
				// is placed into the target editor, but only when the editor has no protocol
				// chosen yet. This is done for five editor types. Other editors are left alone.
				CommandEditor editor = getEditor();
				if(editor instanceof LearnPage) {
					LearnPage learnPage = (LearnPage) editor;
					if(learnPage.getConvertedProtocol() != null) {
						ProtocolDefinition protocol = learnPage.getConvertedProtocol();
						
						if(learnPage.getConvertedProtocol() != null) {
							if(targetEditor instanceof IrDeviceEditor) {
								if(((IrDeviceEditor)targetEditor).getSelectedProtocolName() == null)
									((IrDeviceEditor)targetEditor).setProtocol(protocol);
							} else if(targetEditor instanceof IrTargetEditor) {
								if(((IrTargetEditor)targetEditor).getSelectedProtocol() == null)
									((IrTargetEditor)targetEditor).setProtocolItem(protocol);
							} else if(targetEditor instanceof IrDroidTargetEditor) {
								if(((IrDroidTargetEditor)targetEditor).getSelectedProtocol() == null)
									((IrDroidTargetEditor)targetEditor).selectProtocol(protocol);
							} else if(targetEditor instanceof GcItachEditor) {
								if(((GcItachEditor)targetEditor).getSelectedProtocolName() == null)
									((GcItachEditor)targetEditor).selectProtocol(protocol);
							} else if(targetEditor instanceof TuyaProtocolSetup) {
								if(((TuyaProtocolSetup)targetEditor).getSelectedProtocol() == null)
									((TuyaProtocolSetup)targetEditor).selectProtocol(protocol);
							}
						}
					}
				}
				
				workingTarget.markDirty();
			}

		};
		
		// The page works on a target built from the editor with the commands copied in, not on
		// workingTarget directly.
		Device2 target = targetEditor.createTarget();
		targetEditor.copyCommands(target);
		page.bind(device, target, command);
		page.openDataPage();
	}


	/**
	 * Builds the channel list, whose rows show the id, a picture and the name. The list is filled
	 * sorted by id and gets add, edit, delete and multi-picture buttons, and setupChannelPanel
	 * then adds the sort controls.
	 */
	protected void setupChannelPage() {
		channelDialog = new CommandListItem("Channels") {
			
			@Override
			public void onRowSelected(Object selectedItem) {
				super.onRowSelected(selectedItem);
				getEditButton().setEnabled(selectedItem != null);
				getDeleteButton().setEnabled(selectedItem != null);
			}

			// Renumbers entries 1, 2, 3 and so on in their list order, writing into the id or the
			// order field depending on sortMode, and adds each one back to the directory. For
			// example, if the third of three channels is moved to the top in id mode, it gets id 1
			// and the others get 2 and 3. The delete handler calls this too.
			@Override
			public void onSortFinished() {
				for(int i = 0; i < channelAdapter.getCount(); i++) {
					DirectoryEntry entry = (DirectoryEntry) channelAdapter.getItem(i);
					if(sortMode.equals(SortMode.id)) {
						entry.setId(new Integer(i + 1));
					} else {
						entry.setOrder(new Integer(i + 1));
					}
					workingTarget.getDirectory().addEntry(entry);
				}
				
				channelAdapter.notifyDataSetChanged();
				workingTarget.markDirty();
			}
		};
		
		channelAdapter = new SelectableArrayAdapter<DirectoryEntry>(contentLayout.getContext(), R.layout.listitem){
			@Override
			public void add(DirectoryEntry object) {
				object.setId(getCount() + 1);
				super.add(object);
			}
			
			@Override
			public View createItemView(int position, ViewGroup parent) {
				RelativeLayout listItem;
				TextView textView;
				int textsize = 30;

				DirectoryEntry listItemText = getItem(position);

				listItem = new RelativeLayout(parent.getContext());
				// The row sizes are 90 high with text offset 26 on small landscape screens, 110
				// and 36 on small portrait screens, and 76 and 26 on large screens.
				int height = 90;
				int yOffset = 26;
				if(!ScreenLayout.isLargeScreen()) {
					if(ScreenLayout.isPortrait()) {
						height = 110;
						yOffset = 36;
					}
				} else {
					textsize = 20;
					height = 76;
				}
				
				listItem.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, ScreenLayout.applyScale(height)));

				textView = new TextView(parent.getContext());
				textView.setText(Integer.toString(listItemText.getId()));
				textView.setTextSize(0, ScreenLayout.textSize(textsize));
				textView.setTextColor(NamedColors.defaultColor);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-2, -2);
				layoutParams.setMargins(ScreenLayout.applyScale(6), ScreenLayout.applyScale(yOffset), 0, 0);
				textView.setLayoutParams(layoutParams);
				listItem.addView(textView);
				
				ImageView imageView = new ImageView(parent.getContext());
				// The picture is loaded only if its file exists under the app's file path.
				// Otherwise the empty image view still reserves its space, so the name column
				// stays aligned.
				String path = IRControlApplication.getFilePath(listItemText.getBitmap());
				File png = new File(path);
				if(png.exists()) {
					Bitmap bitmap = ImageCache.loadScaledBitmap(png.getAbsolutePath(), ScreenLayout.applyScale(126), ScreenLayout.applyScale(70), true);
					imageView.setImageBitmap(bitmap);
				}
				layoutParams = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(126), ScreenLayout.applyScale(70));
				// Centres the 70-high picture vertically. For example, a row height of 90 gives a
				// top margin of (90 − 70) / 2 = 10.
				layoutParams.setMargins(ScreenLayout.applyScale(50), ScreenLayout.applyScale((height - 70) /2), 0, 0);
				imageView.setLayoutParams(layoutParams);
				listItem.addView(imageView);

				TextView textView2 = new TextView(parent.getContext());
				textView2.setText(listItemText.getName());
				textView2.setTextSize(0, ScreenLayout.textSize(textsize));
				textView2.setTextColor(NamedColors.defaultColor);
				layoutParams = new RelativeLayout.LayoutParams(-2, -2);
				layoutParams.setMargins(ScreenLayout.applyScale(196), ScreenLayout.applyScale(yOffset), 0, 0);
				textView2.setLayoutParams(layoutParams);
				listItem.addView(textView2);
	
				return listItem;
			}
		};
		if (ScreenLayout.isLargeScreen()) {
			if (ScreenLayout.isPortrait()) {
				channelDialog.buildTable(contentLayout, ScreenLayout.applyScale(13), ScreenLayout.applyScale(13), ScreenLayout.applyScale(390), -1, true);
			} else {
				channelDialog.buildTable(contentLayout, ScreenLayout.applyScale(13), ScreenLayout.applyScale(13), ScreenLayout.applyScale(500), -1, true);
			}
		} else {
			channelDialog.buildTable(contentLayout, ScreenLayout.applyScale(13), ScreenLayout.applyScale(13), ScreenLayout.applyScale(600), -1, true);
			// On small portrait screens the list stops 200 units above the bottom, which leaves
			// room for the channel panel bar.
			if(ScreenLayout.isPortrait()) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)channelDialog.getRootLayout().getLayoutParams();
				params.bottomMargin = ScreenLayout.applyScale(200);
			}
		}
		
		channelDialog.setAdapter(channelAdapter);
		channelDialog.addSeparator();
		
		// The first fill always sorts by id, the same order sortChannels produces in id mode.
		DirectoryEntry[] entries = workingTarget.getDirectory().getEntries();
		Arrays.sort(entries, new Comparator<DirectoryEntry>() {
			@Override
			public int compare(DirectoryEntry object1, DirectoryEntry object2) {
				return object1.getId().compareTo(object2.getId());
			}
		});
		channelAdapter.addAll(entries);

		
		channelDialog.getAddButton().setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				// Passing null to the editor creates a new channel. The adapter's add gives it the
				// next id before it is stored in the directory.
				new ChannelEditor(getActivity(), null) {
					@Override
					public void onChannelSaved() {
						DirectoryEntry entry = getChannel();
						channelAdapter.add(entry);
						workingTarget.getDirectory().addEntry(entry);
						workingTarget.markDirty();
					}
				};
			}
		});
		
		channelDialog.getEditButton().setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				DirectoryEntry selectedItem = (DirectoryEntry)channelDialog.getSelectedItem();
				// The selected entry is edited in place, so only a refresh and the dirty mark are
				// needed.
				new ChannelEditor(getActivity(), selectedItem) {
					@Override
					public void onChannelSaved() {
						channelAdapter.notifyDataSetChanged();
						workingTarget.markDirty();
					}
				};
			}
		});
		
		channelDialog.getDeleteButton().setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				final DirectoryEntry selected = (DirectoryEntry)channelDialog.getSelectedItem();
				YesNoDialog2 dialog = new YesNoDialog2(getActivity()) {
					@Override
					public void onYesClicked() {
						channelAdapter.remove(selected);
						// The directory is emptied and the renumbering adds the remaining channels
						// back, so the numbers stay continuous after a removal and neither the
						// deleted channel nor an old number stays in the directory.
						workingTarget.getDirectory().clearEntries();
						channelDialog.onSortFinished();
						workingTarget.markDirty();
						super.onYesClicked();
					}
				};
				dialog.addMessage("Delete Channel " + selected.getName() + "?");
				dialog.show();
				dialog.setTitle("Delete Channel");
			}
		});
		
		// Opens a multi-picture picker. Each picked file becomes a channel named after the file
		// without its folder and extension.
		IconButton addButton = new IconButton(channelDialog.getRootLayout().getContext());
		addButton.setBackgroundResource(R.drawable.plus_plus);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(40),ScreenLayout.applyScale(40));
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		addButton.setLayoutParams(layoutParams);
		channelDialog.addButton(addButton);
		channelDialog.getRootLayout().addView(addButton);

		addButton.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				PictureSelectDialog dialog = new PictureSelectDialog(getActivity()) {
					@Override
					public void onDismiss() {
						
						for (String file : getSelectedFiles()) {
							// For example, "logos/abc.png" gives the name "abc". A path with no
							// dot makes lastIndexOf return -1, and substring then throws.
							String name = file.substring(file.lastIndexOf("/") + 1, file.lastIndexOf("."));
							DirectoryEntry newChannel = new DirectoryEntry(name, file); 
							channelAdapter.add(newChannel);
							workingTarget.getDirectory().addEntry(newChannel);
						}
						workingTarget.markDirty();
						super.onDismiss();
					}
				};
				
				// Marks the existing channel pictures as already chosen in the picker. For
				// example, a bitmap "logos/abc.png" gives folder "logos", file "abc.png" and a
				// full path under the files directory. Bitmaps without a slash are left out.
				ArrayList<FileReference> selectedFileList = new ArrayList<FileReference>();
				for(DirectoryEntry entry : workingTarget.getDirectory().getEntries()) {
					int index = entry.getBitmap().lastIndexOf("/");
					if(index >= 0) {
						String path = entry.getBitmap().substring(0, index);
						String file = entry.getBitmap().substring(index+1);
						FileReference ref = new FileReference(file, path, (IRControlApplication.getFilesDirPath() + entry.getBitmap()));
						selectedFileList.add(ref);
					}
				}
				
				dialog.setTitle("Select Channel Picture");
				dialog.setExistingFiles(selectedFileList.toArray(new FileReference[selectedFileList.size()]));
				dialog.show();
			}
		});
		channelDialog.getSortButton().setVisibility(View.INVISIBLE);
		channelDialog.layoutButtons();
		
		setupChannelPanel();
	}

	/**
	 * Sizes depend on screen and orientation. Large portrait uses icon 40 and list width 440,
	 * large landscape uses 40 and 500, and small screens use 60 and 600.
	 */
	protected void setupCommandPage() {

		int iconSize = 40;
		int listWidth = 440;
		if(ScreenLayout.isLargeScreen()) {
			if(!ScreenLayout.isPortrait())
				listWidth = 500;
		} else {
			iconSize = 60;
			listWidth = 600;
		}
		// Edit, delete and copy need both a selection and a supported target, while send only
		// needs a selection.
		commandList = new ListPanel("Commands") {
			@Override
			public void onItemSelected(Object selectedItem) {
				super.onItemSelected(selectedItem);
				getEditButton().setEnabled(selectedItem != null && workingTarget.isSupported());
				getDeleteButton().setEnabled(selectedItem != null && workingTarget.isSupported());
				
				if(copyButton != null)
					copyButton.setEnabled(selectedItem != null && workingTarget.isSupported());
				
				if(sendButton != null)
					sendButton.setEnabled(selectedItem != null);
			}
		};
		
		commandAdapter = new SelectableArrayAdapter<Command>(contentLayout.getContext(), R.layout.listitem){
			@Override
			public View createItemView(int position, ViewGroup parent) {
				RelativeLayout listItem;
				TextView textView;
				int textsize = 30;
				int yOffset = 12;

				int height = 65;
				Command listItemText = getItem(position);
				// Small screens keep the defaults of height 65, text 30 and offset 12, and only
				// large screens shrink them.
				if(!ScreenLayout.isLargeScreen()) {
				} else {
					height = 50;
					textsize = 20;
					yOffset = 8;
				}
				listItem = new RelativeLayout(parent.getContext());
				listItem.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, ScreenLayout.applyScale(height)));
				if(listItemText != null) {
					textView = new TextView(listItem.getContext());
					textView.setText(listItemText.getKey());
					textView.setTextSize(0, ScreenLayout.textSize(textsize));
					textView.setTextColor(NamedColors.defaultColor);
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-2, -2);
					layoutParams.setMargins(ScreenLayout.applyScale(14), ScreenLayout.applyScale(yOffset), 0, 0);
					textView.setLayoutParams(layoutParams);
					listItem.addView(textView);
				}
				return listItem;
			}
		};
		commandList.build(contentLayout, ScreenLayout.applyScale(listWidth), -1);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) commandList.getContainer().getLayoutParams();
		layoutParams.rightMargin = ScreenLayout.applyScale(13);
		layoutParams.bottomMargin = ScreenLayout.applyScale(13);
		
		commandList.resetListTopMargin();

		commandList.setDataAdapter(commandAdapter);
		commandList.getAddButton().setEnabled(workingTarget.isSupported());
		
		// ItPower targets list the commands of a target built by their editor. All other targets
		// list a sorted copy of their commands, which leaves the array returned by getCommands in
		// its own order.
		if(workingTarget != null) {
			if(workingTarget instanceof ItPowerTarget) {
				ItPowerTarget target = ((ItPowerTargetEditor)targetEditor).createTarget();
				commandAdapter.addAll(target.getCommands());
			} else {
				Command[] copyCommands = Arrays.copyOf(workingTarget.getCommands(), workingTarget.getCommands().length);
				Arrays.sort(copyCommands,  new Comparator<Command>() {
					@Override
					public int compare(Command lhs, Command rhs) {
						// A null entry compares equal to anything, so nulls are not moved but also
						// don't cause an exception.
						if(lhs == null || rhs == null) {
							return 0;
						} else {
							// Sorting ignores case. For example, "mute" comes before "Power"
							// because "mute" sorts before "power".
							return lhs.getKey().toLowerCase().compareTo(rhs.getKey().toLowerCase());
						}
					}
				});
				commandAdapter.addAll(Arrays.asList(copyCommands));
			}
		}
		
		commandList.getAddButton().setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				editCommand(null, false);
			}
		});

		commandList.getEditButton().setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				Command command = (Command) commandList.getSelectedItem();
				editCommand(command, false);
			}
		});

		commandList.getDeleteButton().setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				Command command = (Command) commandList.getSelectedItem();
				deleteCommand(command);
			}
		});
		
		// Inserted as the fourth view of the list's button row and disabled until a command is
		// selected.
		copyButton = new IconButton(commandList.getContainer().getContext());
		copyButton.setBackgroundResource(R.drawable.copydoc);
		layoutParams = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(iconSize), ScreenLayout.applyScale(iconSize));
		layoutParams.setMargins(0, ScreenLayout.applyScale(3), ScreenLayout.applyScale(203), 0);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		copyButton.setLayoutParams(layoutParams);
		copyButton.setEnabled(false);
		commandList.getContainer().addView(copyButton);
		commandList.insertButtonView(copyButton, 3);
		
		copyButton.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				// The copy gets an empty id and is opened with copy set to true, so onOk adds it
				// as a new command instead of refreshing the original.
				Command cmd = ((Command) commandList.getSelectedItem()).clone();
				cmd.setId("");
				editCommand(cmd, true);
			}
		});
		
		// Unsupported targets cannot be edited, so all editing buttons are hidden. Standalone ones
		// get a send button instead.
		if(!workingTarget.isSupported()) {
			copyButton.setVisibility(View.INVISIBLE);
			commandList.getAddButton().setVisibility(View.INVISIBLE);
			commandList.getDeleteButton().setVisibility(View.INVISIBLE);
			commandList.getEditButton().setVisibility(View.INVISIBLE);
			if(workingTarget.isStandalone()) {
				sendButton = new IconButton(commandList.getContainer().getContext());
				sendButton.setBackgroundResource(R.drawable.send);
				layoutParams = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(iconSize), ScreenLayout.applyScale(iconSize));
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				sendButton.setLayoutParams(layoutParams);
				sendButton.setEnabled(false);
				commandList.getContainer().addView(sendButton);
				commandList.addButtonView(sendButton);
				
				sendButton.setOnClickListener(new ThrottledClickListener() {
					@Override
					public void onThrottledClick(View v) {
						// The send runs on a worker thread. It starts the gateway and waits up to
						// 20 × 100 ms = 2 s for it to be ready, builds and resets a target from
						// the editor, and waits up to another 2 s for initialisation. It sends
						// even if either wait runs out.
						setBusy(true);
						ThreadPool.execute(new NoOpTask() {
							
							@Override
							public void run() {
								device.start();
								int maxWait = 0;
								while(!device.isReady() && maxWait < 20) {
									maxWait++;
									ThreadPool.sleepQuietly(100);
								}
								
								Device2 target = targetEditor.createTarget();
								Command command = ((Command)commandList.getSelectedItem()).clone();
								target.reset();
								
								maxWait = 0;
								while(!target.isInitialized() && maxWait < 20) {
									maxWait++;
									ThreadPool.sleepQuietly(100);
								}
								
								// Harmony commands get their label from the device's action value
								// for their key before they are sent.
								if(target instanceof HarmonyDevice && command instanceof HarmonyCommand) {
									HarmonyDevice harmony = (HarmonyDevice)target;
									HarmonyCommand harmonyCommand = (HarmonyCommand)command;
									harmonyCommand.setLabel(harmony.getActionValue(harmonyCommand.getHarmonyKey()));
								}
								
								device.executeCommand(target, command);
								// setBusy is handed to postToUiThread from the worker. If a send
								// throws, busy is never cleared.
								ThreadPool.postToUiThread(new NoOpTask() {
									@Override
									public void run() {
										setBusy(false);
									}
								});
							}
						}, "Commandrunner");
					}
				});
			}
		}

		commandList.resetButtons();
		// Small portrait screens get an overflow menu in place of buttons for these gateway and
		// target types. "Control Tower" (id 0) is always in the menu, and "Load LIRC file" (id 1)
		// appears only for four gateway types.
		if(!ScreenLayout.isLargeScreen() && ScreenLayout.isPortrait()) {
			if(device instanceof IrDroidUsbGateway || device instanceof IRTransGateway || device instanceof IRBlasterGateway || workingTarget instanceof BroadlinkIrTarget || workingTarget instanceof GcItachTarget) {
				ImageButton menuButton = new ShiftImageButton(contentLayout.getContext());
				menuButton.setBackgroundResource(R.drawable.more_vert);
				
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(68), ScreenLayout.applyScale(68));
				params.setMargins(ScreenLayout.applyScale(0), ScreenLayout.applyScale(14), ScreenLayout.applyScale(24), ScreenLayout.applyScale(0));
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				menuButton.setLayoutParams(params);
				contentLayout.addView(menuButton);

				menuButton.setOnClickListener(new ThrottledClickListener() {
					@Override
					public void onThrottledClick(View v) {
						ContextThemeWrapper ctw = new ContextThemeWrapper(contentLayout.getContext(), R.style.PopupMenu);
						PopupMenu popup = new PopupMenu(ctw, v);
						popup.getMenu().add(0, 0, 0, "Control Tower");

						if(device instanceof IrDroidUsbGateway
						|| device instanceof IRTransGateway
						|| device instanceof IRBlasterGateway
						|| device instanceof BroadlinkGateway)
							popup.getMenu().add(0, 1, 0, "Load LIRC file");
							
						popup.show();
						
						popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								if(item.getItemId() == 0) {
									openControlTower();
								} else if(item.getItemId() == 1) {
									pickLircFile();
								}
								// Returning false leaves the click unconsumed, so the menu's
								// default handling still runs after the action is dispatched.
								return false;
							}
						});
					}
				});
			}
		} else {
			// Other layouts always create the button, so the later checks can refer to it. It is
			// labelled for the listed types and hidden otherwise, and it sits 50 units to the
			// right of the list.
			controlTowerButton = new ShiftButton(contentLayout.getContext());
			controlTowerButton.setSilverStyle(0);
			if (device instanceof IrDroidUsbGateway 
			|| device instanceof IRTransGateway
			|| workingTarget instanceof BroadlinkIrTarget
			|| device instanceof IRBlasterGateway
			|| workingTarget instanceof GcItachTarget) {
				controlTowerButton.setLabel("Control Tower", ScreenLayout.isLargeScreen() ? 20 : 30);
			} else {
				controlTowerButton.setVisibility(View.INVISIBLE);
			} 
			
			if(ScreenLayout.isLargeScreen()) {
				layoutParams = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(180), ScreenLayout.applyScale(80));
				layoutParams.setMargins(ScreenLayout.applyScale(listWidth + 50), ScreenLayout.applyScale(60), 0, 0);
			} else {
				layoutParams = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(280), ScreenLayout.applyScale(120));
				layoutParams.setMargins(ScreenLayout.applyScale(listWidth + 50), ScreenLayout.applyScale(80), 0, 0);
			}
			controlTowerButton.setLayoutParams(layoutParams);
			contentLayout.addView(controlTowerButton);
			
			controlTowerButton.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
					openControlTower();
				}
			});
		}
		
		// Broadlink RC targets have no Control Tower, so the button is hidden for them.
		if(device instanceof BroadlinkGateway && controlTowerButton != null && workingTarget != null && workingTarget instanceof BroadlinkRcTarget)
			controlTowerButton.setVisibility(View.INVISIBLE);
		
		// The button is hidden unless the target is an iTach target. It also starts disabled for
		// every iTach gateway.
		if(device instanceof ItachGateway && controlTowerButton != null) {
			if(!(workingTarget instanceof GcItachTarget))
				controlTowerButton.setVisibility(View.INVISIBLE);
			
			controlTowerButton.setEnabled(false);
			
			final ItachGateway itach = (ItachGateway)device;
			// The control tower is only enabled once the gateway reports devices
			ThreadPool.execute(new NoOpTask() {
				
				@Override
				public void run() {
					GetDevicesCommand cmd = new GetDevicesCommand();
					itach.sendRequest(cmd);
					
					// If the request fails or reports no devices, nothing is posted and the button
					// stays disabled.
					if(cmd.getError() == null && cmd.getDeviceCount() > 0) {
						ThreadPool.postToUiThread(new NoOpTask() {
							@Override
							public void run() {
								controlTowerButton.setEnabled(true);
							}
						});
					}
				}
			}, "Itach Gateway Verifyer");
		}
		
		// A separate LIRC button exists only on large or landscape layouts, and only for these
		// four gateway and target types. Its vertical position is below the Control Tower button.
		if((ScreenLayout.isLargeScreen() || !ScreenLayout.isPortrait())
		&& (device instanceof IrDroidUsbGateway || device instanceof IRTransGateway || device instanceof IRBlasterGateway || workingTarget instanceof BroadlinkIrTarget)) {
			loadLircButton = new ShiftButton(contentLayout.getContext());
			loadLircButton.setSilverStyle(0);
			loadLircButton.setLabel("Load LIRC file", ScreenLayout.isLargeScreen() ? 20 : 30);
			if(ScreenLayout.isLargeScreen()) {
				layoutParams = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(180), ScreenLayout.applyScale(80));
				layoutParams.setMargins(ScreenLayout.applyScale(listWidth + 50), ScreenLayout.applyScale(160), 0, 0);
			} else {
				layoutParams = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(280), ScreenLayout.applyScale(120));
				layoutParams.setMargins(ScreenLayout.applyScale(listWidth + 50), ScreenLayout.applyScale(220), 0, 0);
			}
			loadLircButton.setLayoutParams(layoutParams);
			loadLircButton.setLayoutParams(layoutParams);
			loadLircButton.setPadding(ScreenLayout.applyScale(13), 0, ScreenLayout.applyScale(13), 0);
			contentLayout.addView(loadLircButton);
			
			loadLircButton.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
					pickLircFile();
				}
			});
			
			if(!(device instanceof IrDroidUsbGateway)
			&& !(device instanceof IRTransGateway)
			&& !(workingTarget instanceof BroadlinkIrTarget)
			&& !(device instanceof IRBlasterGateway)
			&& !(workingTarget instanceof GcItachTarget))
				loadLircButton.setVisibility(View.INVISIBLE);
		}
		
	    // The hint is as wide as the list and centred, so it appears over the list area 200 units
	    // down.
	    emptyView = new TextView(contentLayout.getContext());
	    emptyView.setTextSize(0, ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 20 : 30));
	    emptyView.setText("There are no commands registered"); 
	    emptyView.setTextColor(Color.WHITE);
    	layoutParams = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(listWidth), RelativeLayout.LayoutParams.WRAP_CONTENT);
    	layoutParams.topMargin = ScreenLayout.applyScale(200);
    	
    	emptyView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
    	emptyView.setLayoutParams(layoutParams);
	    contentLayout.addView(emptyView);

	    updateEmptyView();
	}
	
	/**
	 * Builds the fifteen-row mapping list. The add button is hidden, search picks a new action,
	 * edit opens the current action's editor and delete clears the slot. On small screens the list
	 * starts hidden and the mapping button shows it.
	 */
	protected void setupMappingPage() {
		showingMapping = true;
		mappingDialog = new ListPanel(ScreenLayout.isPortrait() ? "Mapping" : "Command Mapping") {
			
			@Override
			public void onItemSelected(Object selectedItem) {
				MappingItem item = (MappingItem)selectedItem;
				// Edit needs an existing action, because its handler calls
				// item.getValue().createEditor().
				getEditButton().setEnabled(selectedItem != null && item.getValue() != null);
				getDeleteButton().setEnabled(selectedItem != null);
				searchButton.setEnabled(selectedItem != null);
			}
		};

		// On large screens the list sits beside the channel list, at x 460 in portrait or 940 in
		// landscape. On small screens it covers the same area as the channel view.
		if (ScreenLayout.isLargeScreen()) {
			if (ScreenLayout.isPortrait()) {
				mappingDialog.createDefault(contentLayout, ScreenLayout.applyScale(460), ScreenLayout.applyScale(13),ScreenLayout.applyScale(400), -1);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mappingDialog.getContainer().getLayoutParams();
				params.bottomMargin = ScreenLayout.applyScale(500);
			} else {
				mappingDialog.createDefault(contentLayout, ScreenLayout.applyScale(940), ScreenLayout.applyScale(13),ScreenLayout.applyScale(400), -1);
			}
		} else {
			mappingDialog.createDefault(contentLayout, ScreenLayout.applyScale(13), ScreenLayout.applyScale(13), -1, -1);
			mappingDialog.getContainer().setVisibility(View.INVISIBLE);
		}
		
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mappingDialog.getContainer().getLayoutParams();
		layoutParams.rightMargin = ScreenLayout.applyScale(13);
		layoutParams.bottomMargin = ScreenLayout.applyScale(13);
		
		mappingDialog.resetListTopMargin();

		searchButton = new IconButton(mappingDialog.getContainer().getContext());
		searchButton.setBackgroundResource(R.drawable.lupe);
		layoutParams = new RelativeLayout.LayoutParams(100, 100);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		searchButton.setLayoutParams(layoutParams);
		mappingDialog.getContainer().addView(searchButton);
		mappingDialog.addButtonView(searchButton);
		searchButton.setEnabled(false);
		
		mappingDialog.getAddButton().setVisibility(View.INVISIBLE);
		
		SelectableArrayAdapter<MappingItem> mappingAdapter = new SelectableArrayAdapter<MappingItem>(contentLayout.getContext(), R.layout.listitem){
			@Override
			public View createItemView(int position, ViewGroup parent) {
				RelativeLayout listItem;
				TextView textView;
				int textsize;
				int height;

				if(!ScreenLayout.isLargeScreen()) {
					textsize = 30;
					height = 70;
				} else {
					height = 50;
					textsize = 20;
				}
				
				MappingItem listItemText = getItem(position);
				listItem = new RelativeLayout(parent.getContext());
				listItem.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, ScreenLayout.applyScale(height)));
				
				textView = new TextView(parent.getContext());
				textView.setText(listItemText.getLabel());
				textView.setTextSize(0, ScreenLayout.textSize(textsize));
				textView.setTextColor(NamedColors.defaultColor);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-2, -2);
				layoutParams.setMargins(ScreenLayout.applyScale(6), ScreenLayout.applyScale(10), 0, 0);
				textView.setLayoutParams(layoutParams);
				listItem.addView(textView);
				
				textView = new TextView(parent.getContext());
				// The value column shows an IR action's command name, another action's display
				// name, or nothing for an empty slot.
				if(listItemText.getValue() instanceof IrAction) {
					String cmd = ((IrAction)listItemText.getValue()).getCommand();
					textView.setText(cmd);
				} else if(listItemText.getValue() != null) {
					String cmd = listItemText.getValue().getDisplayName();
					textView.setText(cmd);
				}
				textView.setTextSize(0, ScreenLayout.textSize(textsize));
				textView.setTextColor(NamedColors.defaultColor);
				layoutParams = new RelativeLayout.LayoutParams(-2, -2);
				layoutParams.setMargins(ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 120 : 180), ScreenLayout.applyScale(10), 0, 0);
				textView.setLayoutParams(layoutParams);
				listItem.addView(textView);
	
				return listItem;
			}
		};
		
		searchButton.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				AddActionActivity addAction = new AddActionActivity() {
					@Override
					public void onOk() {
						// The chosen action is written through MappingItem.setValue, so the
						// directory slot changes along with the row.
						MappingItem selectedItem = (MappingItem)mappingDialog.getSelectedItem();
						Action action = getAction();
						if(selectedItem != null) {
							selectedItem.setValue(action);
							mappingAdapter.notifyDataSetChanged();
							workingTarget.markDirty();
						}
						super.onOk();
					};
				};
				addAction.setPresets(device, workingTarget);
				addAction.openDataPage();
			}
		});
		
		mappingDialog.getEditButton().setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				MappingItem item = (MappingItem)mappingDialog.getSelectedItem();

				Activity context = IRControlApplication.getCurrentActivity();
				ActionSetupDialog dialog = new ActionSetupDialog(context) {
					@Override
					public void onDismiss() {
						super.onDismiss();
						mappingAdapter.notifyDataSetChanged();
						workingTarget.markDirty();
					}
				};
				dialog.setAction(item.getValue().createEditor());
				dialog.show();
			}
		});
		
		mappingDialog.getDeleteButton().setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				final MappingItem item = (MappingItem)mappingDialog.getSelectedItem();
				YesNoDialog2 dialog = new YesNoDialog2(getActivity()) {

					@Override
					public void onYesClicked() {
						// Clearing through setValue(null) also empties the matching directory
						// slot.
						item.setValue(null);
						mappingAdapter.notifyDataSetChanged();
						super.onYesClicked();
					}
				};
				dialog.setTitle("Clear Command");
				dialog.addMessage("Reset command " + item.getKey());
				dialog.show();
			}
		});
		
		mappingDialog.resetButtons(ScreenLayout.isLargeScreen() ? 0 : ScreenLayout.applyScale(210));
		mappingDialog.setDataAdapter(mappingAdapter);
		
		mappingAdapter.addAll(buildMappingItems());
	}


	/**
	 * Puts a three-column form inside a 740-wide scroll view. An editor for workingTarget is
	 * created, given the gateway, attached, reset and then used as the form's validator. The OK
	 * button is enabled only while the form reports a valid state.
	 */
	protected void setupTargetPage() {
		pagerScroll = new LockableScrollView(contentLayout.getContext());
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				ScreenLayout.applyScale(740),
				android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutParams.setMargins(ScreenLayout.applyScale(0), ScreenLayout.applyScale(20), 0, 0);
		
		pagerScroll.setLayoutParams(layoutParams);
		contentLayout.addView(pagerScroll);
		
		pagerHost = new RelativeLayout(contentLayout.getContext());
		pagerScroll.addView(pagerHost);
		
		pager = new FormBuilder(pagerHost, 3);
		pager.setDarkTheme();
		pager.setStateListener(new StateChangeListener() {
			@Override
			public void onStateChanged(Validator source, boolean stateValid) {
				getOkButton().setEnabled(stateValid);
			}
		});
		if(ScreenLayout.isLargeScreen()) {
			pager.setColumnWidths(new int[] { ScreenLayout.applyScale(175),
					ScreenLayout.applyScale(350), ScreenLayout.applyScale(46) });
			pager.setTextSize(ScreenLayout.textSize(20));
		} else {
			pager.setColumnWidths(new int[] { ScreenLayout.applyScale(260),
					ScreenLayout.applyScale(400), ScreenLayout.applyScale(46) });
			pager.setTextSize(ScreenLayout.textSize(28));
		}
		
		targetEditor = createEditor(workingTarget);
		targetEditor.setGateway(device);
		targetEditor.attach(pager);
		targetEditor.reset();
		pager.setValidator(targetEditor);
		
		pager.setStateListener(new StateChangeListener() {
			@Override
			public void onStateChanged(Validator source, boolean stateValid) {
				getOkButton().setEnabled(stateValid);
			}
		});
		
		pager.refresh();
	}


	/**
	 * Defaults the editor's state to edit when the target's editor sets none.
	 */
	protected TargetEditor createEditor(Device2 target) {
		TargetEditor editor = target.createEditor();
		if(editor.getEditState() == null)
			editor.setEditState(EditMode.edit);
		return editor;
	}

	@Override
	public String getHelpUrl(String key) {
		return DeviceRegistry.getManualUrl(device, key);
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == lircRequestCode && data != null) {
			try {
				Uri selectedFile = data.getData();
				ContentResolver resolver = IRControlApplication.getInstance().getContentResolver();
				
		        InputStream inputStream = resolver.openInputStream(selectedFile);
		        
		        InputStreamReader stream = new InputStreamReader(inputStream);
				LircReader reader = new LircReader(stream);
				
				int count = 0;
				for(LircRemote remote : reader.readRemotes()) {
					for(String num : remote.getButtonNames()) {
						ArrayList<Long> timings = remote.getTimings(num);
						Command newCommand = workingTarget.createCommand();
						newCommand.setId(num);
						if(newCommand instanceof IrCommand)
							((IrCommand)newCommand).setFromTimings(timings);
						workingTarget.addCommand(newCommand);
						commandAdapter.add(newCommand);
						updateEmptyView();
						count++;
					}
				}
				
				// A readable file that yields no buttons still counts as an error.
				if(count == 0)
					ClientInfoDialog.show("Error", "Error while reading LIRC file.");
			} catch(Exception ex) {
				Log.logThrowable("Error while importing lirc file", LogCategory.FILESYSTEM, ex);
				ClientInfoDialog.show("Error", "Error while reading LIRC file.\n" + ex.getMessage());
			}
		}
	}
	
	@Override
	protected void onShowContent() {
		super.onShowContent();
		if(commandList != null) {
			commandList.selectItem(savedSelection);
		}
	}

	@Override
	protected void onHideContent() {
		super.onHideContent();
		if(commandList != null) {
			savedSelection = commandList.getSelectedItem();
		}
	};


	/**
	 * Creates the Target, Commands and Directory toggles, with a width chosen by screen size. It
	 * returns early, with no toggles, if there is no layout. Commands is disabled when the target
	 * can't learn and Directory when it isn't sendable. It then reselects the last chosen toggle,
	 * or Target.
	 */
	@Override
	public void buildContent(RelativeLayout content) {
		tabHost = content;
		
		int width;
		if (!ScreenLayout.isLargeScreen()) {
			width = ScreenLayout.applyScale(180);
		} else {
			width = ScreenLayout.applyScale(200);
		}

		if(getLayout() == null) {
			return;
		}
		
		targetToggle = addToggleButton("Target", R.drawable.modem, width);
		commandsToggle = addToggleButton("Commands", R.drawable.commands, width);
		directoryToggle = addToggleButton("Directory", R.drawable.directory, width);

		if(workingTarget != null && !workingTarget.supportsLearning())
			commandsToggle.setEnabled(false);
		
		if(workingTarget != null && !workingTarget.isSendable())
			directoryToggle.setEnabled(false);

	
		setTitle(getEditTitle());
		
		addOkButton();
		selectToggle(getSelectedToggle() == null ? targetToggle : getSelectedToggle());
	}


	protected String getEditTitle() {
		return "Edit Target";
	}
	
	/**
	 * Must run before buildContent. The clone receives all edits, and the edit mode is copied onto
	 * it as well.
	 */
	public void setTarget(Device2 target) {
		originalTarget = target;
		workingTarget = target.clone();
		workingTarget.setEditMode(target.getEditMode());
		
		device = getModel().findGateway(target.getGateway());
	}

	/**
	 * Commits the form first so its values survive the switch. The old layout fades out over 600
	 * ms and its removal from tabHost is posted with postOnAnimation. The new layout fades in, and
	 * on the Directory tab large screens show channels and mapping side by side while small
	 * screens get the mapping toggle button.
	 */
	@Override
	protected void onToggleSelected(ToggleButton button) {
		super.onToggleSelected(button);
		
		if(targetEditor != null)
			targetEditor.commit();
		
		if(contentLayout != null) {
			final RelativeLayout oldLayout = contentLayout;
			
			AlphaAnimation anim = new AlphaAnimation(1, 0.0f);
			anim.setDuration(600);
			oldLayout.setAnimation(anim);
			oldLayout.animate();
			contentLayout.postOnAnimation(new Runnable() {
				@Override
				public void run() {
					tabHost.removeView(oldLayout);
				}

			});
		}
		
		contentLayout = new RelativeLayout(tabHost.getContext());
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, -1);
		contentLayout.setLayoutParams(layoutParams);
		tabHost.addView(contentLayout);
		
		AlphaAnimation anim = new AlphaAnimation(0.0f, 1);
		anim.setDuration(600);
		contentLayout.setAnimation(anim);
		contentLayout.animate();
		
		// Each tab builds its page into the fresh contentLayout.
		if(button == targetToggle)
			setupTargetPage();

		if(button == commandsToggle)
			setupCommandPage();
		
		if(button == directoryToggle) {
			setupChannelPage();
			if(ScreenLayout.isLargeScreen()) {
				setupMappingPage();
			} else {
				setupMappingButton();
			}
		}
	}
	
	@Override
	protected void onPrepare() {
		super.onPrepare();
		if(targetEditor != null)
			targetEditor.commit();
	}

	@Override
	public void onOk() {
		super.onOk();
		targetEditor.commit();
		workingTarget.copyTo(originalTarget);
		originalTarget.markDirty();
		SetupDataManager.getInstance().addPendingFlag(2);
	}

	public Device2 getWorkingTarget() {
		return workingTarget;
	}

	/**
	 * Commands are built on the calling thread, then added to the adapter and the target together
	 * in a single postToUiThread task. Each command's id is the code's function name.
	 */
	private void addImportedCommands(CodeEntry[] entries) {
		// There is one slot per code entry, so the commands keep the tower's order. Only IR
		// commands also take the code from the entry, and other command types get just the id.
		final Command[] newCommands = new Command[entries.length];
		for(int no = 0; no < entries.length; no++) {
			CodeEntry entry = entries[no];
			Command newCommand = workingTarget.createCommand();
			newCommand.setId(entry.getFunction());
			if(newCommand instanceof IrCommand)
				((IrCommand)newCommand).setCcfFrom(entry);
			
			newCommands[no] = newCommand;
		}
		
		ThreadPool.postToUiThread(new NoOpTask() {
			@Override
			public void run() {
				// The adapter and the target are filled in the same UI task, so they don't get out
				// of step. The list is refreshed once at the end.
				commandAdapter.addAll(newCommands);
				for (Command command : newCommands) {
					workingTarget.addCommand(command);
				}
				commandAdapter.notifyDataSetChanged();
			}
		});
	}
}
