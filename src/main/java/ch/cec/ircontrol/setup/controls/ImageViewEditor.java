/*
 * Builds the property form for an image-view widget and copies its picture path, dynamic picture
 * expression and stretch flag between the form and an ImageWidget. attach adds the rows once, when
 * the builder has no extra height. Its magnifier buttons open a picture chooser and a
 * dynamic-property dialog, and each writes its result back into its field. reset fills the fields
 * from the widget; commit writes them back, then runs the superclass commit and rebuilds the
 * layout.
 */
package ch.cec.ircontrol.setup.controls;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.editor.CheckBox;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.setup.dialogs.DynamicPropertyDialog;
import ch.cec.ircontrol.setup.dialogs.PictureSelectDialog;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.widget.ImageWidget;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.Widget;

/**
 * Image view properties editor form
 */
public class ImageViewEditor extends ScreenControl {

	private EditText pictureField;

	private EditText dynamicPictureField;

	private CheckBox stretchToggle;

	public ImageViewEditor(Context context, ScreenLayout screenLayout,
			Loader loader) {
		super(context, screenLayout, loader);
	}

	/**
	 * A new widget gets a square box of 120 units per side, scaled by applyScale, with no padding.
	 */
	private void initWidget() {
		getWidget().setBounds(0, 0, ScreenLayout.applyScale(120),
				ScreenLayout.applyScale(120));
		getWidget().setNoPadding(true);
	}

	@Override
	public ImageViewEditor createControl(Context context,
			ScreenLayout screenLayout, Loader loader) {

		return new ImageViewEditor(context, screenLayout, loader);
	}

	@Override
	public void attach(final FormBuilder formBuilder) {

		// Rows are built only when the builder has no extra height, so otherwise the fields here
		// stay unassigned.
		if (formBuilder.getExtraHeight() == 0) {

			formBuilder.addSimpleLabel("Picture");
			pictureField = formBuilder.addTextEdit("");
			ImageButton lupe2 = formBuilder.addLupeInline();
			formBuilder.nextRow();
			lupe2.setOnClickListener(new ThrottledClickListener() {

				@Override
				public void onThrottledClick(View v) {
					PictureSelectDialog dlg = new PictureSelectDialog(
							getActivity()) {

						@Override
						public void onOkClicked() {
							// The chosen file fills the picture field before the superclass OK
							// handling runs.
							pictureField.setText(getSelectedFile());
							super.onOkClicked();
						}
					};
					dlg.setDeviceStore(getDeviceStore());
					dlg.show();
				}
			});

			formBuilder.addSimpleLabel("Dynamic Picture");
			dynamicPictureField = formBuilder.addTextEdit("");
			ImageButton lupe3 = formBuilder.addLupeInline();
			lupe3.setOnClickListener(new ThrottledClickListener() {

				@Override
				public void onThrottledClick(View v) {
					// Seeded with the field's expression; on close the selected property's
					// expression replaces the field text.
					DynamicPropertyDialog dlg = new DynamicPropertyDialog() {

						@Override
						public void onClosed() {
							super.onClosed();
							DynamicProperty property = getSelectedProperty();
							dynamicPictureField.setText(property
									.getExpression());
						}

					};
					dlg.show();
					dlg.setStore(getDeviceStore());
					dlg.setSelectedProperty(new DynamicProperty(
							dynamicPictureField.getText().toString()));
				}
			});
			formBuilder.nextRow();

			formBuilder.addSimpleLabel("Stretch");
			stretchToggle = formBuilder.addCheckBoxInline();
			formBuilder.nextRow();

		}

		super.attach(formBuilder);
	}

	@Override
	public void initGc(ScreenLayout screenLayout, Loader loader) {
		getWidget().setPadding(0, 0, 0, 0);
		getWidget().setBounds(0, 0, scaleToDevice(DEFAULT_WIDTH),
				scaleToDevice(DEFAULT_HEIGHT));
		getWidget().setBgColor("transparent");
		getWidget().init(screenLayout, loader, this);
		getWidget().setImageResource(R.drawable.sunset);
	}

	@Override
	public void bindWidget(ScreenLayout screenLayout, Loader loader,
			Widget control) {
		if (control instanceof ImageWidget) {
			setWidget(control);
			getWidget().init(screenLayout, loader, this);
			// When an existing widget is bound, an empty or missing bitmap path is normalised to
			// an empty string.
			if (StringUtils.isEmpty(getWidget().getBitmapPath()))
				getWidget().setBitmapPath("");
		}
		super.bindWidget(screenLayout, loader, control);
	}

	@Override
	public void reset() {
		super.reset();
		// A stored path of "NONE" is shown as an empty field.
		pictureField
				.setText(("NONE".equals(getWidget().getBitmapPath()) ? ""
						: getWidget().getBitmapPath()));
		dynamicPictureField.setText(getWidget().getDynamicBitmapName());
		stretchToggle.setChecked(getWidget().isStretch());
	}

	@Override
	public void commit() {
		// The path is written as typed, so an emptied field commits an empty string, not null.
		getWidget().setBitmapPath(pictureField.getText().toString());
		getWidget().setDynamicBitmapName(dynamicPictureField.getText().toString());
		getWidget().setStretch(stretchToggle.isChecked());
		super.commit();

		getWidget().buildLayout();
	}

	@Override
	public String getControlTypeText() {
		return "Image View";
	}

	@Override
	public FitMode[] getDimensionTypes() {
		return FitMode.values();
	}

	@Override
	public int getEnableState() {
		return FLAG_ID_X | FLAG_Y | FLAG_RIGHT | FLAG_BOTTOM | FLAG_SIZE
				| FLAG_DIMENSIONS | FLAG_PADDING | FLAG_H_ALIGN | FLAG_V_ALIGN
				| FLAG_STYLE | FLAG_COLORS | FLAG_VISIBLE |  FLAG_ROTATION;
	}


	@Override
	public Object getModel() {
		return getWidget();
	}

	@Override
	public ImageWidget getWidget() {
		return (ImageWidget) super.getWidget();
	}

	@Override
	public Widget createWidget() {
		ImageWidget control = new ImageWidget();
		setWidget(control);
		initWidget();
		return control;
	}
}
