/*
 * Builds a 3 x 3 grid of five ShiftButtons inside a ShiftLayout: four directions plus ok. Each
 * button runs the actions registered for its own trigger. init works out the cell size from the
 * scaled widget size, places each button with margins and records it in buttons, so that
 * setEnabled and clearPad can reach it. buildLayout and destroy both go through clearPad, which
 * clears the buttons and detaches the pad.
 */
package ch.cec.ircontrol.widget;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import org.w3c.dom.Node;

import java.util.ArrayList;

import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.widget.shift.ShiftButton;
import ch.cec.ircontrol.widget.shift.ShiftLayout;

/**
 * A direction pad (XML element NavigatorPad): up, down, left and right buttons around an ok
 * button, each a third of the pad. A press runs the actions with the button's trigger.
 */
public class NavigatorPad extends Widget {

	/**
	 * The three arrays are parallel, so index i gives one button's trigger, label and grid cell;
	 * they must keep the same length and order.
	 */
	private static final String[] TRIGGERS = { "up", "left", "ok", "right", "down" };
	private static final String[] LABELS = { "\u25B2", "\u25C0", "OK", "\u25B6", "\u25BC" };
	// column and row of each button in the 3 x 3 grid
	private static final int[][] CELLS = { { 1, 0 }, { 0, 1 }, { 1, 1 }, { 2, 1 }, { 1, 2 } };

	private ShiftLayout padView;
	/**
	 * Filled by init and emptied by clearPad; setEnabled walks it.
	 */
	private ArrayList<ShiftButton> buttons = new ArrayList<ShiftButton>();

	public NavigatorPad() {
	}

	public NavigatorPad(Widget parent, Node node) {
		super(parent, node);
	}

	@Override
	protected View getView() {
		return padView;
	}

	@Override
	public void init(ScreenLayout scaler, Loader env, RelativeLayout layout) {
		super.init(scaler, env, layout);
		padView = new ShiftLayout(this, layout.getContext());
		applyLayout(padView);
		// Integer division drops the remainder: a scaled width of 301 gives 100-pixel cells and
		// leaves an empty 1-pixel strip.
		int cellWidth = scaleSize(getWidth()) / 3;
		int cellHeight = scale(getHeight()) / 3;
		// A text color of 0 counts as unset, and black is used instead.
		int color = getTextColorInt();
		for (int i = 0; i < TRIGGERS.length; i++) {
			// Each loop pass keeps its own final copy of the trigger, so each listener runs the
			// trigger of its own button.
			final String trigger = TRIGGERS[i];
			ShiftButton button = new ShiftButton(this, layout.getContext());
			button.setText(LABELS[i]);
			// The text size is a fixed 20 scaled units and does not depend on the cell size.
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(20));
			button.setTextColor(color == 0 ? Color.BLACK : color);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(cellWidth, cellHeight);
			// The left and top margins place the cell: with 100 x 80 cells, "right" at {2,1} sits
			// at left 200, top 80.
			params.setMargins(CELLS[i][0] * cellWidth, CELLS[i][1] * cellHeight, 0, 0);
			button.setLayoutParams(params);
			button.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
					runActions(trigger);
				}
			});
			// New buttons take the widget's current enabled state, so a rebuild keeps it.
			button.setEnabled(isEnabled());
			padView.addView(button);
			buttons.add(button);
		}
		layout.addView(padView);
		if (env != null && !env.isCancelled())
			onStart();
	}

	@Override
	public void buildLayout() {
		if (padView != null) {
			RelativeLayout parent = (RelativeLayout) padView.getParent();
			// clearPad empties the list first; otherwise a rebuild would add five more buttons,
			// and setEnabled would still reach the discarded ones.
			clearPad();
			init(getScaler(), getEnvironment(), parent);
		}
	}

	private void clearPad() {
		for (ShiftButton button : buttons)
			button.clear();
		buttons.clear();
		if (padView != null) {
			if (padView.getParent() instanceof RelativeLayout)
				((RelativeLayout) padView.getParent()).removeView(padView);
			// The pad is cleared after it leaves its parent, and the field is then set to null.
			padView.clear();
		}
		padView = null;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		for (ShiftButton button : buttons)
			button.setEnabled(enabled);
	}

	@Override
	public void destroy() {
		clearPad();
		super.destroy();
	}

	@Override
	public NavigatorPad clone() {
		NavigatorPad result = new NavigatorPad();
		result.copyFrom(this);
		return result;
	}

	@Override
	public String getTypeName() {
		return "Navigator Pad";
	}

	@Override
	public String[] getTriggerNames() {
		return new String[] { "up", "down", "left", "right", "ok", "onstart" };
	}

	@Override
	public String toXmlElement(String indent) {
		String xml = indent + "<NavigatorPad";
		if (getStyle() != null && getStyle().length() > 0)
			xml += " style=\"" + getStyle() + "\"";
		if (getWidgetId() != null && getWidgetId().length() > 0)
			xml += " id=\"" + getWidgetId() + "\"";
		xml += ">\r\n";
		xml += toXml(indent + "\t");
		xml += getActionValues(indent + "\t");
		xml += getEventValue(indent + "\t");
		xml += indent + "</NavigatorPad>\r\n";
		return xml;
	}
}
