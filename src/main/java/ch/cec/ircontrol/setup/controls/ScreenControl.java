/*
 * Defines the shared base for every control placed on an editable screen: a RelativeLayout that
 * wraps a Widget model, builds the control's property form, and moves values between that form and
 * the widget. reset() copies the widget into the form fields and the working lists of actions and
 * event handlers, and commit() writes them back and, unless controlFreeze is set, re-applies the
 * layout. applyLayout() turns the widget's position, alignment and rotation into RelativeLayout
 * parameters, and the setLayoutParams overload feeds left and top margins back into the widget.
 * Long presses and touches in add, delete, copy or drag mode start a drag of this control, a clone
 * or a freshly created control.
 */
package ch.cec.ircontrol.setup.controls;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.Repository;
import ch.cec.ircontrol.editor.CheckBox;
import ch.cec.ircontrol.editor.ComboBox;
import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.event.OnEvent;
import ch.cec.ircontrol.setup.EditMode;
import ch.cec.ircontrol.setup.ScreenEditorActivity;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.dialogs.ColorDialog;
import ch.cec.ircontrol.util.Marker;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.Widget;
import ch.cec.ircontrol.widget.shift.ShiftImageButton;

import java.util.ArrayList;

public abstract class ScreenControl extends RelativeLayout implements EditItem, Marker {

    /**
     * Large screens get the smaller default size and margin values.
     */
    public static final int DEFAULT_WIDTH = ScreenLayout.isLargeScreen() ? 220 : 350;
    public static final int DEFAULT_HEIGHT = ScreenLayout.isLargeScreen() ? 110 : 190;
    public static final int DEFAULT_MARGIN = ScreenLayout.isLargeScreen() ? 18 : 28;
    // text size of a control's title label; the other controls pass DEFAULT_MARGIN for it
    public static final int LABEL_TEXT_SIZE = DEFAULT_MARGIN;

    /**
     * Bit masks tested against getEnableState(); a clear bit makes applyEnableState() disable the
     * matching form fields. They are instance fields, so each control carries its own copy.
     */
    public int FLAG_ID_X = 0x1;
    public int FLAG_Y = 0x2;
    public int FLAG_RIGHT = 0x4;
    public int FLAG_BOTTOM  = 0x8;
    public int FLAG_WIDTH_MODE = 0x10;
    public int FLAG_WIDTH = 0x20;
	/**
	 * Combines width mode and width, 0x10 + 0x20 = 0x30, so both width inputs share one mask.
	 */
	public int FLAG_SIZE = FLAG_WIDTH_MODE + FLAG_WIDTH;
    public int FLAG_HEIGHT_MODE = 0x40;
    public int FLAG_HEIGHT = 0x80;
	/**
	 * Combines height mode and height, 0x40 + 0x80 = 0xC0.
	 */
	public int FLAG_DIMENSIONS = FLAG_HEIGHT_MODE + FLAG_HEIGHT;
    public int FLAG_PADDING = 0x100;
    public int FLAG_H_ALIGN = 0x200;
    public int FLAG_V_ALIGN = 0x400;
    public int FLAG_STYLE = 0x800;
    public int FLAG_COLORS = 0x1000;
    public int FLAG_COLOR = 0x2000;
    public int FLAG_VISIBLE = 0x4000;
    public int FLAG_ROTATION = 0x8000;
    public int FLAG_ENABLED = 0x10000;
	
    private ScreenLayout gc;
    private Loader buildCtx;
	protected EditText idField;
	private ComboBox widthModeField;
	private EditText widthField;
	private ComboBox heightModeField;
	private EditText heightField;
	private EditText xField;
	private EditText yField;
	private EditText rightField;
	private EditText bottomField;
	private CheckBox paddingCheck;
	private EditText paddingLeftField;
	private EditText paddingTopField;
	private EditText paddingRightField;
	private EditText paddingBottomField;
	private ComboBox hAlignField;
	private ComboBox vAlignField;
	private EditText bgColorField;
    private EditText colorField;
	private ComboBox styleField;
	private CheckBox shift3dField;
	private CheckBox visibleField;
    private CheckBox enabledField;

    private ShiftImageButton bgColorButton;
    private ShiftImageButton colorButton;

    private EditText rotationField;
    private Repository deviceStore;
    /**
     * When set, touches and long presses create a new control of this type rather than moving this
     * one, and setLayoutParams stops syncing margins into the widget.
     */
    private boolean addMode = false;
	/**
	 * When set, a long press drags a clone and leaves this control in place; it also takes
	 * precedence over add and copy handling in onLongPress.
	 */
	private boolean deleteMode = false;
	private ControlState state = ControlState.normal;
	/**
	 * Mirrors the widget's fixed-position flag; while true, long presses do not start a drag.
	 */
	private boolean fixPos = false;
	
	/**
	 * Working copies edited through the form; commit() clones each entry into the widget, so the
	 * widget never shares these objects.
	 */
	private ArrayList<Action> actions = new ArrayList<Action>();
	private ArrayList<OnEvent> eventHandlers = new ArrayList<OnEvent>();
	private DragFilter dragListener;
	/**
	 * Where the current drag-mode gesture started, in view coordinates; null while no gesture is
	 * being tracked.
	 */
	private Point touchStart;
	private boolean dragMode = false;
	/**
	 * While true, commit() does not re-apply the layout to this view. loadWidget and
	 * loadWidgetTemporarily set it while another widget is swapped in.
	 */
	private boolean controlFreeze = false;
	/**
	 * When set, dispatchTouchEvent hands every event straight to the parent's onTouchEvent, so
	 * neither this view nor its children handle it.
	 */
	private boolean touchDispatch = false;

	protected Widget widget;

    /**
     * The ScreenLayout and Loader are kept for initGc, cloneControl and copyWidget.
     */
    public ScreenControl(Context context, ScreenLayout gc, Loader buildCtx) {
        super(IRControlApplication.getInstance().getApplicationContext());
		this.gc = gc;
		this.buildCtx = buildCtx;

        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        this.setLayoutParams(layoutParams);


		// fixPos is still false at this point, so the listener is always installed here; setFixPos
		// later removes or reinstalls it.
		if (!fixPos) {
			this.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {

					if (!fixPos) {
						ScreenControl.this.onLongPress();
					}

					// Returning true consumes the long press, so no click follows it.
					return true;
				}
			});
		}
    }

	/**
	 * The target is passed as the drag's local state, so drop handlers can get the dragged control
	 * from the drag event.
	 */
	private void startDragging(final ScreenControl target) {
		DragShadowBuilder builder = new DragShadowBuilder(target) {
			@Override
			public void onDrawShadow(Canvas canvas) {
				// no drag shadow is drawn
			}
		};
		// Starts the drag
		boolean b = startDrag(ClipData.newPlainText("", ""),
		builder, target, 0);

		// In delete mode the target is the clone that onLongPress just added to the parent; it is
		// removed again when the drag cannot start.
		if (!b) {
			Log.logWithoutThrowable("Error while starting drag operation", LogCategory.UI);
			if (deleteMode) {
				((ViewGroup) getParent()).removeView(target);
			}
		}
	}


    /**
     * Runs once the whole form exists. It reads fields created in the position, appearance and
     * measurement passes of attach, so those passes must have run or a NullPointerException
     * follows. It only ever disables fields; none are re-enabled here.
     */
    private void applyEnableState() {
		int enableState = getEnableState();

		if ((FLAG_ID_X & enableState) == 0){
			xField.setEnabled(false);
		}
		if ((FLAG_Y & enableState) == 0){
			yField.setEnabled(false);
		}
		if ((FLAG_RIGHT & enableState) == 0){
			rightField.setEnabled(false);
		}
		if ((FLAG_BOTTOM & enableState) == 0){
			bottomField.setEnabled(false);
		}
		if ((FLAG_WIDTH_MODE & enableState) == 0){
			widthModeField.setEnabled(false);
		}
		if ((FLAG_WIDTH & enableState) == 0){
			widthField.setEnabled(false);
		}
		if ((FLAG_HEIGHT_MODE & enableState) == 0){
			heightModeField.setEnabled(false);
		}
		if ((FLAG_HEIGHT & enableState) == 0){
			heightField.setEnabled(false);
		}
		if ((FLAG_PADDING & enableState) == 0){
			// With padding unsupported, the check box and all four values are cleared as well, so
			// commit() stores noPadding = true.
			paddingCheck.setChecked(false);
			paddingCheck.setEnabled(false);
			paddingLeftField.setText("");
			paddingLeftField.setEnabled(false);
			paddingTopField.setText("");
			paddingTopField.setEnabled(false);
			paddingRightField.setText("");
			paddingRightField.setEnabled(false);
			paddingBottomField.setText("");
			paddingBottomField.setEnabled(false);
		}
		if ((FLAG_H_ALIGN & enableState) == 0){
			hAlignField.setEnabled(false);
		}
		if ((FLAG_V_ALIGN & enableState) == 0){
			vAlignField.setEnabled(false);
		}
		if ((FLAG_STYLE & enableState) == 0){
			styleField.setEnabled(false);
			shift3dField.setEnabled(false);
		}
		if ((FLAG_COLORS & enableState) == 0){
			bgColorField.setEnabled(false);
            bgColorButton.setEnabled(false);

		}
		if ((FLAG_COLOR & enableState) == 0){
            colorField.setEnabled(false);
            colorButton.setEnabled(false);

		}
		if ((FLAG_VISIBLE & enableState) == 0){
			visibleField.setEnabled(false);
		}
		if ((FLAG_ENABLED & enableState) == 0){
            enabledField.setEnabled(false);
		}
		if ((enableState & FLAG_ROTATION) == 0){
			rotationField.setEnabled(false);
		}
	}

	/**
	 * Scales by applyScale(70)/105. For example, if applyScale returned its argument unchanged, 30
	 * would become 30 * 70 / 105 = 20.
	 */
	protected int scaleToDevice(int dp) {
		return (dp * ScreenLayout.applyScale(70)) / 105;
	}

    public abstract ScreenControl createControl(Context ctx, ScreenLayout gc, Loader buildCtx);
	
	public void updateTextColor(RelativeLayout srcLayout) {
		
	}

    @Override
    public void attach(FormBuilder formBuilder){
    	formBuilder.setValidator(this);

		if (formBuilder.getExtraHeight() == 0) {
			formBuilder.addSimpleLabel("ID");
			idField = formBuilder.addEditText(FormBuilder.InputKind.id);
		} else if (formBuilder.getExtraHeight() == 1) {
			formBuilder.addSection("Appearance");

			formBuilder.addSimpleLabel("Style");
			styleField = formBuilder.addComboBoxInline();
			styleField.setInput(ControlStyle.values());
			formBuilder.nextRow();

			formBuilder.addSimpleLabel("Color");
			colorField = formBuilder.addTextEdit("");
			colorButton = formBuilder.addLupeInline();
			// Opens a color picker seeded with the field's current text; confirming writes the
			// chosen color back into the field, and only commit() applies it to the widget.
			colorButton.setOnClickListener(new ThrottledClickListener(){
				@Override
				public void onThrottledClick(View v) {
					ColorDialog dlg = new ColorDialog(getActivity(), ScreenLayout.applyScale(400), ScreenLayout.applyScale(120)){

						@Override
						public void onOkClicked() {
							colorField.setText(getSelectedColor());
						}
					};
					dlg.show(colorField.getText().toString());
				}
			});

			formBuilder.nextRow();
			formBuilder.addSimpleLabel("BG Color");
			bgColorField = formBuilder.addEditText(FormBuilder.InputKind.text);
			bgColorButton = formBuilder.addLupeInline();
			formBuilder.nextRow();
			bgColorButton.setOnClickListener(new ThrottledClickListener(){
				@Override
				public void onThrottledClick(View v) {
					ColorDialog dlg = new ColorDialog(getActivity(), ScreenLayout.applyScale(400), ScreenLayout.applyScale(120)){

						@Override
						public void onOkClicked() {
							bgColorField.setText(getSelectedColor());
						}
					};
					dlg.show(bgColorField.getText().toString());
				}
			});

			formBuilder.addSimpleLabel("3D Shift");
			shift3dField = formBuilder.addCheckBoxInline();
			formBuilder.nextRow();
			formBuilder.addSimpleLabel("Visible");
			visibleField = formBuilder.addCheckBoxInline();
			formBuilder.nextRow();

            formBuilder.addSimpleLabel("Enabled");
            enabledField = formBuilder.addCheckBoxInline();
            formBuilder.nextRow();

            formBuilder.addSection("Position");
			formBuilder.addSimpleLabel("X");
			xField = formBuilder.addEditText(FormBuilder.InputKind.number);
			formBuilder.addSpinner(xField, 10);
			formBuilder.nextRow();
			formBuilder.addSimpleLabel("Y");
			yField = formBuilder.addEditText(FormBuilder.InputKind.number);
			formBuilder.addSpinner(yField, 10);
			formBuilder.nextRow();
			formBuilder.addSimpleLabel("Right");
			rightField = formBuilder.addEditText(FormBuilder.InputKind.number);
			formBuilder.addSpinner(rightField, 10);
			formBuilder.nextRow();
			formBuilder.addSimpleLabel("Bottom");
			bottomField = formBuilder.addEditText(FormBuilder.InputKind.number);
			formBuilder.addSpinner(bottomField, 10);
			formBuilder.nextRow();

			formBuilder.addSimpleLabel("Rotation");
			rotationField = formBuilder.addEditText(FormBuilder.InputKind.number);
			// The rotation spinner steps by 10 and is bounded to 0..360.
			formBuilder.addSpinnerButtons(rotationField, 10, 0, 360);
		} else {
			formBuilder.addSection("Meassurement");

			formBuilder.addSimpleLabel("Width");
			widthModeField = formBuilder.addComboBoxInline();
			widthModeField.setInput(getDimensionTypes());
			// Only an explicit Value mode allows a typed width; switching to Fill or Wrap clears
			// the number so commit() does not store a stale value.
			widthModeField.addSelectionListener(new ComboBox.SelectionListener() {

				@Override
				public void onSelectionChanged(Object selectedItem, int selectedIndex) {
					widthField.setEnabled(selectedItem == FitMode.Value);

					if (selectedItem != FitMode.Value){
						widthField.setText("");
					}
				}
			});

			formBuilder.nextRow();
			formBuilder.addSimpleLabel("");
			widthField = formBuilder.addEditText(FormBuilder.InputKind.number);
			formBuilder.addSpinner(widthField, 10);
			formBuilder.nextRow();

			formBuilder.addSimpleLabel("Height");
			heightModeField = formBuilder.addComboBoxInline();
			heightModeField.setInput(getDimensionTypes());
			heightModeField.addSelectionListener(new ComboBox.SelectionListener() {

				@Override
				public void onSelectionChanged(Object selectedItem, int selectedIndex) {
					heightField.setEnabled(selectedItem == FitMode.Value);

					if (selectedItem != FitMode.Value){
						heightField.setText("");
					}
				}
			});

			formBuilder.nextRow();
			formBuilder.addSimpleLabel("");

			heightField = formBuilder.addEditText(FormBuilder.InputKind.number);
			formBuilder.addSpinner(heightField, 10);
			formBuilder.nextRow();
			formBuilder.addSimpleLabel("H Align");
			hAlignField = formBuilder.addComboBoxInline();
			hAlignField.setInput(Alignment.values());
			formBuilder.nextRow();
			formBuilder.addSimpleLabel("V Align");
			vAlignField = formBuilder.addComboBoxInline();
			vAlignField.setInput(VerticalAlign.values());
			formBuilder.nextRow();

			formBuilder.addSimpleLabel("Padding");
			paddingCheck = formBuilder.addCheckBoxInline();
			// Unchecking clears all four values, and commit() then stores noPadding = true instead
			// of padding numbers.
			paddingCheck.addCheckedListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					paddingLeftField.setEnabled(isChecked);
					paddingTopField.setEnabled(isChecked);
					paddingRightField.setEnabled(isChecked);
					paddingBottomField.setEnabled(isChecked);

					if (!isChecked){
						paddingLeftField.setText("");
						paddingTopField.setText("");
						paddingRightField.setText("");
						paddingBottomField.setText("");
					}
				}
			});

			formBuilder.nextRow();
			formBuilder.addSimpleLabel("left");
			paddingLeftField = formBuilder.addEditText(FormBuilder.InputKind.number);
			formBuilder.addSpinner(paddingLeftField, 10);
			formBuilder.nextRow();
			formBuilder.addSimpleLabel("Top");
			paddingTopField = formBuilder.addEditText(FormBuilder.InputKind.number);
			formBuilder.addSpinner(paddingTopField, 10);
			formBuilder.nextRow();
			formBuilder.addSimpleLabel("right");
			paddingRightField = formBuilder.addEditText(FormBuilder.InputKind.number);
			formBuilder.addSpinner(paddingRightField, 10);
			formBuilder.nextRow();
			formBuilder.addSimpleLabel("Bottom");
			paddingBottomField = formBuilder.addEditText(FormBuilder.InputKind.number);
			formBuilder.addSpinner(paddingBottomField, 10);
			formBuilder.nextRow();

			formBuilder.nextRow();
			formBuilder.addSimpleLabel(""); // spacer

			applyEnableState();
			return;
		}

		formBuilder.nextRow();

    }

    /**
     * Null actions are silently ignored.
     */
    public void addAction(Action action){
        if (action!=null){
			actions.add(action);
        }
    }

	public void addEventHandler(OnEvent eventHandler) {
		// The handler is stored as a clone. reset() already passes in a clone, so handlers loaded
		// from a widget are cloned twice.
		eventHandlers.add(eventHandler.clone());
	}

	public abstract void initGc(ScreenLayout ctx, Loader buildCtx);

	/**
	 * Binds the model and immediately positions this view from it; setWidget does the binding
	 * without the layout step.
	 */
	public void bindWidget(ScreenLayout gc, Loader buildCtx, Widget widget) {
        this.widget = widget;

		applyLayout(widget);

		widget.suppressMargins();
    }

    /**
     * Writes the current form values into the given widget instead of the bound one, then restores
     * the bound widget in the finally block even if commit throws. controlFreeze keeps commit from
     * re-laying out this view with the other widget's values.
     */
    public void loadWidget(Widget control) {
		Widget c = this.widget;
		controlFreeze = true;

		try {
			this.widget = control;
			commit();
		} finally {
			this.widget = c;
			controlFreeze = false;
		}
	}

	@Override
	public boolean isValid() {
		return true;
	}

	protected int toDeviceUnits(int dp) {
		return ScreenLayout.applyScale(dp);
	}

	@Override
	public void reset() {
		int enableState = getEnableState();
		
		idField.setText(widget.getWidgetId());
		
		// A position is shown when its flag is enabled or when the widget has a non-zero value, so
		// a disabled field still displays a stored offset.
		if ((FLAG_ID_X & enableState) != 0 || widget.getX() != 0){
			xField.setText(Integer.toString(widget.getX()));
		}
		
		if ((FLAG_Y & enableState) != 0 || widget.getY() != 0){
			yField.setText(Integer.toString(widget.getY()));
		}
		
		if ((FLAG_RIGHT & enableState) != 0 || widget.getRight() != 0){
			rightField.setText(Integer.toString(widget.getRight()));
		}
		
		if ((FLAG_BOTTOM & enableState) != 0 || widget.getBottom() != 0){
			bottomField.setText(Integer.toString(widget.getBottom()));
		}
		
		
		// -1 stands for wrap, -2 for fill
		if (widget.getWidth() == -1) {
			widthModeField.setSelectedItem(FitMode.Wrap);
		} else if (widget.getWidth() == -2) {
			widthModeField.setSelectedItem(FitMode.Fill);
		} else {
			widthModeField.setSelectedItem(FitMode.Value);
			widthField.setText(Integer.toString(widget.getWidth()));
		}
		
		
		if (widget.getHeight() == -1) {
			heightModeField.setSelectedItem(FitMode.Wrap);
		} else if (widget.getHeight() == -2) {
			heightModeField.setSelectedItem(FitMode.Fill);
		} else {
			heightModeField.setSelectedItem(FitMode.Value);
			heightField.setText(Integer.toString(widget.getHeight()));
		}

    	// A null noPadding counts as padding allowed, but the four values are only filled in when
    	// noPadding is explicitly FALSE and a padding rectangle exists.
    	if (Boolean.FALSE.equals(widget.getNoPadding()) || widget.getNoPadding() == null ){
    		paddingCheck.setChecked(true);
    		paddingLeftField.setEnabled(true);
    		paddingTopField.setEnabled(true);
    		paddingRightField.setEnabled(true);
    		paddingBottomField.setEnabled(true);
		} else {
			paddingCheck.setChecked(false);
			paddingLeftField.setEnabled(false);
			paddingTopField.setEnabled(false);
			paddingRightField.setEnabled(false);
			paddingBottomField.setEnabled(false);
		}

		if (Boolean.FALSE.equals(widget.getNoPadding())){
			Rect padding = widget.getPadding();
			if (padding != null) {
				paddingLeftField.setText(Integer.toString(padding.left));
				paddingTopField.setText(Integer.toString(padding.top));
				paddingRightField.setText(Integer.toString(padding.right));
				paddingBottomField.setText(Integer.toString(padding.bottom));
			}
		}
		 
    	String hAlign = widget.getHAlign();

    	// A null or "left" value selects left; any other unknown string leaves the previous
    	// selection in place. The vertical alignment below follows the same rule with "top".
    	if (hAlign == null || hAlign.equals("left")){
			hAlignField.setSelectedItem(Alignment.left);
    	} else if (hAlign.equals("center")){
			hAlignField.setSelectedItem(Alignment.center);
    	} else if (hAlign.equals("right")){
			hAlignField.setSelectedItem(Alignment.right);
    	}

		String vAlign = widget.getVAlign();

		if (vAlign == null || vAlign.equals("top")){
			vAlignField.setSelectedItem(VerticalAlign.top);
		} else if (vAlign.equals("center")){
			vAlignField.setSelectedItem(VerticalAlign.center);
		} else if (vAlign.equals("bottom")){
			vAlignField.setSelectedItem(VerticalAlign.bottom);
		}

		colorField.setText(widget.getColor());
		bgColorField.setText(widget.getBgColor());

		String style = widget.getStyle();

		// The style strings map to ControlStyle constants, and any unknown or null style falls
		// back to Value_NONE.
		if ("3D".equals(style)) {
			styleField.setSelectedItem(ControlStyle.Value_3D);
		} else if ("round".equals(style)) {
			styleField.setSelectedItem(ControlStyle.Value_ROUND);
		} else if ("silver".equals(style)) {
			styleField.setSelectedItem(ControlStyle.Value_SILVER);
		} else if ("border".equals(style)) {
			styleField.setSelectedItem(ControlStyle.Value_BORDER);
		} else if ("shadow".equals(style)) {
			styleField.setSelectedItem(ControlStyle.Value_SHADOW);
		} else {
			styleField.setSelectedItem(ControlStyle.Value_NONE);
		}

		shift3dField.setChecked(widget.isShift());
		
		if (widget.isVisible()) {
			visibleField.setChecked(true);
		} else {
			visibleField.setChecked(false);
		}

		enabledField.setChecked(widget.isEnabled());

		// Takes the fixed-position flag directly, without swapping the long-click listener as
		// setFixPos does.
		fixPos = widget.isFixPosition();
		
		int ro = widget.getRotation();
		
		// A rotation of 0 is shown as an empty field; commit() turns empty back into 0.
		if (ro != 0) {
			rotationField.setText(Integer.toString(ro));
		} else {
			rotationField.setText("");
		}
		
		actions.clear();
		
		for (Action action : widget.getActionArray()) {
			
			addAction(action.clone());
		}
		
		eventHandlers.clear();
		
		OnEvent[] events = widget.getEvents();

		for (OnEvent handler : events) {
			
			addEventHandler(handler.clone());
		}
	}

	public void removeAction(Action actn){
		
		actions.remove(actn);
	}

	public void removeEventHandler(OnEvent eventHandler) {
		
		eventHandlers.remove(eventHandler);
	}

	
	/**
	 * Builds new layout parameters from the target widget and applies them to this view, not to
	 * the widget's own view.
	 */
	public void applyLayout(Widget target) {
		LayoutParams params;
		
		Point defSize = target.getDefaultSize();
		
		// Right- or bottom-aligned widgets get a fixed size from getDefaultSize(), but only when
		// both dimensions are positive; all other cases wrap content.
		if ((Alignment.right.name().equals(target.getHAlign()) || VerticalAlign.bottom.name()
				.equals(target.getVAlign())) && defSize.x > 0 && defSize.y > 0) {

			params = new LayoutParams(defSize.x, defSize.y);
			
		} else {

			params = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			
		}

		// Margins come straight from the widget's x, y, right and bottom values. The
		// setLayoutParams overload below then writes leftMargin and topMargin back into the
		// widget, outside add mode.
		params.leftMargin = target.getX();
		params.topMargin = target.getY();
		params.rightMargin = target.getRight();
		params.bottomMargin = target.getBottom();
		
		this.setRotation(target.getRotation());

		if (Alignment.center.name().equals(target.getHAlign())) {

			params.addRule(RelativeLayout.CENTER_HORIZONTAL);

		} else if (Alignment.right.name().equals(target.getHAlign())) {

			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		} else {

			// The parameters are new, so removing the rules only makes sure no alignment rule is
			// set for left or top alignment.
			params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.removeRule(RelativeLayout.CENTER_HORIZONTAL);

		}

		if (VerticalAlign.center.name().equals(target.getVAlign())) {

			params.addRule(RelativeLayout.CENTER_VERTICAL);

		} else if (VerticalAlign.bottom.name().equals(target.getVAlign())) {

			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		} else {

			params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.removeRule(RelativeLayout.CENTER_VERTICAL);

		}
		
		this.setLayoutParams(params);

	}
	
	@Override
	public void commit() {
		if (idField.getText().length() > 0) {
			widget.setWidgetId(idField.getText().toString());
		} else {
			widget.setWidgetId("");
		}
		
		if (xField.getText().length() > 0) {
			widget.setX(Integer.parseInt(xField.getText().toString()));
		}
		
		if (yField.getText().length() > 0) {
			widget.setY(Integer.parseInt(yField.getText().toString()));
		}
		
		if (rightField.getText().length() > 0) {
			widget.setRight(Integer.parseInt(rightField.getText().toString()));
		} else {
			widget.setRight(0);
		}
		
		if (bottomField.getText().length() > 0) {
			widget.setBottom(Integer.parseInt(bottomField.getText().toString()));
		} else {
			widget.setBottom(0);
		}
		
		// Wrap is stored as -1 and Fill as -2, the same codes reset() decodes. In Value mode an
		// empty field keeps the previous width; height below works the same way.
		if (widthModeField.getSelectedItem() == FitMode.Wrap){
			widget.setWidth(-1);
		} else if (widthModeField.getSelectedItem() == FitMode.Fill){
			widget.setWidth(-2);
		} else {
			if (widthField.getText().length() > 0) {
				widget.setWidth(Integer.parseInt(widthField.getText().toString()));
			}
		}
		
		if (heightModeField.getSelectedItem() == FitMode.Wrap){
			widget.setHeight(-1);
		} else if (heightModeField.getSelectedItem() == FitMode.Fill){
			widget.setHeight(-2);
		} else {
			if (heightField.getText().length() > 0) {
				widget.setHeight(Integer.parseInt(heightField.getText().toString()));
			}
		}

		// Padding is written only when at least one side has text, and empty sides count as 0. For
		// example, left "5" with the other fields empty gives setPadding(5, 0, 0, 0), while all
		// four empty keeps the widget's old padding.
		if (paddingCheck.isChecked()){
			boolean b = false;

			widget.setNoPadding(false);

			int l = 0;
			int t = 0;
			int r = 0;
			int bo = 0;

			if (paddingLeftField.getText().length() > 0) {
				l = Integer.parseInt(paddingLeftField.getText().toString());
				b = true;
			}

			if (paddingTopField.getText().length() > 0) {
				t = Integer.parseInt(paddingTopField.getText().toString());
				b = true;
			}

			if (paddingRightField.getText().length() > 0) {
				r = Integer.parseInt(paddingRightField.getText().toString());
				b = true;
			}

			if (paddingBottomField.getText().length() > 0) {
				bo = Integer.parseInt(paddingBottomField.getText().toString());
				b = true;
			}

			if (b) {
				widget.setPadding(l, t, r, bo);
			}
		} else {
			widget.setNoPadding(true);
		}

		// Unselected or unknown horizontal alignment falls back to "left", but an unselected
		// vertical alignment leaves the widget's value unchanged.
		Object a = hAlignField.getSelectedItem();
		
		if (Alignment.center.equals(a)){
			widget.setHAlign("center");
		} else if (Alignment.right.equals(a)) {
			widget.setHAlign("right");
		} else {
			widget.setHAlign("left");
		}
		
		Object va = vAlignField.getSelectedItem();

		if (VerticalAlign.top.equals(va)){
			widget.setVAlign("top");
		} else if (VerticalAlign.center.equals(va)) {
			widget.setVAlign("center");
		} else if (VerticalAlign.bottom.equals(va)) {
			widget.setVAlign("bottom");
		}
		
		widget.setBgColor(bgColorField.getText().toString());
		widget.setTextColor(colorField.getText().toString());

		ControlStyle controlStyle = (ControlStyle) styleField.getSelectedItem();

		// With no style selected, the widget gets the value of Value_NONE.
		if (controlStyle != null) {
			widget.setStyle(controlStyle.getValue());
		} else {
			widget.setStyle(ControlStyle.Value_NONE.getValue());
		}

		widget.setShift(shift3dField.isChecked());
		widget.setVisible(visibleField.isChecked());
		widget.setEnabled(enabledField.isChecked());
		
		int rotation = 0;
		
		if (rotationField.getText().length() > 0) {
			rotation = Integer.parseInt(rotationField.getText().toString());
		}
		
		widget.setRotation(rotation);

        if (!controlFreeze) {
			applyLayout(widget);
		}
		
		// Actions
		
		widget.clearActions();
		
		for (Action action : actions){
			widget.addAction(action.clone());
			
		}

		widget.clearEvents();

		for (OnEvent handler : eventHandlers){
			
			widget.addEventHandler(handler.clone());
		}

		widget.setFixPosition(fixPos);
	}

	/**
	 * Fills the form from another widget while keeping this control bound to its own widget.
	 * reset() still replaces fixPos and the working action and handler lists, and those keep the
	 * other widget's values after the swap.
	 */
	public void loadWidgetTemporarily(Widget target) {
		Widget c = widget;
		
		controlFreeze = true;
		
		try {
			this.widget = target;
			reset();
		} finally {
			widget = c;
			controlFreeze = false;
		}
	}

	/**
	 * Creates a new widget of this control's type, initializes it with the screen layout, a new
	 * Loader and a detached RelativeLayout, and commits the current form into it. The bound widget
	 * is restored afterwards.
	 */
	public Widget copyWidget() {
		Widget c = widget;
		
		Widget copy = createWidget();
		
		RelativeLayout rl = new RelativeLayout(getContext());
		
		copy.init(getGC(), new Loader(), rl);
		
		try {
			this.widget = copy;
			commit();
		} finally {
			widget = c;
		}

		return copy;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		
		if (touchDispatch) {
			ViewParent p = getParent();
			
			if (p instanceof ViewGroup) {
				 // The parent's result is returned as-is, and this view's own handlers are
				 // skipped.
				 return ((ViewGroup) p).onTouchEvent(event);
			}
		}
		
		if (onTouchEvent(event)) {
			return true;
		}
		
		return super.dispatchTouchEvent(event);
	}

	public boolean isMovable() {
        return true;
	}

	public void clear(){
    }

	public void onDragEnd(){
    }

	/**
	 * Returns a snapshot array; changing it does not change the working list.
	 */
	public Action[] getActions(){
        return actions.toArray(new Action[actions.size()]);
    }

	public Activity getActivity(){
        return IRControlApplication.getCurrentActivity();
    }

    public Loader getBuildCtx() {
		return buildCtx;
	}

	public abstract String getControlTypeText();

	/**
	 * Prefers the number typed in the height field; with no form or non-numeric text it falls back
	 * to the view's measured height. getDesignWidth below follows the same rule.
	 */
	public int getDesignHeight() {
		if (heightField != null) {
			String value = heightField.getText().toString();
			
			if (StringUtils.isNumeric(value)) {
				return Integer.parseInt(value);
			}
		}
		
		return getHeight();
	}

	public int getDesignWidth() {
		if (widthField != null) {
			String value = widthField.getText().toString();
			
			if (StringUtils.isNumeric(value)) {
				return Integer.parseInt(value);
			}
		}
		
		return getWidth();
	}

	public Repository getDeviceStore() {
		// Without an explicit repository, the SetupDataManager singleton is used.
		return deviceStore == null ? SetupDataManager.getInstance(): deviceStore;
	}

	/**
	 * The width and height combo boxes offer only these modes by default. reset() can still select
	 * Wrap when a widget stores -1, and commit() maps Wrap back to -1.
	 */
	public FitMode[] getDimensionTypes(){
        return new FitMode[]{FitMode.Value, FitMode.Fill };
    }

    @Override
    public EditMode getEditState(){
    	
        return null;
    }
	/**
	 * By default every flag is set, 0x1FFFF, so nothing is disabled. A subclass that returns a
	 * mask with bits cleared makes applyEnableState disable those fields and lets reset skip zero
	 * positions.
	 */
	public int getEnableState() {
		return ( FLAG_ID_X | FLAG_Y | FLAG_RIGHT | FLAG_BOTTOM |  FLAG_SIZE | FLAG_DIMENSIONS | FLAG_PADDING | FLAG_H_ALIGN | FLAG_V_ALIGN | FLAG_STYLE | FLAG_COLORS | FLAG_COLOR | FLAG_VISIBLE | FLAG_ENABLED | FLAG_ROTATION); 
	}

    public OnEvent[] getEventHandlers(){
		return eventHandlers.toArray(new OnEvent[eventHandlers.size()]);
	}

	public ScreenLayout getGC() {
		return gc;
	}

	@Override
	public LayoutParams getLayoutParams() {
		// The cast throws ClassCastException if the view's parameters are not
		// RelativeLayout.LayoutParams.
		return (LayoutParams) super.getLayoutParams();
	}

    @Override
    public abstract Object getModel();

    public Widget getWidget(){
        return this.widget;
    }

	/**
	 * The clone gets a copy of the widget with assignId(true) applied and is positioned from it
	 * through bindWidget; the clone is not yet added to any parent.
	 */
	protected ScreenControl cloneControl() {
		ScreenControl clone = createControl(getContext(), getGC(), getBuildCtx());
				
		Widget c2 = getWidget().clone();
		c2.assignId(true);
		
		clone.bindWidget(gc, buildCtx, c2);

		return clone;
	}

	public abstract Widget createWidget();

	/**
	 * Releases form components and destroys the bound widget. After this, getWidget() returns
	 * null, and setEnabled or setState would throw a NullPointerException.
	 */
	public void release() {
        if (widthModeField != null){
            widthModeField.clear();
            widthModeField = null;
        }

        if (heightModeField != null){
            heightModeField.clear();
            heightModeField = null;
        }

        if (paddingCheck != null){
            paddingCheck.release();
            paddingCheck = null;
        }

        if (hAlignField != null){
            hAlignField.clear();
            hAlignField = null;
        }

        if (vAlignField != null){
            vAlignField.clear();
            vAlignField = null;
        }

        if (styleField != null){
            styleField.clear();
            styleField = null;
        }

        if (shift3dField != null){
            shift3dField.release();
            shift3dField = null;
        }

        if (visibleField != null){
            visibleField.release();
            visibleField = null;
        }

		if (enabledField != null){
			enabledField.release();
			enabledField = null;
		}

        if (bgColorButton != null){
            bgColorButton.clear();
            bgColorButton = null;
        }

        if (colorButton != null){
            colorButton.clear();
            colorButton = null;
        }

        if (widget != null) {
			widget.destroy();
			widget = null;
		}

		widget = null;
		buildCtx = null;
		gc = null;

		setOnLongClickListener(null);
        setOnClickListener(null);
        setOnDragListener((View.OnDragListener) null);
        dragListener = null;
	}

	/**
	 * Chooses which control to drag: a clone in delete mode, a new control in add mode (this
	 * control itself is then dragged), or a cloned control in copy mode. The drag starts right
	 * away, or after the next global layout if the chosen control has not been measured yet.
	 */
	protected void onLongPress() {
		// the control that gets dragged; stays this one unless a copy is dragged
		ScreenControl clone = this;
		
		boolean liveDrag = false;
		
		if (getActivity() instanceof ScreenEditorActivity) {
			if (((ScreenEditorActivity) getActivity()).isCopyMode()) {
				 
				// In copy mode, the press is ignored until the widget reports it is ready.
				if (!widget.isReady()) {
					return;
				}
				
				liveDrag = true;
			}
		}
		
		if (dragListener != null) {
			// The drag filter can veto the drag before anything is created or added.
			if (!dragListener.onDragCheck()) {
				return;
			}
		}
		
		if (deleteMode) {
			
            // The clone wraps its content and sits at this control's left and top margins; adding
            // it to the parent puts it at the same spot while this control stays in place.
            clone = ControlRepository.getInstance().cloneControl(this);
            clone.getWidget().assignId(true);

            LayoutParams p = this.getLayoutParams();
            
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.leftMargin = p.leftMargin;
            params.topMargin = p.topMargin;

            clone.setLayoutParams(params);
            
			((ViewGroup) getParent()).addView(clone);

        } else if (addMode) {

            // The new control inherits add mode, this control's size and offsets, the drag filter
            // and any pending drag mode. This control then leaves add mode and drops its filter
            // and drag mode, so only the new control keeps creating further controls.
            ScreenControl added = this.createControl(this.getContext(), getGC(), this.getBuildCtx());
            
			added.enableAddMode();

            added.createWidget();
            
            added.initGc(gc, buildCtx);
			LayoutParams p2 = this.getLayoutParams();

            LayoutParams params = new LayoutParams(p2.width, p2.height);
            
            params.leftMargin = p2.leftMargin;
            params.topMargin = p2.topMargin;

            added.setLayoutParams(params);

            added.setOnDragListener(dragListener);
            
			if (dragMode) {
				added.enableDragMode();
				
				dragMode = false;
			}
			
            dragListener = null;

			addMode = false;
			clear();
            
			((ViewGroup) getParent()).addView(added);

        } else if (liveDrag) {

			clone = cloneControl();

			LayoutParams p2 = this.getLayoutParams();
			LayoutParams params = new LayoutParams(p2.width, p2.height);
            
            params.leftMargin = p2.leftMargin;
            params.topMargin = p2.topMargin;

            clone.setLayoutParams(params);
            
			((ViewGroup) getParent()).addView(clone);
        }

        final ScreenControl target = clone;

		// An unmeasured control, such as one just added, cannot produce a drag yet, so the drag
		// waits for the next layout pass. The listener removes itself so it fires only once.
		if (clone.getMeasuredWidth() == 0) {
			getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					
					getViewTreeObserver().removeOnGlobalLayoutListener(this);
					
					startDragging(target);
				}
			});
		} else {
			clone.getMeasuredWidth();
			startDragging(clone);
		}
       
    }

	public boolean isDraggable() {
		return true;
	}

	public boolean isDeleted() {
		return state.equals(ControlState.deleted);
	}

    public boolean isCreated() {
        return state.equals(ControlState.created);
    }

	public boolean isAddMode() {
		return addMode;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		if (dragMode) {
			// In drag mode the first ACTION_DOWN only records the start point and is consumed.
			if (touchStart == null && event.getAction() == MotionEvent.ACTION_DOWN) {
				touchStart = new Point((int) event.getX(), (int) event.getY());
				return true;
			}
			
			if (event.getAction() == MotionEvent.ACTION_UP) {
				touchStart = null;
				return true;
			}
			
			// A move releases tracking only when it goes more than 10 px to the right and mostly
			// sideways. For example, dx = 20 and dy = 10 gives 13 < 20, so tracking is released;
			// dx = 20 and dy = 16 gives 20.8, so the event is consumed.
			if (touchStart != null && event.getAction() == MotionEvent.ACTION_MOVE
					&& event.getX() - touchStart.x > 10
					&& Math.abs(event.getY() - touchStart.y) * 1.3 < event.getX() - touchStart.x) {
				// mostly horizontal move to the right: stop tracking and handle it as a normal touch
				touchStart = null;
			} else {
				return true;
			}
		}
		
		
		// In add mode, any touch event on an enabled control starts onLongPress. onDragEnd is
		// skipped in delete mode.
		if (addMode && isEnabled()) {
			onLongPress();
			
			if (!deleteMode) {
				onDragEnd();
			}
			
			return true;
		} else {
			return super.onTouchEvent(event);
		}
	}

	public boolean isDeleteMode() {
		return deleteMode;
	}

    public void clearActions(){
		actions.clear();
	}

    public void enableAddMode(){
        addMode = true;
    }

    public void enableDragMode(){
		dragMode = true;
	}

	public void enableTouchDispatch(){
		touchDispatch = true;
	}

	public void enableDeleteMode(){
		deleteMode = true;
	}

    public void setControlFreeze(boolean controlFreeze){
		this.controlFreeze = controlFreeze;
	}

	public void setDeviceStore(Repository deviceStore) {
		this.deviceStore = deviceStore;
	}

	@Override
	public void setEditState(EditMode editState) {

	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		getWidget().setEnabled(enabled);
	}

	/**
	 * Only a real change swaps the long-click listener. Because the listener is removed while
	 * fixed, the new one needs no fixPos check.
	 */
	public void setFixPos(boolean b) {
		
		if (fixPos != b) {
			fixPos = b;

			this.setOnLongClickListener(fixPos ? null
					: new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {

							ScreenControl.this.onLongPress();

							return true;
						}
					});
		}
	}

	public void setHeight(int height) {
		heightField.setText(Integer.toString(height));
	}

	/**
	 * Overloads rather than overrides View.setLayoutParams, so only calls with a
	 * RelativeLayout.LayoutParams argument sync left and top margins into the widget. In add mode
	 * the widget's position is left untouched.
	 */
	public void setLayoutParams(LayoutParams params) {
		super.setLayoutParams(params);
		
		if (widget != null && !addMode) {
			widget.setX(params.leftMargin);
			widget.setY(params.topMargin);
		}
	}

    public void setOnDragListener(DragFilter dragListener){
        this.dragListener = dragListener;
    }
	/**
	 * Deleted hides the widget. Returning to normal shows it again only if the control was deleted
	 * before, which is checked before the new state is stored.
	 */
	public void setState(ControlState controlState) {
		if (controlState.equals(ControlState.deleted)) {
			
			getWidget().setVisible(false);
				
		}
		
		if (controlState.equals(ControlState.normal)) {
			
			if (isDeleted()) {
				
				getWidget().setVisible(true);
				
			}
		}
		
		this.state = controlState;
	}

	/**
	 * Binds the widget without applying its layout, unlike bindWidget, and takes over its
	 * fixed-position flag.
	 */
	protected void setWidget(Widget modVar) {
		this.widget = modVar;
		
		widget.suppressMargins();
		
		fixPos = widget.isFixPosition();
	}

	public void setWidth(int width) {
		widthField.setText(Integer.toString(width));
	}

    enum ControlState{
        normal, deleted, created
    }

    /**
     * Checked by onLongPress before a drag starts; returning false cancels it.
     */
    public interface DragFilter{
        boolean onDragCheck();
    }
}
