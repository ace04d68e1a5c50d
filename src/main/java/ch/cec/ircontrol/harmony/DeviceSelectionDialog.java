/*
 * A modal setup dialog that lists hub device records (JSON objects) and lets the user pick one.
 * The constructor creates the adapter, and setInput fills it. fillContent later builds the list
 * panel and binds that same adapter, so input can be supplied before the panel exists. Selecting a
 * row enables OK only for a non-null item. getSelectedDevice reads the choice back from the panel,
 * so it needs fillContent to have run first.
 */
package ch.cec.ircontrol.harmony;

import android.app.Activity;
import android.app.ActionBar;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.harmony.json.JsonObject;
import ch.cec.ircontrol.setup.ListPanel;
import ch.cec.ircontrol.setup.SetupDialog;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.widget.ScreenLayout;

import java.util.Arrays;

public abstract class DeviceSelectionDialog extends SetupDialog {
    private ListPanel deviceList;
    private SelectableArrayAdapter<JsonObject> adapter;

    public DeviceSelectionDialog(Activity activity) {
        super(activity, ScreenLayout.scaleValue(520), ScreenLayout.scaleValue(400));
        setTitle("Select Target");

        // Each row is built in code: a title line with manufacturer and model, and the device id
        // beneath it.
        adapter = new SelectableArrayAdapter<JsonObject>(activity, R.layout.listitem) {
            @Override
            public View createItemView(int index, ViewGroup parent) {
                RelativeLayout layout = new RelativeLayout(parent.getContext());
                // Rows are 55 scaled units high on large screens and 64 otherwise. The id line's
                // top margin of 30 puts it under the title, which is added at a top offset of 3.
                layout.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, ScreenLayout.scaleValue(ScreenLayout
                        .isLargeScreen() ? 55 : 64)));
                JsonObject hub = getItem(index);
                RelativeLayout.LayoutParams params;

                addText(layout,
                        hub.getProperty("manufacturer") + " "
                                + hub.getProperty("model"),
                        ScreenLayout.scaleValue(6), ScreenLayout.scaleValue(3));

                TextView descriptionView = new TextView(layout.getContext());
                descriptionView.setText(hub.getProperty("id"));
                // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the value from ScreenLayout.textSize is
                // used as raw pixels.
                descriptionView.setTextSize(0,
                        ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 16 : 26));
                descriptionView.setTextColor(getSelectedTextColor());
                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(ScreenLayout.scaleValue(6), ScreenLayout.scaleValue(30),
                        ScreenLayout.scaleValue(6), 0);
                descriptionView.setLayoutParams(params);
                // One line with an end ellipsis keeps a long id inside the fixed row height.
                descriptionView.setLines(1);
                descriptionView.setEllipsize(TextUtils.TruncateAt.END);
                layout.addView(descriptionView);
                return layout;
            }
        };
    }

    @Override
    public void fillContent(RelativeLayout context, Object data) {
        context.setBackgroundColor(Color.BLACK);
        deviceList = new ListPanel("") {
            @Override
            public void onItemSelected(Object item) {
                super.onItemSelected(item);
                // OK follows the selection state, so a selection that becomes null disables it
                // again.
                DeviceSelectionDialog.this.getOk().setEnabled(item != null);
            }
        };
        deviceList.build(context,
                ScreenLayout.scaleValue(6), 0,
                ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, false);
        deviceList.setDataAdapter(adapter);
    }

    public JsonObject getSelectedDevice() {
        return (JsonObject) deviceList.getSelectedItem();
    }

    /**
     * Appends to the adapter without clearing it, so a second call lists the devices again after
     * the first set.
     */
    public void setInput(JsonObject[] input) {
        adapter.addAll(Arrays.asList(input));
    }
}
