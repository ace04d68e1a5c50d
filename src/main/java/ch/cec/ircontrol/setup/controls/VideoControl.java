/*
 * A setup editor for a video widget. It shows a grey box with a caption instead of video, and a
 * form with a URL field and an Enabled check box. reset copies the widget's values into the form,
 * and commit writes them back and rebuilds the widget layout. createWidget makes a new widget with
 * default scaled bounds and no padding. bindWidget takes an existing one and draws the placeholder
 * through initGc.
 */
package ch.cec.ircontrol.setup.controls;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.editor.CheckBox;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.VideoWidget;
import ch.cec.ircontrol.widget.Widget;

public class VideoControl extends ScreenControl {

	private EditText urlEdit;
	private CheckBox enabledCheck;

	private TextView label;

	public VideoControl(Context context, ScreenLayout sl, Loader loader) {
		super(context, sl, loader);
	}

	private void addCaptionLabel() {
		label = new TextView(getContext());
		label.setText("Video Control");
		label.setTextColor(Color.BLACK);
		// Text size is derived from DEFAULT_MARGIN through ScreenLayout.textSize, the same as the
		// view-link caption.
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(DEFAULT_MARGIN));
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.setMargins(toDeviceUnits(10), toDeviceUnits(10), 0, 0);
		label.setLayoutParams(lp);
		addView(label);
	}

	private void initWidget() {
		// The default size is scaled to the device, so new widgets have the same relative size on
		// every screen.
		getWidget().setBounds(0, 0, scaleToDevice(ScreenControl.DEFAULT_WIDTH), scaleToDevice(ScreenControl.DEFAULT_HEIGHT));
		getWidget().setNoPadding(true);
	}

	@Override
	public VideoControl createControl(Context context, ScreenLayout sl, Loader loader) {
		return new VideoControl(context, sl, loader);
	}

	@Override
	public void attach(FormBuilder formBuilder) {
		// The rows are only added when the form has no extra height. reset and commit use urlEdit
		// and enabledCheck, so they expect these rows to exist.
		if (formBuilder.getExtraHeight() == 0) {
			formBuilder.addSimpleLabel("URL");
			urlEdit = formBuilder.addTextEdit("");
			formBuilder.setFocusStyle(urlEdit, true);
			formBuilder.nextRow();
			formBuilder.addSimpleLabel("Enabled");
			enabledCheck = formBuilder.addCheckBoxInline();
			formBuilder.nextRow();
		}
		super.attach(formBuilder);
	}

	@Override
	public void initGc(ScreenLayout sl, Loader loader) {
		// This control is the widget's parent view. The padding is cleared, and then the grey
		// background and caption are drawn. Only add mode resets the bounds to the default.
		getWidget().init(sl, loader, this);
		getWidget().setPadding(0, 0, 0, 0);
		setBackgroundColor(Color.parseColor("#c0c0c0"));
		addCaptionLabel();
		if (isAddMode()) {
			getWidget().setBounds(0, 0, scaleToDevice(ScreenControl.DEFAULT_WIDTH), scaleToDevice(ScreenControl.DEFAULT_HEIGHT));
		}
	}

	@Override
	public void bindWidget(ScreenLayout sl, Loader loader, Widget widget) {
		super.bindWidget(sl, loader, widget);
		// Only a VideoWidget is set and drawn; any other widget only goes through the base
		// binding.
		if (widget instanceof VideoWidget) {
			setWidget(widget);
			initGc(sl, loader);
		}
	}

	@Override
	public void reset() {
		super.reset();
		urlEdit.setText(getWidget().getVideoUrl());
		enabledCheck.setChecked(getWidget().isEnabled());
	}

	@Override
	public void commit() {
		super.commit();
		// An empty field is stored as null rather than an empty string. buildLayout runs last so
		// the widget reflects both new values.
		getWidget().setVideoUrl(urlEdit.getText().length() > 0 ? urlEdit.getText().toString() : null);
		getWidget().setEnabled(enabledCheck.isChecked() ? true : false);
		getWidget().buildLayout();
	}

	@Override
	public String getControlTypeText() {
		return "Video Control";
	}

	@Override
	public int getEnableState() {
		// Allows position, size, padding, alignment, colours and visibility, but not rotation.
		return FLAG_ID_X | FLAG_Y | FLAG_RIGHT | FLAG_BOTTOM | FLAG_SIZE | FLAG_DIMENSIONS | FLAG_PADDING | FLAG_H_ALIGN | FLAG_V_ALIGN | FLAG_COLORS | FLAG_VISIBLE;
	}

	@Override
	public Object getModel() {
		return getWidget();
	}

	@Override
	public VideoWidget getWidget() {
		return (VideoWidget) super.getWidget();
	}

	@Override
	public Widget createWidget() {
		VideoWidget nw = new  VideoWidget();
		setWidget(nw);
		initWidget();
		return nw;
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		// label exists only after initGc has added the caption, so this expects initGc to have
		// run.
		super.setEnabled(enabled);
		label.setTextColor(enabled ? Color.BLACK : Color.GRAY);
	}
	
}
