/*
 * Builds the setup form sections that edit a BackgroundWidget's appearance, and copies values
 * between those form fields and the widget. attach is called with FormBuilders told apart by
 * getExtraHeight. Extra height 0 adds background colour, gradient and picture fields. Extra height
 * 1 adds button and status bar fields, and 2 adds page indicator, navigation bar and distortion
 * fields; these two only for PAGE widgets. Checkbox and text listeners enable, disable and clear
 * dependent fields as the user edits. reset fills the fields from the widget, isValid checks that
 * a gradient is complete and commit writes the fields back; these read fields from every section,
 * so each section they need must be attached first.
 */
package ch.cec.ircontrol.setup.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.editor.CheckBox;
import ch.cec.ircontrol.editor.ComboBox;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.setup.PageType;
import ch.cec.ircontrol.setup.dialogs.ColorDialog;
import ch.cec.ircontrol.setup.dialogs.PictureSelectDialog;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.widget.BackgroundWidget;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.Widget;

public class AppearanceControl extends ScreenControl {
    /**
     * Holds the FormBuilder passed to the most recent attach call; reset applies focus styles
     * through it.
     */
    private FormBuilder editor;
    /**
     * The widget being edited: reset reads from it and commit writes to it.
     */
    private BackgroundWidget editedWidget;
    private EditText backgroundColor;
    private EditText backgroundPicture;
    private CheckBox stretchEnabled;
    private EditText imageWidth;
    private EditText imageHeight;
    private CheckBox distortionCorrection;
    private CheckBox pageIndicatorEnabled;
    private CheckBox navBarEnabled;
    private CheckBox setupButtonVisible;
    private CheckBox menuButtonVisible;
    private EditText setupButtonText;
    private EditText statusBarColor;
    private EditText pageColorOn;
    private EditText pageColorOff;
    private EditText navBarColor;
    private EditText menuButtonText;
    /**
     * Holds GradientAngle values; no selection means no angle, which isValid rejects while the
     * gradient checkbox is on.
     */
    private ComboBox orientationPicker;
    private CheckBox gradientEnabled;
    private EditText centerColor;
    private EditText endColor;

    /**
     * Pairs the degree text shown for a gradient with the GradientDrawable orientation stored on
     * the widget, in 45-degree steps from 0 (TOP_BOTTOM) to 315 (TL_BR).
     */
    public enum GradientAngle {

        O0("0", GradientDrawable.Orientation.TOP_BOTTOM),
        O45("45", GradientDrawable.Orientation.TR_BL),
        O90("90", GradientDrawable.Orientation.RIGHT_LEFT),
        O135("135", GradientDrawable.Orientation.BR_TL),
        O180("180", GradientDrawable.Orientation.BOTTOM_TOP),
        O225("225", GradientDrawable.Orientation.BL_TR),
        O270("270", GradientDrawable.Orientation.LEFT_RIGHT),
        O315("315", GradientDrawable.Orientation.TL_BR);


        private GradientDrawable.Orientation orientation;
        private String value;

        private GradientAngle(String value, GradientDrawable.Orientation orientation) {
            this.orientation = orientation;
            this.value = value;
        }

        public GradientDrawable.Orientation getOrientation() {
            return orientation;
        }

        public String getValue() {
            return value;
        }

        /**
         * Linear search by degree text; returns null when no constant matches, for example "30" or
         * null.
         */
        public static GradientAngle findByValue(String value) {
            for (GradientAngle angle : GradientAngle.values()) {
                if (angle.getValue().equals(value)){
                    return angle;
                }
            }
            return null;
        }

        /**
         * Reverse lookup used by reset: LEFT_RIGHT yields O270, whose text is "270"; returns null
         * when no constant has that orientation.
         */
        public static GradientAngle findByOrientation(GradientDrawable.Orientation orientation) {
            for (GradientAngle angle : GradientAngle.values()) {
                if (angle.getOrientation().equals(orientation)){
                    return angle;
                }
            }
            return null;
        }

        /**
         * Makes the string form of each constant its degree text, so O90 prints as "90" rather
         * than its constant name.
         */
        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * The base constructor gets no arguments; registering the edited widget through setWidget is
     * what lets getModel return it.
     */
    public AppearanceControl(BackgroundWidget editedWidget) {
        super(null, null, null);
        this.editedWidget = editedWidget;
        setWidget(editedWidget);
    }

    /**
     * Opens a ColorDialog of 400 by 180 scaled units, seeded with the field's current text, and on
     * OK writes the selected colour back into the field. Disabled fields are ignored, so a lupe
     * button next to a disabled input does nothing.
     */
    private void pickColor(final EditText editField) {
        if (!editField.isEnabled()){
            return;
        }
        Activity activity = IRControlApplication.getCurrentActivity();
        ColorDialog dialog = new ColorDialog(activity, ScreenLayout.applyScale(400), ScreenLayout.applyScale(180)) {
            @Override
            public void onOkClicked() {
                super.onOkClicked();
                editField.setText(getSelectedColor());
            }
        };
        dialog.show(editField.getText().toString());
    }

    /**
     * Same pattern as pickColor but with a PictureSelectDialog: on OK the selected file replaces
     * the field text, and disabled fields are ignored.
     */
    private void pickFile(final EditText editField) {
        if (!editField.isEnabled()){
            return;
        }
        Activity activity = IRControlApplication.getCurrentActivity();
        PictureSelectDialog dialog = new PictureSelectDialog(activity) {
            @Override
            public void onOkClicked() {
                super.onOkClicked();
                editField.setText(getSelectedFile());
            }
        };
        dialog.show();
    }


    @Override
    public void attach(FormBuilder editor) {
        this.editor = editor;
        editor.getColumnWidths();
        if (editor.getExtraHeight() == 0) {
            // background
            editor.addSimpleLabel("Background Color");
            backgroundColor = editor.addEditText(FormBuilder.InputKind.text);
            ImageButton backgroundColorLupe = editor.addLupeInline();
            editor.nextRow();
            backgroundColorLupe.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    pickColor(backgroundColor);
                }
            });

            editor.addSimpleLabel("Gradient");
            gradientEnabled = editor.addCheckBoxInline();
            editor.nextLayoutParams(0, 0);
            // Checking enables centre colour, orientation and end colour and preselects O0.
            // Unchecking clears centre and end colours, clears the picker selection and disables
            // all three, while the background colour keeps its value. Focus style then marks the
            // three fields isValid requires while the gradient is on: background colour, end
            // colour and orientation.
            gradientEnabled.addCheckedListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    centerColor.setEnabled(isChecked);
                    if (isChecked) {
                        orientationPicker.setEnabled(true);
                        orientationPicker.setSelectedItem(GradientAngle.O0);
                        endColor.setEnabled(true);
                    }
                    else {
                        centerColor.setText("");
                        orientationPicker.setEnabled(false);
                        orientationPicker.setSelectedItem(null);
                        endColor.setEnabled(false);
                        endColor.setText("");
                    }
                    // change focus style
                    editor.setFocusStyle(backgroundColor, isChecked);
                    editor.setFocusStyle(endColor, isChecked);
                    editor.setFocusStyle(orientationPicker, isChecked);
                }
            });
            editor.nextRow();
            editor.addSimpleLabel("Orientation");
            orientationPicker = editor.addComboBoxInline();
            // The picker offers all eight angles in declaration order, 0 through 315.
            orientationPicker.setInput(GradientAngle.values());
            editor.nextLayoutParams(0, 0);
            editor.nextRow();
            editor.addSimpleLabel("Center Color");
            centerColor = editor.addEditText(FormBuilder.InputKind.text);
            ImageButton centerColorLupe = editor.addLupeInline();
            editor.nextRow();
            centerColorLupe.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    pickColor(centerColor);
                }
            });
            editor.addSimpleLabel("End Color");
            endColor = editor.addEditText(FormBuilder.InputKind.text);
            ImageButton endColorLupe = editor.addLupeInline();
            editor.nextRow();
            endColorLupe.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    pickColor(endColor);
                }
            });
            // Gradient fields start unchecked and disabled; the explicit disables set that state
            // without relying on setChecked(false) triggering the listener.
            gradientEnabled.setChecked(false);
            centerColor.setEnabled(false);
            orientationPicker.setEnabled(false);
            endColor.setEnabled(false);


            editor.addVerticalSpace(ScreenLayout.applyScale(20));

            // background image
            editor.addSimpleLabel("Background Picture");
            backgroundPicture = editor.addEditText(FormBuilder.InputKind.text);
            ImageButton backgroundPictureLupe = editor.addLupeInline();
            backgroundPictureLupe.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    pickFile(backgroundPicture);
                }
            });

            // Any non-empty picture name enables the stretch checkbox and the width and height
            // fields; clearing the name disables all three.
            backgroundPicture.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void afterTextChanged(Editable s) {
                    stretchEnabled.setEnabled(backgroundPicture.getText().length() > 0);

                    if (backgroundPicture.getText().length() > 0) {
                        imageWidth.setEnabled(true);
                        imageHeight.setEnabled(true);
                    }
                    else {
                        imageWidth.setEnabled(false);
                        imageHeight.setEnabled(false);
                    }
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
            editor.nextRow();

            stretchEnabled = editor.addCheckBoxInline();
            editor.addSimpleLabel("Stretch");
            editor.nextRow();
            // A stretched picture takes no explicit size: checking clears width and height and
            // disables them, and unchecking enables them again.
            stretchEnabled.addCheckedListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        imageWidth.setText("");
                        imageHeight.setText("");
                    }
                    imageWidth.setEnabled(!isChecked);
                    imageHeight.setEnabled(!isChecked);
                }
            });

            editor.addSimpleLabel("Width");
            // Number input; commit parses it with Integer.parseInt and stores 0 when the field is
            // empty.
            imageWidth = editor.addEditText(FormBuilder.InputKind.number);
            editor.nextLayoutParams(0, 0);
            imageWidth.setEnabled(false);
            editor.nextRow();
            editor.addSimpleLabel("Height");
            imageHeight = editor.addEditText(FormBuilder.InputKind.number);
            editor.nextRow();
            imageHeight.setEnabled(false);
        }
        else if (editor.getExtraHeight() == 1) {
            // Only PAGE widgets get this section; for other types an extra height of 1 adds
            // nothing here.
            if (PageType.PAGE.equals(editedWidget.getType())) {
                // Setup button
                editor.addSection("Buttons");
                editor.addSimpleLabel("Setupbutton");
                // Stays disabled until the visible checkbox is checked, so its lupe cannot pick a
                // file before then.
                setupButtonText = editor.addEditText(FormBuilder.InputKind.text);
                setupButtonText.setEnabled(false);
                ImageButton setupButtonPictureLupe = editor.addLupeInline();
                setupButtonPictureLupe.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        pickFile(setupButtonText);
                    }
                });

                editor.nextRow();
                editor.addSimpleLabel("visible");
                setupButtonVisible = editor.addCheckBoxInline();
                // Unchecking disables the text and clears the file name; commit then stores an
                // empty setup button.
                setupButtonVisible.addCheckedListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        setupButtonText.setEnabled(isChecked);
                        if (!isChecked) {
                            setupButtonText.setText("");
                        }
                    }
                });

                // Menu button
                editor.nextRow();
                editor.addSimpleLabel("Menubutton");
                menuButtonText = editor.addEditText(FormBuilder.InputKind.text);
                menuButtonText.setEnabled(false);
                ImageButton menuButtonPictureLupe = editor.addLupeInline();
                menuButtonPictureLupe.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        pickFile(menuButtonText);
                    }
                });

                editor.nextRow();
                editor.addSimpleLabel("visible");
                menuButtonVisible = editor.addCheckBoxInline();
                // Same rule as the setup button: unchecking disables and clears the menu button
                // file name.
                menuButtonVisible.addCheckedListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        menuButtonText.setEnabled(isChecked);
                        if (!isChecked) {
                            menuButtonText.setText("");
                        }
                    }
                });
                // Statusbar
                editor.nextRow();
                editor.addVerticalSpace(ScreenLayout.applyScale(20));
                editor.addSection("Status Bar");
                editor.addSimpleLabel("Color");
                statusBarColor = editor.addEditText(FormBuilder.InputKind.text);
                ImageButton statusBarColorLupe = editor.addLupeInline();
                editor.nextRow();
                statusBarColorLupe.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        pickColor(statusBarColor);
                    }
                });
                editor.addVerticalSpace(ScreenLayout.applyScale(20));
            }
        }
        else if (editor.getExtraHeight() == 2 && PageType.PAGE.equals(editedWidget.getType())) {
            // Pageindicator
            editor.addSection("Page Indicator");
            editor.addSimpleLabel("Enabled");
            pageIndicatorEnabled = editor.addCheckBoxInline();
            // Reacts to clicks and reads isChecked at click time. Enabled turns both colour fields
            // on; disabled turns them off and clears them.
            pageIndicatorEnabled.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    pageColorOn.setEnabled(pageIndicatorEnabled.isChecked());
                    pageColorOff.setEnabled(pageIndicatorEnabled.isChecked());
                    if (!pageIndicatorEnabled.isChecked()) {
                        pageColorOn.setText("");
                        pageColorOff.setText("");
                    }
                }
            });

            editor.nextRow();
            editor.addSimpleLabel("Color on");
            pageColorOn = editor.addEditText(FormBuilder.InputKind.text);
            ImageButton pageColorOnLupe = editor.addLupeInline();
            editor.nextRow();
            pageColorOnLupe.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    pickColor(pageColorOn);
                }
            });
            editor.addSimpleLabel("Color off");
            pageColorOff = editor.addEditText(FormBuilder.InputKind.text);
            ImageButton pageColorOffLupe = editor.addLupeInline();
            editor.nextRow();
            pageColorOffLupe.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    pickColor(pageColorOff);
                }
            });
            editor.addVerticalSpace(ScreenLayout.applyScale(20));
            editor.addSection("Navigation Bar");
            editor.addSimpleLabel("Enabled");
            navBarEnabled = editor.addCheckBoxInline();
            editor.nextRow();
            editor.addSimpleLabel("Color");
            // Checking enables the navigation colour; unchecking disables and clears it, so commit
            // keeps the widget's earlier colour.
            navBarEnabled.addCheckedListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        navBarColor.setEnabled(true);
                    }
                    else {
                        navBarColor.setEnabled(false);
                        navBarColor.setText("");
                    }
                }
            });
            navBarColor = editor.addEditText(FormBuilder.InputKind.text);
            navBarColor.setEnabled(false);

            ImageButton navBarColorLupe = editor.addLupeInline();
            editor.nextRow();
            navBarColorLupe.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    pickColor(navBarColor);
                }
            });


            // screen distortion correction
            editor.addVerticalSpace(ScreenLayout.applyScale(20));
            // Switches to widths of 80, 400 and 65 scaled units so the checkbox comes first,
            // followed by a wide label, then sets 155, 246 and 65 for whatever follows.
            editor.setColumnWidths(new int[]{ScreenLayout.applyScale(80),
                    ScreenLayout.applyScale(400),
                    ScreenLayout.applyScale(65) });
            distortionCorrection = editor.addCheckBoxInline();
            editor.addSimpleLabel("Screen distortion correction");
            editor.setColumnWidths(new int[]{ScreenLayout.applyScale(155),
                    ScreenLayout.applyScale(246),
                    ScreenLayout.applyScale(65) });
        }

        // The base class's own fields go into this separate builder, not the visible form, with
        // column widths and extra height copied over.
        FormBuilder subEditor = new FormBuilder(new RelativeLayout(editor.getContainer().getContext()), 3);
        subEditor.setColumnWidths(editor.getColumnWidths());
        subEditor.setExtraHeight(editor.getExtraHeight());
        super.attach(subEditor);
    }

    @Override
    public void initGc(ScreenLayout screen, Loader loader) {
    }

    @Override
    public ScreenControl createControl(Context context, ScreenLayout screen, Loader loader) {
        return null;
    }

    @Override
    public boolean isValid() {
        // With a gradient, background colour, orientation and end colour must all be given; centre
        // colour is optional. Example: gradient on with end colour empty returns false before the
        // base check runs.
        if (gradientEnabled.isChecked()) {
            if (backgroundColor.getText().length() == 0 ||
                    orientationPicker.getSelectedItem() == null ||
                    endColor.getText().length() == 0) {
                return false;
            }
        }
        return super.isValid();
    }

    @Override
    public void reset() {
        // Base values are reset first, then each section's fields are filled from the widget.
        super.reset();
        backgroundColor.setText(editedWidget.getBgColor());
        // A non-null gradient orientation means a gradient is stored, so the gradient fields are
        // enabled and filled.
        if (editedWidget.getGradientOrientation() != null) {
            gradientEnabled.setChecked(true);
            centerColor.setEnabled(true);
            orientationPicker.setEnabled(true);
            endColor.setEnabled(true);
            gradientEnabled.setChecked(true);
            centerColor.setText(editedWidget.getCenterColor());
            endColor.setText(editedWidget.getEndColor());
            // Selected after the checkbox is checked, so any O0 default set by the gradient
            // listener is replaced; an orientation outside the eight angles leaves no selection.
            orientationPicker.setSelectedItem (GradientAngle.findByOrientation(editedWidget.getGradientOrientation()));
        }
        // Highlights the required gradient fields only when the widget already has a gradient.
        editor.setFocusStyle(backgroundColor, editedWidget.getGradientOrientation() != null);
        editor.setFocusStyle(endColor, editedWidget.getGradientOrientation() != null);
        editor.setFocusStyle(orientationPicker, editedWidget.getGradientOrientation() != null);
        // The picture text is set before the stretch state; its watcher enables the stretch and
        // size fields when the name is non-empty.
        backgroundPicture.setText(editedWidget.getBgPicture());
        if (!StringUtils.isEmpty(editedWidget.getBgPicture())) {

            // stretch in any case
            stretchEnabled.setChecked(editedWidget.isStretched());
            // Sizes of 0 or less mean no explicit size and leave the fields empty, matching
            // commit, which stores 0 for an empty field; width 300 with height 0 shows only "300".
            if (!editedWidget.isStretched()) {
                if (editedWidget.getWidth() > 0) {
                    imageWidth.setText(Integer.toString(editedWidget.getWidth()));
                }
                if (editedWidget.getHeight() > 0) {
                    imageHeight.setText(Integer.toString(editedWidget.getHeight()));
                }
            }
        }
        // These fields exist only after attach has run with extra heights 1 and 2 for a PAGE
        // widget.
        if (PageType.PAGE.equals(editedWidget.getType())) {
            // setup button
            setupButtonVisible.setChecked(editedWidget.isSetupButtonVisible());
            if (editedWidget.isSetupButtonVisible()) {
                setupButtonText.setText(editedWidget.getSetupButton());
                setupButtonText.setEnabled(true);
            }

            // Menu button
            menuButtonVisible.setChecked(editedWidget.isMenuButtonVisible());
            if (editedWidget.isMenuButtonVisible()) {
                menuButtonText.setText(editedWidget.getMenuButton());
                menuButtonText.setEnabled(true);
            }
            statusBarColor.setText(editedWidget.getStatusBarColor());
            // Indicator colours are loaded only when the indicator is visible; otherwise their
            // fields keep their current text.
            pageIndicatorEnabled.setChecked(editedWidget.isPageIndicatorVisible());

            if (editedWidget.isPageIndicatorVisible()) {
                pageColorOn.setText(editedWidget.getPageIndicatorOnColor());
                pageColorOff.setText(editedWidget.getPageIndicatorOffColor());
            }
            navBarEnabled.setChecked(editedWidget.isNavigationVisible());

            if (editedWidget.isNavigationVisible()) {
                navBarColor.setText(editedWidget.getNavigationColor());
                navBarColor.setEnabled(true);
            }

            // distortion correction
            distortionCorrection.setChecked(editedWidget.isScreenDistortion());
        }
    }

    @Override
    public void commit() {
        // Centre and end colours are written as they stand; whether a gradient applies is carried
        // by the orientation, which is null when the checkbox is off.
        super.commit();
        editedWidget.setBgColor(backgroundColor.getText().toString());

        editedWidget.setCenterColor(centerColor.getText().toString());
        editedWidget.setEndColor(endColor.getText().toString());
        // With the gradient on, isValid requires a selection here before a commit.
        GradientAngle angle = (GradientAngle) orientationPicker.getSelectedItem();
        if (gradientEnabled.isChecked()) {
            editedWidget.setGradientOrientation(angle.getOrientation());
        }
        else {
            editedWidget.setGradientOrientation((GradientDrawable.Orientation) null);
        }

        editedWidget.setBgPicture(backgroundPicture.getText().toString());
        editedWidget.setStretched(stretchEnabled.isChecked());
        // Text "480" becomes 480; an empty field means no explicit size and is stored as 0, as
        // reset expects.
        if (imageHeight.getText().length() == 0) {
            editedWidget.setHeight(0);
        }
        else {
            editedWidget.setHeight(Integer.parseInt(imageHeight.getText().toString()));
        }
        if (imageWidth.getText().length() == 0) {
            editedWidget.setWidth(0);
        }
        else {
            editedWidget.setWidth(Integer.parseInt(imageWidth.getText().toString()));
        }
        if (PageType.PAGE.equals(editedWidget.getType())) {
            // setup button
            if (setupButtonText.getText().length() > 0 && setupButtonVisible.isChecked()) {
                editedWidget.setSetupButton(setupButtonText.getText().toString());
            }
            else {
                editedWidget.setSetupButton("");
            }
            editedWidget.setSetupButtonVisible(setupButtonVisible.isChecked());

            // Menu button
            editedWidget.setMenuButton(
                    menuButtonText.getText().length() > 0 && menuButtonVisible.isChecked() ?
                            menuButtonText.getText().toString() : "");
            editedWidget.setMenuButtonVisible(menuButtonVisible.isChecked());

            // statusbar
            editedWidget.setStatusBarColor(statusBarColor.getText().toString());

            // Indicator and navigation colours are written only when enabled, so disabling them
            // keeps the widget's earlier colour values.
            editedWidget.setPageIndicatorVisible(pageIndicatorEnabled.isChecked());
            if (pageIndicatorEnabled.isChecked()) {
                editedWidget.setPageIndicatorOnColor(pageColorOn.getText().toString());
                editedWidget.setPageIndicatorOffColor(pageColorOff.getText().toString());
            }
            editedWidget.setNavigationVisible(navBarEnabled.isChecked());
            if (navBarEnabled.isChecked()) {
                editedWidget.setNavigationColor(navBarColor.getText().toString());
            }

            editedWidget.setScreenDistortion(distortionCorrection.isChecked());
        }
    }

    @Override
    public boolean isMovable() {
        return false;
    }

    @Override
    public boolean isDraggable() {
        return false;
    }

    @Override
    public String getControlTypeText() {
        // Shows the edited widget's page type label as this control's type text.
        return editedWidget.getType().getLabel();
    }

    @Override
    public Widget createWidget() {
        return null;
    }

    @Override
    public Object getModel() {
        return getWidget();
    }
}
