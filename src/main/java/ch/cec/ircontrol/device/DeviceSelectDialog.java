/*
 * Shows a setup dialog that lists the devices a Sony IR gateway reports and lets the user pick
 * one. The adapter is built in the constructor, so setInput can fill it before or after
 * fillContent creates the list panel. fillContent then binds that adapter to the panel. Selecting
 * a row enables the OK button, and getDevice reads the current selection back from the panel.
 */
package ch.cec.ircontrol.device;

import static ch.cec.ircontrol.widget.ScreenLayout.applyScale;
import static ch.cec.ircontrol.widget.ScreenLayout.isLargeScreen;
import static ch.cec.ircontrol.widget.ScreenLayout.textSize;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.gateway.SonyIrGateway;
import ch.cec.ircontrol.gateway.SonyIrGateway.DeviceInfo;
import ch.cec.ircontrol.setup.ListPanel;
import ch.cec.ircontrol.setup.SetupDialog;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.trial.R;

public class DeviceSelectDialog extends SetupDialog {
	/**
	 * Exists from construction on, and createItemView builds each row's views in code.
	 */
	private SelectableArrayAdapter<DeviceInfo> adapter;
	/**
	 * Created only in fillContent, so it is null until the dialog content has been built.
	 */
	private ListPanel selector;

	public DeviceSelectDialog(Activity context, int backgroundColor, int textColor, int selectedBackground,
                              int selectedTextColor) {
		// Dialog width and height are scaled from 535x400 on large screens or 620x500 otherwise.
		super(context, applyScale(isLargeScreen() ? 535 : 620), applyScale(isLargeScreen() ? 400 : 500));
		adapter = new SelectableArrayAdapter<DeviceInfo>(context, R.layout.listitem) {
			@Override
			public View createItemView(int position, ViewGroup parent) {
				RelativeLayout view = new RelativeLayout(parent.getContext());
				view.setLayoutParams(
						new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, applyScale(isLargeScreen() ? 54 : 66)));
				DeviceInfo device = getItem(position);
				TextView text = new TextView(view.getContext());
				text.setText(device.getManufacturer() + " " + device.getDeviceName());
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize(isLargeScreen() ? 20 : 30));
				text.setTextColor(getSelectedTextColor());
				RelativeLayout.LayoutParams p3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				p3.setMargins(applyScale(6), applyScale(3), applyScale(6), 0);
				text.setLayoutParams(p3);
				text.setLines(1);
				// A long manufacturer and name pair is cut to one line ending in an ellipsis, so
				// it fits the fixed row height.
				text.setEllipsize(TextUtils.TruncateAt.END);
				view.addView(text);
				text = new TextView(view.getContext());
				text.setText(device.getInstanceId());
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize(isLargeScreen() ? 16 : 24));
				text.setTextColor(getSelectedTextColor());
				p3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				// Both labels sit in the same RelativeLayout with no positioning rules. Only this
				// larger top margin (26 or 36 scaled, against 3 for the first label) places the
				// instance id below the name line.
				p3.setMargins(applyScale(6), applyScale(isLargeScreen() ? 26 : 36), applyScale(6), 0);
				text.setLayoutParams(p3);
				text.setLines(1);
				text.setEllipsize(TextUtils.TruncateAt.END);
				view.addView(text);
				return view;
			}
		};
	}

	@Override
	public void fillContent(RelativeLayout container, Object prev) {
		this.setTitle("Select Device");
		container.setBackgroundColor(Color.BLACK);
		this.selector = new ListPanel("") {
			@Override
			public void onItemSelected(Object selected) {
				super.onItemSelected(selected);
				// OK is enabled only while a row is selected. A null selection disables it again.
				DeviceSelectDialog.this.getOk().setEnabled(selected != null);
			}
		};
		selector.build(container, -1, -1, false);
		selector.setDataAdapter(adapter);
	}

	public DeviceInfo getDevice() {
		// Throws a NullPointerException if called before fillContent has created the selector.
		return (DeviceInfo) selector.getSelectedItem();
	}

	public void setInput(SonyIrGateway gateway) {
		// Loads the gateway's device list into the adapter. The panel shows it once fillContent
		// has attached that adapter.
		adapter.addAll(gateway.getDeviceInfos());
	}
}
