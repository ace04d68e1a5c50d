/*
 * Lays out form widgets in a RelativeLayout by absolute margins. A cursor made of currentY and
 * columnIndex places each widget: nextLayoutParams turns it into a position from either an
 * explicit left or the configured column widths and moves to the next column, wrapping to 0, while
 * nextRow, addVerticalSpace and addSection move down. Text fields, check boxes and combo boxes
 * call notifyChanged on each change, which asks the Validator and forwards the result to the
 * StateChangeListener. Theme, text sizes, item height and column widths are read when a widget is
 * created, so set them before adding the widgets they should affect.
 */
package ch.cec.ircontrol.editor;

import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils.TruncateAt;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.method.KeyListener;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import ch.cec.ircontrol.editor.ComboBox.SelectionListener;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.NamedColors;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.shift.ShiftImageButton;

import java.util.Date;

public class FormBuilder {

    private RelativeLayout container;
    /**
     * Column the next widget goes into; nextLayoutParams and skipColumn advance it and wrap it to
     * 0 at columnCount.
     */
    private int columnIndex = 0;
    /**
     * Replaced by the array length in setColumnWidths; column placement applies only while the two
     * agree.
     */
    private int columnCount = 2;
    /**
     * Top margin in pixels of the row being filled; only nextRow, addVerticalSpace, addSection,
     * setCurrentY and newTable change it.
     */
    private int currentY;
    private boolean darkTheme;
    /**
     * Column widths in pixels; while null, widgets placed without an explicit left get
     * WRAP_CONTENT size and no margins.
     */
    private int[] columnWidths;

    /**
     * Used as pixel sizes (COMPLEX_UNIT_PX); textSize is reset in the constructor from
     * ScreenLayout.textSize(16), and labelTextSize sizes only section headings.
     */
    private float textSize = 16f, labelTextSize = 24f;
    /**
     * Height of every row and of each placed widget; square controls such as check boxes and
     * spinner buttons use it as their width too.
     */
    private int itemHeight = ScreenLayout.applyScale(ScreenLayout.isLargeScreen()? 44 : 60);

    /**
     * Queried by notifyChanged; while null, changes produce no state events even with a listener
     * set.
     */
    private Validator validator;
    private StateChangeListener stateListener;

    /**
     * Switched to NamedColors.defaultColor by setDarkTheme; labels, headings, separators and
     * light-theme fields take it.
     */
    private int textColor = Color.BLACK;
    private int marginLeft = ScreenLayout.applyScale(ScreenLayout.isLargeScreen()? 13 : 20);
    private int verticalGap = ScreenLayout.applyScale(ScreenLayout.isLargeScreen()? 5 : 8);
    private int horizontalGap = ScreenLayout.applyScale(6);
    private int extraHeight = 0;

    /**
     * applyInputType acts on every kind except text, which keeps the plain single-line text input
     * set by addTextField.
     */
    public enum InputKind {text, id, number, signednumber, floatnumber, uppercase, noteditable, ccf, password}

    /**
     * Told the validator and its isValid result after each tracked widget change or refresh call.
     */
    public interface StateChangeListener {

        public void onStateChanged(Validator control, boolean valid);

    }

    /**
     * Starts with two columns and no column widths, so until setColumnWidths is called widgets
     * wrap their content.
     */
    public FormBuilder(RelativeLayout container) {
        this.container = container;
        this.textSize = ScreenLayout.textSize(16);

    }

    public FormBuilder(RelativeLayout container, int columnCount) {
        this(container);
        this.columnCount = columnCount;
    }

    /**
     * A left above 0 places the button there with the given width; 0 uses the next column's
     * position and width.
     */
    public Button addButton(final String label, int left, int width) {

        final TabButton button = new TabButton(container.getContext());
        button.setSilverStyle(0);
        button.setLabel(label, ScreenLayout.isLargeScreen()? 20 : 30);
        LayoutParams bp = nextLayoutParams(left, width);
        button.setLayoutParams(bp);
        container.addView(button);
        return button;
    }

    public TextView addSimpleLabel(final String label) {

        return addLabel(label, 0, 0);

    }

    public Button addSimpleButton(String label) {
        return addButton(label, 0, 0);
    }

    /**
     * The argument becomes the field's initial text, not a separate label view; the field takes
     * the next column.
     */
    public EditText addTextEdit(String label) {
        EditText editText = addTextField(label, 0, 0);
        if (darkTheme) {
            editText.setBackgroundResource(R.drawable.simpleeditblack);
            editText.setTextColor(NamedColors.defaultColor);
        }
        return editText;
    }

    /**
     * Empty field in the next column, restricted by applyInputType for the given kind.
     */
    public EditText addEditText(InputKind kind) {
        EditText editText = addEditTextAt(kind, 0, 0);
        if (darkTheme) {
            editText.setBackgroundResource(R.drawable.simpleeditblack);
            editText.setTextColor(NamedColors.defaultColor);
        }
        return editText;
    }

    public EditText addEditTextAt(InputKind kind, int left, int width) {
        EditText editText = addTextField("", left, width);
        if (darkTheme) {
            editText.setBackgroundResource(R.drawable.simpleeditblack);
            editText.setTextColor(NamedColors.defaultColor);
        }
        // Runs after addTextField set its default input type and key handling, so kinds such as
        // password or number replace them.
        applyInputType(editText, kind);
        return editText;
    }

    /**
     * Single line, cut with an ellipsis and vertically centred; it takes one column and does not
     * start a new row.
     */
    public TextView addLabel(String label, int left, int width) {

        TextView textView = new TextView(container.getContext());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setText(label);
        textView.setLines(1);
        textView.setTextColor(textColor);
        textView.setEllipsize(TruncateAt.END);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams rp = nextLayoutParams(left, width);
        textView.setLayoutParams(rp);
        container.addView(textView);
        return textView;
    }

    public EditText addTextField(String init, int left, int width) {

        final EditText editText = new AppCompatEditText(container.getContext());
        if (darkTheme) {
            editText.setBackgroundResource(R.drawable.simpleeditblack);
            editText.setTextColor(NamedColors.defaultColor);
            editText.setSelectAllOnFocus(true);
        } else {
            editText.setTextColor(textColor);
        }
        // Plain text without suggestions unless applyInputType later replaces the input type.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editText.setCursorVisible(true);
        editText.setLeft(horizontalGap);
        editText.setLines(1);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        editText.setText(init);
        editText.setTextColor(textColor);

        LayoutParams lp = nextLayoutParams(left, width);
        editText.setLayoutParams(lp);
        container.addView(editText);
        // Added after setText(init), so the initial value raises no notifyChanged; every later
        // text change does, including those made by spinner buttons.
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                notifyChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
        return editText;
    }

    /**
     * Takes the column's x position but is forced to an itemHeight square, so in column layout
     * only the column's x offset is used.
     */
    public CheckBox addCheckBox(int left, int width) {

        final CheckBox checkBox = new CheckBox(container.getContext());
        LayoutParams cp = nextLayoutParams(left, width);
        checkBox.setLayoutParams(cp);
        checkBox.getLayoutParams().width = itemHeight;
        checkBox.getLayoutParams().height = itemHeight;
        container.addView(checkBox);
        if (darkTheme) {
            checkBox.makeDark();
        }

        // Each checked change reported by the box runs notifyChanged.
        checkBox.addCheckedListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton btn, boolean checked) {
                notifyChanged();
            }
        });
        return checkBox;
    }

    public CheckBox addCheckBoxInline() {
        return addCheckBox(0, 0);
    }

    /**
     * Shrinks the cell by 12 scaled units and shifts it 6 right and down, leaving a 6-unit border
     * on each side inside the itemHeight cell; no change listener is registered here.
     */
    public RadioButton addRadioButton(int left, int width) {

        final RadioButton button = new RadioButton(container.getContext());
        if (darkTheme) {
            button.makeDark();
        }

        LayoutParams cp = nextLayoutParams(left, width);
        button.setLayoutParams(cp);
        ((LayoutParams) button.getLayoutParams()).topMargin += ScreenLayout.applyScale(6);
        ((LayoutParams) button.getLayoutParams()).leftMargin += ScreenLayout.applyScale(6);
        button.getLayoutParams().width = itemHeight - ScreenLayout.applyScale(12);
        button.getLayoutParams().height = itemHeight - ScreenLayout.applyScale(12);
        container.addView(button);
        return button;
    }

    public RadioButton addRadioInline() {
        return addRadioButton(0, 0);
    }

    /**
     * Square itemHeight image button; the width argument is always overridden by itemHeight.
     */
    public ShiftImageButton addLupeButton(int left, int width) {
        final ShiftImageButton button = new ShiftImageButton(container.getContext());
        LayoutParams cp = nextLayoutParams(left, width);
        cp.width = itemHeight;
        cp.height = itemHeight;
        button.setLayoutParams(cp);
        button.setImageResource(R.drawable.lupe);
        container.addView(button);
        return button;
    }

    public ShiftImageButton addLupeInline() {
        return addLupeButton(0, 0);
    }

    public ComboBox addComboBoxInline() {
        return addComboBox(0, 0);
    }

    /**
     * Text size is truncated to an int; each selection change runs notifyChanged.
     */
    public ComboBox addComboBox(int left, int width) {

        final ComboBox comboBox = new ComboBox(container.getContext());
        comboBox.setTextSize((int) textSize);
        comboBox.setTextColor(textColor);
        if (darkTheme) {
            comboBox.setBackgroundResource(R.drawable.simpleeditblack);
            comboBox.setTextColor(NamedColors.defaultColor);
            comboBox.setDark();
        } else {
            comboBox.setTextColor(textColor);
        }

        LayoutParams lp = nextLayoutParams(left, width);
        comboBox.setLayoutParams(lp);
        container.addView(comboBox);

        comboBox.addSelectionListener(new SelectionListener() {

            @Override
            public void onSelectionChanged(Object selItem, int pos) {
                notifyChanged();
            }
        });
        return comboBox;

    }

    public float getTextSize() {
        return textSize;

    }

    /**
     * Three cases: a left above 0 gives that x at currentY with the given width; otherwise, when
     * columnWidths matches columnCount, x is marginLeft plus each earlier column's width and gap,
     * e.g. widths {100, 200}, marginLeft 20, gap 6 and columnIndex 1 give x 126 and width 200;
     * otherwise WRAP_CONTENT with no margins. Height is itemHeight in the first two cases.
     */
    public LayoutParams nextLayoutParams(int left, int width) {
        LayoutParams lp = null;
        if (left > 0) {
            lp = new LayoutParams(width, itemHeight);
            lp.setMargins(left, currentY, 0, 0);
        } else if (columnWidths != null && columnWidths.length == columnCount) {
            lp = new LayoutParams(columnWidths[columnIndex], itemHeight);
            int x = marginLeft;
            for (int i = 0; i < columnIndex; i++) {
                x += columnWidths[i] + horizontalGap;
            }
            lp.setMargins(x, currentY, 0, 0);
        } else {
            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }
        // Advances even for an explicit left, so mixed calls keep counting columns; wrapping to 0
        // does not start a new row.
        columnIndex++;
        if (columnIndex == columnCount)
            columnIndex = 0;
        return lp;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    /**
     * Heading at the next column's x, then a new row, a 2-pixel rule across all columns in the
     * text colour, and half a row of extra space.
     */
    public void addSection(String label) {

        TextView textView = new TextView(container.getContext());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelTextSize);
        textView.setText(label);
        textView.setLines(1);
        textView.setTextColor(textColor);
        textView.setEllipsize(TruncateAt.END);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        // When that x is above 0 the explicit-left branch is taken with WRAP_CONTENT width;
        // without column widths it is 0 and the heading wraps its content with no margins.
        LayoutParams rp = nextLayoutParams(getNextX(), LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(rp);
        container.addView(textView);

        nextRow();

        RelativeLayout separator = new RelativeLayout(container.getContext());
        // sumColumnWidths(-1) counts every column plus one gap each; with no column widths it is 0
        // and the rule has zero width.
        rp = new RelativeLayout.LayoutParams(sumColumnWidths(-1), 2);
        rp.setMargins(marginLeft, getCurrentY(), 0, 0);
        separator.setLayoutParams(rp);
        separator.setBackgroundColor(textColor);

        container.addView(separator);
        // Only half a row, so the following widgets start just below the rule; nextRow above
        // already reset the column to 0.
        currentY += itemHeight / 2;

    }

    /**
     * A 0 width or height keeps the current value, so this cannot set either to 0; the view must
     * already have layout params.
     */
    public void setViewSize(View view, int width, int height) {

        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (width != 0) {
            lp.width = width;

        }
        if (height != 0) {
            lp.height = height;
        }
        view.setLayoutParams(lp);

    }


    /**
     * Spinner buttons bounded to 0 through 10000.
     */
    public void addSpinner(final EditText edittext, final int serial) {
        addSpinnerButtons(edittext, serial, 0, 10000);
    }

    /**
     * Adds a minus and a plus button, each an itemHeight square, that change the integer in
     * edittext; non-numeric text counts as 0. The plus button sits one itemHeight right of the
     * minus button via an explicit left, and both use up a column. A serial of 1 makes held
     * presses step by 1 instead of to the next multiple of 10.
     */
    public void addSpinnerButtons(final EditText edittext, final int serial, final int min, final int max) {
        final ShiftImageButton sib = new ShiftImageButton(container.getContext());
        sib.setImageResource(R.drawable.minus);
        sib.setBackgroundResource(R.drawable.setupbutton);
        sib.setSilverStyle(0);
        sib.setPadding(ScreenLayout.applyScale(6), ScreenLayout.applyScale(6), ScreenLayout.applyScale(6), ScreenLayout.applyScale(6));
        LayoutParams lp1 = nextLayoutParams(0, 0);
        lp1.width = lp1.height = itemHeight;
        sib.setLayoutParams(lp1);
        container.addView(sib);
        sib.setOnTouchListener(new RepeatTouchListener() {
            @Override
            public void step(int count) {
                int value = 0;
                if (StringUtils.isInteger(edittext.getText().toString())) {
                    value = Integer.parseInt(edittext.getText().toString());
                }
                // Taps step by 1; held presses (count 10) round down to the previous multiple of
                // 10: 37 gives 30 and 30 gives 20. For negatives Java's % is not positive, so -7
                // gives -17.
                if (serial == 1 || count == 1) {
                    value = value - 1;
                } else {
                    int lastDigit = value % 10;
                    if (lastDigit > 0) {
                        value = value - lastDigit;
                    } else {
                        value = value - 10;
                    }
                }
                // Results below min are replaced by min, e.g. text 0 with min 0 and a tap gives
                // -1, shown as 0.
                if (value >= min) {
                    edittext.setText(Integer.toString(value));
                } else {
                    edittext.setText(Integer.toString(min));
                }
            }
        });

        ShiftImageButton sibAdd = new ShiftImageButton(container.getContext());
        sibAdd.setImageResource(R.drawable.add);
        sibAdd.setBackgroundResource(R.drawable.setupbutton);
        sibAdd.setSilverStyle(0);
        sibAdd.setPadding(ScreenLayout.applyScale(6), ScreenLayout.applyScale(6), ScreenLayout.applyScale(6), ScreenLayout.applyScale(6));
        // leftMargin is 0 when lp1 fell back to WRAP_CONTENT, giving an explicit left of
        // itemHeight at currentY.
        LayoutParams lp2 = nextLayoutParams(lp1.leftMargin + itemHeight, 0);
        lp2.width = lp2.height = itemHeight;
        sibAdd.setLayoutParams(lp2);
        container.addView(sibAdd);
        sibAdd.setOnTouchListener(new RepeatTouchListener() {
            @Override
            public void step(int count) {
                int value = 0;
                if (StringUtils.isInteger(edittext.getText().toString())) {
                    value = Integer.parseInt(edittext.getText().toString());
                }
                // Held presses round up to the next multiple of 10: 37 gives 40, 40 gives 50 and
                // -7 gives 3.
                if (serial == 1 || count == 1) {
                    value = value + 1;
                } else {
                    int lastDigit = value % 10;
                    if (lastDigit > 0) {
                        value = value + (10 - lastDigit);
                    } else {
                        value = value + 10;
                    }
                }

                // Results above max are replaced by max, e.g. 10000 held gives 10010, shown as
                // 10000.
                if (value <= max) {
                    edittext.setText(Integer.toString(value));
                } else {
                    edittext.setText(Integer.toString(max));
                }
            }
        });

    }

    /**
     * Separate checks set the digit-only key listeners, then the else-if chain handles the other
     * kinds; a kind matches at most one branch, and setFilters replaces any filters already on the
     * field.
     */
    public void applyInputType(EditText editText, InputKind inputKind) {

        if (InputKind.number.equals(inputKind)) {
            editText.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        }
        if (InputKind.signednumber.equals(inputKind)) {
            editText.setKeyListener(DigitsKeyListener.getInstance("-0123456789"));
        }
        KeyListener listener = null;
        if (InputKind.floatnumber.equals(inputKind)) {
            listener = DigitsKeyListener.getInstance("0123456789.");
        } else if (InputKind.id.equals(inputKind)) {
            editText.setFilters(new InputFilter[]{new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    // Each inserted chunk must be 1 to 40 characters of whitespace, letters,
                    // digits or / % # ! . _ -, otherwise the whole chunk is dropped; the limit
                    // applies to the chunk, not the field's total length. An empty source also
                    // fails, which leaves deletions unchanged since their replacement is empty
                    // anyway.
                    if (source.toString().matches("[\\s//%#! a-zA-Z0-9._-]{1,40}")) {
                        return source;
                    }
                    return "";
                }
            }});
        } else if (InputKind.ccf.equals(inputKind)) {
            editText.setFilters(new InputFilter[]{new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    // Non-breaking spaces become plain spaces before the check; a chunk with any
                    // character other than hex digits or space is dropped whole, an accepted one
                    // is upper-cased.
                    String sourcestr = source.toString().replace('\u00A0', ' ');
                    String allowed = "01234567890ABCDEFabcdef ";
                    for (int i = 0; i < sourcestr.length(); i++) {
                        if (allowed.indexOf(sourcestr.charAt(i)) == -1) {
                            return "";
                        }
                    }
                    return sourcestr.toString().toUpperCase();
                }
            }});
        } else if (InputKind.uppercase.equals(inputKind)) {
            editText.setFilters(new InputFilter[]{new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    return source.toString().toUpperCase();
                }
            }});
        } else if (InputKind.noteditable.equals(inputKind)) {
            // setKeyListener takes the input type from the listener, here TYPE_NULL; key down and
            // up are left unhandled and other key events are consumed, so the listener itself
            // never edits the text.
            listener = new KeyListener() {

                public boolean onKeyUp(View view, Editable text, int keyCode, KeyEvent event) {
                    return false;
                }

                public boolean onKeyOther(View view, Editable text, KeyEvent event) {
                    return true;
                }

                public boolean onKeyDown(View view, Editable text, int keyCode, KeyEvent event) {
                    return false;
                }

                public void clearMetaKeyState(View view, Editable content, int states) {
                }

                public int getInputType() {
                    return InputType.TYPE_NULL;
                }
            };
        } else if (InputKind.password.equals(inputKind)) {
            // Replaces the plain text input type from addTextField with a password variation.
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        if (listener != null) {
            editText.setKeyListener(listener);
        }

    }

    /**
     * Re-runs validation and informs the listener without any widget change.
     */
    public void refresh() {
        notifyChanged();
    }

    /**
     * Later widgets go into the new container; the cursor and column settings carry over.
     */
    public void setContainer(RelativeLayout container) {
        this.container = container;
    }

    /**
     * Adds space and restarts at column 0 without the itemHeight step of nextRow.
     */
    public void addVerticalSpace(int height) {
        currentY += height;
        columnIndex = 0;
    }

    /**
     * A null array is ignored. The array is kept by reference and columnCount follows its length,
     * enabling column placement; columnIndex is not reset.
     */
    public void setColumnWidths(int[] widths) {
        if (widths != null) {
            this.columnWidths = widths;
            columnCount = columnWidths.length;
        }
    }

    /**
     * Pixel width of the first columns, each counted with one trailing gap; -1 or a count above
     * the length means all. With widths {100, 200} and gap 6, -1 gives 312 and 1 gives 106; other
     * negatives give 0.
     */
    public int sumColumnWidths(int columns) {
        if (columnWidths == null) {
            return 0;
        }
        if (columns > columnWidths.length) {
            columns = columnWidths.length;
        }
        if (columns == -1) {
            columns = columnWidths.length;
        }
        int l = 0;
        for (int i = 0; i < columns; i++) {
            l += columnWidths[i] + horizontalGap;
        }
        return l;

    }

    public void setStateListener(StateChangeListener stateListener) {
        this.stateListener = stateListener;
    }

    /**
     * Leaves the current column empty, wrapping to 0 like nextLayoutParams without starting a new
     * row.
     */
    public void skipColumn() {
        columnIndex++;
        if (columnIndex == columnCount)
            columnIndex = 0;
    }

    /**
     * Moves down one row plus verticalGap and back to column 0.
     */
    public void nextRow() {
        currentY += itemHeight + verticalGap;
        columnIndex = 0;
    }

    /**
     * Without a validator nothing happens; the listener is optional.
     */
    protected void notifyChanged() {
        if (validator != null) {
            boolean valid = validator.isValid();
            if (stateListener != null) {
                stateListener.onStateChanged(validator, valid);
            }
        }

    }

    public void setValidator(Validator validator) {
        this.validator = validator;
    }

    /**
     * Focused views get the marked drawable and others the plain one, each in the theme's variant;
     * the dark focused case sets its drawable and returns early.
     */
    public void setFocusStyle(View view, boolean focus) {
        int resId = 0;
        if (focus) {
            if (darkTheme) {
                resId = R.drawable.simpleeditmarkblack;
                view.setBackgroundResource(resId);
                if (view instanceof EditText) {
                }
                return;
            } else {
                resId = R.drawable.simpleeditmark;
            }
        } else {
            if (darkTheme) {
                resId = R.drawable.simpleeditblack;
            } else {
                resId = R.drawable.simpleedit;
            }
        }
        view.setBackgroundResource(resId);
    }

    /**
     * Same x as the column branch of nextLayoutParams, without advancing the column; 0 when column
     * widths are missing or do not match columnCount.
     */
    public int getNextX() {
        if (columnWidths != null && columnWidths.length == columnCount) {
            int x = marginLeft;
            for (int i = 0; i < columnIndex; i++) {
                x += columnWidths[i] + horizontalGap;
            }
            return x;
        } else {
            return 0;
        }
    }

    public int getCurrentY() {
        return currentY;
    }

    public int getMarginLeft() {
        return marginLeft;
    }

    public void setMarginLeft(int marginLeft) {
        this.marginLeft = marginLeft;
    }

    public void setCurrentY(int currentY) {
        this.currentY = currentY;
    }

    public int getItemHeight() {
        return itemHeight;
    }

    /**
     * Affects only widgets created and rows advanced afterwards.
     */
    public void setItemHeight(int itemHeight) {
        this.itemHeight = itemHeight;
    }

    public int[] getColumnWidths() {
        return columnWidths;
    }

    public RelativeLayout getContainer() {
        return container;
    }

    public void setLabelTextSize(float labelTextSize) {
        this.labelTextSize = labelTextSize;
    }

    /**
     * One-way switch; later fields get dark backgrounds, and labels, headings and rules the
     * default named colour.
     */
    public void setDarkTheme() {
        this.darkTheme = true;
        textColor = NamedColors.defaultColor;
    }

    public int getVerticalGap() {
        return verticalGap;
    }

    /**
     * Sets verticalGap, the space nextRow adds below each row.
     */
    public void setRowGap(int rowGap) {
        this.verticalGap = rowGap;
    }

    /**
     * Starts a new table at the top of the container, so rows that follow are laid out with the
     * column widths set from here on.
     */
    public void newTable() {
        // Column widths and count stay, and earlier views remain, so unless setContainer swaps the
        // container, new rows are placed at the same margins as earlier ones.
        currentY = 0;
        columnIndex = 0;
    }

    public int getHorizontalGap() {
        return horizontalGap;
    }

    // Steps once on a short tap and repeatedly by 10 while held down
    private class RepeatTouchListener implements View.OnTouchListener {

        /**
         * Repeats already fired for this press, starting at 1; compared with elapsed time divided
         * by 250.
         */
        private int repeatCount = 0;
        /**
         * Press time in milliseconds; set to 0 on release or cancel, which ends the repeat
         * thread's loop.
         */
        private long downTime;
        /**
         * Checked on the UI thread so a repeat posted just before release does nothing.
         */
        private boolean pressed = false;

        /**
         * Default does nothing; the spinner buttons override it, receiving 1 for a tap and 10 for
         * each repeat.
         */
        public void step(int count) {
            // to be overriden

        }

        public boolean onTouch(View v, final MotionEvent event) {

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                pressed = true;
                downTime = new Date().getTime();
                repeatCount = 1;
                // The worker thread loops until downTime is 0. After 500 ms it fires when
                // elapsed/250 exceeds repeatCount: at 501 ms 2 > 1 fires, then again at 750, 1000
                // and so on, about every 250 ms. Each step is posted to the UI thread with a click
                // sound and followed by a 50 ms pause.
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        do {
                            if (new Date().getTime() - downTime > 500) {
                                if ((int) (new Date().getTime() - downTime) / 250 > repeatCount) {
                                    repeatCount++;
                                    ThreadPool.postToUiThread(new NoOpTask() {
                                        public void run() {
                                            if (pressed) {
                                                container.playSoundEffect(SoundEffectConstants.CLICK);
                                                step(10);
                                            }
                                        }
                                    });
                                    ThreadPool.sleepQuietly(50);
                                }

                            }
                        } while (downTime != 0);
                    }
                });
                thread.start();

            }

            if (event.getAction() == MotionEvent.ACTION_UP) {
                pressed = false;
                // Releases under 500 ms count as one tap of step(1); longer presses have already
                // had their repeats, so the release adds nothing.
                if (new Date().getTime() - downTime < 500) {
                    container.playSoundEffect(SoundEffectConstants.CLICK);

                    step(1);
                }
                downTime = 0;
            }
            if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                pressed = false;
                downTime = 0;
            }
            // Consuming every event means the view's own touch handling, including click
            // listeners, never runs.
            return true;
        }

    }

    public int getExtraHeight() {
        return extraHeight;
    }

    public void setExtraHeight(int extraHeight) {
        this.extraHeight = extraHeight;
    }

}
