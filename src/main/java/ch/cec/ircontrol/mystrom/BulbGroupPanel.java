/*
 * Edits the member list of a MyStromBulbGroup. attach builds a list of BulbDevice rows with add
 * and delete buttons. reset fills that list from the group's stored bulb ids, and commit writes
 * the list back as the group's new ids. The adapter is the only state shared by these calls, so
 * attach must run before reset or commit. Adding or deleting rows leaves the group itself
 * unchanged until commit.
 */
package ch.cec.ircontrol.mystrom;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.TargetEditor;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.setup.ListPanel;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.setup.dialogs.DeviceSelectDialog;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.NamedColors;
import ch.cec.ircontrol.widget.ScreenLayout;

public class BulbGroupPanel extends TargetEditor {

	private MyStromBulbGroup group;
	private ListPanel bulbPanel;
	private SelectableArrayAdapter<BulbDevice> bulbAdapter;

	public BulbGroupPanel(MyStromBulbGroup group) {
		super(group);
		this.group = group;
    }

	@Override
	public void attach(FormBuilder builder) {
		super.attach(builder);

		Activity activity = IRControlApplication.getCurrentActivity(); 
		// Each row is a fixed-height RelativeLayout (65 scaled units on large screens, 85
		// otherwise). The bulb name sits at the left and its id at a fixed left margin of 240 or
		// 320 scaled units, so the ids line up as a second column.
		bulbAdapter = new SelectableArrayAdapter<BulbDevice>(activity, R.layout.listitem) {
			@Override
			public View createItemView(int position, ViewGroup parent) {
				BulbDevice item = getItem(position);
				RelativeLayout parentView = new RelativeLayout(parent.getContext());
				AbsListView.LayoutParams parentParams = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,
						((ScreenLayout.isLargeScreen()) ? ScreenLayout.applyScale(65) : ScreenLayout.applyScale(85)));
				parentView.setLayoutParams(parentParams);
				
				TextView nameView = new TextView(parentView.getContext());
				nameView.setText(item.getName());
				nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 20 : 30));
				nameView.setTextColor(NamedColors.defaultColor);
				RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				nameParams.setMargins(ScreenLayout.applyScale(10), ScreenLayout.applyScale(6), 0, 0);
				nameView.setLayoutParams(nameParams);;
				parentView.addView(nameView);

				TextView idView = new TextView(parentView.getContext());
				idView.setText(item.getId());
				idView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 20 : 30));
				idView.setTextColor(NamedColors.defaultColor);
				RelativeLayout.LayoutParams idParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				idParams.setMargins(ScreenLayout.applyScale((ScreenLayout.isLargeScreen() ? 240 : 320)), ScreenLayout.applyScale(6), 0, 0);
				idView.setLayoutParams(idParams);;
				parentView.addView(idView);
				
				return parentView;
			}
		};
		bulbPanel = new ListPanel("MyStrom Bulbs") {
			@Override
			public void onItemSelected(Object selected) {
				super.onItemSelected(selected);
				// Edit and delete follow the selection and are disabled when nothing is selected,
				// so the delete handler is reached only with a selected bulb.
				getEditButton().setEnabled(selected != null);
				getDeleteButton().setEnabled(selected != null);
			}};
		// The list spans the first two form columns plus the gap between them, and starts 10
		// scaled units below the form's current row.
		int[] columnSpan = builder.getColumnWidths();
		bulbPanel.build(builder.getContainer(), 
				ScreenLayout.applyScale(10), 
				builder.getCurrentY()+ScreenLayout.applyScale(10), 
				columnSpan[0]+columnSpan[1]+builder.getHorizontalGap(), 
				ScreenLayout.isLargeScreen() ? ScreenLayout.applyScale(300) : ScreenLayout.applyScale(420), 
				true);
		bulbPanel.setDataAdapter(bulbAdapter);
		bulbPanel.getAddButton().setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View view) {
			      Activity activity = IRControlApplication.getCurrentActivity();
			    	DeviceSelectDialog selectDialog = new DeviceSelectDialog(activity) {
			    		@Override
			    		public void onOkClicked() {
			    			// The chosen device goes into the adapter before the dialog closes.
			    			// loadDevices below asks only for BulbDevice, which is what this cast
			    			// relies on.
			    			bulbAdapter.add((BulbDevice)getSelectedDevice());
			    			super.onOkClicked();
			    		}
			    	};
			    	selectDialog.setDeviceStore(BulbGroupPanel.this.getRepository());
			    	selectDialog.show();
			    	selectDialog.loadDevices(new Class[]{BulbDevice.class});
			}});

		bulbPanel.getEditButton().setVisibility(View.INVISIBLE);
		bulbPanel.getDeleteButton().setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View view) {
				BulbDevice toRemove = (BulbDevice)bulbPanel.getSelectedItem();
    			bulbAdapter.remove(toRemove);
			}});
		bulbPanel.resetButtons();
	}

	@Override
	public void reset() {
		super.reset();
		// An id found in neither the setup data nor the device store is skipped. It is then not
		// shown, and it is dropped from the group at the next commit, which rebuilds the ids from
		// the list alone.
		for (String id : group.getBulbIds()) {
			// prefer the bulb from the setup data, fall back to the device store
			BulbDevice target = SetupDataManager.getInstance().getControl(id, BulbDevice.class);
			if(target == null) {
				target = DeviceStore.getInstance().getControl(id, BulbDevice.class);
			}
			if (target != null) {
				bulbAdapter.add(target);
			}			
		}
		super.reset();
	}
	
	@Override
	public void commit() { 
		super.commit();
		// The ids are replaced, not merged. Rows [b1, b2] leave the group with exactly [id of b1,
		// id of b2], in list order.
		group.clearBulbs();
		int count = bulbAdapter.getCount();
		for (int i=0; i<count; i++) {
			BulbDevice item = bulbAdapter.getItem(i);
			group.addBulb(item);
		}
	}

	@Override
	public Device2 createTarget() {
		return null;
	}
}
