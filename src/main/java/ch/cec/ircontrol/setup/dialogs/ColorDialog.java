/*
 * Builds a color picker dialog with two tabs: a palette of named colors, and free ARGB controls
 * made of a preview, four sliders, four digit fields and a hex field. The four channel ints are
 * the shared state. Each control writes them and then pushes them to the other controls through
 * updatePreview, syncSliders, syncEditFields and syncHexField. Those sync methods skip writes
 * whose value already matches, which is what ends the chains of text watcher calls. The palette
 * tab stores its pick in simpleColor and the free tab in freeColor, and getSelectedColor returns
 * one of them according to which tab is checked. fillContent must build the free controls before
 * the palette and assign panes before selectTab runs.
 */
package ch.cec.ircontrol.setup.dialogs;

import static ch.cec.ircontrol.widget.ScreenLayout.applyScale;
import static ch.cec.ircontrol.widget.ScreenLayout.isLargeScreen;
import static ch.cec.ircontrol.widget.ScreenLayout.textSize;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.setup.SetupDialog;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.NamedColors;
import ch.cec.ircontrol.util.NamedColors.NamedColor;
import ch.cec.ircontrol.widget.shift.ShiftToggleButton;

/**
 * Dialog holding both color pickers. The UI is built in code rather than from a layout resource,
 * and every size is passed through applyScale, with a smaller and a larger variant chosen by
 * isLargeScreen.
 */
public class ColorDialog extends SetupDialog {
    private SeekBar alphaBar;
    private EditText alphaEdit;
    private SeekBar blueBar;
    private EditText blueEdit;
    private SeekBar redBar;
    private EditText redEdit;
    private SeekBar greenBar;
    private EditText greenEdit;
    private EditText hexEdit;
    private ShiftToggleButton simpleTab;
    private ShiftToggleButton freeTab;
    /**
     * Parallel to panes: tabs[i] shows panes[i]. Index 0 is the palette tab, and getSelectedColor
     * relies on that.
     */
    private ShiftToggleButton[] tabs;
    private RelativeLayout[] panes;
    /**
     * Palette entry currently drawn with a border, or null before the first pick. It is kept so
     * the next pick can clear the old border.
     */
    private ColorItem selectedItem;
    /**
     * The four channel values, each 0 to 255, are the single source the preview, sliders, digit
     * fields and hex field are synced from.
     */
    private int alpha;
    private int blue;
    private int red;
    private int green;
    private RelativeLayout preview;
    /**
     * Hex string of the palette pick. It stays null until a palette entry is clicked, and the OK
     * button is disabled for the palette tab while it is null.
     */
    private String simpleColor;
    /**
     * Hex string produced by updatePreview from the channels. It stays null until some free
     * control or a palette pick first changes a channel field.
     */
    private String freeColor;

    private RelativeLayout simplePane;
    private RelativeLayout freePane;

    /**
     * Adds one ColorItem per named color to the pane, laid out in two columns. Each item holds a
     * name label and a square sample filled with the swatch's hex color. Any item that compares
     * equal to defaultHexString has its click run at once, so it starts out selected.
     */
    private void populatePalette(final RelativeLayout pane, String defaultHexString) {
        final NamedColor[] colors = NamedColors.getNamedColors();
        // first column holds the larger half of the palette
        int n = colors.length / 2 + colors.length % 2;
        // Example: with 15 named colors, n = 7 + 1 = 8, so the left column gets entries 0 to 7 and
        // the right column gets entries 8 to 14.
        for (int i = 0; i < n; i++) {
            final NamedColor swatch = colors[i];
            RelativeLayout layout = new ColorItem(pane.getContext(), swatch);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    applyScale(isLargeScreen() ? 190 : 250), applyScale(isLargeScreen() ? 40 : 54));
            int x1 = applyScale(20);
            // Rows step by 50 units (40 on large screens). On a normal screen, entry i = 2 sits at
            // 26 + 2 * 50 = 126 units before scaling.
            int y1 = applyScale(isLargeScreen() ? 20 : 26) + i * applyScale(isLargeScreen() ? 40 : 50);
            layoutParams.setMargins(x1, y1, 0, 0);
            layout.setLayoutParams(layoutParams);
            pane.addView(layout);
            TextView textView = new TextView(layout.getContext());
            textView.setText(swatch.getName());
            textView.setTextColor(NamedColors.defaultColor);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize(isLargeScreen() ? 20 : 30));
            RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textParams.setMargins(applyScale(10), applyScale(6), 0, 0);
            textView.setLayoutParams(textParams);
            layout.addView(textView);
            TextView sample = new TextView(layout.getContext());
            // Color.parseColor throws IllegalArgumentException for a string it cannot read, so
            // every palette hex must be parseable or building the pane fails.
            sample.setBackgroundColor(Color.parseColor(swatch.getHex()));
            RelativeLayout.LayoutParams sampleParams = new RelativeLayout.LayoutParams(
                    applyScale(isLargeScreen() ? 30 : 40), applyScale(isLargeScreen() ? 30 : 40));
            int x2 = applyScale(isLargeScreen() ? 150 : 195);
            int y2 = applyScale(isLargeScreen() ? 5 : 7);
            sampleParams.setMargins(x2, y2, 0, 0);
            sample.setLayoutParams(sampleParams);
            layout.addView(sample);
            // callOnClick runs the ColorItem listener. That listener writes hexEdit, so
            // buildControls must already have run.
            if (swatch.equals(defaultHexString)) {
                layout.callOnClick();
            }
        }
        for (int i = 0; i < colors.length - n; i++) {
            // Offsetting by n continues where the left column stopped, so every palette entry is
            // placed exactly once.
            final NamedColor swatch = colors[i + n];
            RelativeLayout layout = new ColorItem(pane.getContext(), swatch);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    applyScale(isLargeScreen() ? 190 : 250), applyScale(isLargeScreen() ? 40 : 54));
            // The right column starts at x 320 units (240 on large screens), clear of the 250
            // (190) wide items in the left column.
            int x1 = applyScale(isLargeScreen() ? 240 : 320);
            int y1 = applyScale(isLargeScreen() ? 20 : 28) + i * applyScale(isLargeScreen() ? 40 : 50);
            layoutParams.setMargins(x1, y1, 0, 0);
            layout.setLayoutParams(layoutParams);
            pane.addView(layout);
            TextView textView = new TextView(layout.getContext());
            textView.setText(swatch.getName());
            textView.setTextColor(NamedColors.defaultColor);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize(isLargeScreen() ? 20 : 30));
            RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textParams.setMargins(applyScale(10), applyScale(6), 0, 0);
            textView.setLayoutParams(textParams);
            layout.addView(textView);
            TextView sample = new TextView(layout.getContext());
            sample.setBackgroundColor(Color.parseColor(swatch.getHex()));
            RelativeLayout.LayoutParams sampleParams = new RelativeLayout.LayoutParams(
                    applyScale(isLargeScreen() ? 30 : 40), applyScale(isLargeScreen() ? 30 : 40));
            int x2 = applyScale(isLargeScreen() ? 150 : 195);
            int y2 = applyScale(isLargeScreen() ? 5 : 6);
            sampleParams.setMargins(x2, y2, 0, 0);
            sample.setLayoutParams(sampleParams);
            layout.addView(sample);
            if (swatch.equals(defaultHexString)) {
                layout.callOnClick();
            }
        }
    }

    /**
     * Shows and raises the pane whose index matches the given button, and hides all other panes.
     * Selected tabs get white, larger text; unselected tabs get the default color and smaller
     * text. panes must be assigned before this runs, because it indexes panes by tab position.
     */
    private void selectTab(ToggleButton button) {
        for (int i = 0; i < tabs.length; i++) {
            ToggleButton tab = tabs[i];
            int size;
            if (tab.equals(button)) {
                panes[i].setVisibility(View.VISIBLE);
                panes[i].bringToFront();
                tab.setTextColor(Color.WHITE);
                size = isLargeScreen() ? 20 : 30;
            } else {
                // Unchecking the other tabs makes the tab bar act as a single-choice group.
                tab.setChecked(false);
                panes[i].setVisibility(View.INVISIBLE);
                tab.setTextColor(NamedColors.defaultColor);
                size = isLargeScreen() ? 18 : 26;
            }
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize(size));
        }
    }

    /**
     * Builds the free-color pane: a framed preview, one slider and label per channel, one digit
     * field per channel, and a hex field. Each control gets a listener that copies its value into
     * the channel fields and then refreshes the other controls.
     */
    private void buildControls(final RelativeLayout controlPane) {
        int textSize = isLargeScreen() ? 20 : 30;
        int seekWidth = isLargeScreen() ? 400 : 500;
        int seekHeight = isLargeScreen() ? 30 : 40;
        int editHeight = isLargeScreen() ? 40 : 50;
        int editWidth = isLargeScreen() ? 80 : 110;
        int xOffset = isLargeScreen() ? 470 : 570;
        int thirdX_offset = isLargeScreen() ? 40 : 60;
        int yOffset = isLargeScreen() ? 70 : 90;
        int textOffset = isLargeScreen() ? -20 : -40;

        // White frame with a 2-unit inset black background. The background shows the logo, and the
        // preview layer over it shows the chosen color, so transparency is visible against the
        // logo.
        RelativeLayout previewFrame = new RelativeLayout(controlPane.getContext());
        RelativeLayout.LayoutParams previewFrameParams = new RelativeLayout.LayoutParams(applyScale(140), applyScale(100));
        previewFrameParams.setMargins(applyScale(thirdX_offset), applyScale(10), applyScale(20), 0);
        previewFrame.setLayoutParams(previewFrameParams);
        previewFrame.setBackgroundColor(Color.WHITE);
        controlPane.addView(previewFrame);

        RelativeLayout background = new RelativeLayout(controlPane.getContext());
        RelativeLayout.LayoutParams backgroundParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        backgroundParams.setMargins(applyScale(2), applyScale(2), applyScale(2), applyScale(2));
        background.setBackgroundColor(Color.BLACK);
        background.setLayoutParams(backgroundParams);
        previewFrame.addView(background);

        ImageView logo = new ImageView(controlPane.getContext());
        RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(applyScale(40), applyScale(60));
        logoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setImageResource(R.drawable.ircontrol);
        logo.setLayoutParams(logoParams);
        background.addView(logo);

        preview = new RelativeLayout(controlPane.getContext());
        RelativeLayout.LayoutParams previewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        previewParams.setMargins(0, 0, 0, 0);
        preview.setLayoutParams(previewParams);
        background.addView(preview);
        // The preview is made focusable so three of the slider listeners can move focus onto it,
        // away from the digit and hex fields.
        preview.setFocusable(true);

        alphaBar = new SeekBar(controlPane.getContext());
        alphaBar.setMax(255);
        RelativeLayout.LayoutParams alphaSeekParams = new RelativeLayout.LayoutParams(applyScale(seekWidth), applyScale(seekHeight));
        int x1 = applyScale(20);
        // Row k sits at yOffset * k + 160 units. On a normal screen that puts the sliders at 160,
        // 250, 340 and 430 in the order transparency, blue, red, green. Labels sit textOffset
        // above their slider, and digit fields 10 units above it.
        int alphaRow = yOffset * 0;
        int alphaY = alphaRow + 160;
        alphaSeekParams.setMargins(x1, applyScale(alphaY), 0, 0);
        alphaBar.setLayoutParams(alphaSeekParams);
        alphaBar.setProgressDrawable(ContextCompat.getDrawable(controlPane.getContext(), R.drawable.seekbarblack));
        alphaBar.setThumb(ContextCompat.getDrawable(controlPane.getContext(), R.drawable.seekbarthumb));
        controlPane.addView(alphaBar);
        alphaBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags count. syncSliders calls setProgress, which reports fromUser as
                // false, so this check stops the sync from feeding back into the channels.
                if (fromUser) {
                    alpha = progress;
                    preview.requestFocus();
                    updatePreview();
                    syncEditFields();
                    syncHexField();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // The alpha slider starts fully opaque. This setProgress comes from code, so the listener
        // ignores it, and the preview and freeColor stay unset.
        alpha = 255;
        alphaBar.setProgress(alpha);

        TextView alphaLabel = new TextView(controlPane.getContext());
        alphaLabel.setText("transparency");
        alphaLabel.setTextColor(NamedColors.defaultColor);
        alphaLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize(textSize));
        RelativeLayout.LayoutParams alphaParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int x = applyScale(thirdX_offset);
        int y = applyScale(alphaY + textOffset);
        alphaParams.setMargins(x, y, 0, 0);
        alphaLabel.setLayoutParams(alphaParams);
        controlPane.addView(alphaLabel);

        blueBar = new SeekBar(controlPane.getContext());
        blueBar.setMax(255);
        RelativeLayout.LayoutParams blueSeekParams = new RelativeLayout.LayoutParams(applyScale(seekWidth), applyScale(seekHeight));
        x1 = applyScale(20);
        int blueRow = yOffset * 1;
        int blueY = blueRow + 160;
        blueSeekParams.setMargins(x1, applyScale(blueY), 0, 0);
        blueBar.setLayoutParams(blueSeekParams);
        blueBar.setProgressDrawable(ContextCompat.getDrawable(controlPane.getContext(), R.drawable.seekbarblue));
        blueBar.setThumb(ContextCompat.getDrawable(controlPane.getContext(), R.drawable.seekbarthumb));
        controlPane.addView(blueBar);
        blueBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    blue = progress;
                    preview.requestFocus();
                    updatePreview();
                    syncEditFields();
                    syncHexField();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        TextView blueLabel = new TextView(controlPane.getContext());
        blueLabel.setText("blue");
        blueLabel.setTextColor(Color.BLUE);
        blueLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize(textSize));
        RelativeLayout.LayoutParams blueParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        x = applyScale(thirdX_offset);
        y = applyScale(blueY + textOffset);
        blueParams.setMargins(x, y, 0, 0);
        blueLabel.setLayoutParams(blueParams);
        controlPane.addView(blueLabel);

        redBar = new SeekBar(controlPane.getContext());
        redBar.setMax(255);
        RelativeLayout.LayoutParams redSeekParams = new RelativeLayout.LayoutParams(applyScale(seekWidth), applyScale(seekHeight));
        x1 = applyScale(20);
        int redRow = yOffset * 2;
        int redY = redRow + 160;
        redSeekParams.setMargins(x1, applyScale(redY), 0, 0);
        redBar.setLayoutParams(redSeekParams);
        redBar.setProgressDrawable(ContextCompat.getDrawable(controlPane.getContext(), R.drawable.seekbarred));
        redBar.setThumb(ContextCompat.getDrawable(controlPane.getContext(), R.drawable.seekbarthumb));
        controlPane.addView(redBar);
        redBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    red = progress;
                    preview.requestFocus();
                    updatePreview();
                    syncEditFields();
                    syncHexField();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        TextView redLabel = new TextView(controlPane.getContext());
        redLabel.setText("red");
        redLabel.setTextColor(Color.RED);
        redLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize(textSize));
        RelativeLayout.LayoutParams redParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        x = applyScale(thirdX_offset);
        y = applyScale(redY + textOffset);
        redParams.setMargins(x, y, 0, 0);
        redLabel.setLayoutParams(redParams);
        controlPane.addView(redLabel);

        greenBar = new SeekBar(controlPane.getContext());
        greenBar.setMax(255);
        RelativeLayout.LayoutParams greenSeekParams = new RelativeLayout.LayoutParams(applyScale(seekWidth), applyScale(seekHeight));
        x1 = applyScale(20);
        int greenRow = yOffset * 3;
        int greenY = greenRow + 160;
        greenSeekParams.setMargins(x1, applyScale(greenY), 0, 0);
        greenBar.setLayoutParams(greenSeekParams);
        greenBar.setProgressDrawable(ContextCompat.getDrawable(controlPane.getContext(), R.drawable.seekbargreen));
        greenBar.setThumb(ContextCompat.getDrawable(controlPane.getContext(), R.drawable.seekbarthumb));
        controlPane.addView(greenBar);
        greenBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    green = progress;
                    controlPane.clearFocus();
                    updatePreview();
                    syncEditFields();
                    syncHexField();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        TextView greenLabel = new TextView(controlPane.getContext());
        greenLabel.setText("green");
        greenLabel.setTextColor(Color.GREEN);
        greenLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize(textSize));
        RelativeLayout.LayoutParams greenParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        x = applyScale(thirdX_offset);
        y = applyScale(greenY + textOffset);
        greenParams.setMargins(x, y, 0, 0);
        greenLabel.setLayoutParams(greenParams);
        controlPane.addView(greenLabel);

        alphaEdit = new AppCompatEditText(controlPane.getContext());
        alphaEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        alphaEdit.setBackgroundResource(R.drawable.simpleeditblack);
        alphaEdit.setTextColor(NamedColors.defaultColor);
        // DigitsKeyListener limits typing to 0 to 9, so parseChannel only sees digit strings,
        // though they may still exceed 255 or overflow an int.
        alphaEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        alphaEdit.setLeft(applyScale(6));
        alphaEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize(textSize));
        RelativeLayout.LayoutParams alphaEditParams = new RelativeLayout.LayoutParams(applyScale(editWidth), applyScale(editHeight));
        x1 = applyScale(xOffset);
        y = applyScale(alphaRow + 150);
        alphaEditParams.setMargins(x1, y, 0, 0);
        alphaEdit.setLayoutParams(alphaEditParams);
        // Select-all on focus lets the user type a new number straight over the old one.
        alphaEdit.setSelectAllOnFocus(true);
        controlPane.addView(alphaEdit);
        alphaEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An emptied field counts as channel 0. syncEditFields uses the same rule, so an
                // empty field and a 0 channel are treated as in sync and the field is not
                // refilled.
                if (s.length() > 0) {
                    alpha = parseChannel(s.toString());
                } else {
                    alpha = 0;
                }
                // Order matters: updatePreview records freeColor and enables OK before the sliders
                // and hex field are refreshed. syncHexField may then rewrite the hex field, whose
                // watcher reparses the same channels and so changes no digit field.
                updatePreview();
                syncSliders();
                syncHexField();
            }
        });

        blueEdit = new AppCompatEditText(controlPane.getContext());
        blueEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        blueEdit.setBackgroundResource(R.drawable.simpleeditblack);
        blueEdit.setTextColor(NamedColors.defaultColor);
        blueEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        blueEdit.setLeft(applyScale(6));
        blueEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize(textSize));
        RelativeLayout.LayoutParams blueEditParams = new RelativeLayout.LayoutParams(applyScale(editWidth), applyScale(editHeight));
        x1 = applyScale(xOffset);
        y = applyScale(blueRow + 150);
        blueEditParams.setMargins(x1, y, 0, 0);
        blueEdit.setLayoutParams(blueEditParams);
        blueEdit.setSelectAllOnFocus(true);
        controlPane.addView(blueEdit);
        blueEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    blue = parseChannel(s.toString());
                } else {
                    blue = 0;
                }
                updatePreview();
                syncSliders();
                syncHexField();
            }
        });

        redEdit = new AppCompatEditText(controlPane.getContext());
        redEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        redEdit.setBackgroundResource(R.drawable.simpleeditblack);
        redEdit.setTextColor(NamedColors.defaultColor);
        redEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        redEdit.setLeft(applyScale(6));
        redEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize(textSize));
        RelativeLayout.LayoutParams redEditParams = new RelativeLayout.LayoutParams(applyScale(editWidth), applyScale(editHeight));
        x1 = applyScale(xOffset);
        y = applyScale(redRow + 150);
        redEditParams.setMargins(x1, y, 0, 0);
        redEdit.setLayoutParams(redEditParams);
        redEdit.setSelectAllOnFocus(true);
        controlPane.addView(redEdit);
        redEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    red = parseChannel(s.toString());
                } else {
                    red = 0;
                }
                updatePreview();
                syncSliders();
                syncHexField();
            }
        });

        greenEdit = new AppCompatEditText(controlPane.getContext());
        greenEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        greenEdit.setBackgroundResource(R.drawable.simpleeditblack);
        greenEdit.setTextColor(NamedColors.defaultColor);
        greenEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        greenEdit.setLeft(applyScale(6));
        greenEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize(textSize));
        RelativeLayout.LayoutParams greenEditParams = new RelativeLayout.LayoutParams(applyScale(editWidth), applyScale(editHeight));
        x1 = applyScale(xOffset);
        y = applyScale(greenRow + 150);
        greenEditParams.setMargins(x1, y, 0, 0);
        greenEdit.setLayoutParams(greenEditParams);
        greenEdit.setSelectAllOnFocus(true);
        controlPane.addView(greenEdit);
        greenEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    green = parseChannel(s.toString());
                } else {
                    green = 0;
                }
                updatePreview();
                syncSliders();
                syncHexField();
            }
        });

        TextView hexLabel = new TextView(controlPane.getContext());
        hexLabel.setText("Color #");
        hexLabel.setTextColor(Color.BLACK);
        RelativeLayout.LayoutParams hexParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hexParams.setMargins(applyScale(250), applyScale(30), 0, 0);
        hexLabel.setLayoutParams(hexParams);
        controlPane.addView(hexLabel);

        hexEdit = new AppCompatEditText(controlPane.getContext());
        hexEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        hexEdit.setBackgroundResource(R.drawable.simpleeditblack);
        hexEdit.setTextColor(NamedColors.defaultColor);
        hexEdit.setLeft(applyScale(6));
        hexEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize(textSize));
        RelativeLayout.LayoutParams hexEditParams = new RelativeLayout.LayoutParams(applyScale(isLargeScreen() ? 140 : 200), applyScale(editHeight));
        // Right-aligns the hex field with the digit fields. On a normal screen, 570 - 200 + 110 =
        // 480, so its right edge at 480 + 200 = 680 matches 570 + 110.
        x = applyScale(xOffset - (isLargeScreen() ? 140 : 200) + editWidth);
        hexEditParams.setMargins(x, applyScale(25), 0, 0);
        hexEdit.setLayoutParams(hexEditParams);
        hexEdit.setSelectAllOnFocus(true);
        controlPane.addView(hexEdit);
        hexEdit.addTextChangedListener(new TextWatcher() {
            // guards against re-entry while the other controls are updated
            boolean busy = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // busy is set only around this block. Any afterTextChanged calls that happen while
                // it is set return at once.
                if (!busy) {
                    try {
                        busy = true;
                        // Color.parseColor accepts #RRGGBB, #AARRGGBB and color names, and throws
                        // for anything else, such as a half-typed "#12a". The catch leaves the
                        // channels unchanged until the text forms a full color.
                        int colorInt = Color.parseColor(s.toString());
                        alpha = Color.alpha(colorInt);
                        blue = Color.blue(colorInt);
                        red = Color.red(colorInt);
                        green = Color.green(colorInt);
                        // The hex watcher does not call updatePreview itself. The preview and
                        // freeColor update when syncEditFields changes a digit field and that
                        // field's watcher runs; if all four channels already match, nothing
                        // changes.
                        syncSliders();
                        syncEditFields();
                    } catch (Exception ignored) {
                    } finally {
                        busy = false;
                    }
                }
            }
        });
    }

    /**
     * Formats the channels as #AARRGGBB in lowercase hex and leaves out the alpha pair when it is
     * ff. Each channel is prefixed with "0" and its last two characters kept, so 10 becomes "0a"
     * and 255 becomes "0ff" and then "ff". Example: alpha 255, red 18, green 52, blue 171 gives
     * "#1234ab".
     */
    private String getColorString() {
        String alphaString = "0" + Integer.toHexString(alpha);
        alphaString = alphaString.substring(alphaString.length() - 2);
        String blueString = "0" + Integer.toHexString(blue);
        blueString = blueString.substring(blueString.length() - 2);
        String redString = "0" + Integer.toHexString(red);
        redString = redString.substring(redString.length() - 2);
        String greenString = "0" + Integer.toHexString(green);
        greenString = greenString.substring(greenString.length() - 2);
        // fully opaque colors are written without the alpha part
        return "#" + (alphaString.equals("ff") ? "" : alphaString) + redString + greenString + blueString;
    }

    /**
     * Repaints the preview with the current channels and stores their hex form as freeColor. It
     * enables OK because a free color now exists.
     */
    private void updatePreview() {
        int color = Color.argb(alpha, red, green, blue);
        preview.setBackgroundColor(color);
        freeColor = getColorString();
        getOk().setEnabled(true);
    }

    /**
     * Rewrites the hex field only when it is empty, cannot be parsed or its parsed value differs
     * from the current channels. Skipping equal values keeps the user's own spelling, such as
     * "#FF1234AB" against "#1234ab", and avoids a pointless text change event.
     */
    private void syncHexField() {
        // Color.argb takes its channels in alpha, red, green, blue order, unlike the alpha, blue,
        // red, green order the fields are declared in.
        int color = Color.argb(alpha, red, green, blue);
        boolean same;
        try {
            same = hexEdit.getText().length() > 0 && Color.parseColor(hexEdit.getText().toString()) == color;
        } catch (IllegalArgumentException e) {
            same = false;
        }
        if (!same) {
            hexEdit.setText(getColorString());
        }
    }

    /**
     * Reads a channel value from digit text, limited to 255.
     */
    private static int parseChannel(String s) {
        try {
            // Values over 255 are clamped, so "300" gives 255. A digit string too long for an int
            // throws NumberFormatException, which also yields 255.
            return Math.min(255, Integer.parseInt(s));
        } catch (NumberFormatException e) {
            return 255;
        }
    }

    /**
     * Rewrites each digit field only when the value it shows, with empty read as 0, differs from
     * its channel. Each setText runs that field's watcher, which calls updatePreview, syncSliders
     * and syncHexField. Without this check those watchers would keep rewriting the fields and
     * never settle.
     */
    private void syncEditFields() {
        boolean a = alpha == (alphaEdit.getText().length() == 0 ? 0 : parseChannel(alphaEdit.getText().toString()));
        if (!a) {
            alphaEdit.setText(Integer.toString(alpha));
        }
        boolean b = blue == (blueEdit.getText().length() == 0 ? 0 : parseChannel(blueEdit.getText().toString()));
        if (!b) {
            blueEdit.setText(Integer.toString(blue));
        }
        boolean r = red == (redEdit.getText().length() == 0 ? 0 : parseChannel(redEdit.getText().toString()));
        if (!r) {
            redEdit.setText(Integer.toString(red));
        }
        boolean g = green == (greenEdit.getText().length() == 0 ? 0 : parseChannel(greenEdit.getText().toString()));
        if (!g) {
            greenEdit.setText(Integer.toString(green));
        }
    }

    @Override
    public String resolveHelpUrl(String lang) {
        if ("de".equals(lang)) {
            return "http://docs.example/handbuch/layout-editor/farbauswahl-dialog/";
        }
        return "http://docs.example/manual/layout-editor/color-dialog/";
    }

    public ColorDialog(Activity parent, int width, int height) {
        // The dialog size is fixed at 600 by 550 units on large screens and 710 by 680 otherwise,
        // before scaling.
        super(parent, applyScale(600 + (isLargeScreen() ? 0 : 110)), applyScale(550 + (isLargeScreen() ? 0 : 130)));
    }

    @Override
    public void fillContent(RelativeLayout pane, Object param) {
        int tabWidth = applyScale(isLargeScreen() ? 160 : 220);
        int xOffset = applyScale(3);

        simpleTab = new ShiftToggleButton(pane.getContext());
        simpleTab.setLabel("Simple Colors", isLargeScreen() ? 20 : 30);
        simpleTab.setTextColor(Color.WHITE);
        simpleTab.setTransformationMethod(null);
        simpleTab.setBackgroundResource(R.drawable.tabbutton);
        simpleTab.setPadding(0, 0, 0, 0);
        // Widening the tab by xOffset while shifting it left by the same amount keeps its right
        // edge at tabWidth, where the free tab starts.
        RelativeLayout.LayoutParams simpleParams = new RelativeLayout.LayoutParams(tabWidth + xOffset, applyScale(isLargeScreen() ? 70 : 90));
        simpleParams.setMargins(-xOffset, 0, 0, 0);
        simpleTab.setLayoutParams(simpleParams);
        pane.addView(simpleTab);

        freeTab = new ShiftToggleButton(pane.getContext());
        freeTab.setLabel("Free Colors", isLargeScreen() ? 18 : 26);
        freeTab.setTextColor(NamedColors.defaultColor);
        freeTab.setTransformationMethod(null);
        freeTab.setBackgroundResource(R.drawable.tabbutton);
        freeTab.setPadding(0, 0, 0, 0);
        RelativeLayout.LayoutParams freeParams = new RelativeLayout.LayoutParams(tabWidth, applyScale(isLargeScreen() ? 70 : 90));
        int x = tabWidth;
        freeParams.setMargins(x, 0, 0, 0);
        freeTab.setLayoutParams(freeParams);
        pane.addView(freeTab);
        freeTab.setEnabled(true);

        // disabled tab filling the rest of the tab bar
        ToggleButton padTab = new ToggleButton(pane.getContext());
        padTab.setText("");
        padTab.setTextOn("");
        padTab.setTextOff("");
        padTab.setBackgroundResource(R.drawable.tabbutton);
        RelativeLayout.LayoutParams padParams = new RelativeLayout.LayoutParams(-1, applyScale(isLargeScreen() ? 70 : 90));
        int x2 = tabWidth * 2;
        padParams.setMargins(x2, 0, 0, 0);
        padTab.setLayoutParams(padParams);
        pane.addView(padTab);
        padTab.setEnabled(false);

        tabs = new ShiftToggleButton[]{simpleTab, freeTab};
        // ToggleButton flips its checked state before the click listener runs. A tap on the tab
        // that is already selected therefore arrives unchecked, and the else branch checks it
        // again so one tab always stays selected.
        for (final ShiftToggleButton tab : tabs) {
            tab.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    ToggleButton button = (ToggleButton) v;
                    boolean isChecked = button.isChecked();
                    if (isChecked) {
                        selectTab(button);
                        boolean hasColor;
                        if (button.equals(tabs[0])) {
                            hasColor = simpleColor != null;
                        } else {
                            hasColor = freeColor != null;
                        }
                        // OK is enabled only if the tab just shown already holds a color, for
                        // example a palette tab with no pick leaves OK disabled.
                        getOk().setEnabled(hasColor);
                    } else {
                        button.setChecked(true);
                    }
                }
            });
        }

        simplePane = new RelativeLayout(pane.getContext());
        simplePane.setBackgroundColor(Color.BLACK);
        RelativeLayout.LayoutParams simplePaneParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        simplePaneParams.topMargin = applyScale(isLargeScreen() ? 70 : 90);
        simplePane.setLayoutParams(simplePaneParams);
        pane.addView(simplePane);

        freePane = new RelativeLayout(pane.getContext());
        freePane.setBackgroundColor(Color.BLACK);
        RelativeLayout.LayoutParams freePaneParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        freePaneParams.topMargin = applyScale(isLargeScreen() ? 70 : 90);
        freePane.setLayoutParams(freePaneParams);
        pane.addView(freePane);

        // Must run before populatePalette: a preselected palette item writes hexEdit, which must
        // already exist. That write also flows through the hex and digit watchers into the
        // channels, the sliders and freeColor.
        buildControls(freePane);
        populatePalette(simplePane, (String) param);

        // The order here must match tabs, so panes[0] is the palette pane.
        panes = new RelativeLayout[]{simplePane, freePane};

        simpleTab.setChecked(true);
        selectTab(simpleTab);
        setTitle("Select Color");

        // A param that parses is applied to the free controls by setting the channels and syncing
        // the digit fields. Their watchers then update the preview, sliders, hex field and
        // freeColor. A param that does not parse is ignored, leaving the defaults.
        if (param != null) {
            try {
                if (param.toString() != null && param.toString().length() > 0) {
                    int colorInt = Color.parseColor(param.toString());
                    alpha = Color.alpha(colorInt);
                    blue = Color.blue(colorInt);
                    red = Color.red(colorInt);
                    green = Color.green(colorInt);
                    syncEditFields();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Answers from the tab that is checked now. A color picked on the other tab is not returned,
     * and the result may be null if this tab has no color yet.
     */
    public String getSelectedColor() {
        if (tabs[0].isChecked()) {
            return simpleColor;
        } else {
            return freeColor;
        }
    }

    /**
     * Moves all four sliders to the current channels. setProgress from code reports fromUser as
     * false, so the slider listeners do not react.
     */
    public void syncSliders() {
        alphaBar.setProgress(alpha);
        blueBar.setProgress(blue);
        redBar.setProgress(red);
        greenBar.setProgress(green);
    }

    /**
     * One palette entry. A click marks it as the selected item with a border and records its hex
     * as simpleColor. It also writes that hex into the free hex field, so the free controls follow
     * the palette pick.
     */
    private class ColorItem extends RelativeLayout {
        private NamedColor swatch;

        public ColorItem(Context context, final NamedColor swatch) {
            super(context);
            this.swatch = swatch;
            this.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    if (selectedItem != null) {
                        // Clearing the old border first keeps at most one entry marked.
                        selectedItem.setBackground(null);
                    }
                    selectedItem = ColorItem.this;
                    selectedItem.setBackgroundResource(R.drawable.borderlayout);
                    simpleColor = selectedItem.getSwatch().getHex();
                    getOk().setEnabled(true);
                    // This setText runs the hex watcher, which loads the swatch's channels into
                    // the sliders and digit fields, so freeColor can end up equal to the palette
                    // pick.
                    hexEdit.setText(selectedItem.getSwatch().getHex());
                }
            });
        }

        public NamedColor getSwatch() {
            return swatch;
        }
    }
}
