/*
 * Setup control for a container widget that holds sub controls. It keeps its own list of child
 * controls in step with the CompositeWidget's children, so adding, deleting and reordering in the
 * form built by attach update both. Deleting an existing child is deferred: it is marked deleted
 * and hidden until commit removes it from both lists. A child created in this session is dropped
 * at once. A layout editor can be launched on a temporary page, and rebuildWidget re-creates the
 * child widgets from their XML under a rescaled layout.
 */
package ch.cec.ircontrol.setup.controls;

import static ch.cec.ircontrol.widget.ScreenLayout.applyScale;
import static ch.cec.ircontrol.widget.ScreenLayout.isLargeScreen;
import static ch.cec.ircontrol.widget.ScreenLayout.isPortrait;
import static ch.cec.ircontrol.widget.ScreenLayout.textSize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.MainActivity;
import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.browse.PageBuilder;
import ch.cec.ircontrol.editor.CheckBox;
import ch.cec.ircontrol.editor.ComboBox;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.editor.Validator;
import ch.cec.ircontrol.setup.CompositeWidgetManager;
import ch.cec.ircontrol.setup.ScreenEditorActivity;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.SetupDialog;
import ch.cec.ircontrol.setup.SetupPage2;
import ch.cec.ircontrol.setup.YesNoDialog2;
import ch.cec.ircontrol.setup.activity.ControlEditorActivity;
import ch.cec.ircontrol.setup.dialogs.CommandListItem;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.NamedColors;
import ch.cec.ircontrol.widget.CompositeWidget;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.Widget;
import ch.cec.ircontrol.widget.shift.ShiftButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Allows to define and configure a tree of sub controls.
 * <p>
 * Contains a CompositeWidget as model.
 */
public class CompositeControl extends ScreenControl {
	
	/**
	 * Sub controls in view order. Until commit, this list can still hold controls marked deleted
	 * that the sub control list no longer shows, so the two can differ in length.
	 */
	private ArrayList<ScreenControl> children = new ArrayList<ScreenControl>();
	/**
	 * Created when the layout editor is launched; release() frees it and sets it back to null.
	 */
	private CompositeWidgetManager widgetManager;
	
	/**
	 * Created by attach only when the full form is built; commit reads it only when it is
	 * non-null.
	 */
	private CheckBox fixPosCheckBox;
	
	private CommandListItem subControlsPanel;
	/**
	 * Row model for the sub controls panel; addControl, the delete button and removeChild keep it
	 * in step with children.
	 */
	private SelectableArrayAdapter<ScreenControl> listAdapter;

	/**
	 * Typed model reference returned by getWidget; createWidget or one of the bind methods must
	 * set it before any other method uses it.
	 */
	private CompositeWidget compositeWidget;
	
	public CompositeControl(Context context, ScreenLayout gc, Loader ctx) {
		super(context, gc, ctx);
	}

	@Override
	public ScreenControl createControl(Context context, ScreenLayout gc, Loader ctx) {
		return new CompositeControl(context, gc, ctx);
	}

	@Override
	public void initGc(ScreenLayout gc, Loader ctx) {
		compositeWidget.setPadding(0, 0, 0, 0);
		// Default bounds are converted to device units before the grey background and widget init
		// are applied.
		getWidget().setBounds(0, 0, scaleToDevice(DEFAULT_WIDTH), scaleToDevice(DEFAULT_HEIGHT));
		setBackgroundColor(Color.parseColor("#c0c0c0"));
		compositeWidget.init(gc, ctx, this);
		// The caption label is shown only while the loader is running.
		if (ctx.isRunning())
			addCaptionLabel();
	}

	@Override
	public void bindWidget(ScreenLayout gc, Loader ctx, Widget model) {
		super.bindWidget(gc, ctx, model);
		// The cast assumes a CompositeWidget model; the typed field is set before applyLayout and
		// init use the model.
		compositeWidget = (CompositeWidget) model;
		if (model.isFixPosition()) {
			setFixPos(true);
		}
		model.setEnvironment(ctx);
		// No caption label is added in delete mode or when the loader is not running.
		if (!isDeleteMode() && ctx.isRunning())
			addCaptionLabel();
		applyLayout(model);
		setBackgroundColor(Color.parseColor("#c0c0c0"));
		model.init(getGC(), getBuildCtx(), this);
		// Model padding, when present, replaces the view padding; when it is null, the current
		// padding is left as is.
		if (model.getPadding() != null) {
			Rect padding = model.getPadding();
			setPadding(padding.left, padding.top, padding.right, padding.bottom);
		}
	}

	/**
	 * Adds a black "Composite" caption at the top-left, inset by 10 device units and sized from
	 * DEFAULT_MARGIN.
	 */
	private void addCaptionLabel() {
		TextView label = new TextView(getContext());
		label.setText("Composite");
		label.setTextColor(Color.BLACK);
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize(DEFAULT_MARGIN));
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(toDeviceUnits(10), toDeviceUnits(10), 0, 0);
		label.setLayoutParams(lp);
		addView(label);
	}
	

	
	@Override
	public void loadWidget(Widget model) {
		super.loadWidget(model);
	}

	@Override
	public boolean isValid() {
		return super.isValid();
	}

	@Override
	public void reset() {
		super.reset();
		// Restores the checkbox from the model, which discards an uncommitted change to the
		// fix-position flag.
		fixPosCheckBox.setChecked(getWidget().isFixPosition());
	}

	/**
	 * Lighter binding used when a nested composite is added. It calls the base binding directly
	 * and so skips this class's layout, init, padding and caption steps. It only re-applies the
	 * model's own bounds and the grey background.
	 */
	public void bindCompositeWidget(ScreenLayout gc, Loader ctx, Widget model) {
		super.bindWidget(gc, ctx, model);
		compositeWidget = (CompositeWidget) model;
		model.setBounds(model.getX(), model.getY(), model.getWidth(), model.getHeight());
		setBackgroundColor(Color.parseColor("#c0c0c0"));
	}

	@Override
	public void attach(FormBuilder form) {
		super.attach(form);
		
		// With extra height on the form, only the base fields are built; the checkbox, the launch
		// button, the list adapter and the panel stay null.
		if (form.getExtraHeight() != 0)
			return;
		
		FormBuilder fb = form;

		fb.addSimpleLabel("Fix position");
		fixPosCheckBox = fb.addCheckBoxInline();
		
		fb.nextRow();
		
		fb.addSimpleLabel("Edit in Layouteditor");
		ShiftButton launchBtn = new ShiftButton(fb.getContainer().getContext());
		launchBtn.setLabel("Edit", isLargeScreen() ? 20 : 30);
		launchBtn.setBackgroundResource(R.drawable.setupbutton);
		launchBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize(isLargeScreen() ? 20 : 30));
		
		// The launch button is 110x60 scaled units on large screens and 140x80 otherwise.
		RelativeLayout.LayoutParams lp = fb.nextLayoutParams(0, 0);
		lp.width = applyScale(isLargeScreen() ? 110 : 140);
		lp.height = applyScale(isLargeScreen() ? 60 : 80);
		launchBtn.setLayoutParams(lp);
		fb.getContainer().addView(launchBtn);
		launchBtn.setOnClickListener(new ThrottledClickListener() {

			@Override
			public void onThrottledClick(View v) {
				launchPageEditor();
			}
			
		});
 
		fb.nextRow();
		
		/*
		 * Build sub controls panel
		 */
		listAdapter = new SelectableArrayAdapter<ScreenControl>(fb.getContainer().getContext(), R.layout.listitem) {
			@Override
			public View createItemView(int position, ViewGroup container) {
				RelativeLayout rl = new RelativeLayout(container.getContext());
				rl.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, applyScale(isLargeScreen() ? 46 : 58)));
				ScreenControl item = getItem(position);
				TextView name = new TextView(rl.getContext());
				name.setText(item.getControlTypeText());
				name.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize(isLargeScreen() ? 20 : 30));
				name.setTextColor(NamedColors.defaultColor);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.setMargins(applyScale(6), applyScale(3), applyScale(250), 0);
				name.setLayoutParams(lp);
				name.setLines(1);
				name.setEllipsize(TextUtils.TruncateAt.END);
				rl.addView(name);
				TextView suffix = new TextView(rl.getContext());
				suffix.setText(item.getWidget().getSuffix());
				suffix.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize(isLargeScreen() ? 20 : 30));
				suffix.setTextColor(NamedColors.defaultColor);
				lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.setMargins(applyScale(isLargeScreen() ? 250 : 330), applyScale(3), applyScale(6), 0);
				suffix.setLayoutParams(lp);
				suffix.setLines(1);
				suffix.setEllipsize(TextUtils.TruncateAt.END);
				rl.addView(suffix);
				return rl;
			}
		};

		// Edit and delete are enabled only while a row is selected.
		subControlsPanel = new CommandListItem("Sub Controls") {
			@Override
			public void onRowSelected(Object item) {
				super.onRowSelected(item);
				getEditButton().setEnabled(item != null);
				getDeleteButton().setEnabled(item != null);
			}

			@Override
			public void onSortFinished() {
				super.onSortFinished();

				// Find the first position where the list differs from the children
				// and the position where both match again
				int moveIdx = -1;
				// idxEnd is the first child index after the mismatch where both orders agree
				// again. rl is true when the first mismatch is an item moved down and false when
				// an item from below was moved up.
				int idxEnd = -1;
				boolean rl = true;
				// Deleted controls stay in children until commit but are not in the list, so
				// they are skipped and listIdx tracks the matching list position.
				int listIdx = -1;
				// lastIdx is the last child index visited before a match. For an upward move it
				// ends on the moved item: children A,B,C,D with list A,C,B,D gives moveIdx 1,
				// idxEnd 3, lastIdx 2, so C is reinserted at 1.
				int lastIdx = -1;
				for (int i = 0; i < children.size(); i++) {
					if (children.get(i).isDeleted())
						continue;
					listIdx++;
					View child = children.get(i);
					ScreenControl swipeItem = listAdapter.getItem(listIdx);
					if (moveIdx == -1 && !child.equals(swipeItem)) {
						moveIdx = i;
						View swipeBelow = listAdapter.getItem(listIdx+1);
						if (swipeBelow.equals(child)) {
							// an element from below was moved up to this position
							rl = false;
						}
						else {
							// the element at this position was moved down
							rl = true;
						}
					}
					if (moveIdx >= 0 && child.equals(swipeItem)) {
						idxEnd  = i;
						break;
					}
					lastIdx = i;
				}

				// no change in list
				if (moveIdx == -1)
					return;

				// No re-match means the mismatch runs to the end. For example, moving B down in
				// A,B,C,D to A,C,D,B gives idxEnd 4, and B is reinserted at index 3.
				if (idxEnd == -1)
					idxEnd = children.size();
				
				if (rl) {
					// select element moved down
					View swipeDown = children.get(moveIdx);
					children.remove(swipeDown);
					children.add(idxEnd-1, (ScreenControl) swipeDown);
					
					Widget w = ((ScreenControl) swipeDown).getWidget();
					// The widget child is placed at the same index, so the model order follows the
					// control order.
					CompositeControl.this.getWidget().addChildAt(w, idxEnd-1);

				}
				else {
					// select element below moved up 
					View swipeUp = children.get(lastIdx);
					children.remove(swipeUp);
					children.add(moveIdx, (ScreenControl) swipeUp);
					
					Widget w = ((ScreenControl) swipeUp).getWidget();
					CompositeControl.this.getWidget().addChildAt(w, moveIdx);

				}
				
				// Re-add the child views in the new order
				for (View child : children) {
					// Removing every child view and adding them back makes the view order, and so
					// the drawing order, follow children. Hidden deleted controls are re-added
					// too.
					CompositeControl.this.removeView(child);
				}
				for (ScreenControl control : children) {
					CompositeControl.this.addView(control);
				}
			}
		};
		// The panel is 500 scaled units wide in portrait and 350 in landscape. Small screens use a
		// narrower table of 350 or 250.
		int panelWidth = applyScale(isPortrait() ? 500 : 350);
		int tableWidth = isLargeScreen() ? panelWidth : applyScale(isPortrait() ? 350 : 250);
		fb.nextRow();
		subControlsPanel.buildTable(fb.getContainer(), applyScale(13), fb.getCurrentY() + applyScale(10), fb.sumColumnWidths(2), tableWidth, true);
		subControlsPanel.addSeparator();
		RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) subControlsPanel.getRootLayout().getLayoutParams();
		lp2.bottomMargin = applyScale(90);
		
		subControlsPanel.setAdapter(listAdapter);
		
		// Seeds the list from the current children; later adds and deletes update both lists.
		listAdapter.addAll(children);
		
		subControlsPanel.getAddButton().setOnClickListener(new ThrottledClickListener() {

			@Override
			public void onThrottledClick(View v) {
				Activity activity = IRControlApplication.getCurrentActivity();
				// The dialog lists every ControlType sorted by its string form. Ok creates the
				// chosen control with a new widget and adds it to this composite.
				SetupDialog dialog = new SetupDialog(activity, applyScale(isLargeScreen() ? 500 : 680), applyScale(350)) {

					private ComboBox comboBox;
					
					@Override
					public void fillContent(RelativeLayout form, Object model) {
						FormBuilder fb = new FormBuilder(form, 2);
						fb.setDarkTheme();
						if (isLargeScreen()) {
							fb.setTextSize(textSize(20));
							fb.setColumnWidths(new int[] {applyScale(130), applyScale(300)});
						}
						else {
							fb.setTextSize(textSize(30));
							fb.setColumnWidths(new int[] {applyScale(200), applyScale(420)});
						}
						fb.setCurrentY(applyScale(50));

						fb.addSimpleLabel("Control Type");
						
						comboBox = fb.addComboBoxInline();
						
						ControlType[] controlTypes = ControlType.values();
						Arrays.sort(controlTypes, new Comparator<ControlType>() {

							@Override
							public int compare(ControlType o1, ControlType o2) {
								return o1.toString().compareTo(o2.toString());
							}
							
						});
						comboBox.setInput(controlTypes);
						
						// a valid selection is required otherwise Ok is disabled
						fb.setValidator(new Validator() {

							@Override
							public boolean isValid() {
								return comboBox.getSelectedItem() != null;
							}
							
						});
						fb.setStateListener(new FormBuilder.StateChangeListener() {
							@Override
							public void onStateChanged(Validator validator, boolean state) {
								getOk().setEnabled(state);
							}
						});
					}
					
					@Override
					public void onOkClicked() {
						super.onOkClicked();
						ControlType selectedControlType = (ControlType) comboBox.getSelectedItem();
						// The new control shares this composite's layout and loader; addControl
						// then binds the widget it created.
						ScreenControl newControl = selectedControlType.createControl(getContext(), CompositeControl.this.getGC(), CompositeControl.this.getBuildCtx());
						Widget newWidget = newControl.createWidget();
						CompositeControl.this.addControl(newControl, newWidget);
					} 
					
				};
				dialog.show();
				dialog.setTitle("Add Control");

			}
			
		});
		subControlsPanel.getEditButton().setOnClickListener(new ThrottledClickListener() {

			@Override
			public void onThrottledClick(View v) {
				final ScreenControl selected = (ScreenControl) subControlsPanel.getSelectedItem();
				// The selected control opens in the editor with delete disabled. On Ok the list is
				// refreshed so a changed suffix is shown.
				ControlEditorActivity cea = new ControlEditorActivity() {

					@Override
					public void onOk() {
						super.onOk();
						listAdapter.notifyDataSetChanged();						
					}
				};
				cea.setEditedControl(selected);
				cea.disableDelete();
				cea.openDataPage();
			}
		});
		subControlsPanel.getDeleteButton().setOnClickListener(new ThrottledClickListener() {

			@Override
			public void onThrottledClick(View v) {
				final ScreenControl selected = (ScreenControl) subControlsPanel.getSelectedItem();
				YesNoDialog2 dialog = new YesNoDialog2(CompositeControl.this.getActivity()) {

					@Override
					public void onYesClicked() {
						// The row leaves the list in both cases below, which is why onSortFinished
						// skips deleted children when matching list positions.
						listAdapter.remove(selected);
						if (selected.isCreated()) {
							// newly created: remove immediately
							children.remove(selected);
							CompositeControl.this.getWidget().removeChild(selected.getWidget());
						}
						else {
							// existing: mark as deleted, removed on commit
							selected.setState(ControlState.deleted);
							selected.setVisibility(View.INVISIBLE);
						}
						super.onYesClicked();
					}
					
				};
				dialog.show();
				dialog.setTitle("Delete Control");
				// The message names the control by type and suffix, as in the list rows.
				dialog.addMessage("Delete " + selected.getControlTypeText() + " " + selected.getWidget().getSuffix() + "?");
			}
		});
		subControlsPanel.layoutButtons();
	}

	public void addControl(ScreenControl newControl, Widget newWidget) {
		// Marked created, so a delete before the next commit drops it at once, and commit later
		// turns it normal.
		newControl.setState(ControlState.created);
		children.add(newControl);
		// Nested composites use the lighter bindCompositeWidget; other controls get their full
		// bindWidget.
		if (newControl instanceof CompositeControl) {
			((CompositeControl) newControl).bindCompositeWidget(getGC(), getBuildCtx(), newWidget);
		}
		else {
			newControl.bindWidget(getGC(), getBuildCtx(), newWidget);
		}
		// The widget is built inside this composite and then registered as a child only if it is
		// not already one. The list is updated only when the form exists.
		getWidget().buildChild(getGC(), getBuildCtx(), newWidget);
		getWidget().addChildIfAbsent(newWidget);
		if (listAdapter != null)
			listAdapter.add(newControl);
	}

	@Override
	public void commit() {
		super.commit();
		// A fix-position change applies only when the form with the checkbox was built.
		if (fixPosCheckBox != null) {
			getWidget().setFixPosition(fixPosCheckBox.isChecked());
			setFixPos(fixPosCheckBox.isChecked());
		}
		
		// Iterates over a copy so that deleted controls can be removed from children inside the
		// loop.
		for (ScreenControl control : children.toArray(new ScreenControl[0])) {
			if (control.isDeleted()) {
				children.remove(control);
				getWidget().removeChild(control.getWidget());
			}
			// Created controls become normal, so deleting one after this commit is deferred until
			// the next commit.
			if (control.isCreated())
				control.setState(ControlState.normal);
		}
		// After the purge, the widget lays out its remaining children and the layout is
		// re-applied. Unlike bindWidget, a missing padding here resets to zero.
		getWidget().buildLayout();

		applyLayout(compositeWidget);
		if (compositeWidget.getPadding() != null) {
			Rect padding = compositeWidget.getPadding();
			setPadding(padding.left, padding.top, padding.right, padding.bottom);
		}
		else {
			setPadding(0, 0, 0, 0);
		}
		
	}

	@Override
	public String getControlTypeText() {
		return "Composite";
	}

	/**
	 * Returns a new array, which before commit can include children marked deleted.
	 */
	public ScreenControl[] getControls() {
		return children.toArray(new ScreenControl[children.size()]);
	}

	@Override
	public Object getModel() {
		return getWidget();
	}
	
	@Override
	public CompositeWidget getWidget() {
		return compositeWidget;
	}
	
	@Override
	protected ScreenControl cloneControl() {
		ScreenControl copy = ControlRepository.getInstance().cloneControl(this);
		return copy;
	}
	
	@Override
	public Widget createWidget() {
		compositeWidget = new CompositeWidget();
		setWidget(compositeWidget);
		initCompositeWidget();
		return compositeWidget;
	}

	private void initCompositeWidget() {
		compositeWidget.setBounds(0, 0, applyScale(100), applyScale(100));
		compositeWidget.setBgColor("#c0c0c0");
	}
	
	@Override
	public Widget copyWidget() {
		// Copies the model through the repository and initialises the copy against a throwaway
		// view. The base commit then runs with the copy swapped in, so it acts on the copy instead
		// of the live model. The finally block restores the live model even if commit throws.
		CompositeWidget currentModel = compositeWidget;
		Widget widgetCopy;
		widgetCopy = ControlRepository.getInstance().copyWidget(compositeWidget);
		RelativeLayout dummyView = new RelativeLayout(getContext());
		widgetCopy.init(getGC(), new Loader(), dummyView);
		try {
			setWidget(widgetCopy);
			super.commit();
		}
		finally {
			setWidget(currentModel);
		}
		return widgetCopy;
	}
	
	@Override
	public void release() {
		// Children are released recursively before the list, editor manager, panel and model are
		// dropped; afterwards getWidget returns null.
		super.release();
		for (ScreenControl child : children) {
			child.release();
		}
		children.clear();
		if (listAdapter != null) {
			listAdapter.clear();
		}
		if (widgetManager != null) {
			widgetManager.release();
			widgetManager = null;
		}
		if (subControlsPanel != null) {
			subControlsPanel.release();
			subControlsPanel = null;
		}
		compositeWidget = null;
	}

	private void launchPageEditor() {
		// Registers a temporary page backed by a CompositeWidgetManager for this control, then
		// starts the screen editor on it in "Composite" mode with request code 0 and no transition
		// animation. widgetManager is kept so that release can free it.
		Bundle bundle = new Bundle();
		Intent intent = new Intent(MainActivity.getAppContext(), ScreenEditorActivity.class);
		widgetManager = new CompositeWidgetManager(this);
		SetupPage2 page = new SetupPage2(widgetManager);
		String tempPageName = SetupDataManager.getInstance().addTempPage(page);
		bundle.putString("Mode", "Composite");
		bundle.putString("PageName", tempPageName);
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		getActivity().startActivityForResult(intent, 0);
	}

	private String getTargetXML() {
		// Builds an Items block from each child widget's toXml with a tab indent, with CRLF after
		// the tags. With no children it yields only the open and close tags.
		String metrics = "<Items>\r\n";
		Widget[] widgets = compositeWidget.getItems().getWidgets();
		int len = widgets.length;
		for (int i = 0; i < len; i ++) {
			Widget widget = widgets[i];
			metrics += widget.toXml("\t");
		}
		metrics += "</Items>\r\n";
		return metrics;
	}


	public void rebuildWidget(float originWidth, CompositeWidget compositeWidget) {
		// The XML comes from this control's own model, while the rebuilt widgets go into the
		// composite passed in.
		String xml = getTargetXML();
		PageBuilder pageBuilder = new PageBuilder(xml);
		ScreenLayout gc = pageBuilder.getScreenMetrics();
		Loader loader = new Loader();
		loader.setProgress(1);
		pageBuilder.setRenderer(loader);
		// Width and height are divided by originWidth and the scale is multiplied by it, with each
		// result truncated by the int cast. For example, width 1000 and scale 1.5 with originWidth
		// 2 give width 500 and scale 3.
		gc.configure((int) (gc.getWidth() / originWidth), (int) (gc.getHeight() / originWidth), (int) (gc.getScaleValue()*originWidth));
		pageBuilder.buildFromString(gc, compositeWidget.getView(), xml);
		// Old items are cleared so that only the freshly built widgets remain.
		if (compositeWidget.getItems() != null)
			compositeWidget.getItems().clearWidgets();
		for (Widget item : pageBuilder.getWidgets()) {
			compositeWidget.getItems().addWidget(item);
		}
		// Views are cleared, and the new tree gets the scaled layout before buildLayout runs.
		compositeWidget.getView().removeAllViews();
		attachTree(compositeWidget, gc);
		compositeWidget.buildLayout();
	}

	/**
	 * Applies the screen layout to the widget and all nested widgets.
	 */
	private void attachTree(Widget widget, ScreenLayout gc) {
		widget.setScaler(gc);
		// Recursion goes depth-first into nested composites that have items; other widgets only
		// receive the scaler.
		if (widget instanceof CompositeWidget) {
			CompositeWidget composite = (CompositeWidget) widget;
			if (composite.getItems() != null) {
				for (Widget w : composite.getItems().getWidgets()) {
					attachTree(w, gc);
				}
			}
		}
	}


	/**
	 * Appends only: there is no binding, no widget registration and no list update, so the caller
	 * must do those steps.
	 */
	public void addChild(ScreenControl control) {
		children.add(control);
	}
	
	/**
	 * Removes a sub control together with its widget and destroys it.
	 */
	public void removeChild(ScreenControl control) {
		// Unlike the delete button, this removes the control at once whatever its state, detaches
		// its widget if both exist, and releases it.
		children.remove(control);
		control.setState(ControlState.deleted);
		control.setVisibility(View.INVISIBLE);
		if (listAdapter != null)
			listAdapter.remove((ScreenControl) control);
		if (getWidget() != null && control.getWidget() != null)
			getWidget().removeChild(control.getWidget());
		control.release();
	}

	
}
