/*
 * Keeps one shared, ordered list of template widgets. getInstance creates it on first use and
 * loads the list from XML under the app files directory. A device file is preferred and an
 * internal file is the fallback. A legacy file, if present, is merged in, saved and deleted.
 * Widgets are deep-copied by writing them to XML and parsing them back before they are stored, so
 * a template is a separate object from the widget it came from. addControl, removeWidget and
 * moveToFront rewrite the file at once; addWidget does not.
 */
package ch.cec.ircontrol.setup.controls;

import android.content.Context;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.PageBuilder;
import ch.cec.ircontrol.setup.PageMenuControl;
import ch.cec.ircontrol.setup.SetupPage;
import ch.cec.ircontrol.util.Marker;
import ch.cec.ircontrol.widget.CompositeWidget;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.Widget;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class ControlRepository implements Marker {
	
	private static ControlRepository instance;
	
	/**
	 * Order matters: getByClass returns the first match, moveToFront inserts at index 0, and save
	 * writes widgets in this order.
	 */
	private ArrayList<Widget> templates = new ArrayList<Widget>();
	
	/**
	 * Each branch compares clz by exact class, so a subclass of a listed class, or any unlisted
	 * class, returns null. The page's screen metrics and renderer fill the constructors' layout
	 * and loader positions.
	 */
	public static ScreenControl createControl(Context context, PageBuilder page, Class<? extends ScreenControl> clz) {
		ScreenControl control = null;
		if (TextButtonEditor.class.equals(clz)) {
			control = new TextButtonEditor(context, page.getScreenMetrics(), page.getRenderer());
		}
		if (ImageButtonEditor.class.equals(clz)) {
			control = new ImageButtonEditor(context, page.getScreenMetrics(), page.getRenderer());
		}
		if (ImageViewEditor.class.equals(clz)) {
			control = new ImageViewEditor(context, page.getScreenMetrics(), page.getRenderer());
		}
		if (TextLabelControl.class.equals(clz)) {
			control = new TextLabelControl(context, page.getScreenMetrics(), page.getRenderer());
		}
		if (PowerSwitchEditor.class.equals(clz)) {
			control = new PowerSwitchEditor(context, page.getScreenMetrics(), page.getRenderer());
		}
		if (WheelSetupControl.class.equals(clz)) {
			control = new WheelSetupControl(context, page.getScreenMetrics(), page.getRenderer());
		}
		if (CompositeControl.class.equals(clz)) {
			control = new CompositeControl(context, page.getScreenMetrics(), page.getRenderer());
		}	
		if (ProgressBarControl.class.equals(clz)) {
			control = new ProgressBarControl(context, page.getScreenMetrics(), page.getRenderer());
		}	
		if (DimmerSetupControl.class.equals(clz)) {
			control = new DimmerSetupControl(context, page.getScreenMetrics(), page.getRenderer());
		}
		if (ViewLinkControl.class.equals(clz)) {
			control = new ViewLinkControl(context, page.getScreenMetrics(), page.getRenderer());
		}
		if (TabControlEditor.class.equals(clz)) {
			control = new TabControlEditor(context, page.getScreenMetrics(), page.getRenderer());
		}
		if (NavigatorPadControl.class.equals(clz)) {
			control = new NavigatorPadControl(context, page.getScreenMetrics(), page.getRenderer());
		}
		if (PageMenuControl.class.equals(clz)) {
			control = new PageMenuControl(context, page.getScreenMetrics(), page.getRenderer());
		}
		if (TvZapControl.class.equals(clz)) {
			control = new TvZapControl(context, page.getScreenMetrics(), page.getRenderer());
		}
		if (TvChannelListControl.class.equals(clz)) {
			control = new TvChannelListControl(context, page.getScreenMetrics(), page.getRenderer());
		}
		if (DeviceListSetupControl.class.equals(clz)) {
			control = new DeviceListSetupControl(context, page.getScreenMetrics(), page.getRenderer());
		}
		if (VideoControl.class.equals(clz)) {
			control = new VideoControl(context, page.getScreenMetrics(), page.getRenderer());
		}
		if (WebViewControl.class.equals(clz)) {
			control = new WebViewControl(context, page.getScreenMetrics(), page.getRenderer());
		}
		if (RotaryWheelControl.class.equals(clz)) {
			control = new RotaryWheelControl(context, page.getScreenMetrics(), page.getRenderer());
		}	
	
		return control;
	}
	
	private ControlRepository() {
	}
	
	/**
	 * Synchronized so that concurrent first calls create and load exactly one instance; later
	 * calls return it without reloading.
	 */
	public static synchronized ControlRepository getInstance() {
		if (instance == null) {
			instance = new ControlRepository();
			instance.loadTemplates();
		}
		return instance;
	}
	
	/**
	 * Paths are built as root + filename with no separator added, so the files dir path is
	 * expected to end with one. If neither template file exists, the list stays empty, but the
	 * legacy file is still checked.
	 */
	private void loadTemplates() {
		String root = IRControlApplication.getFilesDirPath();
		String filename = "device/ControlTemplatesRepository.xml";
		File file = new File(root + filename);
		if (!file.exists()) {
			// fall back to the internal template file
			filename = "int/data/ControlTemplatesRepository.xml";
			file = new File(root + filename);
		}
		if (file.exists()) {
			PageBuilder builder = new PageBuilder(filename);
			Loader loader = new Loader(); loader.setProgress(2);
			builder.build(null, null);
			Widget[] data = builder.getWidgets();
			templates.addAll(Arrays.asList(data));
		}
		
		// migrate from earlier version
		filename = "device/ControlTemplates.xml";
		file = new File(root + filename);
		// Without a legacy file there is nothing to migrate, so a normal load never writes the
		// file.
		if (! file.exists()) return;
		
		Log.log("Legacy Control Template file found", LogCategory.CORE);
		
		PageBuilder builder = new PageBuilder(filename);
		builder.build(null, null);
		Widget[] data = builder.getWidgets();
		templates.addAll(Arrays.asList(data));
		
		Log.log(Integer.toString(data.length) + " Widget imported in Control Template Repository", LogCategory.CORE);
		
		// Saving before the delete means the imported widgets are already in the device file when
		// the legacy file is removed.
		save();
		
		if (file.delete()) {
			Log.log("Legacy Control Template file deleted", LogCategory.CORE);
		}
	}
	
	/**
	 * Uses exact class equality, not instanceof, and returns the first match in list order, or
	 * null if there is none.
	 */
	public Widget getByClass(Class<? extends Widget> clz) {
		for (Widget w : templates) {
			if (w.getClass().equals(clz)) {
				return w;
			}
		}
		return null;
	}
	
	/**
	 * The control's widget copy is copied once more through XML. Composite copies are initialised
	 * against a throwaway RelativeLayout and a zero ScreenLayout before being stored.
	 */
	public void addControl(ScreenControl control) {
		boolean composite = control instanceof CompositeControl;
		Widget w = control.copyWidget();
		w = copyWidget(w);
		if (!composite) {
			if (w != null) templates.add(w);
		} else {
			RelativeLayout rl1 = new RelativeLayout(IRControlApplication.getCurrentActivity());
			w.init(new ScreenLayout(0, 0, 0), new Loader(), rl1);
			if (w != null) templates.add(w);
		}
		save();
	}
	
	/**
	 * Initialises every widget, composite or not, and does not save; a caller that needs it
	 * persisted must call save.
	 */
	public void addWidget(Widget w) {
		w = copyWidget(w);
		RelativeLayout rl1 = new RelativeLayout(IRControlApplication.getCurrentActivity());
		w.init(new ScreenLayout(0, 0, 0), new Loader(), rl1);
		if (w != null) templates.add(w);
	}
	
	/**
	 * A new array on each call: changing the array leaves the list as it was, but the widgets
	 * themselves are shared.
	 */
	public Widget[] getAll() {
		return templates.toArray(new Widget[templates.size()]);
	}
	
	/**
	 * Builds a detached preview: a copied widget bound to a new control of the same kind,
	 * composite children populated, and direct children made non-clickable so the preview ignores
	 * taps.
	 */
	public ScreenControl cloneControl(ScreenControl control) {
		Widget w = copyWidget(control.getWidget());
		ScreenLayout screenLayout = new ScreenLayout(0, 0, 0);
		Loader loader = new Loader();
		ScreenControl sc = control.createControl(control.getContext(), screenLayout, loader);
		sc.bindWidget(screenLayout, loader, w);
		if (control instanceof CompositeControl) {
			SetupPage.populateViews(screenLayout, loader, (CompositeControl) sc);
		}
		for (int i = 0; i < sc.getChildCount(); i++) {
			sc.getChildAt(i).setClickable(false);
		}
		return sc;
	}
	
	/**
	 * Runs the full load again, including legacy migration if a legacy file has appeared since.
	 */
	public void reload() {
		templates.clear();
		loadTemplates();
	}
	
	/**
	 * Removes by equals; the file is rewritten even when w was not in the list.
	 */
	public void removeWidget(Widget w) {
		templates.remove(w);
		save();
	}
	
	/**
	 * Same exact-class rule as getByClass, but collects every match in list order; returns an
	 * empty array when none match.
	 */
	public Widget[] listByClass(Class<? extends Widget> clz) {
		ArrayList<Widget> list = new ArrayList<Widget>();
		for (Widget w : templates) {
			if (w.getClass().equals(clz)) {
				list.add(w);
			}
		}
		Widget[] result = list.toArray(new Widget[list.size()]);
		return result;
	}
	
	/**
	 * Rewrites the whole file on every call. Composites whose items were never built are
	 * initialised first so that toXmlElement includes their children.
	 */
	public void save() {
		String content = "<?xml version='1.0' encoding='UTF-8'?>\r\n";
		content += "<Items>\r\n";
		for (Widget w : templates) {
			if (w instanceof CompositeWidget) {
				CompositeWidget cw = (CompositeWidget) w;
				if (cw.getItems() == null) {
					Loader loader = new Loader(); loader.setProgress(2);
					RelativeLayout rl1 = new RelativeLayout(IRControlApplication.getCurrentActivity());
					cw.init(new ScreenLayout(0, 0, 0), loader, rl1);
				}
			}
			content += w.toXmlElement("\t");
		}
		content += "</Items>\r\n";
		try {
			String root = IRControlApplication.getFilesDirPath();
			String filename = "device/ControlTemplatesRepository.xml";
			File file = new File(root + filename);
			// createNewFile does nothing if the file exists, and FileOutputStream then truncates
			// it. Errors are only logged, so callers cannot tell whether the write succeeded.
			file.createNewFile();
			FileOutputStream out = new FileOutputStream(file);
			out.write(content.getBytes());
			out.flush();
			out.close();
		} catch (Exception ex) {
			Log.logThrowable("Error while writing device/ControlTemplatesRepository.xml", LogCategory.FILESYSTEM, ex);
		}
	}
	
	/**
	 * Does nothing for a widget not in the list. For [A, B, C], moveToFront(C) gives [C, A, B] and
	 * saves.
	 */
	public void moveToFront(Widget w) {
		if (templates.contains(w)) {
			templates.remove(w);
			templates.add(0, w);
			save();
		}
	}
	
	/**
	 * Makes a deep copy by serialising w inside an Items wrapper and parsing it again. Returns
	 * null unless the parse yields exactly one widget.
	 */
	public Widget copyWidget(Widget w) {
		String xml = "<Items> " + w.toXmlElement("") + "</Items>";
		PageBuilder builder = new PageBuilder(null);
		builder.buildFromString(null, null, xml);
		Widget[] res = builder.getWidgets();
		if (res.length == 1) {
			w = res[0];
			return w;
		} else {
			return null;
		}
	}
	
	
	
}
