/*
 * Setup-editor control that edits a TvList channel list widget. The form holds a device id, column
 * count, spacing and sort flag, and an embedded ImageButtonEditor (channelGroup) edits the list's
 * entry button. attach builds the form, reset copies widget values into the fields, and commit
 * writes them back and rebuilds the layout. loadWidget reuses commit to write the form values into
 * another TvList by swapping the widget field for the duration of the call. channelsEdited records
 * whether the entry-button editor was opened, and the editor's changes are committed or copied
 * only when it is set.
 */
package ch.cec.ircontrol.setup.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.CheckBox;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.setup.activity.ControlEditorActivity;
import ch.cec.ircontrol.setup.dialogs.DeviceSelectDialog;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.widget.CompositeWidget;
import ch.cec.ircontrol.widget.ImageButtonWidget;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.TvList;
import ch.cec.ircontrol.widget.Widget;
import ch.cec.ircontrol.widget.shift.ShiftButton;

public class TvChannelListControl extends ScreenControl {	
	private EditText deviceEdit;	
	private EditText columnsEdit;
	private EditText spacingEdit;
	private CheckBox alphabeticalCheck;	
	private ImageButtonWidget channelList;
	private ImageButtonEditor channelGroup;
	private TextView titleView;
	private FormBuilder formBuilder;
	/**
	 * Set to true when the Channel Button editor is opened; commit and loadWidget act on
	 * channelGroup only while it is true.
	 */
	private boolean channelsEdited = false;

	public TvChannelListControl(Context context, ScreenLayout sl, Loader loader) {
		super(context, sl, loader);
	}

	/**
	 * Each call creates a new TextView and replaces titleView, with a 10-unit top and left margin
	 * converted to device units.
	 */
	private void addCaptionLabel() {
		titleView = new TextView(this.getContext());
		titleView.setText("TV Channel List");
		titleView.setTextColor(Color.BLACK);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
	            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(toDeviceUnits(10), toDeviceUnits(10), 0, 0);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,  ScreenLayout.textSize(DEFAULT_MARGIN));
		titleView.setLayoutParams(lp);
		addView(titleView);
	}
	
	/**
	 * Keeps channelList if it is already set, otherwise takes the widget's entry button; if there
	 * is none, it returns early and channelGroup keeps its previous value. The editor is bound to
	 * that button and attached to a FormBuilder over a new RelativeLayout that is never added to
	 * this control, first with the builder's initial extra height and then with extra height 1.
	 */
	private void createChannelList() {
		if(channelList == null) {
			channelList = this.getWidget().getEntryButton();
			if(channelList == null) {
				return;
			}
		}
		channelGroup = new ImageButtonEditor(getContext(), getGC(), getBuildCtx());
		channelGroup.bindWidget(getGC(), getBuildCtx(), channelList);
		
		FormBuilder builder = new FormBuilder(new RelativeLayout(getContext()), 9);
		channelGroup.attach(builder);
		builder.setExtraHeight(1);
		channelGroup.attach(builder);	
	}
	
	private void initLayout() {
		this.getWidget().setNoPadding(true);
		this.getWidget().setBounds(0, 0, scaleToDevice(DEFAULT_WIDTH), scaleToDevice(DEFAULT_HEIGHT));
		addCaptionLabel();
		createChannelList();
	}

	@Override
	public ScreenControl createControl(Context context, ScreenLayout sl, Loader loader) {
		return new TvChannelListControl(context, sl, loader);
	}	
	
	@Override
	public void attach(FormBuilder builder) {
		formBuilder = builder;
		if(builder.getExtraHeight() == 0) {
			builder.addSimpleLabel("Device");
			deviceEdit = builder.addTextEdit("");
			builder.setFocusStyle(deviceEdit, true);
			ImageButton lupeButton = builder.addLupeInline();
			builder.nextRow();
			lupeButton.setOnClickListener(new ThrottledClickListener() {
				
				@Override
				public void onThrottledClick(View v) {
					// The picker lists only Device2 devices; on OK the field receives the selected
					// device's id.
					Activity activity = IRControlApplication.getCurrentActivity();
					DeviceSelectDialog dialog = new DeviceSelectDialog(activity, ScreenLayout.applyScale(400), ScreenLayout.applyScale(135)) {
						
						@Override
						public void onOkClicked() {
							super.onOkClicked();
							deviceEdit.setText(getSelectedDevice().getId());
						}
					};
					dialog.setDeviceStore(getDeviceStore());
					dialog.show();
					dialog.loadDevicesWithFlags(new Class[]{Device2.class}, 1);
				}
			});
			builder.addSimpleLabel("Columns count");
			columnsEdit = builder.addEditText(FormBuilder.InputKind.number);
			builder.setFocusStyle(columnsEdit, true);
			builder.nextRow();
			builder.addSimpleLabel("Spacing");
			spacingEdit = builder.addEditText(FormBuilder.InputKind.number);
			builder.setFocusStyle(spacingEdit, true);
			builder.nextRow();
			builder.addSimpleLabel("Alphabetical sort");
			alphabeticalCheck = builder.addCheckBoxInline();
			builder.nextRow();
			
			builder.addSimpleLabel("Channel Button");
			// The Edit button opens ControlEditorActivity on channelGroup with delete disabled; on
			// OK, channelGroup reloads from channelList and the form is refreshed.
			ShiftButton b = new ShiftButton(builder.getContainer().getContext());
			b.setBackgroundResource(R.drawable.setupbutton);
			b.setLabel("Edit", 16);
			b.setLayoutParams(builder.nextLayoutParams(0, 0));
			b.getLayoutParams().width = ScreenLayout.applyScale(120);
			builder.getContainer().addView(b);
			builder.nextRow();
			
	  		b.setOnClickListener(new ThrottledClickListener() {
				
				@Override
				public void onThrottledClick(View v) { 
					ControlEditorActivity controlEditor = new ControlEditorActivity() {
						@Override
						public void onOk() {
							super.onOk(); 
							channelGroup.loadWidget(channelList);
							if(formBuilder != null) {
								formBuilder.refresh();
							}
						}
					};
					controlEditor.setEditedControl(channelGroup);
					controlEditor.disableDelete();
					controlEditor.openDataPage();
					// Set as soon as the editor opens, whether or not it is confirmed, so the next
					// commit also commits channelGroup.
					channelsEdited = true;
				}
			});
		}
		super.attach(builder); 
	}

	@Override
	public void initGc(ScreenLayout sl, Loader loader) {
		getWidget().setNoPadding(true);
		getWidget().setBounds(0, 0, scaleToDevice(DEFAULT_WIDTH), scaleToDevice(DEFAULT_HEIGHT));
		getWidget().buildContent(sl, loader, this); 
		 
		setBackgroundColor(Color.parseColor("#c0c0c0"));
		addCaptionLabel();
		createChannelList();
	}
	
	@Override
	public void bindWidget(ScreenLayout sl, Loader loader, Widget widget) {
		super.bindWidget(sl, loader, widget);
		setWidget(widget);
		getWidget().buildContent(sl, loader, this);	
		((TvList)widget).getEntryButton().setVisible(false);

		addCaptionLabel();
		applyLayout(widget);
		setBackgroundColor(Color.parseColor("#c0c0c0"));
		createChannelList(); 
	}
	 
	@Override
	public void loadWidget(Widget widget) {
		if(widget instanceof TvList) {
			if(((TvList)widget).getEntryButton() == null) {
				((TvList)widget).buildContent(widget.getScaler(), widget.getEnvironment(), new RelativeLayout(getContext()));
			}
		}
		// The flag is cleared so that commit skips channelGroup.commit while writing into the
		// other widget; the finally block restores it together with the widget and the freeze
		// state, even if commit throws.
		boolean channelsWereEditied = channelsEdited;
		channelsEdited = false;
		Widget oldWidget = getWidget();
		setControlFreeze(true);
		try {
			// commit the edited values into the given widget instead of the own one
			this.widget = widget;
			commit();
			CompositeWidget widget2 = null;
			ImageButtonWidget channelList2 = null;
			if (widget instanceof TvList) {
				 
				channelList2 = ((TvList)widget).getEntryButton();
				widget2 = ((TvList)widget).getComposite();
			}
			if(this.channelGroup != null) {
				// The entry button is copied from this control's channelList only when the channel
				// editor was opened.
				if(channelsWereEditied) {
					channelList2.copyFrom(this.channelList);
				}
			}
			CompositeWidget current = getWidget().getComposite(); 
			if(current != null) { 
				if(widget2 != null) {
					widget2.copyFrom(current);
				}
			}
		}
		finally {
			this.widget = oldWidget;
			setControlFreeze(false);
			channelsEdited = channelsWereEditied;
		}
		
	}
	
	@Override
	public boolean isValid() {
		int count;
		if(deviceEdit.getText().length() == 0) {
			return false;
		}
		if(columnsEdit.getText().length() == 0) {
			return false;
		}
		count = Integer.parseInt(columnsEdit.getText().toString());
		if(count <= 0) {
			return false;
		}
		if(spacingEdit.getText().length() == 0) {
			return false;
		}
		count = Integer.parseInt(spacingEdit.getText().toString());
		if(count <= 0) {
			return false;
		}	
		return true;
	}
	
	@Override
	public void reset() {
		super.reset();
		CompositeWidget compositeWidget = this.getWidget().getComposite();
		channelList = this.getWidget().getEntryButton();
		deviceEdit.setText(getWidget().getLabel());		
		columnsEdit.setText(Integer.toString(getWidget().getColumns()));
		if(compositeWidget != null) {
			if(channelList != null) {
				int colCount;
				colCount = compositeWidget.getWidth() - channelList.getWidth();
				if(colCount < 0) {
					colCount = 10;
				}
				spacingEdit.setText(Integer.toString(colCount));
			}
		}
		alphabeticalCheck.setChecked(getWidget().isSorted());
	}

	@Override
	public void commit() {
		super.commit();
		
		if(channelsEdited) {
			channelGroup.commit();
		}
		
		this.getWidget().setLabel(deviceEdit.getText().toString());
		this.getWidget().setColumns(Integer.parseInt(columnsEdit.getText().toString()));
		this.getWidget().setSorted(alphabeticalCheck.isChecked());
		CompositeWidget compositeWidget = this.getWidget().getComposite();
		Widget widget = this.getWidget().getEntryButton();
		if(widget != null) {
			int colCount = Integer.parseInt(spacingEdit.getText().toString());
			compositeWidget.setWidth(widget.getWidth() + colCount);
			compositeWidget.setHeight(widget.getHeight() + colCount);
		}
		
		this.getWidget().buildLayout(); 
	}
	

	@Override
	public boolean isMovable() {
		return false;
	}
	
	@Override
	public String getControlTypeText() {
		return "TV Channel List";
	}

	@Override
	public int getEnableState() {
		return FLAG_ID_X | FLAG_Y | FLAG_RIGHT | FLAG_BOTTOM | FLAG_SIZE |
			FLAG_DIMENSIONS | FLAG_H_ALIGN | FLAG_V_ALIGN | FLAG_VISIBLE;
	}
	
	@Override
	public Object getModel() {
		return getWidget();
	}

	@Override
	public TvList getWidget() {
		return (TvList)super.getWidget();
	}

	@Override
	public Widget createWidget() {
		TvList widget = new TvList();	
		setWidget(widget);
		initLayout();
		return widget;
	}

	@Override
	public void release() {
		
		super.release();
		if(channelList != null) {
			channelList.destroy();
			channelList = null;
		}
		if(this.channelGroup != null) {
			this.channelGroup.release();
			this.channelGroup = null;
		}
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// titleView exists only after initGc or bindWidget has run; calling this earlier fails.
		titleView.setTextColor(enabled ? Color.BLACK : Color.GRAY);
	}	
}
