/*
 * Setup-screen editor for a tab control widget. attach builds the property form and a sortable
 * list of tabs whose add, edit and delete buttons open TabEditDialog or a confirmation; edits land
 * in the working list tabs, kept in step with tabAdapter. reset fills the form and that list with
 * clones of the model's tabs, and commit writes orientation, preload and the list back to the
 * TabControl before rebuilding its layout, so the model's tabs stay unchanged until commit. The
 * nested TabButtonEditor edits the button settings of a single tab.
 */
package ch.cec.ircontrol.setup.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.editor.CheckBox;
import ch.cec.ircontrol.editor.ComboBox;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.setup.YesNoDialog2;
import ch.cec.ircontrol.setup.dialogs.CommandListItem;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.NamedColors;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.TabControl;
import ch.cec.ircontrol.widget.TabControl.Tab;
import ch.cec.ircontrol.widget.Widget;

public class TabControlEditor extends ScreenControl {

    public TabControlEditor(Context context, ScreenLayout screenGC, Loader buildCtx) {
        super(context, screenGC, buildCtx);
    }

    /**
     * Caption shown on the placeholder; it is created in initGc through addCaptionLabel and
     * recoloured by setEnabled.
     */
    private TextView tabLabel;

    /**
     * Opens the per-tab dialog for the given tab, which may be a fresh default tab not yet in the
     * list; the dialog adds it only when confirmed. The size is 520x350 on large screens and
     * 640x450 otherwise, both passed through scaleValue.
     */
    private void editTab(final Tab tab) {
        Activity parent = IRControlApplication.getCurrentActivity();

        int dlgw = ScreenLayout.isLargeScreen() ? 520 : 640;
        dlgw = ScreenLayout.scaleValue(dlgw);
        int dlgh = ScreenLayout.isLargeScreen() ? 350 : 450;
        dlgh = ScreenLayout.scaleValue(dlgh);
        TabEditDialog dlg = new TabEditDialog(this, parent, dlgw, dlgh, tab);
        dlg.show();
        dlg.setTitle("Add Control");
    }

    /**
     * Image-button editor limited to width, height and colour, used inside TabEditDialog for a
     * tab's button settings; as an inner class it is created through an existing TabControlEditor
     * instance.
     */
    class TabButtonEditor extends ImageButtonEditor {
        public TabButtonEditor(Context context, ScreenLayout screenGC, Loader buildCtx) {
            super(context, screenGC, buildCtx);
        }

        @Override
        public int getEnableState() {
            return FLAG_WIDTH
                    | FLAG_HEIGHT
                    | FLAG_COLOR;
        }
    }

    /**
     * Only the main form (extra height 0) gets the tab-specific fields and the tab list; any other
     * form gets just the inherited fields. Order matters: the position and preload rows come
     * before super.attach, and the list is placed below whatever row the form has reached by then.
     */
    @Override
    public void attach(FormBuilder form) {
        if (form.getExtraHeight() == 0) {

            form.addSimpleLabel("Tab position");
            tabPositionInput = form.addComboBoxInline();
            tabPositionInput.setInput(TabControl.Orientation.values());
            form.nextRow();

            form.addSimpleLabel("Preload tabs");
            preloadCheckBox = form.addCheckBoxInline();
            form.nextRow();

            super.attach(form);

            // Each row shows the tab title on the left and its view name on the right. The title's
            // right margin of 250 and the view name's left margin of 253 (both scaled) split the
            // row into two columns, and each text is cut to one line ending in an ellipsis.
            tabAdapter = new SelectableArrayAdapter<TabControl.Tab>(form.getContainer().getContext(), R.layout.listitem) {

                @Override
                public View createItemView(int position, ViewGroup parent) {
                    RelativeLayout row = new RelativeLayout(parent.getContext());
                    AbsListView.LayoutParams p = new AbsListView.LayoutParams(
                            AbsListView.LayoutParams.MATCH_PARENT,
                            ScreenLayout.scaleValue(ScreenLayout.isLargeScreen() ? 46 : 56));
                    row.setLayoutParams(p);

                    TabControl.Tab cmd = getItem(position);

                    TextView t = new TextView(row.getContext());
                    t.setText(cmd.getTitle());
                    t.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 20 : 30));
                    t.setTextColor(NamedColors.defaultColor);
                    RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    rp.setMargins(ScreenLayout.scaleValue(6),
                            ScreenLayout.scaleValue(3),
                            ScreenLayout.scaleValue(250), 0);
                    t.setLayoutParams(rp);
                    t.setLines(1);
                    t.setEllipsize(TextUtils.TruncateAt.END);
                    row.addView(t);

                    t = new TextView(row.getContext());
                    t.setText(cmd.getViewName());
                    t.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 20 : 30));
                    t.setTextColor(NamedColors.defaultColor);
                    rp = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    rp.setMargins(ScreenLayout.scaleValue(253),
                            ScreenLayout.scaleValue(3),
                            ScreenLayout.scaleValue(6), 0);
                    t.setLayoutParams(rp);
                    t.setLines(1);
                    t.setEllipsize(TextUtils.TruncateAt.END);
                    row.addView(t);

                    return row;
                }
            };

            // Tab list with add, edit and delete buttons, backed by tabAdapter.
            final CommandListItem cmdList = new CommandListItem("Tabs") {
                @Override
                public void onRowSelected(Object selection) {
                    // Edit and delete act on the selected row, so both are disabled while nothing
                    // is selected.
                    super.onRowSelected(selection);
                    getEditButton().setEnabled(selection != null);
                    getDeleteButton().setEnabled(selection != null);
                }

                @Override
                public void onSortFinished() {
                    super.onSortFinished();
                    // After the user reorders rows, the working list is rebuilt in adapter order
                    // so that commit stores the new tab order.
                    tabs.clear();
                    for (int i = 0; i < tabAdapter.getCount(); ++i) {
                        TabControl.Tab tab = (TabControl.Tab) tabAdapter.getItem(i);
                        tabs.add(tab);
                    }
                }
            };

            // List height is 500 (portrait) or 350 (landscape) on large screens, and 350 or 250
            // otherwise, all scaled; the first value is used only on large screens.
            int tcp = ScreenLayout.isPortrait() ? 500 : 350;
            tcp = ScreenLayout.scaleValue(tcp);
            int tabslh = tcp;
            if (!ScreenLayout.isLargeScreen()) {
                tabslh = ScreenLayout.isPortrait() ? 350 : 250;
                tabslh = ScreenLayout.scaleValue(tabslh);
            }
            // Placed 13 scaled units from the left and 10 below the current form row, spanning the
            // first two columns.
            cmdList.buildTable(form.getContainer(),
                    ScreenLayout.scaleValue(13),
                    form.getCurrentY() + ScreenLayout.scaleValue(10),
                    form.sumColumnWidths(2),
                    tabslh,
                    true);
            cmdList.addSeparator();

            ((RelativeLayout.LayoutParams) cmdList.getRootLayout().getLayoutParams()).bottomMargin = ScreenLayout.scaleValue(90);

            cmdList.setAdapter(tabAdapter);

            cmdList.getAddButton().setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    // The model creates the default tab, but it joins the list only if the dialog
                    // is confirmed.
                    Tab item = getModel().createDefaultTab();
                    editTab(item);
                }
            });
            cmdList.getEditButton().setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    // The selected tab object itself is passed, so the dialog edits it in place.
                    Tab cmd = (Tab) cmdList.getSelectedItem();
                    editTab(cmd);
                }
            });

            cmdList.getDeleteButton().setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    final Tab selected = (Tab) cmdList.getSelectedItem();
                    YesNoDialog2 dlg = new YesNoDialog2(getActivity()) {
                        @Override
                        public void onYesClicked() {
                            // Removed from both the working list and the adapter so the two stay
                            // in step; the model loses the tab only at commit.
                            tabs.remove(selected);
                            tabAdapter.remove(selected);
                            super.onYesClicked();
                        }
                    };
                    dlg.show();
                    dlg.setTitle("Delete Tab");
                    dlg.addMessage("Delete" + selected.getTitle()
                            + "/ " + selected.getViewName() + "?");
                }
            });
        } else {
            super.attach(form);
        }
    }

    /**
     * Adapter for the visible tab list; holds the same Tab objects as tabs.
     */
    SelectableArrayAdapter tabAdapter;
    /**
     * Working copy of the tabs, filled with clones in reset, changed by TabEditDialog and the list
     * buttons, and written to the model in commit.
     */
    ArrayList<Tab> tabs = new ArrayList<Tab>();
    private ComboBox tabPositionInput;
    private CheckBox preloadCheckBox;

    @Override
    public void initGc(ScreenLayout screenGC, Loader buildCtx) {
        // Placeholder setup: default bounds are applied only in add mode, then the model draws its
        // placeholder and the background turns grey.
        getWidget().setNoPadding(true);
        if (isAddMode()) {
            getWidget().setBounds(0, 0, scaleToDevice(DEFAULT_WIDTH),
                    scaleToDevice(DEFAULT_HEIGHT));
        }
        getModel().showPlaceholder(screenGC, buildCtx, this);
        this.setBackgroundColor(Color.parseColor("#c0c0c0"));
        // Adds the "Tab Control" caption label; setEnabled relies on it
        // existing.
        addCaptionLabel();
    }

    @Override
    public void bindWidget(ScreenLayout screenGC, Loader buildCtx, Widget widget) {
        // After the base binding, a TabControl becomes this editor's widget and is initialised
        // against this editor; other widget types are left to the base class.
        super.bindWidget(screenGC, buildCtx, widget);
        if (widget instanceof TabControl) {
            setWidget(widget);
            getModel().init(screenGC, buildCtx, this);
        }
    }

    /**
     * Adds a black caption at 10,10 device units with a text size derived from DEFAULT_MARGIN.
     */
    private void addCaptionLabel() {
        tabLabel = new TextView(getContext());
        tabLabel.setText("Tab Control");

        tabLabel.setTextColor(Color.BLACK);
        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        rp.setMargins(toDeviceUnits(10), toDeviceUnits(10), 0, 0);

        tabLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(DEFAULT_MARGIN));
        tabLabel.setLayoutParams(rp);
        addView(tabLabel);
    }

    @Override
    public void reset() {
        // Copies orientation and preload into the form, then refills the working list and the
        // adapter with clones, so list edits do not touch the model's tabs before commit.
        super.reset();

        TabControl w = (TabControl) getModel();

        tabPositionInput.setSelectedItem(w.getOrientation());
        tabs.clear();
        // The box always mirrors the model's preload setting.
        preloadCheckBox.setChecked(w.isPreload());
        // Each tab is cloned; for example a model with three tabs yields three new Tab objects,
        // placed in both tabs and the adapter.
        for (Tab tab : w.getTabs()) {
            tabs.add(tab.clone());
        }
        tabAdapter.clear();
        tabAdapter.addAll(tabs);
    }

    @Override
    public void commit() {
        // The tab list is passed as an array in its current order, and buildLayout then rebuilds
        // the widget from the new tabs.
        super.commit();
        TabControl w = getModel();
        w.setOrientation((TabControl.Orientation) tabPositionInput.getSelectedItem());
        w.setPreload(preloadCheckBox.isChecked());
        w.setTabs(tabs.toArray(new Tab[tabs.size()]));
        w.buildLayout();
    }

    @Override
    public String getControlTypeText() {
        return "TabControl";
    }

    /**
     * Default size for a new tab control: 150x100 in device units, without padding.
     */
    private void configureWidget() {
        getWidget().setNoPadding(true);
        getWidget().setBounds(0, 0,
                toDeviceUnits(150), toDeviceUnits(100));
    }

    @Override
    public int getEnableState() {
        return FLAG_ID_X
                | FLAG_Y | FLAG_RIGHT | FLAG_BOTTOM
                | FLAG_WIDTH | FLAG_HEIGHT
                | FLAG_H_ALIGN | FLAG_V_ALIGN
                | FLAG_COLORS | FLAG_COLOR
                | FLAG_ROTATION;
    }

    @Override
    public TabControl getModel() {
        return (TabControl) getWidget();
    }

    @Override
    public ScreenControl createControl(Context context, ScreenLayout screenGC, Loader buildCtx) {
        return new TabControlEditor(context, screenGC, buildCtx);
    }

    @Override
    public Widget createWidget() {
        TabControl control = new TabControl();
        setWidget(control);
        configureWidget();
        return control;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            tabLabel.setTextColor(Color.BLACK);
        } else {
            tabLabel.setTextColor(Color.GRAY);
        }
    }


}
