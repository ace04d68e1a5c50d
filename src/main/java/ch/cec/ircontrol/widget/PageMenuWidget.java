/*
 * Shows a vertically scrolling list of buttons, one for each setup of type Normal in DeviceStore,
 * sorted by page name without regard to case. A press builds a PageAction for that page's file and
 * runs it. The pages are read again on every init, so buildLayout picks up pages added or removed
 * since the last build. clearMenu clears the buttons and detaches the scroll view, both on a
 * rebuild and on destroy.
 */
package ch.cec.ircontrol.widget;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import ch.cec.ircontrol.action.PageAction;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.setup.PageType2;
import ch.cec.ircontrol.setup.SetupPage2;
import ch.cec.ircontrol.widget.shift.ShiftButton;

/**
 * The menu of the main page (XML element PageMenu): one button per normal page, sorted by name; a
 * press opens that page through a PageAction.
 */
public class PageMenuWidget extends Widget {

	private ScrollView menuView;
	/**
	 * Holds the buttons of the current list so that clearMenu can clear them.
	 */
	private ArrayList<ShiftButton> buttons = new ArrayList<ShiftButton>();

	public PageMenuWidget() {
	}

	public PageMenuWidget(Widget parent, Node node) {
		super(parent, node);
	}

	@Override
	protected View getView() {
		return menuView;
	}

	@Override
	public void init(ScreenLayout scaler, Loader env, RelativeLayout layout) {
		super.init(scaler, env, layout);
		menuView = new ScrollView(layout.getContext());
		applyLayout(menuView);
		// A ScrollView holds a single child, so the buttons go into this vertical LinearLayout.
		LinearLayout list = new LinearLayout(layout.getContext());
		list.setOrientation(LinearLayout.VERTICAL);
		menuView.addView(list);
		SetupPage2[] pages = DeviceStore.getInstance().getSetupsOfType(PageType2.Normal);
		Arrays.sort(pages, new Comparator<SetupPage2>() {
			@Override
			public int compare(SetupPage2 a, SetupPage2 b) {
				// String.valueOf turns a null page name into "null", so the sort does not throw
				// and such pages sort as if they were named "null".
				return String.valueOf(a.getPageName()).compareToIgnoreCase(String.valueOf(b.getPageName()));
			}
		});
		for (SetupPage2 page : pages) {
			// Taken per page, so each listener opens its own page's file.
			final String file = page.getFileName();
			ShiftButton button = new ShiftButton(this, layout.getContext());
			// A page with no name shows its base name, although the sort placed it as "null".
			button.setLabel(page.getPageName() != null ? page.getPageName() : page.getBaseName(), 20);
			int color = getTextColorInt();
			// A text color of 0 counts as unset, and black is used instead.
			button.setTextColor(color == 0 ? Color.BLACK : color);
			button.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
					// Every press builds a new PageAction for this file.
					PageAction action = new PageAction();
					action.setFile(file);
					runAction(action);
				}
			});
			// Buttons fill the width of the list and take the height of their own content.
			list.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			buttons.add(button);
		}
		layout.addView(menuView);
		if (env != null && !env.isCancelled())
			onStart();
	}

	@Override
	public void buildLayout() {
		if (menuView != null) {
			// clearMenu sets menuView to null, so the parent is read before it runs.
			RelativeLayout parent = (RelativeLayout) menuView.getParent();
			clearMenu();
			init(getScaler(), getEnvironment(), parent);
		}
	}

	private void clearMenu() {
		for (ShiftButton button : buttons)
			button.clear();
		buttons.clear();
		if (menuView != null && menuView.getParent() instanceof RelativeLayout)
			((RelativeLayout) menuView.getParent()).removeView(menuView);
		menuView = null;
	}

	@Override
	public void destroy() {
		clearMenu();
		super.destroy();
	}

	@Override
	public PageMenuWidget clone() {
		PageMenuWidget result = new PageMenuWidget();
		result.copyFrom(this);
		return result;
	}

	@Override
	public String getTypeName() {
		return "Page Menu";
	}

	@Override
	public String[] getTriggerNames() {
		return new String[] { "onstart" };
	}

	@Override
	public String toXmlElement(String indent) {
		String xml = indent + "<PageMenu";
		if (getStyle() != null && getStyle().length() > 0)
			xml += " style=\"" + getStyle() + "\"";
		if (getWidgetId() != null && getWidgetId().length() > 0)
			xml += " id=\"" + getWidgetId() + "\"";
		xml += ">\r\n";
		xml += toXml(indent + "\t");
		xml += getActionValues(indent + "\t");
		xml += getEventValue(indent + "\t");
		xml += indent + "</PageMenu>\r\n";
		return xml;
	}
}
