/*
 * Lets the user pick a built-in layout template and a target device, then loads the template's
 * controls and points their IR actions at that device's commands. attach builds the form, and its
 * two dialogs set selectedTemplate and selectedTarget; isValid gates commit, which parses the
 * template, maps the target's commands by lowercase id and by alias, and wraps each control in a
 * LayoutItem. render then scales every control from the template's design size to the screen and
 * marks the page initialized. After that, getControls hands out the bound controls of one page
 * type with their command and device id written into each IrAction.
 */
package ch.cec.ircontrol.setup.layouttemplate;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.broadlink.BroadlinkIrTarget;
import ch.cec.ircontrol.irdroid.IrDroidTarget;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.IrTarget;
import ch.cec.ircontrol.device.SonyTarget;
import ch.cec.ircontrol.itach.GcItachTarget;
import ch.cec.ircontrol.harmony.HarmonyDevice;
import ch.cec.ircontrol.setup.EditMode;
import ch.cec.ircontrol.setup.PageType;
import ch.cec.ircontrol.setup.dialogs.DeviceSelectDialog;
import ch.cec.ircontrol.setup.dialogs.ImageChooserDialog;
import ch.cec.ircontrol.irblaster.IRBlasterDevice;
import ch.cec.ircontrol.widget.BackgroundWidget;
import ch.cec.ircontrol.widget.CompositeWidget;
import ch.cec.ircontrol.widget.ImageButtonWidget;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.TextButtonWidget;
import ch.cec.ircontrol.widget.TextLabelWidget;
import ch.cec.ircontrol.widget.Widget;
import ch.cec.ircontrol.openhab.OpenHabThing;
import ch.cec.ircontrol.openhab.OpenhabAction;
import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.browse.PageBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.w3c.dom.Node;

/**
 * Class to import an existing layout page and adapt it to a device.
 */
public class LayoutTemplatePage extends PageContent {
	/**
	 * One selectable template: a display name, the layout XML to parse, a preview image, the
	 * design width and height the layout was drawn for, and PORTRAIT or LANDSCAPE.
	 */
	public class PageTemplate {
		/**
		 * w and h are the design size in the same units as the widget coordinates in the layout
		 * file; scaleToScreen divides by them, so neither may be zero.
		 */
		public PageTemplate(String name, String layoutFile, String imagePath, int w, int h, int orientation) {
			this.name=name;
			this.layoutFile=layoutFile;
			this.imagePath=imagePath;
			height=h;
			width=w;
			this.orientation=orientation;
		}
		private String name, imagePath, layoutFile;
		private int height, width, orientation;
		public String getLayoutFile() {
			return layoutFile;
		}
		public int getHeight() {
			return height;
		}
		public String getImagePath() {
			return imagePath;
		}
		public String getName() {
			return name;
		}
		public int getOrientation() {
			return orientation;
		}
		public int getWidth() {
			return width;
		}
		/**
		 * The name is not unique, because the same name appears once per orientation; the layout
		 * file is what tells two templates apart.
		 */
		@Override
		public String toString() {
			return name;
		}
	}
	/**
	 * Wraps one template control with one binding slot per action and a page type. For a composite
	 * control it also holds one child item per child widget. The bound flag decides whether
	 * getControls returns the control and whether applyBindings keeps it inside its parent.
	 */
	public class LayoutItem {
		/**
		 * Overrides the value the constructor computed; getControls and applyBindings read only
		 * this flag.
		 */
		public void setBound(boolean bound) {
			this.bound = bound;
		}
		/**
		 * Pre-order walk: the item itself comes first, then each child's flattened list in order.
		 * For example, A with children B (which holds C) and D gives A, B, C, D.
		 */
		public LayoutItem[] flatten() {
			ArrayList<LayoutItem> all = new ArrayList<LayoutItem>();
			all.add(this);
			if(children!=null) {
				for (LayoutItem kid : children) {
					all.addAll(Arrays.asList(kid.flatten()));
				}
			}
			return all.toArray(new LayoutItem[all.size()]);
		}
		public LayoutItem[] getChildren() {
			return children;
		}
		public Command[] getBindings() {
			return bindings;
		}
		public ch.cec.ircontrol.setup.PageType getType() {
			return type;
		}
		public Widget getControl() {
			return control;
		}
		/**
		 * False only when the constructor got a null or zero-length binding array.
		 */
		public boolean hasBindings() {
			return !noBindings;
		}
		public boolean isBound() {
			return bound;
		}
		/**
		 * An item counts as bound as soon as any one binding has a non-empty id. An item with no
		 * binding slots at all gets noBindings and is treated as bound, so controls without
		 * actions are always kept.
		 */
		public LayoutItem(Widget control, Command bindings[], ch.cec.ircontrol.setup.PageType type) {
			this.control=control;
			this.bindings=bindings;
			this.type=type;
			// A control whose actions are all non-IR gets a slot array full of nulls, so it is not
			// noBindings and none of its slots can set bound. For example, two such actions give
			// two nulls and bound stays false.
			if(bindings!=null && bindings.length>0) {
				for(Command b:bindings) {
					if(b!=null) {
						if(b.getKey()!=null && b.getKey().length()>0)
							bound=true;
					}
				}
			} else {
				noBindings=true;
				bound=true;
			}
			// Children go through collectItems, which builds a LayoutItem for each one, so nested
			// composites recurse to any depth and every child gets type PAGE. That call reads
			// bindingsByName, so the map must already be filled.
			if(control instanceof CompositeWidget) {
				Widget content[]=((CompositeWidget)control).getChildren();
				ArrayList<LayoutItem> children=new ArrayList<LayoutItem>();
				for(Widget item:content) {
					collectItems(item,children);
				}
				// Non-composite controls keep children null, which flatten and applyBindings both
				// test for.
				this.children=children.toArray(new LayoutItem[children.size()]);
			}
		}
		private boolean bound=false, noBindings=false;
		private Widget control;
		private Command[] bindings;
		private LayoutItem[] children;
		private ch.cec.ircontrol.setup.PageType type;
	}
	/**
	 * Both are set by commit from the parsed template and read through their getters; both are
	 * null until the first commit.
	 */
	BackgroundWidget compositePage, headerPage;
	/**
	 * Set by render from the page builder's screen metrics; they are the numerators in
	 * scaleToScreen.
	 */
	private int screenWidth, screenHeight;
	/**
	 * Values used in PageTemplate.orientation and compared by filterTemplates.
	 */
	public static int PORTRAIT=0, LANDSCAPE=1;
	/**
	 * The landscape templates come first, all with a 1920 by 1128 design size, followed by the
	 * portrait ones at 1200 by 1848.
	 */
	private PageTemplate[] templates={
			new PageTemplate("Black Carbon Amplifier", "int/page/DarkAmplifier.xml", "int/page/DarkAmplifier.jpg", 1920, 1128, LANDSCAPE),
			new PageTemplate("Black Carbon CD Player", "int/page/DarkCDPlayer.xml", "int/page/DarkCDPlayer.jpg", 1920, 1128, LANDSCAPE),
			new PageTemplate("Black Carbon DVD Player", "int/page/DarkDVDPlayer.xml", "int/page/DarkDVDPlayer.jpg", 1920, 1128, LANDSCAPE),
			new PageTemplate("Black Carbon TV", "int/page/DarkTV.xml", "int/page/DarkTV.jpg", 1920, 1128, LANDSCAPE),
			new PageTemplate("Black Magic Amplifier", "int/page/BlackMagicAmplifier.xml", "int/page/BlackMagicAmplifier.jpg", 1920, 1128, LANDSCAPE),
			new PageTemplate("Black Magic CD Player", "int/page/BlackMagicCDPlayer.xml", "int/page/BlackMagicCDPlayer.jpg", 1920, 1128, LANDSCAPE),
			new PageTemplate("Black Magic DVD Player", "int/page/BlackMagicDVDPlayer.xml", "int/page/BlackMagicDVDPlayer.jpg", 1920, 1128, LANDSCAPE),
			new PageTemplate("Black Magic TV", "int/page/BlackMagicTV.xml", "int/page/BlackMagicTV.jpg", 1920, 1128, LANDSCAPE),
			new PageTemplate("Blue Amplifier", "int/page/BlueAmplifier.xml", "int/page/BlueAmplifier.jpg", 1920, 1128, LANDSCAPE),
			new PageTemplate("Blue CD Player", "int/page/BlueCDPlayer.xml", "int/page/BlueCDPlayer.jpg", 1920, 1128, LANDSCAPE),
			new PageTemplate("Blue DVD Player", "int/page/BlueDVDPlayer.xml", "int/page/BlueDVDPlayer.jpg", 1920, 1128, LANDSCAPE),
			new PageTemplate("Blue TV", "int/page/BlueTV.xml", "int/page/BlueTV.jpg", 1920, 1128, LANDSCAPE),
			new PageTemplate("Metallic Amplifier Device", "int/page/AmplifierDevice.xml", "int/page/AmplifierDevice.jpg", 1920, 1128, LANDSCAPE),
			new PageTemplate("Metallic CD Player Device", "int/page/CDPlayerDevice.xml", "int/page/CDPlayerDevice.jpg", 1920, 1128, LANDSCAPE),
			new PageTemplate("Metallic Tuner Device", "int/page/TunerDevice.xml", "int/page/TunerDevice.jpg", 1920, 1128, LANDSCAPE),
			new PageTemplate("Lilac Amplifier", "int/page/LilacAmp.xml", "int/page/LilacAmp.jpg", 1920, 1128, LANDSCAPE),
			new PageTemplate("Lilac CD Player", "int/page/LilacCD.xml", "int/page/LilacCD.jpg", 1920, 1128, LANDSCAPE),
			new PageTemplate("Lilac DVD Player", "int/page/LilacDVD.xml", "int/page/LilacDVD.jpg", 1920, 1128, LANDSCAPE),
			new PageTemplate("Lilac TV", "int/page/LilacTV.xml", "int/page/LilacTV.jpg", 1920, 1128, LANDSCAPE),
			new PageTemplate("Ocean Amplifier", "int/page/OceanAmplifier.xml", "int/page/OceanAmplifier.jpg", 1920, 1128, LANDSCAPE),
			new PageTemplate("Ocean CD Player", "int/page/OceanCDPlayer.xml", "int/page/OceanCDPlayer.jpg", 1920, 1128, LANDSCAPE),
			new PageTemplate("Ocean DVD Player", "int/page/OceanDVDPlayer.xml", "int/page/OceanDVDPlayer.jpg", 1920, 1128, LANDSCAPE),
			new PageTemplate("Ocean TV", "int/page/OceanTV.xml", "int/page/OceanTV.jpg", 1920, 1128, LANDSCAPE),
			new PageTemplate("Simple Amplifier", "int/page/Amplifier.xml", "int/page/Amplifier.jpg", 1920, 1128, LANDSCAPE),
			new PageTemplate("Simple CD Player", "int/page/CDPlayer.xml", "int/page/CDPlayer.jpg", 1920, 1128, LANDSCAPE),
			new PageTemplate("Simple DVD Player", "int/page/DVDPlayer.xml", "int/page/DVDPlayer.jpg", 1920, 1128, LANDSCAPE),
			new PageTemplate("Simple TV", "int/page/TV.xml", "int/page/TV.jpg", 1920, 1128, LANDSCAPE),
			new PageTemplate("Black Carbon Amplifier", "int/page/DarkAmplifier_portrait.xml", "int/page/DarkAmplifier_portrait.jpg", 1200, 1848, PORTRAIT),
			new PageTemplate("Black Carbon CD Player", "int/page/DarkCDPlayer_portrait.xml", "int/page/DarkCDPlayer_portrait.jpg", 1200, 1848, PORTRAIT),
			new PageTemplate("Black Carbon DVD Player", "int/page/DarkDVDPlayer_portrait.xml", "int/page/DarkDVDPlayer_portrait.jpg", 1200, 1848, PORTRAIT),
			new PageTemplate("Black Carbon TV", "int/page/DarkTV_portrait.xml", "int/page/DarkTV_portrait.jpg", 1200, 1848, PORTRAIT),
			new PageTemplate("Fancy Amplifier", "int/page/FancyAmplifierPortrait.xml", "int/page/FancyAmplifierPortrait.jpg", 1200, 1848, PORTRAIT),
			new PageTemplate("Fancy CD Player", "int/page/FancyCDPlayerPortrait.xml", "int/page/FancyCDPlayerPortrait.jpg", 1200, 1848, PORTRAIT),
			new PageTemplate("Fancy DVD Player", "int/page/FancyDVDPlayerPortrait.xml", "int/page/FancyDVDPlayerPortrait.jpg", 1200, 1848, PORTRAIT),
			new PageTemplate("Fancy TV", "int/page/FancyTVPortrait.xml", "int/page/FancyTVPortrait.jpg", 1200, 1848, PORTRAIT),
			new PageTemplate("Simple Amplifier", "int/page/AmplifierPortrait.xml", "int/page/AmplifierPortrait.jpg", 1200, 1848, PORTRAIT),
			new PageTemplate("Simple CD Player", "int/page/CDPlayerPortrait.xml", "int/page/CDPlayerPortrait.jpg", 1200, 1848, PORTRAIT),
			new PageTemplate("Simple DVD Player", "int/page/DVDPlayerPortrait.xml", "int/page/DVDPlayerPortrait.jpg", 1200, 1848, PORTRAIT),
			new PageTemplate("Simple TV", "int/page/TVPortrait.xml", "int/page/TVPortrait.jpg", 1200, 1848, PORTRAIT)
	};
	/**
	 * Read-only fields that show the chosen template's name and the chosen target's id.
	 */
	private EditText templateField, targetField;
	/**
	 * Holds each command of the target under its lowercase id and under its alias. commit refills
	 * it on every call, and collectItems reads it.
	 */
	private HashMap<String, Command> bindingsByName=
		new HashMap<String, Command>();
	/**
	 * Top-level items from the last commit: header items first, then the page items.
	 */
	private ArrayList<LayoutItem> layoutItems=new ArrayList<LayoutItem>();
	private PageTemplate selectedTemplate;
	private Device2 selectedTarget;
	/**
	 * Set by render; until then getControls returns an empty array, and commit leaves it
	 * unchanged.
	 */
	private boolean initialized=false;
	/**
	 * Maps an uppercase target command id to the lowercase name template actions use. Some names
	 * are reached from several ids, such as DISPLAY and TV TYPE both going to tvtype. When a
	 * target has both, the command listed later by getCommands overwrites the earlier one in
	 * bindingsByName.
	 */
	private static HashMap<String, String> KEY_ALIASES=
			new HashMap<String, String>();
	static {
		KEY_ALIASES.put("DIGIT 0", "number0");
		KEY_ALIASES.put("DIGIT 1", "number1");
		KEY_ALIASES.put("DIGIT 2", "number2");
		KEY_ALIASES.put("DIGIT 3", "number3");
		KEY_ALIASES.put("DIGIT 4", "number4");
		KEY_ALIASES.put("DIGIT 5", "number5");
		KEY_ALIASES.put("DIGIT 6", "number6");
		KEY_ALIASES.put("DIGIT 7", "number7");
		KEY_ALIASES.put("DIGIT 8", "number8");
		KEY_ALIASES.put("DIGIT 9", "number9");
		KEY_ALIASES.put("0", "number0");
		KEY_ALIASES.put("1", "number1");
		KEY_ALIASES.put("2", "number2");
		KEY_ALIASES.put("3", "number3");
		KEY_ALIASES.put("4", "number4");
		KEY_ALIASES.put("5", "number5");
		KEY_ALIASES.put("6", "number6");
		KEY_ALIASES.put("7", "number7");
		KEY_ALIASES.put("8", "number8");
		KEY_ALIASES.put("9", "number9");
		KEY_ALIASES.put("CURSOR UP", "directionup");
		KEY_ALIASES.put("CURSOR LEFT", "directionleft");
		KEY_ALIASES.put("CURSOR RIGHT", "directionright");
		KEY_ALIASES.put("CURSOR DOWN", "directiondown");
		KEY_ALIASES.put("ENTER", "select");
		KEY_ALIASES.put("BACK", "return");
		KEY_ALIASES.put("FUNCTION BLUE", "blue");
		KEY_ALIASES.put("FUNCTION RED", "red");
		KEY_ALIASES.put("FUNCTION YELLOW", "yellow");
		KEY_ALIASES.put("FUNCTION GREEN", "green");
		KEY_ALIASES.put("NEXT", "skipforward");
		KEY_ALIASES.put("PREVIOUS", "skipbackward");
		KEY_ALIASES.put("REVERSE", "rewind");
		KEY_ALIASES.put("FORWARD", "fastforward");
		KEY_ALIASES.put("POWER ON", "poweron");
		KEY_ALIASES.put("POWER OFF", "poweroff");
		KEY_ALIASES.put("POWER_ON", "poweron");
		KEY_ALIASES.put("POWER_OFF", "poweroff");
		KEY_ALIASES.put("POWER TOGGLE", "powertoggle");
		KEY_ALIASES.put("OPEN/CLOSE", "open");
		KEY_ALIASES.put("OPEN", "eject");
		KEY_ALIASES.put("TV TYPE", "tvtype");
		KEY_ALIASES.put("MENU HOME", "home");
		KEY_ALIASES.put("MENU MAIN", "topmenu");
		KEY_ALIASES.put("MENU TOP", "topmenu");
		KEY_ALIASES.put("MENU SETUP", "setup");
		KEY_ALIASES.put("DISPLAY", "tvtype");
		KEY_ALIASES.put("VOLUME UP", "volumeup");
		KEY_ALIASES.put("VOLUME DOWN", "volumedown");
		KEY_ALIASES.put("VOLUME_UP", "volumeup");
		KEY_ALIASES.put("VOLUME_DOWN", "volumedown");
		KEY_ALIASES.put("INPUT VIDEO", "inputvideo");
		KEY_ALIASES.put("INPUT TUNER", "inputtuner");
		KEY_ALIASES.put("INPUT AUX", "inputaux");
		KEY_ALIASES.put("INPUT CD", "inputcd");
		KEY_ALIASES.put("INPUT DVD", "inputdvd");
		KEY_ALIASES.put("CHANNEL DOWN", "channeldown");
		KEY_ALIASES.put("CHANNEL UP", "channelup");
		KEY_ALIASES.put("TEXT", "teletext");
		KEY_ALIASES.put("BAND FM", "fm");
		KEY_ALIASES.put("BAND AM", "am");
		KEY_ALIASES.put("TUNE UP", "scanup");
		KEY_ALIASES.put("TUNE DOWN", "scandown");
		KEY_ALIASES.put("PRESET DOWN", "prevpreset");
		KEY_ALIASES.put("PRESET UP", "nextpreset");
	}
	/**
	 * Scales by the smaller of the width and height ratios, so the layout keeps its aspect and
	 * fits the screen. The multiplication comes first, then integer division, which truncates.
	 * Example: a 1280 by 800 screen with a 1920 by 1128 template and size 300 gives
	 * min(1280*300/1920 = 200, 800*300/1128 = 212) = 200.
	 */
	private int scaleToScreen(int size) {
		return Math.min(
				screenWidth*size/selectedTemplate.getWidth(),
				screenHeight*size/selectedTemplate.getHeight()
		);
	}
	/**
	 * Walks the children of a composite item. A bound child gets the command id of each non-null
	 * slot and the target's id written into the IrAction at the same index, then recurses. An
	 * unbound child's widget is removed from this item's composite control. The top-level item
	 * itself is handled by getControls.
	 */
	private void applyBindings(LayoutItem item) {
		if(item.getChildren()==null)
			return;
		for(LayoutItem kid:item.getChildren()) {
			Widget control=kid.getControl();
			if(kid.isBound()) {
				Action acts[]=control.getActionArray();
				Command bindings[]=kid.getBindings();
				// Slot b belongs to action b, because collectItems builds the slot array from this
				// control's action array in the same order.
				for(int b=0;b<acts.length;b++) {
					if(acts[b] instanceof IrAction) {
						if(bindings[b]!=null) {
							((IrAction)acts[b])
							.setCommand(bindings[b].getKey());
							((IrAction)acts[b])
							.setDevice(selectedTarget.getId());
						}
					}
				}
				applyBindings(kid);
			} else {
				((CompositeWidget)item.getControl()).removeChild(control);
			}
		}
	}
	/**
	 * Scales each direct child; scaleControl recurses back here for nested composites.
	 */
	private void scaleComposite(CompositeWidget composite) {
		Widget children[]=composite.getChildren();
		for(Widget kid:children) {
			scaleControl(kid);
		}
	}
	/**
	 * Position is always scaled. Width and height are scaled only when positive, so zero or
	 * negative sizes stay as they are. Text, image and padding sizes are scaled for the widget
	 * types that carry them.
	 */
	private void scaleControl(Widget control) {
		control.setX(scaleToScreen(control.getX()));
		control.setY(scaleToScreen(control.getY()));
		if(control.getWidth()>0)
			control.setWidth(scaleToScreen(control.getWidth()));
		if(control.getHeight()>0)
			control.setHeight(scaleToScreen(control.getHeight()));
		if(control instanceof TextButtonWidget) {
			((TextButtonWidget)control).setTextSize(
					scaleToScreen(((TextButtonWidget)control).getTextSize()));
		}
		if(control instanceof TextLabelWidget) {
			TextLabelWidget lab=(TextLabelWidget)control;
			lab.setTextSizeValue(
					scaleToScreen(lab.getTextSize()));
		}
		if(control instanceof ImageButtonWidget) {
			((ImageButtonWidget)control).setTextSize(
					scaleToScreen(((ImageButtonWidget)control).getTextSize()));
			((ImageButtonWidget)control).setImageWidth(
					scaleToScreen(((ImageButtonWidget)control).getImageWidth()));
			((ImageButtonWidget)control).setImageHeight(
					scaleToScreen(((ImageButtonWidget)control).getImageHeight()));
			((ImageButtonWidget)control).setImagePadding(
					scaleToScreen(((ImageButtonWidget)control).getImagePadding()));
		}
		if(control instanceof CompositeWidget) {
			scaleComposite((CompositeWidget)control);
		}
	}
	/**
	 * Builds one binding slot per action, at the same index. Only IrAction slots are filled; other
	 * slots stay null. A command name with no match gets a fresh command from the target's
	 * createCommand, which makes the item unbound unless that command has a non-empty id.
	 */
	private void collectItems(Widget control, ArrayList<LayoutItem> items) {
		Action acts[]=control.getActionArray();
		Command bindings[]=new Command[acts.length];
		for(int i=0;i<acts.length;i++) {
			Action act=acts[i];
			if(act instanceof IrAction) {
				// Lowercasing matches the lowercase keys in bindingsByName. The action must carry
				// a command name, because calling toLowerCase on null throws.
				String name=((IrAction)act).getCommand().toLowerCase();
				Command cmd=bindingsByName.get(name);
				if(cmd!=null)
					bindings[i]=cmd;
				// The fresh command from the target's createCommand fills the slot, so the item
				// counts as unbound unless that command already has a non-empty id.
				if(cmd==null)
					bindings[i]=getTargetDevice().createCommand();
			}
		}
		// For an openHAB target, every action, of any kind, is copied into a new OpenhabAction and
		// added back in the original order. The binding slots were built from the original actions
		// before this replacement.
		if(selectedTarget instanceof OpenHabThing) {
			control.clearActions();
			for(Action a:acts) {
				OpenhabAction ohAct=new OpenhabAction();
				a.copyTo(ohAct);
				control.addAction(ohAct);
			}
		}
		// All items built here are PAGE items, including children found inside header composites.
		items.add(new LayoutItem(control, bindings, ch.cec.ircontrol.setup.PageType.PAGE));
	}
	/**
	 * On a portrait screen, returns a new array with all portrait templates first and then all
	 * landscape ones; every template has one of the two orientations, so no slot is left null.
	 * Otherwise it returns the templates array itself, whose own order already puts landscape
	 * first.
	 */
	private PageTemplate[] filterTemplates() {
		PageTemplate[] filtered=new PageTemplate[templates.length];
		if (ScreenLayout.isPortrait()) {
			int k=0;
			for(int i=0;i<templates.length;i++) {
				if(templates[i].orientation==PORTRAIT) {
					filtered[k]=templates[i];
					k++;
				}
			}
			for(int i=0;i<templates.length;i++) {
				if(templates[i].orientation==LANDSCAPE) {
					filtered[k]=templates[i];
					k++;
				}
			}
		} else {
			filtered=templates;
		}
		return filtered;
	}
	@Override
	public String render(PageBuilder p) {
		this.screenWidth=p.getScreenMetrics().getWidth();
		this.screenHeight=p.getScreenMetrics().getHeight();
		for(LayoutItem item:layoutItems) {
			scaleControl(item.getControl());
		}
		this.initialized=true;
		return null;
	}
	@Override
	public String appendSystem(String contentKey) {
		return null;
	}
	@Override
	public void attach(FormBuilder builder) {
		builder.addSimpleLabel("Layout Template");
		templateField=builder
				.addEditText(FormBuilder.InputKind.noteditable);
		builder.setFocusStyle(templateField, true);
		builder.setFocusStyle(templateField, true);
		builder.addLupeInline()
		.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				Activity activity = IRControlApplication.getCurrentActivity();
				final ImageChooserDialog dlg = new ImageChooserDialog(
						activity, "Template", ImageChooserDialog.isSmallScreen()) {
					@Override
					public void onOkClicked() {
						super.onOkClicked();
						// The chooser is filled with PageTemplate objects by filterTemplates, so
						// the selected value casts back to one.
						PageTemplate tmpl=(PageTemplate)getSelectedValue();
						selectedTemplate=tmpl;
						templateField.setText(tmpl.getName());
					}
				};
				dlg.show();
				// Items are added after show, in the order filterTemplates returns, so on a
				// portrait screen portrait templates are listed first.
				dlg.addItems(filterTemplates());
			}
		});
		builder.nextRow();
		builder.addSimpleLabel("Target");
		targetField=builder
				.addEditText(FormBuilder.InputKind.noteditable);
		builder.setFocusStyle(targetField, true);
		builder.addLupeInline()
		.setOnClickListener(new ThrottledClickListener() {

			@Override
			public void onThrottledClick(View v) {
				Activity activity = IRControlApplication.getCurrentActivity();
				final DeviceSelectDialog dlg = new DeviceSelectDialog(
						activity,
						ScreenLayout.applyScale(400),
						ScreenLayout.applyScale(135)) {
					@Override
					public void onOkClicked() {
						super.onOkClicked();
						// The chosen device becomes the target; commit reads its command list and
						// its id is written into each bound IrAction.
						selectedTarget=getSelectedDevice();
						targetField.setText(getSelectedDevice().getId());
					}
				};
				dlg.show();
				// The device types offered as targets.
				dlg.loadDevices(new Class[] {
						IrTarget.class,
						SonyTarget.class,
						BroadlinkIrTarget.class,
						HarmonyDevice.class,
						OpenHabThing.class,
						IrDroidTarget.class,
						IRBlasterDevice.class,
						GcItachTarget.class
				});
			}
		});
		builder.nextRow();
		// The label height and right margin are set through its layout params after creation; max
		// lines caps the text at two lines here and five in the second label.
		TextView lab=builder.addLabel(
				"All your actual controls on your layout page will be deleted!",
				ScreenLayout.applyScale(builder.getMarginLeft()),-1);
		lab.getLayoutParams().height=
				ScreenLayout.applyScale(80);
		((RelativeLayout.LayoutParams)lab.getLayoutParams()).rightMargin=
				ScreenLayout.applyScale(
						ScreenLayout.isLargeScreen() ? 20 : 30);
		lab.setMaxLines(2);
		builder.addVerticalSpace(
				ScreenLayout.applyScale(
						ScreenLayout.isLargeScreen() ? 35 : 70));
		lab=builder.addLabel(
				"Actions on controls will be matched to the commands of your selected target if possible." +
				" After initialization of the template page, you can edit it " + 
				"like any other layout page.",
				ScreenLayout.applyScale(builder.getMarginLeft()),-1);
		lab.getLayoutParams().height=
				ScreenLayout.applyScale(200);
		((RelativeLayout.LayoutParams)lab.getLayoutParams()).rightMargin=
				ScreenLayout.applyScale(
						ScreenLayout.isLargeScreen() ? 20 : 30);
		lab.setMaxLines(5);
	}
	@Override
	public void readXml(Node node) {
		// we cannot parse anything here
	}
	@Override
	public boolean isValid() {
		// commit and scaleToScreen both dereference these two fields.
		return selectedTemplate!=null && selectedTarget!=null;
	}
	/**
	 * Returns nothing until render has run. Otherwise it returns the bound top-level controls
	 * whose type equals the requested one, writing the command id and target id into each IrAction
	 * that has a non-null slot. For composites, applyBindings does the same for their children and
	 * drops unbound ones.
	 */
	public Widget[] getControls(ch.cec.ircontrol.setup.PageType type) {
		if(!initialized)
			return new Widget[0];
		ArrayList<Widget> items=new ArrayList<Widget>();
		for(LayoutItem item:layoutItems) {
			if(item.isBound() && item.getType().equals(type)) {
				{
					Action acts[]=item.getControl().getActionArray();
					Command bindings[]=item.getBindings();
					for(int b=0;b<acts.length;b++) {
						if(acts[b] instanceof IrAction) {
							if(bindings[b]!=null) {
								((IrAction)acts[b])
								.setCommand(bindings[b].getKey());
								((IrAction)acts[b])
								.setDevice(selectedTarget.getId());
							}
						}
					}
				}
				items.add(item.getControl());
				if(item.getControl() instanceof CompositeWidget) {
					// this is page fragment, we set its children's bindings too
					applyBindings(item);
				}
			}
		}
		return items.toArray(new Widget[items.size()]);
	}
	@Override
	public void reset() {
		// nothing to do
	}
	/**
	 * Requires selectedTemplate and selectedTarget to be set, which isValid checks. Both maps
	 * are cleared first, so calling it again rebuilds everything from scratch.
	 */
	@Override
	public void commit() {
		// Clearing both collections first means a second commit rebuilds everything from the
		// current template and target and does not add to the last result.
		bindingsByName.clear();
		this.layoutItems.clear();
		Activity context=IRControlApplication.getCurrentActivity();
		// The panel only serves as a render surface for parsing; it is never shown.
		RelativeLayout dummyPanel=new RelativeLayout(context);
		Loader loader=new Loader();
		// The loader count is raised before both builders render with it and lowered after, and
		// the wait below then polls it until it is idle.
		loader.increment(100);
		PageBuilder builder=new PageBuilder(selectedTemplate.getLayoutFile());
		builder.setRenderer(loader);
		builder.buildPage(builder.getScreenMetrics(), dummyPanel, ch.cec.ircontrol.setup.PageType.ELEMENT);
		// The composite fragment of the template becomes the page background and is retyped as
		// PAGE.
		this.compositePage=builder.getFragmentConfig(ch.cec.ircontrol.setup.PageType.COMPOSITE);
		this.compositePage.setType(ch.cec.ircontrol.setup.PageType.PAGE);
		// A second builder parses the same layout file, kept apart from the first one's widgets.
		// Its top-level widgets are removed before the header fragment is rendered onto a fresh
		// panel.
		PageBuilder headerBuilder=new PageBuilder(selectedTemplate.getLayoutFile());
		headerBuilder.setRenderer(loader);
		headerBuilder.buildPage(headerBuilder.getScreenMetrics(), dummyPanel, ch.cec.ircontrol.setup.PageType.ELEMENT);
		for(Widget control:headerBuilder.getWidgets())
			headerBuilder.removeWidget(control);
		dummyPanel=new RelativeLayout(context);
		headerBuilder.renderFragment(ch.cec.ircontrol.setup.PageType.HEADER, dummyPanel);
		this.headerPage=headerBuilder.getFragmentConfig(ch.cec.ircontrol.setup.PageType.HEADER);
		loader.decrement(100);
		// Checks up to 51 times, sleeping 100 ms whenever the loader is busy, so it waits at most
		// about 5.1 seconds and then goes on even if it is still busy.
		for(int i=0;i<=50;i++) {
			if(!loader.isIdle())
				ThreadPool.sleepQuietly(100L);
			else
				break;
		}
		// Widgets of the first builder, wrapped below as PAGE items after the header items.
		Widget compositeControls[]=builder.getWidgets();
		// Each command is stored under its lowercase id (the key IrAction finds it by) and also under its alias, looked up by
		// the uppercase id. This lets template actions such as "number0" or "volumeup" find a
		// target command called "DIGIT 0" or "VOLUME UP". Every entry gets its own clone, so the
		// name and the alias never share one Command instance.
		for(Command cmd:selectedTarget.getCommands()) {
			// Each entry gets its own clone, so the target's own commands are not the objects
			// stored here. If two ids lowercase to the same name, the later one wins.
			String name=cmd.getKey().toLowerCase();
			bindingsByName.put(name, cmd.clone());
			String alt=KEY_ALIASES.get(cmd.getKey().toUpperCase());
			if(alt!=null)
				bindingsByName.put(alt.toLowerCase(), cmd.clone());
		}
		// The same slot-building steps as collectItems, but the items get type HEADER. Composite
		// children of header controls still pass through collectItems inside LayoutItem and get
		// PAGE.
		for(Widget control:headerBuilder.getWidgets()) {
			{
				Action acts[]=control.getActionArray();
				Command bindings[]=new Command[acts.length]; 
				for(int i=0;i<acts.length;i++) {
					Action act=acts[i];
					if(act instanceof IrAction) {
						String name=((IrAction)act).getCommand().toLowerCase();
						Command cmd=bindingsByName.get(name);
						if(cmd!=null)
							bindings[i]=cmd;
						if(cmd==null)
							bindings[i]=getTargetDevice().createCommand();
					}
				}
				if(selectedTarget instanceof OpenHabThing) {
					control.clearActions();
					for(Action a:acts) {
						OpenhabAction ohAct=new OpenhabAction();
						a.copyTo(ohAct);
						control.addAction(ohAct);
					}
				}
				layoutItems.add(new LayoutItem(control, bindings, ch.cec.ircontrol.setup.PageType.HEADER));
			}
		}
		// Runs after bindingsByName is filled, which collectItems and the LayoutItem constructor
		// depend on.
		for(Widget control:compositeControls)
			collectItems(control, layoutItems);
	}
	/**
	 * collectItems calls this to make a fresh command when a template name has no match.
	 */
	public Device2 getTargetDevice() {
		return selectedTarget;
	}
	public BackgroundWidget getHeaderPage() {
		return headerPage;
	}
	/**
	 * Every item from the last commit, with composite children spelled out in flatten order,
	 * header items before page items.
	 */
	public LayoutItem[] getAllItems() {
		ArrayList<LayoutItem> result=new ArrayList<LayoutItem>();
		for(LayoutItem item:layoutItems) {
			result.addAll(Arrays.asList(item.flatten()));
		}
		return result.toArray(new LayoutItem[result.size()]);
	}
	@Override
	public EditMode getEditState() {
		return null;
	}
	@Override
	public Object getModel() {
		return null;
	}
	@Override
	public void setEditState(EditMode state) {
	}
	public BackgroundWidget getCompositePage() {
		return compositePage;
	}
	public PageTemplate getSelectedTemplate() {
		return selectedTemplate;
	}

}
