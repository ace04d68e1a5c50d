/*
 * Abstract dialog that lists gateways in two columns, type name and then name or id, so the user
 * can pick one. The constructor builds an adapter that draws each row. fillContent binds a
 * ListPanel to that adapter and turns OK on only while an item is selected. Callers add rows
 * through addItems and read the choice with getSelectedValue.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.setup.ListPanel;
import ch.cec.ircontrol.setup.SetupDialog;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.widget.ScreenLayout;

import java.util.Arrays;
import java.util.Comparator;

public abstract class SensorPickerDialog  extends SetupDialog
{
	private SelectableArrayAdapter<BaseGateway2> adapter;
	private ListPanel panel;
		
	public SensorPickerDialog(Activity owner, String title)
	{
		super(owner, ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 550 : 720), ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 500 : 600));
		setTitle(title);
		adapter = new SelectableArrayAdapter<BaseGateway2>(owner, R.layout.listitem) 
		{
			@Override
			public View createItemView(int position, ViewGroup parent) 
			{
				BaseGateway2 sensor = getItem(position);
				RelativeLayout layout = new RelativeLayout(parent.getContext());
				// Fixed row height: 44 scaled units on large screens, 52 otherwise.
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 44 : 52));
				layout.setLayoutParams(params);
				
				TextView caption = new TextView(layout.getContext());
				caption.setText(sensor.getTypeName());
				int fontSize = ScreenLayout.isLargeScreen() ? 20 : 30;
				caption.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(fontSize));
				caption.setTextColor(getSelectedTextColor());
				RelativeLayout.LayoutParams cparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				cparams.setMargins(ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 6 : 20), ScreenLayout.applyScale(3), 0, 0);
				caption.setLayoutParams(cparams);
				layout.addView(caption);

				// Second column: the name, or the id when no name is set
				caption = new TextView(layout.getContext());
				caption.setText(!StringUtils.isBlank(sensor.getName()) ? sensor.getName() : sensor.getId());
				caption.setMaxLines(1);
				caption.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(fontSize));
				caption.setTextColor(getSelectedTextColor());
				cparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				// The second column starts at a fixed offset (250 or 340 scaled), so names line up
				// whatever the type name's length; with one line at most, a row keeps its fixed
				// height.
				cparams.setMargins(ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 250 : 340), ScreenLayout.applyScale(3), 0, 0);
				caption.setLayoutParams(cparams);
				layout.addView(caption);
				
				return layout;
			}
		};
	}	
	
	@Override
	public void fillContent(RelativeLayout layout, Object data)
	{
		panel = new ListPanel("")
		{
			@Override
			public void onItemSelected(Object item)
			{
				super.onItemSelected(item);
				// A null item turns OK back off.
				SensorPickerDialog.this.getOk().setEnabled(item != null);
			}
		};
		
		panel.build(layout, 0, 0, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT, false);
		
		panel.setDataAdapter(adapter);
	}
	
	public void addItems(BaseGateway2[] sensors)
	{
		// Same type: order by id, otherwise by type name
		Arrays.sort(sensors, new Comparator<BaseGateway2>() 
		{
			@Override
			public int compare(BaseGateway2 e1, BaseGateway2 e2) 
			{
				String s1 = e1.getTypeId().equals(e2.getTypeId()) ? e1.getId() : e1.getTypeName();
				String s2 = e1.getTypeId().equals(e2.getTypeId()) ? e2.getId() : e2.getTypeName();
				return s1.compareToIgnoreCase(s2);
			}

		});
		
		// The sorted sensors are appended after any rows added before.
		adapter.addAll(sensors);
	}
	
	public BaseGateway2 getSelectedValue()
	{
		// panel only exists once fillContent has run, so this must be called after the content is
		// built.
		return (BaseGateway2)panel.getSelectedItem();
	}
}
