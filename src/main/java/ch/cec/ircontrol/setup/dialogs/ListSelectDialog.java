/*
 * Shows a list of arbitrary objects, each by its toString text, and lets the user pick one. Items
 * go into an adapter made in the constructor, so addItems works before the dialog is filled.
 * fillContent builds the list over the black content area and enables OK only while an item is
 * selected. getSelectedValue reads that choice once fillContent has run.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.setup.ListPanel;
import ch.cec.ircontrol.setup.SetupDialog;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.NamedColors;
import ch.cec.ircontrol.widget.ScreenLayout;

public abstract class ListSelectDialog extends SetupDialog {

  /**
   * Created in fillContent and null until then, so getSelectedValue must not be called earlier.
   */
  private ListPanel listView;
  private SelectableArrayAdapter<Object> adapter;

  public ListSelectDialog(Activity activity, String title, final int width, final int height) {
    this(activity, title);
  }

  public ListSelectDialog(Activity activity, String title) {
    // Dialog size in unscaled units is 535 by 460 on large screens and 660 by 560 otherwise.
    super(activity, ScreenLayout.scaleValue(ScreenLayout.isLargeScreen() ? 535 : 660),
                    ScreenLayout.scaleValue(ScreenLayout.isLargeScreen() ? 460 : 560));
    setTitle(title);
    adapter = new SelectableArrayAdapter<Object>(activity, R.layout.listitem) {

      @Override public View createItemView(int position, ViewGroup parent) {
        // Row text comes from the item's toString, so callers control the label through that
        // method.
        String item = getItem(position).toString();
        RelativeLayout view = new RelativeLayout(parent.getContext());
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, ScreenLayout.scaleValue(ScreenLayout.isLargeScreen() ? 45 : 60)));
        TextView text = new TextView(view.getContext());
        text.setText(item);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 20 : 30));
        text.setTextColor(NamedColors.defaultColor);
        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textParams.setMargins(ScreenLayout.scaleValue(10), ScreenLayout.scaleValue(6), 0, 0);
        text.setLayoutParams(textParams);
        view.addView(text);
        return view;
      }
    };
  }

  @Override public void fillContent(RelativeLayout contentRoot, Object data) {
    contentRoot.setBackgroundColor(Color.BLACK);
    listView = new ListPanel("") {

      @Override public void onItemSelected(Object item) {
        super.onItemSelected(item);
        getOk().setEnabled(item != null);
      }
    };
    // The list's container margins are zeroed afterwards so the list starts at the top-left corner
    // of the content area.
    listView.build(contentRoot, -1, -1, false);
    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) listView.getContainer().getLayoutParams();
    layoutParams.leftMargin = 0;
    layoutParams.topMargin = 0;
    listView.setDataAdapter(adapter);
  }

  public void addItems(Object[] items) {
    // Appends to the adapter, so repeated calls add to the items already listed.
    adapter.addAll(items);
  }

  public Object getSelectedValue() {
    return listView.getSelectedItem();
  }
}
