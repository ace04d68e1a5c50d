/*
 * Runs a setup page for managing reusable control templates, with a list of control types on the
 * left and the saved templates for the chosen type on the right. Tapping a type calls
 * loadTemplatesFor, which releases the old template previews and rebuilds them from the
 * repository's widgets of the same widget class, each built through addControl. The Add, Edit,
 * Delete and Default buttons change the ControlRepository singleton and then refresh or reorder
 * templateAdapter to match. The type previews share one screenMetrics and editorState, created in
 * buildContent. Each template preview gets its own ScreenLayout, sized so the widget fits its list
 * cell. releasePage tears all of this down.
 */
package ch.cec.ircontrol.setup.activity;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.browse.PageBuilder;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.setup.SetupPage;
import ch.cec.ircontrol.setup.ListPanel;
import ch.cec.ircontrol.setup.PageMenuControl;
import ch.cec.ircontrol.setup.YesNoDialog2;
import ch.cec.ircontrol.setup.controls.CompositeControl;
import ch.cec.ircontrol.setup.controls.ControlRepository;
import ch.cec.ircontrol.setup.controls.DimmerSetupControl;
import ch.cec.ircontrol.setup.controls.ImageButtonEditor;
import ch.cec.ircontrol.setup.controls.ImageViewEditor;
import ch.cec.ircontrol.setup.controls.NavigatorPadControl;
import ch.cec.ircontrol.setup.controls.PowerSwitchEditor;
import ch.cec.ircontrol.setup.controls.ProgressBarControl;
import ch.cec.ircontrol.setup.controls.ScreenControl;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.setup.controls.TabControlEditor;
import ch.cec.ircontrol.setup.controls.TextButtonEditor;
import ch.cec.ircontrol.setup.controls.TextLabelControl;
import ch.cec.ircontrol.setup.controls.VideoControl;
import ch.cec.ircontrol.setup.controls.ViewLinkControl;
import ch.cec.ircontrol.setup.controls.WebViewControl;
import ch.cec.ircontrol.setup.controls.WheelSetupControl;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.Widget;

public class ControlSetupPage extends SetupPageBase {
	/**
	 * Left-hand panel with one preview per control type; tapping a row loads the templates for
	 * that type.
	 */
	private ListPanel controlTypeList;
	/**
	 * Right-hand panel listing templates; its selection enables the edit, delete and default
	 * buttons.
	 */
	private ListPanel templateList;
	private Button defaultButton;
	private SelectableArrayAdapter<ScreenControl> controlTypes;
	private SelectableArrayAdapter<ScreenControl> templateAdapter;
	/**
	 * Shared metrics for the control-type previews, created as a zero-sized ScreenLayout in
	 * buildContent.
	 */
	private ScreenLayout screenMetrics;
	private Loader editorState;
	private PageBuilder templateEditor;
	/**
	 * Type last tapped in the control-type list; the add button reloads templates for it after a
	 * new template is saved.
	 */
	private ScreenControl selectedTemplate;

	/**
	 * Opens the control editor on an existing template. The editor is told not to allow templates
	 * and not to offer delete, since deletion goes through the list's delete button. On OK it
	 * saves the repository, rebuilds the preview at its new size, and invalidates the adapter so
	 * the cells are redrawn.
	 */
	private void editTemplate(final ScreenControl control)
	{
		ControlEditorActivity dlg = new ControlEditorActivity() {
				@Override
				public void onOk() {
					super.onOk();
					ControlRepository
							.getInstance()
							.save();
					layoutTemplate(control);
					templateAdapter.notifyDataSetInvalidated();
				}
		};

		dlg.setEditedControl(control);
		dlg.setTemplateAllowed(false);
		dlg.disableDelete();
		dlg.openDataPage();
	}

	/**
	 * Fills the template list for the type of the given control, matching by the exact runtime
	 * class of its widget. Existing previews are destroyed and released before clear() so their
	 * widgets and views are not leaked when the list is refilled.
	 */
	private void loadTemplatesFor(ScreenControl template)
	{
		selectedTemplate = template;

		for (int idx = 0; idx < templateAdapter.getCount(); idx++)
		{
			ScreenControl someTemplate = templateAdapter.getItem(idx);

			someTemplate.getWidget().destroy();
			someTemplate.release();
		}
		templateAdapter.clear();

		Widget widget = template.getWidget();
		Class<? extends Widget> type;

		type = widget.getClass();

		Widget[] templates;

		templates = ControlRepository
				.getInstance()
				.listByClass(type);

		for (Widget tmpl : templates)
		{
			addControl(tmpl);
		}
	}

	/**
	 * Rebuilds an existing template preview after editing. It uses the same sizing rule as
	 * addControl but rebinds the control already in the list instead of creating a new one.
	 */
	private void layoutTemplate(ScreenControl template)
	{
		Widget widget = template.getWidget();

		// The preview always sits at the cell origin; this runs after the repository save in
		// editTemplate.
		widget.setX(0);
		widget.setY(0);

		// iconSpace is the preview cell width and top its height, both in scaled pixels: 150 by 90
		// on large screens, 200 by 130 otherwise.
		int iconSpace = 150;

		if (!ScreenLayout.isLargeScreen())
		{
			iconSpace = 200;
		}

		iconSpace = ScreenLayout.applyScale(iconSpace);

		int top = 90;

		if (!ScreenLayout.isLargeScreen())
		{
			top = 130;
		}

		top = ScreenLayout.applyScale(top);

		int w = widget.getWidth();
		int h = widget.getHeight();
		int screenW;
		int screenH;

		// Pick a virtual screen size so that the widget fits into the preview cell
		if (w == 0 || h * iconSpace / w > top)
		{
			screenW = h * ScreenLayout.getScreenWidth() / top;
			screenH = h * ScreenLayout.getScreenHeight() / top;
		}
		else
		{
			screenW = w * ScreenLayout.getScreenWidth() / iconSpace;
			screenH = w * ScreenLayout.getScreenHeight() / iconSpace;
		}

		int screenDensity;

		// Density grows with the virtual width, relative to 1280; for example, screenW 2560 gives
		// 200.
		screenDensity = screenW * 100 / 1280;

		ScreenLayout screenMetrics = new ScreenLayout(screenW, screenH, screenDensity);

		// Old child views are dropped before rebinding so a composite does not get its children
		// added twice.
		template.removeAllViews();
		template.bindWidget(screenMetrics, editorState, widget);
		if (template.getRotation() != 0)
			template.setRotation(0);
		if (template instanceof CompositeControl)
			addChildControls(screenMetrics, editorState, (CompositeControl)template);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)template.getLayoutParams();
		// Height is treated as a percentage and width as a size, matching addChildControls. A
		// widget with no size falls back to the full cell.
		if (widget.getHeight() > 0)
		{
			params.height = screenMetrics.scalePercent(widget.getHeight());
		}
		else
		{
			params.height = top;
		}
		if (widget.getWidth() > 0)
		{
			params.width = screenMetrics.scaleSize(widget.getWidth());
		}
		else
		{
			params.width = iconSpace;
		}
	}

	@Override
	public String getHelpUrl(String culture) {
		if ("de".equals(culture))
		{
			return "http://docs.example/handbuch/layout-editor/designelemente-vorlagen/";
		}
		else
		{
			return "http://docs.example/manual/layout-editor/layout-templates/";
		}
	}

	@Override
	public void buildContent(RelativeLayout layout) {
		setTitle("Setup Controls");

		addCancelButton();

		controlTypes = new SelectableArrayAdapter<ScreenControl>(layout.getContext(), R.layout.listitem) {
			@Override
			public View createItemView(final int position, ViewGroup cell) {
				final ScreenControl ctrl = getItem(position);
				// The row holder consumes every touch, so the preview inside never acts on it; a
				// finger lift selects the row and loads its templates.
				RelativeLayout holder = new RelativeLayout(cell.getContext())
				{

					@Override
					public boolean onTouchEvent(MotionEvent event) {

					if (event.getAction() == android.view.MotionEvent.ACTION_UP)
					{
						playSoundEffect(android.view.SoundEffectConstants.CLICK);
						controlTypeList.selectPosition(position, false);
						setSelectedView(this);
						loadTemplatesFor(ctrl);
					}
					return true;
				}};
				AbsListView.LayoutParams cellParams = new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT,
						ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 100 : 140));

				holder.setLayoutParams(cellParams);
				// A view can have only one parent. On first display the type preview is set up and
				// its widget created with the shared metrics. When the list recycles cells, the
				// existing preview is moved out of its old parent instead. If that parent is not a
				// ViewGroup it cannot be removed, so an empty holder is returned.
				if (ctrl.getParent() == null)
				{
					((RelativeLayout.LayoutParams)ctrl.getLayoutParams()).leftMargin = ScreenLayout.applyScale(10);
					((RelativeLayout.LayoutParams)ctrl.getLayoutParams()).topMargin = ScreenLayout.applyScale(10);
					ctrl.enableAddMode();
					ctrl.enableTouchDispatch();
					ctrl.createWidget();
					ctrl.initGc(screenMetrics, editorState);
				}
				else
				{
					ViewParent oldParent;

					oldParent = ctrl.getParent();
					if (oldParent instanceof ViewGroup)
						((ViewGroup)oldParent).removeView(ctrl);
					else
					{
						return holder;
					}
				}
				holder.addView(ctrl);

			    return holder;
			}
		};
		controlTypeList = new ListPanel("Control Type"){

			@Override
			public void onItemSelected(Object item) {
				super.onItemSelected(item);
			}

		};
		controlTypeList.createDefault(layout,
				ScreenLayout.applyScale(20),
				ScreenLayout.applyScale(10),
				ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 200 : 280),
				ViewGroup.LayoutParams.MATCH_PARENT);
		controlTypeList.resetListTopMargin();
		controlTypeList.hideButtons();

		// Zero-sized metrics are shared by all type previews; the template previews get their own
		// metrics in addControl.
		screenMetrics = new ScreenLayout(0, 0, 0);
		editorState = new Loader();
		templateEditor = new PageBuilder(screenMetrics, editorState);
		controlTypes.add(new TextButtonEditor(layout.getContext(), screenMetrics, editorState));
		controlTypes.add(new ImageButtonEditor(layout.getContext(), screenMetrics, editorState));
		controlTypes.add(new ImageViewEditor(layout.getContext(), screenMetrics, editorState));
		controlTypes.add(new TextLabelControl(layout.getContext(), screenMetrics, editorState));
		controlTypes.add(new PowerSwitchEditor(layout.getContext(), screenMetrics, editorState));
		controlTypes.add(new WheelSetupControl(layout.getContext(), screenMetrics, editorState));
		controlTypes.add(new CompositeControl(layout.getContext(), screenMetrics, editorState));
		controlTypes.add(new ProgressBarControl(layout.getContext(), screenMetrics, editorState));
		controlTypes.add(new DimmerSetupControl(layout.getContext(), screenMetrics, editorState));
		controlTypes.add(new ViewLinkControl(layout.getContext(), screenMetrics, editorState));
		controlTypes.add(new TabControlEditor(layout.getContext(), screenMetrics, editorState));
		controlTypes.add(new NavigatorPadControl(layout.getContext(), screenMetrics, editorState));
		controlTypes.add(new PageMenuControl(layout.getContext(), screenMetrics, editorState));
		controlTypes.add(new VideoControl(layout.getContext(), screenMetrics, editorState));
		controlTypes.add(new WebViewControl(layout.getContext(), screenMetrics, editorState));
		controlTypeList.setDataAdapter(this.controlTypes);

		// Template rows hold the preview, plus labels for the suffix, the resolution and the
		// default marker, laid out to its right.
		templateAdapter = controlTypes = new SelectableArrayAdapter<ScreenControl>(layout.getContext(), R.layout.listitem) {
			@Override
			public View createItemView(final int position, ViewGroup cell) {
				final ScreenControl ctrl = getItem(position);
				RelativeLayout holder = new RelativeLayout(cell.getContext())
				{

					@Override
					public boolean onTouchEvent(MotionEvent event) {

					if (event.getAction() == android.view.MotionEvent.ACTION_UP)
					{
						playSoundEffect(android.view.SoundEffectConstants.CLICK);
						templateList.selectPosition(position, false);
						setSelectedView(this);
						// Passing the holder rather than null makes the panel's override enable
						// the edit, delete and default buttons.
						templateList.onItemSelected(this);
					}
					return true;
				}};
				AbsListView.LayoutParams cellParams = new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT,
						ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 100 : 140));

				holder.setLayoutParams(cellParams);
				((RelativeLayout.LayoutParams)ctrl.getLayoutParams()).leftMargin = ScreenLayout.applyScale(10);
				((RelativeLayout.LayoutParams)ctrl.getLayoutParams()).topMargin = ScreenLayout.applyScale(5);
				// Unlike the type list, the preview is always detached from any old parent here,
				// so a recycled cell can take it over.
				ctrl.enableTouchDispatch();
				ViewParent oldParent;

				oldParent = ctrl.getParent();
				if (oldParent instanceof ViewGroup)
					((ViewGroup)oldParent).removeView(ctrl);
				holder.addView(ctrl);

				Widget widget = ctrl.getWidget();
				int fontSize = ScreenLayout.isLargeScreen() ? 18 : 26;
				int textLeft;

				// Text starts at 170 or 230 scaled pixels, just past the 10-pixel preview margin
				// plus the 150 or 200 cell width, so labels do not overlap the preview.
				textLeft = ScreenLayout.isLargeScreen() ? 170 : 230;

				TextView suffixLabel = new TextView(holder.getContext());

				suffixLabel.setText(widget.getSuffix());
				suffixLabel.setLines(1);
				suffixLabel.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(fontSize));
				// Ellipsizing at the start keeps the end of a long suffix visible.
				suffixLabel.setEllipsize(android.text.TextUtils.TruncateAt.START);
				suffixLabel.setTextColor(getSelectedTextColor());

				RelativeLayout.LayoutParams params;

				params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(ScreenLayout.applyScale(textLeft), ScreenLayout.applyScale(10), 0, 0);
				suffixLabel.setLayoutParams(params);

				holder.addView(suffixLabel);

				// Resolution is shown only when both dimensions are positive.
				if (widget.getWidth() > 0 && widget.getHeight() > 0)
				{
					TextView resolution = new TextView(holder.getContext());

					resolution.setText(Integer.toString(widget.getWidth()) + " x " + Integer.toString(widget.getHeight()));
					resolution.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(fontSize));
					resolution.setTextColor(getSelectedTextColor());
					params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.setMargins(ScreenLayout.applyScale(textLeft), ScreenLayout.applyScale(40), 0, 0);
					resolution.setLayoutParams(params);

					holder.addView(resolution);
				}
				// The first template of a type is the default one
				if (position == 0)
				{
					TextView defaultLabel = new TextView(holder.getContext());

					defaultLabel.setText("Default");
					defaultLabel.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(fontSize));
					defaultLabel.setTextColor(getSelectedTextColor());

					params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.setMargins(ScreenLayout.applyScale(textLeft), ScreenLayout.applyScale(70), 0, 0);
					defaultLabel.setLayoutParams(params);

					holder.addView(defaultLabel);
				}

				return holder;
			}
		};
		templateList = new ListPanel("Templates"){

			@Override
			public void onItemSelected(Object item) {
				super.onItemSelected(item);

				// defaultButton is assigned later in buildContent, but this callback runs only
				// after the user selects an item, when the field is already set.
				getEditButton().setEnabled(item != null);
				getDeleteButton().setEnabled(item != null);
				defaultButton.setEnabled(item != null);
			}

		};
		templateList.createDefault(layout,
				ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 230 : 310),
				ScreenLayout.applyScale(10),
				ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 410 : 600),
				ViewGroup.LayoutParams.MATCH_PARENT);
		templateList.resetListTopMargin();
		templateList.resetButtons();
		templateList.setDataAdapter(templateAdapter);
		templateList
			.getEditButton()
			.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
					ScreenControl template = (ScreenControl)templateList.getSelectedItem();

					editTemplate(template);
				}
			});

		templateList
		.getDeleteButton()
		.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				final ScreenControl template = (ScreenControl)templateList.getSelectedItem();
				YesNoDialog2 dialog = new YesNoDialog2(getActivity()) {

					@Override
					public void onYesClicked() {
						super.onYesClicked();
						templateAdapter.remove(template);
						ControlRepository
							.getInstance()
							.removeWidget(template.getWidget());
					}
				};

				dialog.show();
				dialog.setTitle("Delete Template");
				dialog.addMessage("Delete " + template.getWidget().getTypeName() + " Template?");
			}
		});

		templateList
			.getAddButton()
			.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
					ScreenControl typeSelected = (ScreenControl)controlTypeList.getSelectedItem();

					if (typeSelected != null)
					{
						try
						{
							final ScreenControl control = SetupPage.createWidgetView(typeSelected.getWidget(), screenMetrics, editorState, layout.getContext());

							control.createWidget();
							ControlEditorActivity dlg = new ControlEditorActivity() {
									@Override
									public void onOk() {
										super.onOk();
										ControlRepository
												.getInstance()
												.addControl(control);
										// Reloading from the repository rebuilds every preview,
										// which picks up the new template in repository order.
										loadTemplatesFor(selectedTemplate);
									}
							};

							dlg.setEditedControl(control);
							dlg.disableDelete();
							dlg.openDataPage();
						}
						catch(Exception e)
						{
							Log.logThrowable("Error while creating new control", LogCategory.WIDGET, e);
						}
					}
				}
			});

		defaultButton = addButton("Default", R.drawable.checkbox_checked);
		defaultButton.setEnabled(false);
		defaultButton
			.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
					ScreenControl selected = (ScreenControl)templateList.getSelectedItem();

					ControlRepository
							.getInstance()
							.moveToFront(selected
							.getWidget());
					templateAdapter.remove(selected);
					templateAdapter.insert(selected, 0);
				}
			});
	}

	/**
	 * Recursively builds views for a composite's child widgets with the parent's metrics. Each
	 * child is placed by its X as a scaled size and its Y as a percentage. It is added both as an
	 * Android view and as a logical child of the composite. Nested composites repeat the process.
	 */
	public void addChildControls(ScreenLayout screenMetrics, Loader editorState, CompositeControl control) {
		for (Widget childWidget : control.getWidget().getChildren())
		{
			ScreenControl cc = SetupPage.createWidgetView(childWidget, screenMetrics, editorState, control.getContext());

			cc.enableDeleteMode();
			cc.bindWidget(screenMetrics, editorState, childWidget);
			((RelativeLayout.LayoutParams)cc.getLayoutParams()).leftMargin = screenMetrics.scaleSize(cc.getWidget().getX());
			((RelativeLayout.LayoutParams)cc.getLayoutParams()).topMargin = screenMetrics.scalePercent(cc.getWidget().getY());
			control.addView(cc);
			control.addChild(cc);
			if (cc instanceof CompositeControl)
				addChildControls(screenMetrics, editorState, (CompositeControl)cc);
		}
	}

	/**
	 * Builds one template preview and appends it to templateAdapter. The virtual screen size and
	 * density follow the same fitting rule as layoutTemplate, then the widget is bound in delete
	 * mode with rotation cleared.
	 */
	public void addControl(Widget widget) {
		widget.setX(0);
		widget.setY(0);

		int iconSpace = 150;

		if (!ScreenLayout.isLargeScreen())
		{
			iconSpace = 200;
		}

		iconSpace = ScreenLayout.applyScale(iconSpace);

		int top = 90;

		if (!ScreenLayout.isLargeScreen())
		{
			top = 130;
		}

		top = ScreenLayout.applyScale(top);

		int w = widget.getWidth();
		int h = widget.getHeight();
		int screenW;
		int screenH;

		// Pick a virtual screen size so that the widget fits into the preview cell
		if (w == 0 || h * iconSpace / w > top)
		{
			screenW = h * ScreenLayout.getScreenWidth() / top;
			screenH = h * ScreenLayout.getScreenHeight() / top;
		}
		else
		{
			screenW = w * ScreenLayout.getScreenWidth() / iconSpace;
			screenH = w * ScreenLayout.getScreenHeight() / iconSpace;
		}

		int screenDensity;

		screenDensity = screenW * 100 / 1280;

		ScreenLayout screenMetrics = new ScreenLayout(screenW, screenH, screenDensity);
		final ScreenControl control = SetupPage.createWidgetView(widget, screenMetrics, editorState, getActivity());

		control.enableDeleteMode();
		control.bindWidget(screenMetrics, editorState, widget);
		if (control.getRotation() != 0)
			control.setRotation(0);
		if (control instanceof CompositeControl)
		{
			addChildControls(screenMetrics, editorState, (CompositeControl)control);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)control.getLayoutParams();
			// A composite gets an explicit size only when it has a height; otherwise its layout
			// parameters are left as bound.
			if (widget.getHeight() > 0)
			{
				params.height = screenMetrics.scalePercent(widget.getHeight());
				params.width = screenMetrics.scaleSize(widget.getWidth());
			}
		}

		int width = screenMetrics.scaleSize(control.getWidget().getWidth());

		// Centres the preview in the cell when it is narrower. For example, iconSpace 150 and
		// width 90 give a left margin of (150-90)/2 = 30; a wider preview keeps its bound margin.
		if (width > 0)
		{
			int leftMargin = (iconSpace - width) / 2;

			if (leftMargin > 0)
			{
				((RelativeLayout.LayoutParams)control.getLayoutParams()).leftMargin = leftMargin;
			}
		}
		widget.suppressMargins();
		templateAdapter.add(control);
	}

	@Override
	public void releasePage() {
		super.releasePage();
		if (controlTypeList != null)
		{
			controlTypeList.release();
			controlTypeList = null;
		}
		if (templateList != null)
		{
			templateList.release();
			templateList = null;
		}
		if (templateEditor != null)
		{
			templateEditor.destroy();
			templateEditor = null;
		}
		if (selectedTemplate != null)
		{
			selectedTemplate.release();
			selectedTemplate = null;
		}
		if (controlTypes != null)
		{
			for (int idx = 0; idx < controlTypes.getCount(); idx++)
			{
				ScreenControl someTemplate = controlTypes.getItem(idx);

				someTemplate.getWidget().destroy();
				someTemplate.release();
			}
			controlTypes.setSelectedView(null);
			controlTypes.clear();
			controlTypes = null;
		}
		if (templateAdapter != null)
		{
			for (int idx = 0; idx < templateAdapter.getCount(); idx++)
			{
				ScreenControl someTemplate = templateAdapter.getItem(idx);

				someTemplate.getWidget().destroy();
				someTemplate.release();
			}
			templateAdapter.setSelectedView(null);
			templateAdapter.clear();
			templateAdapter = null;
		}
	}
}
