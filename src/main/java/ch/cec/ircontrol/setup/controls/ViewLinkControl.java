/*
 * A setup editor for a widget that shows another page view. On the setup page it is a grey
 * placeholder with a caption. The form row takes a view name typed in or picked with a page
 * picker. Picking also copies the chosen page's base width and height onto the control. reset
 * loads the view name when the row exists, and commit stores it and rebuilds the layout.
 * createWidget and initGc in add mode give the widget default scaled bounds and no padding.
 */
package ch.cec.ircontrol.setup.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.setup.PageType2;
import ch.cec.ircontrol.setup.SetupPage2;
import ch.cec.ircontrol.setup.dialogs.PagePickerDialog;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.ViewLinkWidget;
import ch.cec.ircontrol.widget.Widget;

public class ViewLinkControl extends ScreenControl {

	private EditText nameEdit;

	private TextView label;
	
	public ViewLinkControl(Context context, ScreenLayout sl, Loader loader) {
		super(context, sl, loader);
	}

	private void addCaptionLabel() {
		label = new TextView(getContext());
		label.setText("View Link");
		label.setTextColor(Color.BLACK);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.setMargins(toDeviceUnits(10), toDeviceUnits(10), 0, 0);
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(DEFAULT_MARGIN));
		label.setLayoutParams(lp);
		addView(label);
	}
	
	private void initWidget() {
		getWidget().setNoPadding(true);
		getWidget().setBounds(0, 0, scaleToDevice(ScreenControl.DEFAULT_WIDTH), scaleToDevice(ScreenControl.DEFAULT_HEIGHT));
	}

	@Override
	public ScreenControl createControl(Context context, ScreenLayout sl, Loader loader) {
		return new ViewLinkControl(context, sl, loader);
	}
	
	@Override
	public void attach(FormBuilder formBuilder) {
		// The View row is built only when there is no extra height. Otherwise nameEdit stays null
		// and commit would fail.
		if (formBuilder.getExtraHeight() == 0) {
			formBuilder.addSimpleLabel("View");
			nameEdit = formBuilder.addEditText(FormBuilder.InputKind.text);
			formBuilder.setFocusStyle(nameEdit, true);
			// The picker opens first, then gets the control's device store and loads only pages of
			// type View.
			formBuilder.addLupeInline().setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
					Activity ctx = IRControlApplication.getCurrentActivity();
					PagePickerDialog dlg = new PagePickerDialog(ctx) {
						@Override
						public void onOkClicked() {
							// The picked page's file name goes into the field, and the control
							// takes that page's base size. Only then does the dialog's own OK
							// handling run.
							SetupPage2 page = getSelectedPage();
							ViewLinkControl.this.nameEdit.setText(page.getFileName());
							ViewLinkControl.this.setWidth(page.getBasePageWidth());
							ViewLinkControl.this.setHeight(page.getBasePageHeight());
							super.onOkClicked();
						}
					};
					dlg.show();
					dlg.setDeviceStore(ViewLinkControl.this.getDeviceStore());
					dlg.loadPages(new PageType2[]{PageType2.View});
				}
			});
			formBuilder.nextRow();
		}
		super.attach(formBuilder);
	}
	
	@Override
	public void initGc(ScreenLayout sl, Loader loader) {
		// No padding is set in every mode. Add mode also resets the bounds to the default size.
		getWidget().setNoPadding(true);
		if (isAddMode()) {
			getWidget().setNoPadding(true);
			getWidget().setBounds(0, 0, scaleToDevice(ScreenControl.DEFAULT_WIDTH), scaleToDevice(ScreenControl.DEFAULT_HEIGHT));
			setBackgroundColor(Color.parseColor("#c0c0c0"));
		}
		// The placeholder is added before the caption, so in this RelativeLayout the caption is
		// drawn above it.
		getModel().createPlaceholder(sl, loader, this);
		setBackgroundColor(Color.parseColor("#c0c0c0"));
		addCaptionLabel();
	}
	
	@Override
	public void bindWidget(ScreenLayout sl, Loader loader, Widget widget) {
		// Draws the placeholder and caption directly instead of through initGc, so binding never
		// resets the bounds.
		super.bindWidget(sl, loader, widget);
		if (widget instanceof ViewLinkWidget) {
			setWidget(widget);
			getModel().createPlaceholder(sl, loader, this);
			setBackgroundColor(Color.parseColor("#c0c0c0"));
			addCaptionLabel();
		}
	}
	
	@Override
	public void reset() {
		super.reset();
		// Null-checked because the View row may not have been built.
		if (nameEdit != null) {
			nameEdit.setText(getModel().getViewName());
		}
	}
	
	@Override
	public void commit() {
		super.commit();
		// Unlike the video control, an empty field is stored as an empty string, not as null.
		getModel().setView(nameEdit.getText().toString());
		getModel().buildLayout();
	}

	@Override
	public String getControlTypeText() {
		return "View Link";
	}

	@Override
	public int getEnableState() {
		// Width and height are enabled separately, along with rotation. Padding and colours are
		// not enabled.
		return FLAG_ID_X | FLAG_Y | FLAG_RIGHT | FLAG_BOTTOM | FLAG_WIDTH | FLAG_HEIGHT | FLAG_H_ALIGN | FLAG_V_ALIGN | FLAG_VISIBLE | FLAG_ROTATION;
	}
	
	@Override
	public ViewLinkWidget getModel() {
		return (ViewLinkWidget) getWidget();
	}

	@Override
	public Widget createWidget() {
		ViewLinkWidget nw = new  ViewLinkWidget();
		setWidget(nw);
		initWidget();
		return nw;
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// label is set only in addCaptionLabel, so this expects initGc or a ViewLinkWidget binding
		// to have run.
		label.setTextColor(enabled ? Color.BLACK : Color.GRAY);
	}
	
}
