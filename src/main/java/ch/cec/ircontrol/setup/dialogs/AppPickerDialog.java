/*
 * Shows a dark list of the installed apps that have a launch intent, each row with the app's icon,
 * label and package name. The constructor sizes the dialog for the screen and builds the row
 * adapter. fillContent puts a ListPanel over that adapter and enables OK only while an item is
 * selected. loadInstalledApps fills the adapter, and getSelectedValue returns the chosen entry.
 * The list stays empty until loadInstalledApps is called, and getSelectedValue needs fillContent
 * to have created the panel.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.setup.ListPanel;
import ch.cec.ircontrol.setup.SetupDialog;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.widget.ScreenLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Hosts a ListPanel, showing installed applications
 *
 */
public abstract class AppPickerDialog extends SetupDialog {

    private ListPanel selectionDialog;
    private SelectableArrayAdapter<Object> appAdapter;

    public AppPickerDialog(Activity activity, String title, int helpLabel, int helpText) {
        super(activity, ScreenLayout.applyScale( ScreenLayout.isLargeScreen() ? 535 : 620 ),
                          ScreenLayout.applyScale( ScreenLayout.isLargeScreen() ? 465 : 640 ) );
        setTitle(title);

        // Each row is a RelativeLayout holding a square icon of 70 or 100 scaled units with a
        // small top-left margin. To its right are two single-line texts: the app label near the
        // top and the package name below it.
        appAdapter = new SelectableArrayAdapter<Object>(activity, R.layout.listitem) {

            @Override
            public View createItemView(final int position, ViewGroup parent) {
                ApplicationInfo info = (ApplicationInfo) getItem(position);
                int indentSpace = 0;

                RelativeLayout view = new RelativeLayout( parent.getContext() );
                view.setLayoutParams( new AbsListView.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,
                        ScreenLayout.applyScale( ScreenLayout.isLargeScreen() ? 80 : 110) ) );

                int imageSize = ScreenLayout.isLargeScreen() ? 70 : 100;
                ImageView view2 = new ImageView( view.getContext() );
                view2.setImageDrawable( info.loadIcon(IRControlApplication.getInstance().getPackageManager()) );
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( ScreenLayout.applyScale( imageSize ),
                        ScreenLayout.applyScale( imageSize ) );
                layoutParams.setMargins( ScreenLayout.applyScale( 6 ), ScreenLayout.applyScale( 3 ), 0, 0 );
                view2.setLayoutParams(layoutParams);
                view.addView(view2);

                // Both texts start 20 past the icon width, so at 90 on large screens and 120
                // otherwise.
                indentSpace += imageSize;
                int topPadding = ScreenLayout.isLargeScreen() ? 10 : 6;
                String name = info.loadLabel(IRControlApplication.getInstance().getPackageManager()).toString();
                TextView textView = addText(view, name, indentSpace + 20, topPadding);
                textView.setLines(1);
                topPadding = ScreenLayout.isLargeScreen() ? 35 : 46;
                String pkg = info.packageName;
                textView = addText(view, pkg, indentSpace + 20, topPadding);
                textView.setLines(1);
                return view;
            }

        };
    }

    @Override
    public void fillContent(RelativeLayout rl, Object value) {
        rl.setBackgroundColor(0xFF000000);   // default to dark theme, always

        selectionDialog = new ListPanel("") {
            @Override
            public void onItemSelected(Object value) {
                super.onItemSelected(value);
                // OK follows the selection: it is disabled when the selection is cleared and
                // enabled for any item.
                getOk().setEnabled(value != null);
            }

        };

        selectionDialog.build(rl, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
        selectionDialog.setDataAdapter(appAdapter);
    }

    public Object getSelectedValue() {
        return selectionDialog.getSelectedItem();
    }

    public void loadInstalledApps() {

        // GET_META_DATA asks the package manager to include meta-data in each ApplicationInfo.
        List<ApplicationInfo> installedApps = IRControlApplication.getInstance().getPackageManager().getInstalledApplications(
                PackageManager.GET_META_DATA);
        // filter by launchable only
        List<ApplicationInfo> filteredApps = new ArrayList<ApplicationInfo>();
        for (ApplicationInfo info : installedApps) {
            // Only packages for which the package manager returns a launch intent are kept.
            Intent intent = IRControlApplication.getInstance().getPackageManager().getLaunchIntentForPackage( info.packageName );
            if (intent != null) {
                filteredApps.add(info);
            }
        }

        // sort by application label
        Collections.sort(filteredApps, new Comparator<ApplicationInfo>() {
            @Override
            public int compare(ApplicationInfo info1, ApplicationInfo info2) {
                PackageManager manager = IRControlApplication.getInstance().getPackageManager();
                return info1.loadLabel(manager).toString().compareToIgnoreCase(
                        info2.loadLabel(manager).toString());
            }
        });

        // The sorted apps are appended after any items the adapter already holds.
        appAdapter.addAll(filteredApps);
    }


}
