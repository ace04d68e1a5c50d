/*
 * Builds the property form for an image-button widget and moves values between that form and an
 * ImageButtonWidget. attach adds the rows once, when the builder reports no extra height. It also
 * wires each magnifier button to a picture or dynamic-property dialog, and the dialog writes its
 * choice back into the matching text field. reset copies widget state into the fields, and commit
 * reads them back, turning empty text into null, zero or a default. commit then runs the
 * superclass commit and rebuilds the widget layout. The fields are assigned only inside attach, so
 * reset and commit rely on attach having built the rows first.
 */
package ch.cec.ircontrol.setup.controls;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.editor.ComboBox;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.setup.ElementAttribute;
import ch.cec.ircontrol.setup.dialogs.DynamicPropertyDialog;
import ch.cec.ircontrol.setup.dialogs.PictureSelectDialog;
import ch.cec.ircontrol.widget.ImageButtonWidget;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.Widget;

/**
 * Image button properties editor form
 */
public class ImageButtonEditor extends ScreenControl {

	/**
	 * Path of the normal-state picture; commit stores empty text as a null bitmap path.
	 */
	private EditText pictureField;

	/**
	 * Picture shown while the button is pressed; commit stores it as null when left empty.
	 */
	private EditText pictureDownField;

	/**
	 * Expression for a dynamic picture, usually filled from DynamicPropertyDialog; commit stores
	 * it as typed, even when empty.
	 */
	private EditText dynamicPictureField;

	private EditText textField;

	private EditText dynamicTextField;

	private EditText fontSizeField;

	/**
	 * Image height, width and padding follow one rule: reset leaves the field alone when the
	 * widget value is 0, and commit stores 0 for empty text.
	 */
	private EditText imageHeightField;

	private EditText imageWidthField;

	private EditText imagePaddingField;

	/**
	 * Holds an ElementAttribute; commit maps top, right, bottom and background to strings, and any
	 * other selection to left.
	 */
	private ComboBox positionSpinner;

	public ImageButtonEditor(Context context, ScreenLayout screenLayout,
			Loader loader) {
		super(context, screenLayout, loader);
	}

	/**
	 * Gives a freshly created widget a square box of 120 units per side, scaled by
	 * ScreenLayout.applyScale, with no padding.
	 */
	private void initWidget() {
		getWidget().setBounds(0, 0, ScreenLayout.applyScale(120),
				ScreenLayout.applyScale(120));
		getWidget().setNoPadding(true);
	}

	@Override
	public ImageButtonEditor createControl(Context context,
			ScreenLayout screenLayout, Loader loader) {
		return new ImageButtonEditor(context, screenLayout, loader);
	}

	@Override
	public void attach(final FormBuilder formBuilder) {

		// Rows are added only when the builder has no extra height; otherwise only the superclass
		// part of the form is attached, and the fields here stay unassigned.
		if (formBuilder.getExtraHeight() == 0) {
			formBuilder.addSimpleLabel("Picture");
			pictureField = formBuilder.addTextEdit("");
			ImageButton lupe = formBuilder.addLupeInline();
			formBuilder.nextRow();
			// On OK the selected file goes into the picture field first, and then the superclass
			// OK handling runs.
			lupe.setOnClickListener(new ThrottledClickListener() {

				@Override
				public void onThrottledClick(View v) {
					PictureSelectDialog dlg = new PictureSelectDialog(
							getActivity()) {

						@Override
						public void onOkClicked() {
							pictureField.setText(getSelectedFile());
							super.onOkClicked();
						}
					};
					dlg.setDeviceStore(getDeviceStore());
					dlg.show();
				}
			});

			formBuilder.addSimpleLabel("Picture (press down)");
			pictureDownField = formBuilder.addTextEdit("");
			ImageButton lupe2 = formBuilder.addLupeInline();
			formBuilder.nextRow();
			lupe2.setOnClickListener(new ThrottledClickListener() {

				@Override
				public void onThrottledClick(View v) {
						PictureSelectDialog dlg = new PictureSelectDialog(
								getActivity()) {

						@Override
						public void onOkClicked() {
							pictureDownField.setText(getSelectedFile());
							super.onOkClicked();
						}
					};
					dlg.setDeviceStore(getDeviceStore());
					dlg.show();
				}
			});

			formBuilder.addSimpleLabel("Text");
			textField = formBuilder.addTextEdit("");
			formBuilder.nextRow();

			formBuilder.addSimpleLabel("Dynamic Picture");
			dynamicPictureField = formBuilder.addTextEdit("");
			ImageButton lupe4 = formBuilder.addLupeInline();
			lupe4.setOnClickListener(new ThrottledClickListener() {

				@Override
				public void onThrottledClick(View v) {
					// The dialog is seeded with the field's current expression; when it closes,
					// the chosen property's expression replaces the field text.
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

			formBuilder.addSimpleLabel("Dynamic Text");
			dynamicTextField = formBuilder.addTextEdit("");
			ImageButton lupe5 = formBuilder.addLupeInline();
			lupe5.setOnClickListener(new ThrottledClickListener() {

				@Override
				public void onThrottledClick(View v) {
					DynamicPropertyDialog dlg = new DynamicPropertyDialog() {

						@Override
						public void onClosed() {
							super.onClosed();
							DynamicProperty property = getSelectedProperty();
							dynamicTextField.setText(property.getExpression());
						}

					};
					dlg.show();
					dlg.setSelectedProperty(new DynamicProperty(dynamicTextField
							.getText().toString()));
				}
			});
			formBuilder.nextRow();

			formBuilder.addSimpleLabel("Font size");
			fontSizeField = formBuilder.addEditText(FormBuilder.InputKind.number);
			// Font size steps by 1 and stays within 0 to 500.
			formBuilder.addSpinnerButtons(fontSizeField, 1, 0, 500);
			formBuilder.nextRow();

			formBuilder.addSimpleLabel("Image height");
			imageHeightField = formBuilder.addEditText(FormBuilder.InputKind.number);
			// Height, width and padding each step by 10 through their spinner.
			formBuilder.addSpinner(imageHeightField, 10);
			formBuilder.nextRow();

			formBuilder.addSimpleLabel("Image width");
			imageWidthField = formBuilder.addEditText(FormBuilder.InputKind.number);
			formBuilder.addSpinner(imageWidthField, 10);
			formBuilder.nextRow();

			formBuilder.addSimpleLabel("Image padding");
			imagePaddingField = formBuilder.addEditText(FormBuilder.InputKind.number);
			formBuilder.addSpinner(imagePaddingField, 10);
			formBuilder.nextRow();

			formBuilder.addSimpleLabel("Image position");
			positionSpinner = formBuilder.addComboBoxInline();
			// Offers every ElementAttribute value, but reset and commit recognise only top, right,
			// bottom, background and left.
			positionSpinner.setInput(ElementAttribute.values());
			formBuilder.nextRow();

		}

		super.attach(formBuilder);
	}

	@Override
	public void initGc(ScreenLayout screenLayout, Loader loader) {
		getWidget().setNoPadding(true);
		getWidget().setBounds(0, 0, scaleToDevice(DEFAULT_WIDTH),
				scaleToDevice(DEFAULT_HEIGHT));
		getWidget().setImageWidth(
				scaleToDevice(ScreenLayout.isLargeScreen() ? 60 : 80));
		getWidget().setImageHeight(
				scaleToDevice(ScreenLayout.isLargeScreen() ? 60 : 80));
		getWidget().setImagePadding(
				scaleToDevice(ScreenLayout.isLargeScreen() ? 20 : 36));
		getWidget().setStyle("silver");
		getWidget().setText(getControlTypeText());
		getWidget().setBitmapPath("pic/preferences-icon.png");
		// Text size is 9 on large screens and 14 otherwise, converted by ScreenLayout.textSize and
		// truncated to int.
		int fs = (int) ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 9 : 14);
		getWidget().setTextSize(fs);

		getWidget().init(getGC(), getBuildCtx(), this);
	}

	@Override
	public void bindWidget(ScreenLayout screenLayout, Loader loader,
			Widget control) {
		// Only an ImageButtonWidget is adopted and initialised here, but any widget is still
		// handed to the superclass.
		if (control instanceof ImageButtonWidget) {
			setWidget(control);
			getWidget().init(screenLayout, loader, this);
		}
		super.bindWidget(screenLayout, loader, control);
	}

	@Override
	public boolean isValid() {
		return super.isValid();
	}

	@Override
	public void reset() {
		// Superclass fields are reset first, then the image-button fields are filled from the
		// widget.
		super.reset();
		pictureField.setText(getWidget().getBitmapPath());
		pictureDownField.setText(getWidget().getPressedBitmapPath());
		dynamicPictureField.setText(getWidget().getDynamicBmpPath());
		textField.setText(getWidget().getText());
		dynamicTextField.setText(getWidget().getDynamicTextPath());
		fontSizeField.setText(Integer.toString(getWidget().getTextSize()));
		// A zero height, width or padding leaves the field's current text in place rather than
		// showing 0.
		if (getWidget().getImageHeight() != 0) {
			imageHeightField.setText(Integer.toString(getWidget().getImageHeight()));
		}
		if (getWidget().getImageWidth() != 0) {
			imageWidthField.setText(Integer.toString(getWidget().getImageWidth()));
		}
		if (getWidget().getImagePadding() != 0) {
			imagePaddingField.setText(Integer.toString(getWidget().getImagePadding()));
		}
		// Any position other than the four named strings, including null, selects left.
		if ("top".equals(getWidget().getBitmapPos())) {
			positionSpinner.setSelectedItem(ElementAttribute.top);
		} else if ("right".equals(getWidget().getBitmapPos())) {
			positionSpinner.setSelectedItem(ElementAttribute.right);
		} else if ("bottom".equals(getWidget().getBitmapPos())) {
			positionSpinner.setSelectedItem(ElementAttribute.bottom);
		} else if ("background".equals(getWidget().getBitmapPos())) {
			positionSpinner.setSelectedItem(ElementAttribute.background);
		} else {
			positionSpinner.setSelectedItem(ElementAttribute.left);
		}
	}

	@Override
	public void commit() {
		// Empty picture fields become null paths rather than empty strings.
		if (pictureField.getText().length() > 0)
			getWidget().setBitmapPath(pictureField.getText().toString());
		else
			getWidget().setBitmapPath(null);
		
		if (pictureDownField.getText().length() > 0)
			getWidget().setPressedBitmap(pictureDownField.getText().toString());
		else 
			getWidget().setPressedBitmap(null);

		getWidget().setDynamicBmpPath(dynamicPictureField.getText().toString());

		getWidget().setText(textField.getText().toString());
		// An empty font size falls back to 14; for example a blank field gives 14, and "18" gives
		// 18.
		getWidget().setTextSize(fontSizeField.getText().length() > 0 ? Integer.parseInt(fontSizeField.getText().toString()) : 14);

		getWidget().setDynamicTextPath(dynamicTextField.getText().toString());

		// Empty height or width is stored as 0, which reset then skips when filling the field.
		if (imageHeightField.getText().length() > 0) {
			getWidget().setImageHeight(Integer.parseInt(imageHeightField.getText().toString()));
		} else {
			getWidget().setImageHeight(0);
		}
		if (imageWidthField.getText().length() > 0) {
			getWidget().setImageWidth(Integer.parseInt(imageWidthField.getText().toString()));
		} else {
			getWidget().setImageWidth(0);
		}
		getWidget().setImagePadding(imagePaddingField.getText().length() > 0 ? Integer.parseInt(imagePaddingField.getText().toString()) : 0);

		// Inverse of the mapping in reset, so an unrecognised selection is stored as "left".
		if (ElementAttribute.top.equals(positionSpinner.getSelectedItem())) {
			getWidget().setBitmapPos("top");
		} else if (ElementAttribute.right.equals(positionSpinner.getSelectedItem())) {
			getWidget().setBitmapPos("right");
		} else if (ElementAttribute.bottom.equals(positionSpinner.getSelectedItem())) {
			getWidget().setBitmapPos("bottom");
		} else if (ElementAttribute.background.equals(positionSpinner.getSelectedItem())) {
			getWidget().setBitmapPos("background");
		} else {
			getWidget().setBitmapPos("left");
		}

		// The superclass commits its shared properties before buildLayout, so the rebuild sees
		// both this form's values and the shared ones.
		super.commit();

		getWidget().buildLayout();
	}

	@Override
	public void clear() {
		getWidget().setText("");
		getWidget().setImageWidth(0);
		getWidget().setImageHeight(0);
		getWidget().setImagePadding(0);
		getWidget().clearImage();
		getWidget().setBitmapPath(null);
	}

	@Override
	public String getControlTypeText() {
		return "Image Button";
	}

	@Override
	public FitMode[] getDimensionTypes() {
		return FitMode.values();
	}

	@Override
	public int getEnableState() {
		return FLAG_ID_X | FLAG_Y | FLAG_RIGHT | FLAG_BOTTOM | FLAG_SIZE
				| FLAG_DIMENSIONS
				| FLAG_PADDING | FLAG_H_ALIGN | FLAG_V_ALIGN | FLAG_STYLE
				| FLAG_COLORS | FLAG_COLOR | FLAG_VISIBLE | FLAG_ENABLED | FLAG_ROTATION;
	}

	@Override
	public Object getModel() {
		return getWidget();
	}

	@Override
	public ImageButtonWidget getWidget() {
		// The cast assumes the widget is always an ImageButtonWidget, as createWidget and
		// bindWidget set it.
		return (ImageButtonWidget) super.getWidget();
	}

	@Override
	public Widget createWidget() {
		ImageButtonWidget control = new ImageButtonWidget();
		setWidget(control);
		// initWidget needs the widget already set, because it works through getWidget().
		initWidget();
		return control;
	}
}
