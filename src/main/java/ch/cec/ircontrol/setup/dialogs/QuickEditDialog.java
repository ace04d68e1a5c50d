/*
 * Lists every section of one named view, plus the view section of each view it reaches through
 * composites, view links and tabs, and lets the user pick one. fillContent hides OK, builds a
 * ListPanel over the item adapter and starts loadItems. loadItems reads the setup on a pool thread
 * and hands the items to the adapter on the UI thread. Picking an item stores its file name and
 * section type, calls onOkClicked and closes the dialog. Callers then read getResultName and
 * getResultFragmentType, which stay null until a pick.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.setup.ListPanel;
import ch.cec.ircontrol.setup.PageType;
import ch.cec.ircontrol.setup.PageType2;
import ch.cec.ircontrol.setup.SetupDialog;
import ch.cec.ircontrol.setup.SetupPage;
import ch.cec.ircontrol.setup.SetupPage2;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.CompositeWidget;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.TabControl;
import ch.cec.ircontrol.widget.ViewLinkWidget;
import ch.cec.ircontrol.widget.Widget;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Dialog which lists quick edit views for a single view
 */
public class QuickEditDialog extends SetupDialog {

    private ListPanel itemDialog;
    private SelectableArrayAdapter<QuickEditItem> itemAdapter;
    /**
     * Built up on the loader thread and then handed to the adapter; clear empties it before each
     * load and on a pick.
     */
    private ArrayList<QuickEditItem> items = new ArrayList<>();

    /**
     * Names of the linked views already searched in the current load; this set stops link cycles
     * in collectNames.
     */
    private HashSet<String> linkedViews = new HashSet<>();

    private String fragmentName;

    private String resultName;

    private PageType resultFragmentType;

    /**
     * One row: a page and one of its sections. Two items are equal when their pages are equal and
     * their sections have the same type, which the duplicate check in addFragmentItems relies on.
     */
    private class QuickEditItem {

        private SetupPage2 page;

        private SetupPage control;

        public QuickEditItem(SetupPage2 page, SetupPage control) {
            this.page = page;
            this.control = control;
        }

        public SetupPage getControl() {
            return control;
        }

        public SetupPage2 getPage() {
            return page;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof QuickEditItem) {
                QuickEditItem item = (QuickEditItem) o;
                return item.getPage().equals(getPage()) && item.getControl().getType().equals(getControl().getType());
            }
            return false;
        }
    }


    public QuickEditDialog(Activity activity, String fragmentName) {
        super(activity,
                ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 500 : 650),
                ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 435 : 600));
        this.fragmentName = fragmentName;

        itemAdapter = new SelectableArrayAdapter<QuickEditItem>(activity, R.layout.listitem) {

            @Override
            public View createItemView(int position, ViewGroup parent) {
                QuickEditItem item = getItem(position);
                int indentSpace = 0;
                int itemWidth = ScreenLayout.isLargeScreen() ? 55 : 100;
                int itemHeight = ScreenLayout.isLargeScreen() ? 65 : 110;
                int padding = ScreenLayout.isLargeScreen() ? 2 : 3;

                RelativeLayout view = new RelativeLayout(parent.getContext());
                view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
                int imageId = R.drawable.layout;
                if (PageType2.View.name().equals(item.getPage().getPageType())) {
                    imageId = R.drawable.preferences_plugin;
                } else
                    if (PageType2.Widget.name().equals(item.getPage().getPageType())) {
                        imageId = R.drawable.user_desktop;
                    } else
                    if (PageType2.Notification.name().equals(item.getPage().getPageType())) {
                            imageId = R.drawable.knotes;
                    }
                addImage(view, imageId, padding, 3, itemWidth);
                indentSpace += itemWidth;
                String pageName = item.getPage().getPageName();
                addText(view, pageName, indentSpace, ScreenLayout.isLargeScreen() ? 3 : 5);

                indentSpace += ScreenLayout.isLargeScreen() ? 280 : 320;
                String typeName = item.getControl().getType().getLabel();
                addText(view, typeName, indentSpace, ScreenLayout.isLargeScreen() ? 3 : 5);
                return view;
            }
        };

    }

    /**
     * Adds the view section of each view named under this section, skipping any already listed, so
     * a view reached several times appears only once.
     */
    private void addFragmentItems(SetupPage2 form, SetupPage control) {
        for (String name : getFragmentNames(control)) {
            SetupPage2 f = SetupDataManager.getInstance().getSetup(name);
            // A view with no sections yet (a tab's view) gets its defaults first, as in
            // collectNames, so that getSection(VIEW) has something to return.
            if (f.getSections().length == 0) {
                f.initializeDefault();
            }
            QuickEditItem item = new QuickEditItem(f, f.getSection(PageType.VIEW));
            if (!items.contains(item)) {
                items.add(item);
            }
        }

    }

    private String[] getFragmentNames(SetupPage control) {
        return collectNames(control.getWidgets());
    }

    /**
     * Recursively gathers view names from composites, view links (including the views those links
     * reach) and tabs. A linked view is searched only the first time a load reaches it, so views
     * that link each other end.
     */
    private String[] collectNames(Widget[] widgets) {
        ArrayList<String> names = new ArrayList<>();
        for (Widget widget : widgets) {
            if (widget instanceof CompositeWidget) {
                CompositeWidget composite = (CompositeWidget) widget;
                for (String name : collectNames(composite.getChildren())) {
                    names.add(name);
                }
            } else if (widget instanceof ViewLinkWidget) {
                ViewLinkWidget link = (ViewLinkWidget) widget;
                // The name is listed even for a view already searched; only the search into it is
                // skipped. Example: A links to B and B links back to A. Collecting from A lists B,
                // searches B and lists A, then searches A and lists B again without searching it.
                // The result is B, A, B, which addFragmentItems reduces to two items.
                names.add(link.getViewName());
                if (!linkedViews.add(link.getViewName())) {
                    continue;
                }
                SetupPage2 f = SetupDataManager.getInstance().getSetup(link.getViewName());
                if (f.getSections().length == 0) {
                    f.initializeDefault();
                }
                for (String name : getFragmentNames(f.getSection(PageType.VIEW))) {
                    names.add(name);
                }
            } else if (widget instanceof TabControl) {
                // Tab views are listed but not searched for further names.
                for (TabControl.Tab tab : ((TabControl) widget).getTabs()) {
                    names.add(tab.getViewName());
                }
            }
        }
        return names.toArray(new String[names.size()]);
    }

    private void loadItems() {
        // The list is cleared before the load runs on a pool thread, "QuickEditFragmentsLoader".
        // The adapter is filled on the UI thread afterwards.
        clear();
        ThreadPool.execute(new NoOpTask() {

            @Override
            public void run() {
                // Every section of the requested view is listed first, without the duplicate
                // check, and then each section's reachable views are added.
                SetupPage2 form = SetupDataManager.getInstance().getSetup(fragmentName);
                if (form.getSections().length == 0) {
                    form.initializeDefault();
                }
                for (SetupPage control : form.getSections()) {
                    QuickEditItem item = new QuickEditItem(form, control);
                    items.add(item);
                }
                for (SetupPage control : form.getSections()) {
                    addFragmentItems(form, control);
                }
                // The adapter is changed only on the UI thread, after the whole list is built.
                ThreadPool.postToUiThread(new NoOpTask() {

                    @Override
                    public void run() {
                        itemAdapter.addAll(items);
                        itemAdapter.notifyDataSetChanged();
                    }
                });
            }
        }, "QuickEditFragmentsLoader");
    }

    @Override
    public void fillContent(final RelativeLayout rl, Object value) {
        // There is no OK button; choosing a row is what ends the dialog.
        getOk().setVisibility(View.INVISIBLE);
        setTitle("Quick Edit");

        itemDialog = new ListPanel("") {

            @Override
            public void onItemSelected(Object value) {
                super.onItemSelected(value);
                QuickEditItem item = (QuickEditItem) value;
                if (item != null) {
                    // The list is emptied before the result is recorded and the dialog is closed.
                    clear();
                    // The result is the page's file name, not the page name shown in the row.
                    resultName = item.getPage().getFileName();
                    resultFragmentType = item.getControl().getType();
                    onOkClicked();
                    close();
                }
            }
        };

        itemDialog.build(rl, 0, 0, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
        itemDialog.setDataAdapter(itemAdapter);

        loadItems();
    }

    /**
     * Empties the item list, the linked views searched and the list shown.
     */
    private void clear() {
        items.clear();
        linkedViews.clear();
        itemAdapter.clear();
    }

    /**
     * Section type of the picked item, or null when nothing has been picked.
     */
    public PageType getResultFragmentType() {
        return resultFragmentType;
    }

    /**
     * File name of the picked page, or null when nothing has been picked.
     */
    public String getResultName() {
        return resultName;
    }
}
