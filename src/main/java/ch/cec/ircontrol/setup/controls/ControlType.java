/*
 * Lists the control kinds offered in setup, each with a short code and a display label; toString
 * returns the label. createControl switches on the constant to build the matching editor from a
 * context, screen layout and loader. The class passed to each constant is not stored, so the
 * switch alone decides which control is built.
 */
package ch.cec.ircontrol.setup.controls;

import android.content.Context;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.widget.ScreenLayout;

public enum ControlType {

	ImageView					("IMAGE"			, "Image View", 			ImageViewEditor.class),
	TextView					("TEXT"				, "Text Label",				TextLabelControl.class),
	TextButton					("BUTTON"			, "Text Button", 			TextButtonEditor.class),
	ImageButton					("IMGBUTTON"		, "Image Button", 			ImageButtonEditor.class),
	TVList						("TVLIST"			, "TV List", 				TvChannelListControl.class),
	ZAPControl					("ZAPCONTROL"		, "TV Zap Control", 		TvZapControl.class),
	WheelControl				("WHEEL"			, "Volume Wheel", 			WheelSetupControl.class),
	MyStromControl				("MYSTROM"			, "MyStrom Power Switch", 	PowerSwitchEditor.class),
	Composite					("COMPOSITE"		, "Composite", 				CompositeControl.class),
	DeviceListControl			("DEVICELIST"		, "Device List", 			DeviceListSetupControl.class),
	ViewLinkControl				("VIEWLINK"			, "View Link",	 			ViewLinkControl.class),
	TabControl					("TAB"			    , "Tab Control",	 		TabControlEditor.class),
	NavigatorPadControl			("NAVIGATORPAD"	  	, "Navigator Pad",	 		NavigatorPadControl.class),

	;


	/**
	 * Short identifier such as "BUTTON"; it is used in the error log. label is the readable name,
	 * such as "Text Button".
	 */
	private String code;
	private String label;

	private ControlType(String code, String label, Class<? extends ScreenControl> clz) {
		this.label = label;
		this.code = code;
	}

	/**
	 * The switch has a case for each of the 13 constants, so null comes back only when a
	 * constructor throws. That exception is logged with the code and not rethrown, so callers must
	 * handle null.
	 */
	public ScreenControl createControl(Context context, ScreenLayout sl, Loader loader) {
		ScreenControl sc = null;
		try {
			switch (this) {
			case ImageView			: sc = new ImageViewEditor(context, sl, loader); break;
			case TextView			: sc = new TextLabelControl(context, sl, loader); break;
			case TextButton			: sc = new TextButtonEditor(context, sl, loader); break;
			case ImageButton		: sc = new ImageButtonEditor(context, sl, loader); break;
			case TVList				: sc = new TvChannelListControl(context, sl, loader); break;
			case ZAPControl			: sc = new TvZapControl(context, sl, loader); break;
			case WheelControl		: sc = new WheelSetupControl(context, sl, loader); break;
			case MyStromControl		: sc = new PowerSwitchEditor(context, sl, loader); break;
			case Composite			: sc = new CompositeControl(context, sl, loader); break;
			case DeviceListControl	: sc = new DeviceListSetupControl(context, sl, loader); break;
			case ViewLinkControl	: sc = new ViewLinkControl(context, sl, loader); break;
			case TabControl			: sc = new TabControlEditor(context, sl, loader); break;
			case NavigatorPadControl: sc = new NavigatorPadControl(context, sl, loader); break;
			}
		} catch (Exception ex) {
			Log.logThrowable("Error while creating Control " + getCode(), LogCategory.WIDGET, ex);
		}
		return sc;
	}

	public String getCode() {
		return code;
	}

	@Override
	public String toString() {
		return label;
	}

}
