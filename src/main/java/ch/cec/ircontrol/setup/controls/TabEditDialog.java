/*
 * Dialog for one tab of a tab control: a view-link field with a page picker, and an Edit button
 * for the tab's button look. The button settings are edited on a clone bound to a TabButtonEditor;
 * onOkClicked writes the view name, copies the clone back into the tab, and adds the tab to the
 * editor's lists if it is new. The OK button is enabled only while the view-link field is
 * non-empty, through NonEmptyTextCondition and ValidityListener.
 */
package ch.cec.ircontrol.setup.controls;

import android.app.Activity;
import android.widget.EditText;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.setup.SetupDialog;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.widget.ImageButtonWidget;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.TabControl.Tab;
import ch.cec.ircontrol.widget.shift.ShiftButton;

class TabEditDialog extends SetupDialog {
    final TabControlEditor tab;
    /**
     * The tab being edited: the same object as in the editor's list when editing, or a new default
     * tab when adding.
     */
    final Tab cmdCopy;
    EditText textInput;

    TabEditDialog(TabControlEditor tab, Activity parent, int dlgw, int dlgh, Tab cmd) {
        super(parent, dlgw, dlgh);
        this.tab = tab;
        this.cmdCopy = cmd;
    }

    final void cancelEdit() {
        close();
    }

    /**
     * Called when the nested tab-button dialog confirms; it runs the full OK path, storing both
     * view name and button settings, and then closes.
     */
    final void saveAndClose() {
        onOkClicked();
        close();
    }

    @Override
    public void fillContent(RelativeLayout content, Object prevState) {
        FormBuilder form = new FormBuilder(content, 3);
        form.setDarkTheme();
        if (ScreenLayout.isLargeScreen()) {
            form.setTextSize(ScreenLayout.textSize(20));
            form.setColumnWidths(new int[]{
                    ScreenLayout.scaleValue(100),
                    ScreenLayout.scaleValue(300),
                    ScreenLayout.scaleValue(60),});
            form.setCurrentY(ScreenLayout.scaleValue(10));
        } else {
            form.setTextSize(ScreenLayout.textSize(30));
            form.setColumnWidths(new int[]{
                    ScreenLayout.scaleValue(140),
                    ScreenLayout.scaleValue(400),
                    ScreenLayout.scaleValue(60),});
            form.setCurrentY(ScreenLayout.scaleValue(10));
        }

        form.nextRow();
        form.addSimpleLabel("View Link");
        textInput = form.addEditText(FormBuilder.InputKind.id);
        form.addLupeInline().setOnClickListener(new ViewLinkClickListener(this));

        textInput.setText(cmdCopy.getViewName());
        form.setFocusStyle(textInput, true);

        form.nextRow();
        // Working clone of the tab's button settings; the tab itself is updated only in
        // onOkClicked.
        buttonModel = cmdCopy.getSettings().clone();
        tabButton = tab.new TabButtonEditor(getContext(), tab.getGC(), tab.getBuildCtx());
        tabButton.bindWidget(tab.getGC(), tab.getBuildCtx(), buttonModel);

        form.addSimpleLabel("Tab Button");
        ShiftButton editBtn = new ShiftButton(form.getContainer().getContext());
        editBtn.setBackgroundResource(R.drawable.setupbutton);
        editBtn.setSilverStyle(0);
        editBtn.setLabel("Edit", ScreenLayout.isLargeScreen() ? 20 : 30);
        editBtn.setLayoutParams(form.nextLayoutParams(0, 0));
        editBtn.getLayoutParams().width = ScreenLayout.scaleValue(ScreenLayout.isLargeScreen() ? 110 : 140);
        editBtn.getLayoutParams().height = ScreenLayout.scaleValue(ScreenLayout.isLargeScreen() ? 60 : 90);
        form.getContainer().addView(editBtn);
        form.nextRow();

        editBtn.setOnClickListener(new TabButtonClickListener(this));

        form.setValidator(new NonEmptyTextCondition(this));
        form.setStateListener(new ValidityListener(this));

        form.refresh();
    }

    private ImageButtonWidget buttonModel;
    TabControlEditor.TabButtonEditor tabButton;

    @Override
    public void onOkClicked() {
        super.onOkClicked();
        cmdCopy.setViewName(textInput.getText().toString());
        cmdCopy.getSettings().copyFrom(buttonModel);

        // Adding only when absent keeps an edited tab from appearing twice; notifyDataSetChanged
        // then redraws the changed row.
        if (!tab.tabs.contains(cmdCopy)) {
            tab.tabs.add(cmdCopy);
            tab.tabAdapter.add(cmdCopy);
        }
        tab.tabAdapter.notifyDataSetChanged();
    }

}
