/*
 * Builds the edit form for a Hue group: a group-type combo box, a room-type combo box that is
 * enabled for rooms, and a list of member lights with add and delete buttons. attach must run
 * first, because it creates every widget that reset, commit and isValid read. reset fills those
 * widgets from the group unless the target is being created. commit writes the selected type, room
 * class and the adapter's lights back into the same group object. isValid asks for at least one
 * light for a room and at least two otherwise.
 */
package ch.cec.ircontrol.hue;

import android.app.Activity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.trial.R;

import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.TargetEditor;
import ch.cec.ircontrol.editor.ComboBox;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.setup.EditMode;
import ch.cec.ircontrol.setup.ListPanel;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.setup.dialogs.DeviceSelectDialog;
import ch.cec.ircontrol.util.NamedColors;
import ch.cec.ircontrol.widget.ScreenLayout;

public class GroupEditPage extends TargetEditor {

	private ComboBox groupTypeSpinner;
	private ComboBox roomTypeSpinner;
	private ListPanel deviceSection;
	private SelectableArrayAdapter<HueLight> deviceAdapter;

	/**
	 * Same object passed to the superclass, kept typed as HueGroup for the group-specific getters
	 * and setters used by reset and commit.
	 */
	private HueGroup group;

	public GroupEditPage(HueGroup group) {
		super(group);

		this.group = group;
	}

	@Override
	public void attach(final FormBuilder builder) {
		super.attach(builder);

		// The id field is read-only on this page in every edit state.
		setIdFieldEnabled(false);

		builder.addSimpleLabel("Group type");
		groupTypeSpinner = builder.addComboBoxInline();
		groupTypeSpinner.setInput(GroupType.values());
		builder.nextRow();

		// In edit mode the group type is fixed and the combo box is disabled; in any other state
		// it gets the focus style as a field to fill.
		if (EditMode.edit.equals(getEditState())) {
			groupTypeSpinner.setEnabled(false);
		} else {
			builder.setFocusStyle(groupTypeSpinner, true);
		}

		// The listener reads roomTypeSpinner, which is assigned further down, so no selection
		// change may fire before attach has created that combo box.
		groupTypeSpinner.addSelectionListener(new ComboBox.SelectionListener() {

			@Override
			public void onSelectionChanged(Object newSelection, int pos) {
				if (GroupType.Room.equals(groupTypeSpinner.getSelectedItem())) {
					roomTypeSpinner.setEnabled(true);
					builder.setFocusStyle(roomTypeSpinner, true);
				} else {
					roomTypeSpinner.setEnabled(false);
					builder.setFocusStyle(roomTypeSpinner, false);
					// Clears the room choice for a non-room group; commit ignores this combo box
					// anyway unless Room is selected.
					roomTypeSpinner.setSelectedItem(null);
				}
			}
		});

		builder.addSimpleLabel("Room type");
		roomTypeSpinner = builder.addComboBoxInline();
		roomTypeSpinner.setInput(Room.values());
		// The room-type combo box starts enabled with focus style whatever the group type is,
		// until the first selection change runs the listener above.
		builder.setFocusStyle(roomTypeSpinner, true);
		builder.nextRow();

		Activity activity = IRControlApplication.getCurrentActivity();

		deviceAdapter = new SelectableArrayAdapter<HueLight>(activity, R.layout.listitem) {

			@Override
			public View createItemView(int position, ViewGroup parent) {
				// Small screens use text sizes 30 and 26, large screens 20 and 18, each passed
				// through ScreenLayout.textSize; the starting values equal the small-screen
				// branch.
				int labelsize = 30;
				int idfontsize = 26;

				if (!ScreenLayout.isLargeScreen()) {
					labelsize = 30;
					idfontsize = 26;
				} else {
					labelsize = 20;
					idfontsize = 18;
				}

				HueLight item = getItem(position);
				RelativeLayout cell = new RelativeLayout(parent.getContext());

				// Row height is 65 on large screens and 85 otherwise, before scaling by
				// ScreenLayout.applyScale.
				int itemheight = ScreenLayout.isLargeScreen() ? 65 : 85;

				cell.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
						ScreenLayout.applyScale(itemheight)));

				TextView textView = new TextView(cell.getContext());
				textView.setText(item.getName());
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(labelsize));
				textView.setTextColor(NamedColors.defaultColor);
				RelativeLayout.LayoutParams labelLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				labelLayout.setMargins(ScreenLayout.applyScale(10), ScreenLayout.applyScale(3), 0, 0);
				textView.setLayoutParams(labelLayout);
				cell.addView(textView);

				// The id is kept to one line and ellipsized at the start, so the end of a long id
				// stays visible.
				TextView idView = new TextView(cell.getContext());
				idView.setText(item.getId());
				idView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(labelsize));
				idView.setMaxLines(1);
				idView.setEllipsize(TextUtils.TruncateAt.START);
				idView.setTextColor(NamedColors.defaultColor);

				RelativeLayout.LayoutParams idViewLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);

				// The id column starts 370 units from the left, or 270 on large screens, so name
				// and id share the first line of the row.
				int marginleft = 370;

				if (ScreenLayout.isLargeScreen()) {
					marginleft = 270;
				}

				idViewLayout.setMargins(ScreenLayout.applyScale(marginleft), ScreenLayout.applyScale(3), 10, 0);
				idView.setLayoutParams(idViewLayout);
				cell.addView(idView);

				TextView typeView = new TextView(cell.getContext());
				typeView.setText(item.getLightType());
				typeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(idfontsize));
				typeView.setTextColor(NamedColors.defaultColor);
				RelativeLayout.LayoutParams labelLayout2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				// The light type sits on a second line, 42 units down (32 on large screens), in
				// the smaller idfontsize.
				labelLayout2.setMargins(ScreenLayout.applyScale(10),
						ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 32 : 42), 0, 0);
				typeView.setLayoutParams(labelLayout2);
				cell.addView(typeView);

				return cell;
			}
		};

		// Edit and delete buttons follow the list selection: they are enabled only while an item
		// is selected.
		deviceSection = new ListPanel("HUE Lights") {

			@Override
			public void onItemSelected(Object item) {
				super.onItemSelected(item);

				getEditButton().setEnabled(item != null);
				getDeleteButton().setEnabled(item != null);
			}
		};
		// The list spans the first two form columns plus the gap between them, starts 10 scaled
		// units below the current row and is 450 units tall, or 300 on large screens.
		int[] layout = builder.getColumnWidths();
		deviceSection.build(builder.getContainer(), builder.getMarginLeft(),
				builder.getCurrentY() + ScreenLayout.applyScale(10), layout[0] + layout[1] + builder.getHorizontalGap(),
				ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 300 : 450), true);
		deviceSection.setDataAdapter(deviceAdapter);

		// The edit button is hidden; lights are only added or removed on this page.
		deviceSection.getEditButton().setVisibility(View.INVISIBLE);
		deviceSection.resetButtons();

		// Add opens a device picker for HueLight devices of this editor's gateway; on OK the
		// chosen light is appended to the adapter and the form is refreshed.
		deviceSection.getAddButton().setOnClickListener(new ThrottledClickListener() {

			@Override
			public void onThrottledClick(View v) {
				Activity currentActivity = IRControlApplication.getCurrentActivity();
				DeviceSelectDialog dialog = new DeviceSelectDialog(currentActivity) {

					@Override
					public void onOkClicked() {
						super.onOkClicked();

						// The cast relies on the dialog being loaded with the HueLight class only;
						// this code makes no duplicate check before adding.
						HueLight light = (HueLight) getSelectedDevice();
						deviceAdapter.add(light);

						builder.refresh();
					}
				};

				dialog.setDeviceStore(getRepository());
				dialog.show();
				dialog.loadDevicesForGateway(getGateway(), new Class[] { HueLight.class });
			}
		});

		// Delete removes the selected light; the button is only enabled while onItemSelected has
		// seen a non-null item.
		deviceSection.getDeleteButton().setOnClickListener(new ThrottledClickListener() {

			@Override
			public void onThrottledClick(View v) {
				HueLight light = (HueLight) deviceSection.getSelectedItem();
				deviceAdapter.remove(light);

				builder.refresh();
			}
		});
	}

	/**
	 * Example: a Room with one light is valid, while a LightGroup with one light is not; with no
	 * type selected the rule of two or more lights applies.
	 */
	@Override
	public boolean isValid() {

		if (GroupType.Room.equals(groupTypeSpinner.getSelectedItem())) {
			if (deviceAdapter.getCount() == 0) {
				return false;
			}
		} else {
			if (deviceAdapter.getCount() < 2) {
				return false;
			}
		}

		return true;
	}

	@Override
	public void reset() {
		// In create mode there is nothing to load, so the superclass reset is skipped as well and
		// the widgets keep their initial state.
		if (EditMode.create.equals(getTarget().getEditMode())) {
			return;
		}

		super.reset();

		if (group.getGroupType() != null) {
			// valueOf parses the enum constant name, such as LightGroup, which is the form commit
			// writes with name(), not the display label.
			GroupType groupType = GroupType.valueOf(group.getGroupType());
			groupTypeSpinner.setSelectedItem(groupType);
		}

		// Finds the Room whose label equals the stored class; when none matches, a null class
		// included, the combo box is left unchanged.
		String groupClass = group.getGroupClass();
		Room[] rooms = Room.values();
		for (Room room : rooms) {
			if (room.getLabel().equals(groupClass)) {
				roomTypeSpinner.setSelectedItem(room);
				break;
			}
		}

		// addAll appends to the adapter without clearing it first.
		deviceAdapter.addAll(group.getLights());
	}

	/**
	 * The group class is written only for a Room with a room type chosen; in every other case the
	 * stored class is left as it was.
	 */
	@Override
	public void commit() {
		super.commit();

		if (groupTypeSpinner.getSelectedItem() != null) {
			group.setGroupType(((GroupType) groupTypeSpinner.getSelectedItem()).name());
			if (GroupType.Room.equals(groupTypeSpinner.getSelectedItem()) && roomTypeSpinner.getSelectedItem() != null) {
				group.setGroupClass(roomTypeSpinner.getSelectedItem().toString());
			}
		}

		// The lights array is rebuilt from the adapter in list order, so an empty list writes an
		// empty array.
		HueLight[] lights = new HueLight[deviceAdapter.getCount()];
		for (int i = 0; i < lights.length; i++) {
			lights[i] = deviceAdapter.getItem(i);
		}

		group.setLights(lights);
	}

	@Override
	public Device2 createTarget() {
		return null;
	}
}
