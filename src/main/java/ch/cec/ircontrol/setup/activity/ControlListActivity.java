/*
 * Shows a setup page listing the screen controls held by a SetupContainer, one row per control
 * with its type text and widget id. Edit opens a ControlEditorActivity whose OK commits the
 * control, marks the store dirty and refreshes the list. Delete asks for confirmation, then
 * removes the control from the adapter, the layout and the store and frees its widget. The
 * layoutButtons override brings the layout's child order back in line with the adapter's order,
 * moving one view in both the layout and the store. setLayoutAndStore must run before
 * buildContent, which reads both fields.
 */
package ch.cec.ircontrol.setup.activity;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.setup.SetupContainer;
import ch.cec.ircontrol.setup.YesNoDialog2;
import ch.cec.ircontrol.setup.controls.ScreenControl;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.setup.dialogs.CommandListItem;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.NamedColors;
import ch.cec.ircontrol.widget.ScreenLayout;

public class ControlListActivity extends SetupPageBase {

    /**
     * Layout whose children are the same ScreenControl views that the adapter lists; its child
     * order is compared with the list order in layoutButtons.
     */
    private RelativeLayout listLayout;
    private SetupContainer controlStore;

    @Override
    public void buildContent(RelativeLayout parentLayout) {

        // Rows are built in code rather than inflated: a fixed-height row holding two single-line
        // text columns.
        final SelectableArrayAdapter<ScreenControl> adapter = new SelectableArrayAdapter<ScreenControl>(
                parentLayout.getContext(), R.layout.listitem) {

            @Override
            public View createItemView(int position, ViewGroup parent) {
                RelativeLayout row = new RelativeLayout(parent.getContext());

                // Row height is 46 scaled units on large screens and 60 otherwise.
                row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                        ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 46 : 60)));

                ScreenControl control = getItem(position);

                TextView typeText = new TextView(row.getContext());
                typeText.setText(control.getControlTypeText());
                typeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout
                        .textSize(ScreenLayout.isLargeScreen() ? 20 : 30));
                typeText.setTextColor(NamedColors.defaultColor);
                RelativeLayout.LayoutParams typelayoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // The 250-unit right margin keeps the type text clear of the id column, which
                // begins 250 units (large screen) or 350 units from the left; long text is cut
                // with an ellipsis.
                typelayoutParams.setMargins(ScreenLayout.applyScale(6), ScreenLayout.applyScale(3),
                        ScreenLayout.applyScale(250), 0);
                typeText.setLayoutParams(typelayoutParams);
                typeText.setLines(1);
                typeText.setEllipsize(TextUtils.TruncateAt.END);

                row.addView(typeText);

                TextView labelText = new TextView(row.getContext());
                labelText.setText(control.getWidget().getWidgetId());
                labelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout
                        .textSize(ScreenLayout.isLargeScreen() ? 20 : 30));
                labelText.setTextColor(NamedColors.defaultColor);
                RelativeLayout.LayoutParams labellayoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                labellayoutParams.setMargins(ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 250 : 350),
                        ScreenLayout.applyScale(3), ScreenLayout.applyScale(6), 0);
                labelText.setLayoutParams(labellayoutParams);
                labelText.setLines(1);
                labelText.setEllipsize(TextUtils.TruncateAt.END);

                row.addView(labelText);

                return row;
            }
        };

        final CommandListItem commands = new CommandListItem("Controls") {

            @Override
            public void onRowSelected(Object row) {
                super.onRowSelected(row);
                getEditButton().setEnabled(row != null);
                getDeleteButton().setEnabled(row != null);
            }

            @Override
            public void layoutButtons() {

                super.layoutButtons();

                // find the first position where layout order and list order differ
                int cmdIndex = -1;
                int viewIndex = -1;
                boolean viewBefore = false;
                for (int i = 0; i < listLayout.getChildCount(); i++) {
                    View row = listLayout.getChildAt(i);
                    ScreenControl control = adapter.getItem(i);
                    if (cmdIndex == -1 && !row.equals(control)) {
                        // If this child matches the next list item, the list item at i sits later
                        // in the layout and is pulled forward (viewBefore false). Otherwise this
                        // child itself is out of place and is pushed back. Example: list [A,B,C]
                        // and layout [C,A,B] give cmdIndex 0 and viewBefore true. No later child
                        // matches, so viewIndex becomes 3 and C moves to index 2.
                        if (adapter.getItem(i + 1).equals(row)) {
                            viewBefore = false;
                            cmdIndex = i;
                        } else {
                            viewBefore = true;
                            cmdIndex = i;
                        }
                    }
                    // The scan stops at the first match after the mismatch, which bounds the moved
                    // view's target position.
                    if (cmdIndex >= 0 && row.equals(control)) {
                        viewIndex = i;
                        break;
                    }
                }

                // A cmdIndex of -1 means the orders already agree, so nothing is moved.
                if (cmdIndex == -1)
                    return;
                if (viewIndex == -1)
                    viewIndex = adapter.getCount();
                // move the single misplaced view in the layout and in the store
                if (viewBefore) {
                    View selfView = listLayout.getChildAt(cmdIndex);
                    listLayout.removeView(selfView);
                    int targetIndex = viewIndex - 1;
                    listLayout.addView(selfView, targetIndex);
                    ScreenControl control = (ScreenControl) selfView;
                    controlStore.removeView(control);
                    controlStore.insertView(control, targetIndex);
                } else {
                    // Example: list [A,B,C] and layout [A,C,B] give cmdIndex 1 and viewIndex 3. B,
                    // at child 2, is moved to index 1 and the store is updated to match.
                    View selfView = listLayout.getChildAt(viewIndex - 1);
                    listLayout.removeView(selfView);
                    listLayout.addView(selfView, cmdIndex);
                    ScreenControl control = (ScreenControl) selfView;
                    controlStore.removeView(control);
                    controlStore.insertView(control, cmdIndex);
                }
            }
        };

        commands.buildTable(parentLayout,
                ScreenLayout.applyScale(13),
                ScreenLayout.applyScale(20),
                ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 600 : 650),
                RelativeLayout.LayoutParams.MATCH_PARENT, true);
        commands.addSeparator();
        // INVISIBLE hides the Add button but keeps its layout space, so this page offers no way to
        // add controls.
        commands.getAddButton().setVisibility(View.INVISIBLE);
        commands.setAdapter(adapter);

        // The adapter is filled after being attached, in the store's order.
        adapter.addAll(controlStore.getViews());

        addCancelButton();

        if (ScreenLayout.isLargeScreen() && !ScreenLayout.isPortrait()) {
            getCancelButton().setText("Close");
        }
        setTitle("Control List");

        commands.getDeleteButton().setOnClickListener(new ThrottledClickListener() {

            @Override
            public void onThrottledClick(View v) {
                final ScreenControl control = (ScreenControl) commands.getSelectedItem();
                // onYesClicked reads the selection again when Yes is pressed, and then removes the
                // control from all three places before destroying its widget and releasing it.
                YesNoDialog2 dialog = new YesNoDialog2(getActivity()) {
                    @Override
                    public void onYesClicked() {
                        final ScreenControl control = (ScreenControl) commands.getSelectedItem();
                        adapter.remove(control);
                        listLayout.removeView(control);
                        controlStore.removeView(control);
                        control.getWidget().destroy();
                        control.release();
                    }
                };
                dialog.show();
                dialog.setTitle("Delete Control");
                // The message is added after show, which the dialog evidently requires for its
                // content to exist.
                dialog.addMessage("Delete " + control.getControlTypeText() + " " + control.getWidget().getWidgetId() + "?");
            }

        });

        commands.getEditButton().setOnClickListener(new ThrottledClickListener() {

            @Override
            public void onThrottledClick(View v) {
                final ScreenControl control = (ScreenControl) commands.getSelectedItem();
                ControlEditorActivity controlEditor = new ControlEditorActivity() {

                    @Override
                    public void onOk() {
                        super.onOk();
                        // After the editor's own OK, the control is committed and the store is
                        // marked dirty. The list is then redrawn, since the type text or widget id
                        // may have changed.
                        control.commit();
                        controlStore.markDirty();
                        adapter.notifyDataSetChanged();
                    }
                };

                // The editor is opened with delete disabled. Removal stays with the Delete button
                // above, which also updates the adapter, the layout and the store.
                controlEditor.disableDelete();
                controlEditor.setEditedControl(control);
                controlEditor.openDataPage();
            }

        });

        // One call after the list is filled lines the layout's child order up with the list order.
        commands.layoutButtons();
    }

    @Override
    public void onOk() {
    }

    /**
     * Has to be called before buildContent, which reads the store's views and uses the layout in
     * layoutButtons.
     */
    public void setLayoutAndStore(RelativeLayout layoutForStore, SetupContainer store) {
        listLayout = layoutForStore;
        controlStore = store;
    }

}
