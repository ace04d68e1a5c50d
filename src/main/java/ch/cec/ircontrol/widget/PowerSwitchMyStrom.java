/*
 * Places a scroll view at the widget's scaled position and size inside the given layout, and fills
 * it with a page built as a composite page from the widget's own XML node. The node kept by the
 * constructor is used by init to build the content and is passed on by clone. destroy releases the
 * page builder that init creates.
 */
package ch.cec.ircontrol.widget;

import android.widget.RelativeLayout;
import android.widget.ScrollView;

import org.w3c.dom.Node;

import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.browse.PageBuilder;
import ch.cec.ircontrol.setup.PageType;

public class PowerSwitchMyStrom extends Widget {

	private ScrollView scrollView;
	private PageBuilder contentBuilder;
	private Node node;

	public PowerSwitchMyStrom() {
		super();
	}

	public PowerSwitchMyStrom(final Widget parent, final Node node) {
		super(parent, node);
		this.node = node;
	}

	@Override
	public void init(final ScreenLayout layout, final Loader loader, final RelativeLayout scrollLayout) {
		super.init(layout, loader, scrollLayout);
		int width = getWidth();
		int height = getHeight();
		// The two special sizes are swapped, so -1 becomes -2 and -2 becomes -1. In
		// RelativeLayout.LayoutParams these are WRAP_CONTENT and MATCH_PARENT, so a stored -1
		// sizes the scroll view to its content.
		if (width == -1)
			width = -2;
		else if (width == -2)
			width = -1;
		if (height == -1)
			height = -2;
		else if (height == -2)
			height = -1;
		RelativeLayout.LayoutParams parent = new RelativeLayout.LayoutParams(scaleSize(width), scale(height));
		parent.setMargins(scaleSize(getX()), scale(getY()), 0, 0);
		scrollView = new ScrollView(scrollLayout.getContext());
		scrollView.setLayoutParams(parent);
		scrollLayout.addView(scrollView);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// The inner layout starts at the scroll view's own corner; the x/y offset is the scroll
		// view's alone.
		params.setMargins(0, 0, 0, 0);
		// The page goes into this inner layout rather than straight into the scroll view, because
		// a ScrollView holds a single direct child.
		RelativeLayout relativeLayout = new RelativeLayout(scrollLayout.getContext());
		relativeLayout.setLayoutParams(params);
		scrollView.addView(relativeLayout);

		contentBuilder = new PageBuilder(getScaler(), getEnvironment());
		contentBuilder.buildPageNode(node, relativeLayout, PageType.COMPOSITE);

	}

	@Override
	public PowerSwitchMyStrom clone() {
		PowerSwitchMyStrom clone = new PowerSwitchMyStrom();
		clone.copyFrom(this);
		// node is private to this class, so copyFrom cannot set it and it is copied here; init on
		// the clone builds its content from it.
		clone.node = node;
		return clone;
	}

	@Override
	public void buildLayout() {
	}

	@Override
	public String toXml(String indent) {
		String xml = super.toXml(indent);
		return xml;
	}

	@Override
	public String toXmlElement(String indent) {
		// Written as a ScrollView element, with style and id attributes added only when they are
		// non-empty.
		String value = indent + "<ScrollView";
		if (getStyle() != null && getStyle().length() > 0)
			value += " style=\"" + getStyle() + "\"";
		if (getWidgetId() != null && getWidgetId().length() > 0)
			value += " id=\"" + getWidgetId() + "\"";
		value += ">\r\n";
		value += toXml(indent + "\t");
		value += getActionValues(indent + "\t");
		value += getEventValue(indent + "\t");
		value += indent + "</ScrollView>\r\n";
		return value;
	}

	@Override
	public void destroy() {
		super.destroy();
		contentBuilder.destroy();
		contentBuilder = null;
	}
}
