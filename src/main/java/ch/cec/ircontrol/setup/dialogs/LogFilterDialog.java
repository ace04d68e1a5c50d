/*
 * Builds the log configuration dialog, which has two parts. The write filter sets log level,
 * maximum line count and console output. The view filter is a list of categories, each with its
 * own level. Category labels, check boxes and level combos are kept in three parallel lists built
 * in label order. updateControls keeps their enabled state and the OK button consistent with every
 * form change. On OK, the settings go to Logger and to the "IRControlSettings" preferences. The
 * view filter is stored as two comma-separated lists, category codes and 1-based levels, which are
 * read back when the dialog opens. The selected filter is then applied on a pool thread.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.Logger;
import ch.cec.ircontrol.editor.CheckBox;
import ch.cec.ircontrol.editor.ComboBox;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.LockableScrollView;
import ch.cec.ircontrol.editor.Validator;
import ch.cec.ircontrol.setup.SetupDialog;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.ScreenLayout;

import java.util.ArrayList;

public class LogFilterDialog {
    private CheckBox viewFilterCheck;
    /**
     * categoryChecks, levelBoxes and categories are parallel: index i of each refers to the same
     * LogCategory, filled in valuesSortedByLabel order.
     */
    private ArrayList<CheckBox> categoryChecks = new ArrayList<CheckBox>();
    private ArrayList<ComboBox> levelBoxes = new ArrayList<ComboBox>();
    private ArrayList<LogCategory> categories = new ArrayList<LogCategory>();
    private EditText maxLinesField;
    private ComboBox levelBox;
    private CheckBox consoleCheck;
    private SetupDialog dialog;
    /**
     * Reentrancy guard: updateControls changes checkboxes and combos, which fire the state
     * listeners, which call updateControls again.
     */
    private boolean updating = false;
    /**
     * Returned by isValid. It is false while a view filter is being applied in the background, and
     * set back to true when that work ends.
     */
    private boolean filterEnabled = true;

    /**
     * Recomputes enabled states from the view filter checkbox and each category checkbox, then
     * enables OK only when the form can be saved.
     */
    private void updateControls(){
        if (updating) {
            return;
        }
        updating = true;
        boolean hasSelection = false;
        for (int i = 0; i < this.categoryChecks.size(); i++) {
            CheckBox checkBox = this.categoryChecks.get(i);
            ComboBox comboBox = this.levelBoxes.get(i);
            if (this.viewFilterCheck.isChecked()) {
                // A disabled checkbox here means the view filter was just switched on. It is
                // re-enabled, and the pass counts that as a selection.
                if (!checkBox.isEnabled()) {
                    checkBox.setEnabled(true);
                    hasSelection = true;
                } else if (checkBox.isChecked()) {
                    // When a category is newly checked, its level combo is enabled and preset to
                    // index 0, which is level 1.
                    if (!comboBox.isEnabled()) {
                        comboBox.setEnabled(true);
                        comboBox.selectItem(0);
                    }
                    hasSelection = true;
                } else {
                    comboBox.setEnabled(false);
                    comboBox.setSelectedItem(null);
                }
            } else {
                checkBox.setEnabled(false);
                checkBox.setChecked(false);
                comboBox.setEnabled(false);
                comboBox.setSelectedItem(null);
            }
        }
        // OK is disabled when the view filter is on and nothing counted as selected, or when max
        // lines is empty. Example: view filter on with all categories unchecked and enabled gives
        // false, so OK turns off.
        if ((this.viewFilterCheck.isChecked() && !hasSelection) || this.maxLinesField.getText().length() == 0) {
            this.dialog.getOk().setEnabled(false);
        } else {
            this.dialog.getOk().setEnabled(true);
        }
        this.updating = false;
    }

    public void show(Activity activity) {
        this.dialog = new SetupDialog(activity, ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 540 : 690), ScreenLayout.applyScale(660)) {
            @Override
            public void fillContent(RelativeLayout content, Object o) {
                // The form sits in a scroll view, since the category list can be taller than the
                // dialog.
                ScrollView scroll = new LockableScrollView(content.getContext());
                scroll.setFillViewport(true);
                RelativeLayout.LayoutParams scrollParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                scrollParam.setMargins(0, 0, 0, ScreenLayout.applyScale(20));
                scroll.setLayoutParams(scrollParam);
                content.addView(scroll);
                RelativeLayout scrollArea = new RelativeLayout(content.getContext());
                scroll.addView(scrollArea);
                FormBuilder form3 = new FormBuilder(scrollArea, 2);
                form3.setDarkTheme();
                form3.setCurrentY(ScreenLayout.applyScale(13));
                form3.setMarginLeft(ScreenLayout.applyScale(20));
                if (ScreenLayout.isLargeScreen()) {
                    form3.setColumnWidths(new int[]{ScreenLayout.applyScale(220), ScreenLayout.applyScale(150)});
                } else {
                    form3.setColumnWidths(new int[]{ScreenLayout.applyScale(350), ScreenLayout.applyScale(200)});
                }
                form3.setTextSize(ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 26 : 36));
                form3.addSimpleLabel("Write Filter");
                form3.nextRow();
                form3.setTextSize(ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 20 : 30));
                form3.addSimpleLabel("Log Level");
                LogFilterDialog.this.levelBox = form3.addComboBoxInline();
                LogFilterDialog.this.levelBox.setInput(Logger.LEVEL_NAMES);
                // Logger levels are 1-based and combo indexes 0-based, so level 3 selects index 2.
                LogFilterDialog.this.levelBox.selectItem(Logger.getLogLevel() - 1);
                form3.nextRow();
                form3.addSimpleLabel("Max. No of Lines");
                LogFilterDialog.this.maxLinesField = form3.addEditText(FormBuilder.InputKind.number);
                LogFilterDialog.this.maxLinesField.setText(Integer.toString(Logger.getMaxLines()));
                form3.nextRow();
                form3.addSimpleLabel("Console Output");
                LogFilterDialog.this.consoleCheck = form3.addCheckBoxInline();
                LogFilterDialog.this.consoleCheck.setChecked(Logger.isConsoleLog());
                form3.nextRow();
                form3.addVerticalSpace(ScreenLayout.applyScale(15));
                form3.setTextSize(ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 26 : 36));
                form3.addSimpleLabel("View Filter");
                LogFilterDialog.this.viewFilterCheck = form3.addCheckBoxInline();
                form3.nextRow();
                form3.addVerticalSpace(ScreenLayout.applyScale(10));
                // Both validators always accept. They are set only so the state listener reacts to
                // changes by running updateControls.
                form3.setValidator(new Validator() {
                    @Override
                    public boolean isValid() {
                        return true;
                    }
                });
                form3.setStateListener(new FormBuilder.StateChangeListener(){
                    @Override
                    public void onStateChanged(Validator validator, boolean state) {
                        LogFilterDialog.this.updateControls();
                    }
                });
                // The second form continues at the first form's current Y, so the category rows
                // follow directly under the "View Filter" heading.
                FormBuilder form2 = new FormBuilder(scrollArea, 3);
                form2.setDarkTheme();
                form2.setCurrentY(form3.getCurrentY());
                form2.setMarginLeft(ScreenLayout.applyScale(20));
                form2.setTextSize(ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 20 : 30));
                if (ScreenLayout.isLargeScreen()) {
                    form2.setColumnWidths(new int[]{ScreenLayout.applyScale(220), ScreenLayout.applyScale(50), ScreenLayout.applyScale(180)});
                } else {
                    form2.setColumnWidths(new int[]{ScreenLayout.applyScale(350), ScreenLayout.applyScale(70), ScreenLayout.applyScale(200)});
                }
                for (LogCategory cat : LogCategory.valuesSortedByLabel()) {
                    form2.addSimpleLabel(cat.getLabel());
                    CheckBox checkBox = form2.addCheckBoxInline();
                    ComboBox levelBox = form2.addComboBoxInline();
                    levelBox.setInput(Logger.LEVEL_NAMES);
                    form2.nextRow();
                    LogFilterDialog.this.categories.add(cat);
                    LogFilterDialog.this.categoryChecks.add(checkBox);
                    LogFilterDialog.this.levelBoxes.add(levelBox);
                }
                // Leaves blank rows below the last category inside the scroll area.
                form2.nextRow();
                form2.nextRow();
                form2.nextRow();
                form2.addSimpleLabel("");
                form2.setValidator(new Validator() {
                    @Override
                    public boolean isValid() {
                        return true;
                    }
                });
                form2.setStateListener(new FormBuilder.StateChangeListener(){
                    @Override
                    public void onStateChanged(Validator validator, boolean state) {
                        LogFilterDialog.this.updateControls();
                    }
                });
                SharedPreferences pref = IRControlApplication.getInstance().getSharedPreferences("IRControlSettings", 0);
                String filter = pref.getString("LogCategoryFilter", null);
                String filterLevels = pref.getString("LogLevelFilter", null);
                // The stored filter is restored only when both keys exist and hold the same number
                // of comma-separated items. Each item must parse as an integer.
                if (filter != null && filterLevels != null) {
                    String[] filters = filter.split(",");
                    String[] filterLevelStrings = filterLevels.split(",");
                    if (filters.length == filterLevelStrings.length) {
                        LogFilterDialog.this.viewFilterCheck.setChecked(true);
                        for (int i = 0; i < LogFilterDialog.this.categoryChecks.size(); i++) {
                            LogCategory cat = LogFilterDialog.this.categories.get(i);
                            for (int j = 0; j < filters.length; j++) {
                                // Example: "3,7" with "2,4" checks the category with code 3 at
                                // combo index 1, and code 7 at index 3.
                                if (cat.getCode() == Integer.parseInt(filters[j])) {
                                    LogFilterDialog.this.categoryChecks.get(i).setChecked(true);
                                    LogFilterDialog.this.levelBoxes.get(i).setEnabled(true);
                                    LogFilterDialog.this.levelBoxes.get(i).selectItem(Integer.parseInt(filterLevelStrings[j]) - 1);
                                }
                            }
                        }
                    }
                }
                // Syncs the enabled state of every control with the restored values, and sets the
                // initial OK state.
                LogFilterDialog.this.updateControls();
            }

            @Override
            public boolean isValid() {
                return LogFilterDialog.this.filterEnabled;
            }

            @Override
            public void onOkClicked() {
                super.onOkClicked();
                Logger.setLogLevel(LogFilterDialog.this.levelBox.getSelectedNdx() + 1);
                Logger.setConsoleLog(LogFilterDialog.this.consoleCheck.isChecked());
                // The field is a number input, and updateControls keeps OK disabled while it is
                // empty, so parseInt receives digits here.
                Logger.setMaxLines(Integer.parseInt(LogFilterDialog.this.maxLinesField.getText().toString()));
                SharedPreferences pref = IRControlApplication.getInstance().getSharedPreferences("IRControlSettings", 0);
                SharedPreferences.Editor edit = pref.edit();
                edit.putInt("LogLevel", LogFilterDialog.this.levelBox.getSelectedNdx() + 1);
                edit.putBoolean("WriteConsoleLog", LogFilterDialog.this.consoleCheck.isChecked());
                int maxLines = Integer.parseInt(LogFilterDialog.this.maxLinesField.getText().toString());
                // Only the stored preference is clamped to the range 2000 to 200000. Example: 500
                // is stored as 2000, and 300000 as 200000.
                edit.putInt("LogMaxNoLines", maxLines < 2000 ? 2000 : (maxLines > 200000 ? 200000 : maxLines));
                edit.commit();
                if (LogFilterDialog.this.viewFilterCheck.isChecked()) {
                    final ArrayList<LogCategory> selectedCategories = new ArrayList<LogCategory>();
                    final ArrayList<Integer> levels = new ArrayList<Integer>();
                    for (int i = 0; i < LogFilterDialog.this.categoryChecks.size(); i++) {
                        CheckBox checkBox = LogFilterDialog.this.categoryChecks.get(i);
                        if (checkBox.isChecked()) {
                            selectedCategories.add(LogFilterDialog.this.categories.get(i));
                            levels.add(LogFilterDialog.this.levelBoxes.get(i).getSelectedNdx() + 1);
                        }
                    }
                    // With no category checked, the method returns before the filter keys are
                    // written or any filter is applied.
                    if (selectedCategories.size() == 0) {
                        return;
                    }
                    // Both lists are built in the same order. Example: codes 3 and 7 with levels 2
                    // and 4 give "3,7" and "2,4", the format read back in fillContent.
                    String categoryString = "";
                    String levelString = "";
                    for (LogCategory cat : selectedCategories) {
                        if (categoryString.length() > 0) {
                            categoryString += ",";
                        }
                        categoryString += cat.getCode();
                    }
                    for(Integer level : levels){
                        if (levelString.length() > 0) {
                            levelString += ",";
                        }
                        levelString += Integer.toString(level);
                    }
                    SharedPreferences.Editor edit2 = pref.edit();
                    edit2.putString("LogCategoryFilter", categoryString);
                    edit2.putString("LogLevelFilter", levelString);
                    edit2.commit();
                    // isValid stays false and a progress indicator shows until the background task
                    // has run applyLogFilter. A second pool task then restores filterEnabled and
                    // hides the progress.
                    LogFilterDialog.this.filterEnabled = false;
                    showProgress();
                    ThreadPool.execute(new NoOpTask() {
                        @Override
                        public void run() {
                            LogFilterDialog.this.applyLogFilter(selectedCategories.toArray(new LogCategory[selectedCategories.size()]), levels.toArray(new Integer[selectedCategories.size()]));
                            ThreadPool.execute(new NoOpTask() {
                                @Override
                                public void run() {
                                    LogFilterDialog.this.filterEnabled = true;
                                    hideProgress();
                                }
                            });
                        }
                    }, "Apply Logfilter");
                } else {
                    // Turning the view filter off deletes both stored keys and applies an empty
                    // filter directly on the calling thread.
                    SharedPreferences.Editor edit2 = pref.edit();
                    edit2.remove("LogCategoryFilter");
                    edit2.remove("LogLevelFilter");
                    edit2.commit();
                    LogFilterDialog.this.applyLogFilter(null, null);
                }
            }
        };
        this.dialog.getOk().setEnabled(true);
        this.dialog.show();
        this.dialog.setTitle("Configuration PowerLog");
    }

    /**
     * Receives the selected categories and their 1-based levels as arrays of equal length, or null
     * for both when the view filter is off.
     */
    public void applyLogFilter(LogCategory[] categories, Integer[] levelFilters){
    }
}
