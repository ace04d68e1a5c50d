/*
 * Setup-screen editor for a text button widget. attach adds text, dynamic text, font size and
 * alignment fields on the main form, reset copies the widget's values into them, and commit writes
 * them back before the shared fields and a layout rebuild. The dynamic text field can be filled
 * from a property picker over the device store.
 */
package ch.cec.ircontrol.setup.controls;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.editor.ComboBox;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.setup.dialogs.DynamicPropertyDialog;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.TextButtonWidget;
import ch.cec.ircontrol.widget.Widget;

public class TextButtonEditor extends ScreenControl {

	public TextButtonEditor(Context context, ScreenLayout screenGC, Loader buildCtx) {
		super(context, screenGC, buildCtx);
	}

	private EditText dynamicTextInput;

	@Override
	public void attach(FormBuilder form) {
        // Only the main form (extra height 0) gets these fields; the inherited fields are added in
        // every case.
        if (form.getExtraHeight() == 0) {
            form.addSimpleLabel("Text");
            labelInput = form.addTextEdit("");
            form.setFocusStyle(labelInput, true);
            form.nextRow();

            form.addSimpleLabel("Dynamic Text");
            dynamicTextInput = form.addTextEdit("");
            form.addLupeInline().setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    // When the picker closes, the chosen property's expression replaces the
                    // dynamic text field.
                    DynamicPropertyDialog dlg = new DynamicPropertyDialog() {
                        @Override
                        public void onClosed() {
                            super.onClosed();
                            DynamicProperty property = this.getSelectedProperty();
                            dynamicTextInput.setText(property.getExpression());
                        }
                    };
                    dlg.show();
                    dlg.setStore(getDeviceStore());
                    // The current field text, wrapped as a DynamicProperty, is handed to the
                    // picker as its initial selection.
                    dlg.setSelectedProperty(new DynamicProperty(dynamicTextInput.getText().toString()));
                }
            });
            form.nextRow();

            form.addSimpleLabel("Font size");
            fontSizeInput = form.addEditText(FormBuilder.InputKind.number);
            form.addSpinnerButtons(fontSizeInput, 1, 0, 500);
            form.nextRow();

            form.addSimpleLabel("Text Align");
            alignInput = form.addComboBoxInline();
            alignInput.setInput(Alignment.values());
            form.nextRow();
        }
		super.attach(form);
	}

	private EditText labelInput;
	private EditText fontSizeInput;
	private ComboBox alignInput;

	@Override
	public void initGc(ScreenLayout screenGC, Loader buildCtx) {
		// Placeholder look for a new button: the type name as text, size 18, silver style, no
		// padding and default bounds.
		getWidget().setText(getControlTypeText());
		getWidget().setTextSize(18);
        getWidget().setStyle("silver");	
        getWidget().setPadding(0, 0, 0, 0);
        getWidget().setBounds(0, 0, scaleToDevice(DEFAULT_WIDTH), scaleToDevice(DEFAULT_HEIGHT));
        getWidget().init(screenGC, buildCtx, this);
		
	}

	@Override
	public void bindWidget(ScreenLayout screenGC, Loader buildCtx, Widget widget) {		
		// Unlike TabControlEditor, the widget is set and initialised before the base binding runs.
		if (widget instanceof TextButtonWidget) {
			setWidget(widget);
			getWidget().init(screenGC, buildCtx, this);
		}
		super.bindWidget(screenGC, buildCtx, widget);
	}

	@Override
	public void reset() {
		super.reset();
        labelInput.setText(getWidget().getText());
        dynamicTextInput.setText(getWidget().getDynamicText());
		fontSizeInput.setText(Integer.toString(getWidget().getTextSize()));
		// A missing or empty alignment leaves the combo box selection as it is.
		if (getWidget().getTextAlign() != null && getWidget().getTextAlign().length() > 0) {
			alignInput.setSelectedItem(getWidget().getTextAlign());
		}
	}

	@Override
	public void commit() {
		// The text fields are written before super.commit and the layout is rebuilt last. An empty
		// font size falls back to 14; a field holding 24 gives size 24.
		getWidget().setTextAlign(alignInput.getSelectedItem().toString());
		getWidget().setText(labelInput.getText().toString());
		getWidget().setDynamicText(dynamicTextInput.getText().toString());
		getWidget().setTextSize(fontSizeInput.getText().length() > 0 ? Integer.parseInt(fontSizeInput.getText().toString()) : 14);
		super.commit();
		getWidget().buildLayout();
	}

	@Override
	public String getControlTypeText() {
		return "Text Button";
	}

	@Override
	public FitMode[] getDimensionTypes() {
		return FitMode.values();
	}

	@Override
	public int getEnableState() { 
		return FLAG_ID_X
				| FLAG_Y | FLAG_RIGHT | FLAG_BOTTOM
				| FLAG_SIZE | FLAG_DIMENSIONS | FLAG_PADDING | FLAG_H_ALIGN
				| FLAG_V_ALIGN | FLAG_STYLE | FLAG_COLORS | FLAG_COLOR
				| FLAG_VISIBLE | FLAG_ENABLED
                | FLAG_ROTATION;
	}
	
	@Override
	public Object getModel() {
		return getWidget();
	}

	@Override
	public TextButtonWidget getWidget() {
		return (TextButtonWidget) super.getWidget();
	}
	
	private void initWidget() {
        // Defaults for a new button: 120x80 scaled, no padding, and a text size from
        // DEFAULT_MARGIN truncated to an int.
        getWidget().setWidth(ScreenLayout.scaleValue(120));
        getWidget().setHeight(ScreenLayout.scaleValue(80));
        getWidget().setNoPadding(true);
		int tx = (int)ScreenLayout.textSize(DEFAULT_MARGIN);
		getWidget().setTextSize(tx);
	}

	@Override
	public TextButtonEditor createControl(Context context, ScreenLayout screenGC, Loader buildCtx) {
		return new TextButtonEditor(context, screenGC, buildCtx);
	}

	@Override
	public Widget createWidget() {
		TextButtonWidget w = new TextButtonWidget();
		setWidget(w);
		initWidget();
		return w;
	}

}
