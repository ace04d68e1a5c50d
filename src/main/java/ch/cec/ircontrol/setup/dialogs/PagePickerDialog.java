/*
 * Base class for dialogs that let the user pick one setup page from a Repository. loadPages takes
 * the repository's pages and sorts them by name, ignoring case. It keeps only pages whose type
 * matches one of the given page types, and adds them to a list adapter. fillContent binds that
 * adapter to a ListPanel, and enables OK only while an item is selected. getSelectedPage reads the
 * panel's selection, so it depends on fillContent having created the panel.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.browse.Repository;
import ch.cec.ircontrol.setup.ListPanel;
import ch.cec.ircontrol.setup.PageType2;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.SetupDialog;
import ch.cec.ircontrol.setup.SetupPage2;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.widget.ScreenLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public abstract class PagePickerDialog extends SetupDialog {
    private Repository deviceStore;
    private SelectableArrayAdapter<SetupPage2> pageAdapter;
    private ListPanel listPanel;

    public PagePickerDialog(Activity activity) {
        super(activity, ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 600 : 680), ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 465 : 640));
        // Each row shows the page name and the base name. On large screens both sit on one 45-unit
        // row, with the base name offset to 250. Otherwise they stack inside an 84-unit row.
        pageAdapter = new SelectableArrayAdapter<SetupPage2>(activity, R.layout.listitem) {
            @Override
            public View createItemView(int position, ViewGroup parent) {
                SetupPage2 setupPage = getItem(position);
                PagePickerDialog.this.setTitle("Select Page");
                RelativeLayout lineLayout = new RelativeLayout(parent.getContext());
                lineLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                        ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 45 : 84)));
                addText(lineLayout, setupPage.getPageName(), 10, ScreenLayout.isLargeScreen() ? 6 : 3);
                addText(lineLayout, setupPage.getBaseName(), ScreenLayout.isLargeScreen() ? 250 : 10, ScreenLayout.isLargeScreen() ? 6 : 34);
                return lineLayout;
            }

        };
    }

    public void loadPages(PageType2[] pageTypes){
        SetupPage2[] pages = getDeviceStore().getSetups();
        // Sorting happens before filtering, so the usable pages reach the adapter in
        // case-insensitive name order.
        Arrays.sort(pages, new Comparator<SetupPage2>(){
            @Override
            public int compare(SetupPage2 setupPage2, SetupPage2 setupPage22) {
                return setupPage2.getPageName().toLowerCase().compareTo(setupPage22.getPageName().toLowerCase());
            }
        });
        ArrayList<SetupPage2> usablePages = new ArrayList<SetupPage2>();
        for(SetupPage2 page : pages) {
            for(PageType2 pageType : pageTypes) {
                // A page's stored type matches either the enum constant name or its toString form.
                if (pageType.name().equals(page.getPageType())
                        || pageType.toString().equals(page.getPageType())) {
                    usablePages.add(page);
                }
            }
        }
        this.pageAdapter.addAll(usablePages);
    }

    /**
     * Falls back to the shared SetupDataManager instance when no repository was set.
     * setDeviceStore must therefore be called before loadPages to take effect.
     */
    public Repository getDeviceStore() {
        if (this.deviceStore != null) {
            return this.deviceStore;
        }
        return SetupDataManager.getInstance();
    }

    @Override
    public void fillContent(RelativeLayout content, Object dataObject) {
        content.setBackgroundColor(Color.BLACK);
        this.listPanel = new ListPanel("") {
            @Override
            public void onItemSelected(Object result) {
                super.onItemSelected(result);
                // OK follows the selection: a null result, meaning nothing selected, disables it.
                PagePickerDialog.this.getOk().setEnabled(result != null);
            }
        };
        this.listPanel.build(content, 0, 0, -1, -1, false);
        this.listPanel.setDataAdapter(this.pageAdapter);
    }

    public void setDeviceStore(Repository deviceStore) {
        this.deviceStore = deviceStore;
    }

    public SetupPage2 getSelectedPage(){
       return (SetupPage2) this.listPanel.getSelectedItem();
    }
}
