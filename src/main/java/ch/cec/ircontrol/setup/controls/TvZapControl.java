/*
 * Setup-editor control for a TV zap widget backed by DividerItem, whose only setting of its own is
 * a device id stored as the widget label. attach builds the device field and its picker dialog,
 * reset loads the label into the field, isValid requires it to be non-empty before asking the
 * parent, and commit writes it back and rebuilds the layout. initGc and bindWidget create the
 * widget's child widgets, add the caption and set the gray background.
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
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.setup.dialogs.DeviceSelectDialog;
import ch.cec.ircontrol.widget.DividerItem;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.Widget;

public class TvZapControl extends ScreenControl {	
	private EditText deviceEdit;	
	private TextView titleView;

	public TvZapControl(Context context, ScreenLayout sl, Loader loader) {
		super(context, sl, loader);
	}

	/**
	 * Each call creates a new TextView and replaces titleView, with a 10-unit top and left margin
	 * converted to device units.
	 */
	private void addCaptionLabel() {
		titleView = new TextView(this.getContext());
		titleView.setText("TV Zap Control");
		titleView.setTextColor(Color.BLACK);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
	            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(toDeviceUnits(10), toDeviceUnits(10), 0, 0);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,  ScreenLayout.textSize(DEFAULT_MARGIN));
		titleView.setLayoutParams(lp);
		addView(titleView);
	}

	
	/**
	 * Only sets padding and default bounds; the child widgets are created later, in initGc or
	 * bindWidget.
	 */
	private void initLayout() {
		this.getWidget().setNoPadding(true);
		this.getWidget().setBounds(0, 0, scaleToDevice(DEFAULT_WIDTH), scaleToDevice(DEFAULT_HEIGHT));
	}

	@Override
	public ScreenControl createControl(Context context, ScreenLayout sl, Loader loader) {
		return new TvZapControl(context, sl, loader);
	}	
	
	@Override
	public void attach(FormBuilder builder) {
		// The device field exists only after a pass whose extra height is 0, and reset, commit and
		// isValid depend on it.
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
		}
		super.attach(builder); 
	}  
	
	
	
	@Override
	public void initGc(ScreenLayout sl, Loader loader) {
		getWidget().setNoPadding(true);
		if(this.isAddMode()) {
			getWidget().setBounds(0, 0, scaleToDevice(DEFAULT_WIDTH), scaleToDevice(DEFAULT_HEIGHT));
		}
		getWidget().createWidgets(sl, loader, this); 
		setBackgroundColor(Color.parseColor("#c0c0c0"));
		addCaptionLabel();
	}
	
	@Override
	public void bindWidget(ScreenLayout sl, Loader loader, Widget widget) {
		super.bindWidget(sl, loader, widget);
		setWidget(widget);
		((DividerItem)this.getWidget()).createWidgets(sl, loader, this);		
		addCaptionLabel();
		applyLayout(widget);
		setBackgroundColor(Color.parseColor("#c0c0c0"));
	}
	
	@Override
	public boolean isValid() {
		if(deviceEdit.getText().length() == 0) {
			return false;
		}
		return super.isValid();
	}

	@Override
	public void reset() {
		super.reset();
		deviceEdit.setText(getWidget().getLabel()); 
	}

	@Override
	public void commit() {
		super.commit(); 	
		this.getWidget().setLabel(deviceEdit.getText().toString()); 
		this.getWidget().buildLayout(); 
	}
	

	@Override
	public boolean isMovable() {
		return false;
	}
	
	@Override
	public String getControlTypeText() {
		return "TV Zap Control";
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
	public DividerItem getWidget() {
		return (DividerItem)super.getWidget();
	}

	@Override
	public Widget createWidget() {
		DividerItem widget = new DividerItem();	 
		setWidget(widget);
		initLayout();
		return widget;
	}
	
	@Override
	public boolean isDraggable() {
		return false; 
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// titleView is set only by initGc or bindWidget; calling this before either fails.
		titleView.setTextColor(enabled ? Color.BLACK : Color.GRAY);
	}	
}
