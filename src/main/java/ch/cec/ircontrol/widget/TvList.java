/*
 * Shows a device's directory entries as a scrolling grid of cells. Each cell is rendered from one
 * template composite whose entrybutton gets the entry's bitmap and macro. The constructor reads
 * device, columns, sorted and the Composite child from XML, and toXml writes them back. init
 * builds the grid from the device found in DeviceStore; buildContent instead sets up one editable
 * content area and adds a default entrybutton when the template lacks one. buildLayout redoes
 * whichever of the two was set up.
 */
package ch.cec.ircontrol.widget;

import android.widget.RelativeLayout;
import android.widget.ScrollView;

import org.w3c.dom.Node;

import ch.cec.ircontrol.action.MacroAction;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.DeviceDirectory;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.macro.Macro;
import ch.cec.ircontrol.util.XmlUtils;
import ch.cec.ircontrol.widget.shift.ShiftLayout;

public class TvList extends Widget implements EventListener, Labeled {

	private String deviceId;
	private CompositeWidget composite;
	private int columns;
	private ScrollView scrollView;
	private RelativeLayout parentLayout;
	private RelativeLayout contentLayout;
	private boolean sorted = false;

	public TvList() {
		super();
		composite = new CompositeWidget();
	}

	public TvList(Widget parent, Node node) {
		super(parent, node);
		try {

			deviceId = XmlUtils.getChildText(node, "device");
			// 5 is passed as the columns default, and sorted stays false unless the child reads
			// exactly true.
			columns = XmlUtils.getIntChild(node, "columns", 5);

			if (XmlUtils.isParsableAs(node, "sorted", String.class)) {
				sorted = "true".equals(XmlUtils.getChildText(node, "sorted"));
			}

			Node compositeNode = XmlUtils.findChild(node, "Composite");
			composite = new CompositeWidget(this, compositeNode);

		} catch (Exception e) {
			// On any parse failure the widget is made unfocusable and still ends up with a
			// composite for later calls.
			setFocusable(false);
			if (composite == null) {
				composite = new CompositeWidget();
			}
		}
	}

	@Override
	public String getTypeName() {
		return "TV List";
	}

	@Override
	public void init(final ScreenLayout layout, final Loader loader, final RelativeLayout scrollLayout) {
		super.init(layout, loader, scrollLayout);
		parentLayout = scrollLayout;
		Device2 control = DeviceStore.getInstance().getControlById(deviceId);
		// Without a known device, the template is still rebuilt into a layout that is never added
		// to the view tree, and no scroll view is created.
		if (control == null) {
			RelativeLayout empty = new RelativeLayout(scrollLayout.getContext());
			composite.rebuild(layout, loader, empty);
			return;
		}
		int count = control.getDirectoryEntryCount();

		scrollView = new ScrollView(scrollLayout.getContext());
		applyLayout(scrollView);
		scrollLayout.addView(scrollView);
		RelativeLayout list = new RelativeLayout(scrollLayout.getContext());
		scrollView.addView(list);

		int compWidth = composite.getWidth();
		int compHeight = composite.getHeight();

		int row = 0;
		int currentX = 0;
		int currentY = 0;
		for (int i=0;i<count;i++) {
			DeviceDirectory.DirectoryEntry entry = null;
			if (sorted){
				// sorted selects findEntry instead of getEntry for the same index.
				entry = control.findEntry(i);
			} else {
				entry=control.getEntry(i);
			}
			// Entries named NONE are skipped without taking a cell, so the next entry fills that
			// position.
			if ("NONE".equals(entry.getName())) {
				continue;
			}

			// fixed-size cell for each directory entry
			RelativeLayout preSized = new RelativeLayout(scrollLayout.getContext());
			preSized.setPadding(0, 0, 0, 0);
			RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(scaleSize(compWidth),
					scale(compHeight));
			params1.setMargins(scaleSize(currentX), scale(currentY), 0, 0);
			preSized.setLayoutParams(params1);
			list.addView(preSized);
			// The one composite is rebuilt into each cell in turn, so findChild returns the button
			// of the cell just built.
			composite.rebuild(layout, loader, preSized);
			Widget wb = composite.findChild("entrybutton");
			if (wb instanceof ImageButtonWidget) {
				ImageButtonWidget button = (ImageButtonWidget) wb;
				button.setVisible(true);
				button.setBitmap(entry.getBitmap());
				Macro macro = control.buildMacro(entry.getId());
				if (macro != null) {
					button.addAction(new MacroAction(macro));
				}
			}
			// Cells fill left to right and wrap after columns cells; with 3 columns and 100 by 50
			// cells, the fourth entry lands at x 0, y 50.
			row++;
			if (row == columns) {
				currentY += compHeight;
				currentX = 0;
				row = 0;
			} else {
				currentX += compWidth;
			}
		}

	}

	@Override
	public void copyFrom(Widget source) {
		super.copyFrom(source);
		if (source instanceof TvList) {
			TvList other = (TvList) source;
			deviceId = other.deviceId;
			columns = other.columns;
			sorted = other.sorted;
			// The copy gets a clone of the composite instead of the source's instance.
			composite = other.composite.clone();
		}

	}

	@Override
	public void setLabel(String value) {
		// The device id serves as both the label and the suffix.
		deviceId = value;
	}

	/**
	 * Calls Widget.init rather than this class's init, so no directory grid is built and the
	 * composite is rendered into a detached layout. The default button is 135 by 80 scaled and
	 * takes the id entrybutton, which init and getEntryButton look up.
	 */
	public void buildContent(final ScreenLayout scrollerlayout, final Loader loader, RelativeLayout parentLayout) {
		super.init(scrollerlayout, loader, parentLayout);

		contentLayout = new ShiftLayout(this, parentLayout.getContext());
		applyLayout(contentLayout);
		parentLayout.addView(contentLayout);
		RelativeLayout preSized = new RelativeLayout(parentLayout.getContext());
		composite.rebuild(scrollerlayout, loader, preSized);
		if (getEntryButton() == null) {
			ImageButtonWidget prototype = new ImageButtonWidget();
			prototype.setBitmap("NONE");
			prototype.setWidth(ScreenLayout.applyScale(135));
			prototype.setHeight(ScreenLayout.applyScale(80));
			prototype.setStyle("silver");
			prototype.setNoPadding(true);
			prototype.init(scrollerlayout, loader, composite.getLayout());
			composite.addChild(prototype);
			prototype.setWidgetId("entrybutton");
		}
	}

	@Override
	public TvList clone() {
		TvList clone = new TvList();
		clone.copyFrom(this);
		return clone;
	}

	@Override
	public String getLabel() {
		return deviceId;
	}

	@Override
	public void buildLayout() {
		// parentLayout is set only by init and contentLayout only by buildContent. This method
		// either removes and rebuilds the grid or reapplies the layout to the content area.
		if (parentLayout != null) {
			parentLayout.removeView(scrollView);
			init(getScaler(), getEnvironment(), parentLayout);
		} else if (contentLayout != null) {
			applyLayout(contentLayout);
		}
	}

	@Override
	public String toXml(String indent) {
		String xml = super.toXml(indent);
		xml += indent + "<device>" + deviceId + "</device>\r\n";
		xml += indent + "<columns>" + columns + "</columns>\r\n";
		// sorted is written only when true, matching the constructor's default of false.
		if (sorted) {
			xml += indent + "<sorted>true</sorted>\r\n";
		}
		xml += composite.toXmlElement(indent + "\t");
		return xml;
	}

	public void setSorted(boolean sorted) {
		this.sorted = sorted;
	}

	@Override
	public String toXmlElement(String indent) {
		// No style or id attributes are written on the TVList element.
		String value = indent + "<TVList>\r\n";
		value += toXml(indent + "\t");
		value += getActionValues(indent + "\t");
		value += getEventValue(indent + "\t");
		value += indent + "</TVList>\r\n";
		return value;
	}

	@Override
	public boolean isReady() {
		// Reports false regardless of state.
		return false;
	}

	public void setColumns(final int columns) {
		this.columns = columns;
	}

	public ImageButtonWidget getEntryButton() {
		// Returns null when the template has no child with that id, or when the child is not an
		// ImageButtonWidget.
		Widget wb = composite.findChild("entrybutton");
		if (wb instanceof ImageButtonWidget) {
			return (ImageButtonWidget) wb;
		}
		return null;
	}

	public int getColumns() {
		return columns;
	}

	public CompositeWidget getComposite() {
		return composite;
	}

	public boolean isSorted() {
		return sorted;
	}

	@Override
	public String getSuffix() {
		return deviceId;
	}

}
