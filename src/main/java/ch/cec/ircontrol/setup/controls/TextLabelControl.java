/*
 * Edits the settings of one text label widget in the screen setup. createWidget makes a new
 * TextLabelWidget with a default size, white text and no padding, while bindWidget adopts an
 * existing one. attach adds form rows for the text, dynamic text, font size, line count and
 * alignment. reset copies the widget's values into those rows, and commit writes them back,
 * rebuilds the layout and shows any dynamic source as its expression. updateTextColor turns a
 * label that is still white to black when it sits over a bright plain background.
 */
package ch.cec.ircontrol.setup.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.editor.ComboBox;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.setup.dialogs.DynamicPropertyDialog;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.TextLabelWidget;
import ch.cec.ircontrol.widget.Widget;

/**
 * Allows to edit text labels
 *
 */
public class TextLabelControl extends ScreenControl {
    /**
     * These form fields are created by attach. reset fills them from the widget and commit writes
     * them back, so both need attach to have built the label rows first.
     */
    private EditText labelText;
    private EditText fontSize;
    private ComboBox alignSpinner;
    private EditText dynamicText;
    private EditText maxLines;

    public TextLabelControl(Context context, ScreenLayout sl, Loader loader) {
        super(context, sl, loader);
    }

    /**
     * Defaults for a new label: the base size is 18 on large screens and 26 otherwise, passed
     * through ScreenLayout.textSize and truncated to int.
     */
    private void initWidget() {
        TextLabelWidget widget = getWidget();
        widget.setRawText("Text Label");
        int defaultTextSize = ScreenLayout.isLargeScreen() ? 18 : 26;
        widget.setTextSizeValue((int) ScreenLayout.textSize(defaultTextSize));
        widget.setTextColor("#FFFFFF");
        widget.setPadding(0, 0, 0, 0);
        widget.setBounds(0, 0, -1, -1);
        widget.setNoPadding(true);
    }

    @Override
    public TextLabelControl createControl(Context context, ScreenLayout sl, Loader loader) {
        return new TextLabelControl(context, sl, loader);
    }

    /**
     * Only a label still at the white default is changed. The red, green and blue values of a
     * plain colour background are summed, and above 700 the text turns black and the layout is
     * rebuilt. Example: a background of 240,240,240 sums to 720, so the text becomes black;
     * 200,200,200 sums to 600, so it stays white. A background that is not a ColorDrawable leaves
     * the colour as it is.
     */
    @Override
    public void updateTextColor(RelativeLayout view) {
        TextLabelWidget widget = getWidget();
        Drawable drawable = view.getBackground();
        if (widget.getColor().equals("#FFFFFF") && drawable instanceof ColorDrawable) {
            ColorDrawable colorDrawable = (ColorDrawable) drawable;
            int color = colorDrawable.getColor();
            int intensity = Color.blue(color) + Color.red(color) + Color.green(color);
            if (intensity > 2 * 350) { // too bright
                widget.setTextColor("#000000");
                widget.buildLayout();
            }
        }
    }

    @Override public void attach(FormBuilder builder) {
        // The label's own rows are added only when the builder reports no extra height; the
        // ScreenControl rows follow in either case.
        if (builder.getExtraHeight() == 0) {
            builder.addSimpleLabel("Text");
            labelText = builder.addTextEdit("");
            builder.nextRow();

            builder.addSimpleLabel("Dynamic Text");
            dynamicText = builder.addTextEdit("");
            ImageView lupe = builder.addLupeInline();
            lupe.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    DynamicPropertyDialog dpd = new DynamicPropertyDialog() {
                        @Override
                        public void onClosed() {
                            // When the dialog closes, the expression of the chosen property
                            // replaces the Dynamic Text field.
                            super.onClosed();
                            DynamicProperty property = getSelectedProperty();
                            dynamicText.setText(property.getExpression());
                        }
                    };
                    // The dialog is shown first and then given the device store, plus a property
                    // built from the current field text as its starting selection.
                    dpd.show();
                    dpd.setStore(getDeviceStore());
                    dpd.setSelectedProperty(new DynamicProperty(dynamicText.getText().toString()));
                }
            });
            builder.nextRow();

            builder.addSimpleLabel("Font size");
            fontSize = builder.addEditText(FormBuilder.InputKind.number);
            builder.addSpinnerButtons(fontSize, 1, 0, 500);
            builder.nextRow();

            builder.addSimpleLabel("max. Lines");
            maxLines = builder.addEditText(FormBuilder.InputKind.number);
            builder.nextRow();

            builder.addSimpleLabel("Text Align");
            alignSpinner = builder.addComboBoxInline();
            // The choices are the Alignment constants. commit stores the chosen one's toString,
            // and reset selects the item by that stored string.
            alignSpinner.setInput(Alignment.values());
            builder.nextRow();
        }
        super.attach(builder);
    }

    /**
     * Initialise the widget with the control type text and default bounds
     *
     * @param sl reference to the ScreenLayout that will display this widget
     * @param loader reference to a Loader to load resources
     */
    @Override
    public void initGc(ScreenLayout sl, Loader loader) {
        // Unlike createWidget, this sets the control type text as the label and places the widget
        // into the layout at once, without the font size and colour that initWidget sets.
        TextLabelWidget w = getWidget();
        w.setRawText(getControlTypeText());
        w.setPadding(0, 0, 0, 0);
        w.setBounds(0, 0, -1, -1);
        w.addToLayoutDetailed(sl, loader, this, true);
    }

    @Override
    public void bindWidget(ScreenLayout sl, Loader loader, Widget widget) {
        // Only a TextLabelWidget is adopted and initialised for this control; any other widget is
        // handled by ScreenControl alone. When a dynamic source is set, the label shows that
        // expression, shortened with an ellipsis, instead of its raw text.
        super.bindWidget(sl, loader, widget);
        if (widget instanceof TextLabelWidget) {
            setWidget(widget);
            getWidget().init(sl, loader, this);
            if (!StringUtils.isEmpty(getWidget().getDynamicSource())) {
                getWidget().setEllipsizedText(getWidget().getDynamicSource());
            }
        }
    }

    @Override
    public boolean isValid() {
        return super.isValid();
    }

    @Override
    public void reset() {
        super.reset();
        // A text size or line count of 0, and a null or empty alignment, are not copied, so those
        // fields keep what they already hold.
        labelText.setText(getWidget().getRawText());
        dynamicText.setText(getWidget().getDynamicSource());
        if (getWidget().getTextSize() != 0)
            fontSize.setText(Integer.toString(getWidget().getTextSize()));
        if (getWidget().getMaxLines() != 0)
            maxLines.setText(Integer.toString(getWidget().getMaxLines()));
        if (getWidget().getTextAlign() != null && getWidget().getTextAlign().length() > 0)
            alignSpinner.setSelectedItem(getWidget().getTextAlign());
    }

    @Override
    public void commit() {
        // Empty size or line fields leave the widget's values unchanged; otherwise the digits are
        // parsed, so "24" gives a text size of 24.
        getWidget().setRawText(labelText.getText().toString());
        getWidget().setDynamicSource(dynamicText.getText().toString());
        if (fontSize.getText().length() > 0)
            getWidget().setTextSizeValue(Integer.parseInt(fontSize.getText().toString()));
        if (maxLines.getText().length() > 0)
            getWidget().setMaxLines(Integer.parseInt(maxLines.getText().toString()));
        getWidget().setTextAlign(alignSpinner.getSelectedItem().toString());
        // The ScreenControl part is committed before the layout is rebuilt, and a set dynamic
        // source is applied as ellipsized text after the rebuild.
        super.commit();
        getWidget().buildLayout();
        if (!StringUtils.isEmpty(getWidget().getDynamicSource())) {
            getWidget().setEllipsizedText(dynamicText.getText().toString());
        }
    }

    @Override
    public String getControlTypeText() {
        return "Text Label";
    }

    @Override
    public FitMode[] getDimensionTypes() {
        return FitMode.values();
    }

    @Override
    public int getEnableState() {
        // Bit mask, combined with OR, of the ScreenControl properties this control lets the user
        // edit.
        return FLAG_ID_X | FLAG_Y | FLAG_RIGHT | FLAG_BOTTOM | FLAG_SIZE | FLAG_DIMENSIONS | FLAG_PADDING |
                FLAG_H_ALIGN | FLAG_V_ALIGN | FLAG_STYLE | FLAG_COLORS | FLAG_COLOR | FLAG_VISIBLE | FLAG_ROTATION;
    }

    @Override
    public Object getModel() {
        return getWidget();
    }

    @Override
    public TextLabelWidget getWidget() {
        // The cast holds as long as only TextLabelWidget instances are set, as createWidget and
        // bindWidget do.
        return (TextLabelWidget) super.getWidget();
    }

    @Override
    public Widget createWidget() {
        TextLabelWidget label = new TextLabelWidget();
        // The widget is set on the control before initWidget runs, because initWidget reads it
        // back through getWidget.
        setWidget(label);
        initWidget();
        return label;
    }
}
