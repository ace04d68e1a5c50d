/*
 * Setup screen with two lists: macros, sorted by id, and scheduled macro tasks. onCreateView
 * builds both ListPanels, wires their add, edit and delete buttons, and loads each adapter from
 * the SetupActivity settings on a pool thread before posting the result to the UI thread. Edits
 * open MacroEditActivity or MacroTaskEditActivity pages whose onOk overrides update the adapter
 * and SetupDataManager and then save; deletes go through a yes/no dialog. Loading also registers
 * the macro being recorded with SetupDataManager, where ActionGeneratorThread waits for it, and
 * ActionGeneratorCallback then reopens it here through editMacro.
 */
package ch.cec.ircontrol.setup;

import androidx.fragment.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.macro.Macro;
import ch.cec.ircontrol.macro.MacroTask;
import ch.cec.ircontrol.setup.activity.MacroEditActivity;
import ch.cec.ircontrol.setup.activity.MacroTaskEditActivity;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.ScreenLayout;

import java.util.Arrays;
import java.util.Comparator;

public class MacroSetupFragment extends Fragment {

    /**
     * Marker interface with no members; onAttach checks for it but casts the context to
     * SetupActivity either way.
     */
    static public interface ActivityHost {
    }

    /**
     * Set in onAttach and used by onCreateView for the title layout and the settings, so onAttach
     * has to run first.
     */
    private SetupActivity activity;
    private RelativeLayout contentLayout;
    private RelativeLayout titleLayout;
    private ListPanel macroList;
    private SelectableArrayAdapter<Macro> macroAdapter;
    private ListPanel taskList;
    private SelectableArrayAdapter<MacroTask> taskAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_macro_setup, container, false);
        contentLayout = (RelativeLayout) v.findViewById(R.id.fragmentcontent);
        titleLayout = (RelativeLayout) activity.findViewById(R.id.titlelayout);

        // Edit and delete are enabled only while an item is selected; a null item disables both.
        macroList = new ListPanel("Macros") {
            @Override
            public void onItemSelected(Object item) {
                super.onItemSelected(item);
                getEditButton().setEnabled(item != null);
                getDeleteButton().setEnabled(item != null);
            }
        };

        // Each row shows only the macro id, in a row 52 or 68 scaled units high.
        macroAdapter = new SelectableArrayAdapter<Macro>(titleLayout.getContext(), R.layout.listitem) {
            @Override
            public View createItemView(int position, ViewGroup parent) {
                Macro item = getItem(position);
                RelativeLayout rl = new RelativeLayout(parent.getContext());
                rl.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 52 : 68)));
                addText(rl, item.getId(), ScreenLayout.applyScale(6), ScreenLayout.applyScale(6));
                return rl;
            }
        };

        // Large screens get a full-height list 350 (portrait) or 400 (landscape) wide; small
        // portrait screens get 600 by 500, and small landscape 600 wide at full height (the
        // isLargeScreen test in that branch always yields 600 there). onConfigurationChanged
        // applies the same numbers on rotation.
        if (ScreenLayout.isLargeScreen())
            macroList.build(contentLayout, ScreenLayout.applyScale(ScreenLayout.isPortrait() ? 350 : 400), ViewGroup.LayoutParams.MATCH_PARENT);
        else if (ScreenLayout.isPortrait())
            macroList.build(contentLayout, ScreenLayout.applyScale(600), ScreenLayout.applyScale(500));
        else
            macroList.build(contentLayout, ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 400 : 600), ViewGroup.LayoutParams.MATCH_PARENT);

        macroList.resetButtons();
        macroList.resetListTopMargin();
        macroList.setDataAdapter(macroAdapter);

        // Add passes null so editMacro creates a new macro; edit and delete act on the current
        // selection.
        macroList.getAddButton().setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View thisView) {
                editMacro(null);
            }
        });

        macroList.getEditButton().setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View thisView) {
                Macro macro = (Macro) macroList.getSelectedItem();
                editMacro(macro);
            }
        });

        macroList.getDeleteButton().setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View thisView) {
                Macro macro = (Macro) macroList.getSelectedItem();
                confirmDeleteMacro(macro);
            }
        });

        // The settings are read on a pool thread, and the adapter is touched only inside
        // runOnUiThread.
        ThreadPool.execute(new NoOpTask() {
            @Override
            public void run() {
                Macro[] macros = activity.getSettings().getMacros();
                // Sorts a copy so the array from the settings keeps its own order; ids compare
                // ignoring case, e.g. apple, Banana, cherry.
                final Macro[] sorted = Arrays.copyOf(macros, macros.length);
                Arrays.sort(sorted, new Comparator<Macro>() {
                    @Override
                    public int compare(Macro a, Macro b) {
                        return a.getId().compareToIgnoreCase(b.getId());
                    }
                });
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        macroAdapter.clear();
                        macroAdapter.addAll(sorted);
                        // While recording, the recorded macro is appended (at the end, not in
                        // sorted order) and registered with SetupDataManager if it is not there
                        // yet; ActionGeneratorThread polls SetupDataManager for exactly this
                        // macro.
                        if (MacroRecorder.getInstance().isRecording()) {
                            SetupDataManager sdm = SetupDataManager.getInstance();
                            Macro[] macros = sdm.getMacros();
                            Macro newMacro = MacroRecorder.getInstance().getMacro();
                            boolean foundMacro = false;
                            for (Macro macro : macros) {
                                if (macro.equals(newMacro)) {
                                    foundMacro = true;
                                    break;
                                }
                            }
                            if (!foundMacro) {
                                macroAdapter.add(newMacro);
                                sdm.addMacro(newMacro);
                            }
                        }
                    }
                });
            }
        }, "Macro Setup Load");

        taskList = new ListPanel("Macro Scheduler") {
            @Override
            public void onItemSelected(Object item) {
                super.onItemSelected(item);
                getEditButton().setEnabled(item != null);
                getDeleteButton().setEnabled(item != null);
            }
        };

        // Each task row is a two-by-two grid: type label and macro on the first line, summary and
        // time summary on the second, with the second column at 200 or 270 scaled units.
        taskAdapter = new SelectableArrayAdapter<MacroTask>(titleLayout.getContext(), R.layout.listitem) {
            @Override
            public View createItemView(int position, ViewGroup parent) {
                MacroTask item = getItem(position);
                RelativeLayout rl = new RelativeLayout(parent.getContext());
                rl.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 70 : 100)));
                addText(rl, item.getType().getLabel(), ScreenLayout.applyScale(6), ScreenLayout.applyScale(6));
                addText(rl, item.getMacro(), ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 200 : 270), ScreenLayout.applyScale(6));
                addText(rl, item.getSummary(), ScreenLayout.applyScale(6), ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 28 : 44));
                addText(rl, item.getTimeSummary(), ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 200 : 270), ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 28 : 44));
                return rl;
            }
        };

        // Places the task list beside the macro list (x 375 or 425 on large screens, 625 on small
        // landscape) or below it at y 550 on small portrait; onConfigurationChanged uses the same
        // offsets.
        if (ScreenLayout.isLargeScreen())
            taskList.build(contentLayout, ScreenLayout.applyScale(ScreenLayout.isPortrait() ? 375 : 425), ScreenLayout.applyScale(13), ScreenLayout.applyScale(500), ViewGroup.LayoutParams.MATCH_PARENT, true);
        else if (!ScreenLayout.isPortrait())
            taskList.build(contentLayout, ScreenLayout.applyScale(625), ScreenLayout.applyScale(13), ScreenLayout.applyScale(600), ViewGroup.LayoutParams.MATCH_PARENT, true);
        else
            taskList.build(contentLayout, ScreenLayout.applyScale(13), ScreenLayout.applyScale(550), ScreenLayout.applyScale(600), ViewGroup.LayoutParams.MATCH_PARENT, true);

        taskList.resetButtons();
        taskList.resetListTopMargin();
        taskList.setDataAdapter(taskAdapter);

        taskList.getAddButton().setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View thisView) {
                editTask(null);
            }
        });

        taskList.getEditButton().setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View thisView) {
                MacroTask task = (MacroTask) taskList.getSelectedItem();
                editTask(task);
            }
        });

        taskList.getDeleteButton().setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View thisView) {
                MacroTask task = (MacroTask) taskList.getSelectedItem();
                confirmDeleteTask(task);
            }
        });

        // Tasks are shown in the order the settings return them, without sorting.
        ThreadPool.execute(new NoOpTask() {
            @Override
            public void run() {
                final MacroTask tasks[] = activity.getSettings().getMacroTasks();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        taskAdapter.clear();
                        taskAdapter.addAll(tasks);
                    }
                });
            }
        }, "MacroTask Setup Load");

        return v;
    }

    /**
     * The task already carries its edit mode from editTask. On OK a created task is added to both
     * the adapter and SetupDataManager, an edited one is changed in place so only the list is
     * redrawn, and the tasks are saved either way.
     */
    private void showTaskEditor(final MacroTask task) {
        MacroTaskEditActivity editor = new MacroTaskEditActivity() {
            @Override
            public void onOk() {
                super.onOk();
                if (EditMode.create.equals(task.getEditMode())) {
                    taskAdapter.add(task);
                    SetupDataManager.getInstance().addMacroTask(task);
                } else
                    taskAdapter.notifyDataSetInvalidated();
                // Saves the tasks.
                saveTasks();
            }
        };

        editor.setScheduler(task);
        editor.openDataPage();
    }

    /**
     * The dialog is shown before its message and title are set. On yes, the macro selected in the
     * list is removed from SetupDataManager and the adapter, the change is flagged, and the macros
     * are saved.
     */
    private void confirmDeleteMacro(final Macro macro) {
        YesNoDialog2 dialog = new YesNoDialog2(getActivity()) {
            @Override
            public void onYesClicked() {
                Macro macro = (Macro) macroList.getSelectedItem();
                SetupDataManager.getInstance().removeMacro(macro);
                macroAdapter.remove(macro);
                notifyMacrosChanged();
                // Flags the change before the dialog's own handling runs, then saves the macros.
                super.onYesClicked();
                saveMacros();
            }
        };
        dialog.show();
        dialog.addMessage("Delete " + macro.getDisplayName() + " " + macro.getId() + "?");
        dialog.setTitle("Delete Macro");
    }

    /**
     * Same flow as confirmDeleteMacro, but it removes the captured task and sets the task flag.
     */
    private void confirmDeleteTask(final MacroTask task) {
        YesNoDialog2 dialog = new YesNoDialog2(getActivity()) {
            @Override
            public void onYesClicked() {
                SetupDataManager.getInstance().removeMacroTask(task);
                taskAdapter.remove(task);
                notifyTasksChanged();
                super.onYesClicked();
                saveTasks();
            }
        };
        dialog.show();
        dialog.addMessage("Delete " + task.getType().getLabel() + " " + task.getSummary() + "?");
        dialog.setTitle("Delete Macro Task");
    }

    /**
     * Reapplies the list geometry for the new orientation, matching what onCreateView passed to
     * build. The large-screen branches leave lp.height as it was; the small landscape branch
     * resets it to MATCH_PARENT because small portrait sets it to 500.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) macroList.getContainer().getLayoutParams();
        RelativeLayout.LayoutParams clp = (RelativeLayout.LayoutParams) taskList.getContainer().getLayoutParams();
        if (ScreenLayout.isPortrait()) {
            if (!ScreenLayout.isLargeScreen()) {
                lp.width = ScreenLayout.applyScale(600);
                lp.height = ScreenLayout.applyScale(500);
                lp.setMargins(ScreenLayout.applyScale(13), ScreenLayout.applyScale(13), 0, 0);
                clp.width = ScreenLayout.applyScale(600);
                clp.setMargins(ScreenLayout.applyScale(13), ScreenLayout.applyScale(550), 0, 0);
            } else {
                lp.width = ScreenLayout.applyScale(350);
                lp.setMargins(ScreenLayout.applyScale(13), ScreenLayout.applyScale(13), 0, 0);
                clp.width = ScreenLayout.applyScale(500);
                clp.setMargins(ScreenLayout.applyScale(375), ScreenLayout.applyScale(13), 0, 0);
            }
        } else {
            if (ScreenLayout.isLargeScreen()) {
                lp.width = ScreenLayout.applyScale(400);
                lp.setMargins(ScreenLayout.applyScale(13), ScreenLayout.applyScale(13), 0, 0);
                clp.width = ScreenLayout.applyScale(500);
                clp.setMargins(ScreenLayout.applyScale(425), ScreenLayout.applyScale(13), 0, 0);
            } else {
                lp.width = ScreenLayout.applyScale(600);
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.setMargins(ScreenLayout.applyScale(13), ScreenLayout.applyScale(13), 0, 0);
                clp.width = ScreenLayout.applyScale(600);
                clp.setMargins(ScreenLayout.applyScale(625), ScreenLayout.applyScale(13), 0, 0);
            }
        }
        macroList.getContainer().setLayoutParams(lp);
        taskList.getContainer().setLayoutParams(clp);
    }

    /**
     * Null means create: a new MacroTask in create mode; any other task is edited in place.
     * showTaskEditor's onOk relies on this mode.
     */
    public void editTask(MacroTask task) {
        EditMode mode = null;
        if (task == null) {
            task = new MacroTask();
            mode = EditMode.create;
        } else mode = EditMode.edit;
        task.setEditMode(mode);
        showTaskEditor(task);
    }

    /**
     * Null likewise creates a new Macro in create mode. ActionGeneratorCallback calls this with
     * the recorded macro once the recorded actions are in it, so the editor opens on that macro in
     * edit mode.
     */
    public void editMacro(Macro macro) {
        EditMode mode = null;
        if (macro == null) {
            macro = new Macro();
            mode = EditMode.create;
        } else mode = EditMode.edit;
        macro.setEditMode(mode);
        MacroEditActivity editor = new MacroEditActivity() {
            @Override
            public void closePage() {
                super.closePage();
                // showIndicator adds nothing unless recording and the activity is a SetupActivity;
                // it is called again when this page edited the recorded macro.
                MacroRecorder.getInstance().showIndicator(activity);
                Macro m = getMacro();
                if (MacroRecorder.getInstance().isRecordingMacro(m))
                    MacroRecorder.getInstance().showIndicator(getActivity());
            }

            @Override
            public void onOk() {
                super.onOk();
                Macro m = getMacro();
                if (MacroRecorder.getInstance().isRecordingMacro(m))
                    MacroRecorder.getInstance().showIndicator(getActivity());
                // A new macro is added to SetupDataManager and inserted at its sorted position in
                // the list.
                if (EditMode.create.equals(m.getEditMode())) {
                    SetupDataManager.getInstance().addMacro(m);
                    // insert before the first macro whose id sorts after the new one
                    int where = -1;
                    // Example: for list alpha, Gamma and new id beta, alpha sorts before beta and
                    // is skipped, Gamma sorts after, so where = 1 and beta lands between them; if
                    // no id sorts after, where stays -1 and the macro is appended.
                    for (int i = 0; i < macroAdapter.getCount(); i++) {
                        Macro a = macroAdapter.getItem(i);
                        if (a.getId().compareToIgnoreCase(m.getId().toLowerCase()) <= 0)
                            continue;
                        where = i;
                        break;
                    }
                    if (where == -1)
                        macroAdapter.add(m);
                    else
                        macroAdapter.insert(m, where);
                } else
                    macroAdapter.notifyDataSetChanged();
                saveMacros();
            }
        };

        editor.setMacro(macro);
        editor.openDataPage();
    }

    /**
     * Both branches cast the context to SetupActivity, so any other host throws
     * ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // An ActivityHost context is also taken as the hosting SetupActivity, which onCreateView
        // needs for the titlelayout lookup.
        if (context instanceof ActivityHost) {
            ActivityHost host = (ActivityHost) context;
            activity = (SetupActivity) context;
        } else {
            activity = (SetupActivity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Adds pending flag 8 to SetupDataManager; called after a macro is removed and before the
     * save.
     */
    private void notifyMacrosChanged() {
        SetupDataManager.getInstance().addPendingFlag(8);
    }

    /**
     * Adds pending flag 16 for task deletions, in the same place in the flow as the macro flag.
     */
    private void notifyTasksChanged() {
        SetupDataManager.getInstance().addPendingFlag(16);
    }

    /**
     * Called after a macro changed: saves the macros.
     */
    private void saveMacros() {
        SetupDataManager.getInstance().saveMacros();
    }

    /**
     * Called after a task changed: saves the tasks.
     */
    private void saveTasks() {
        SetupDataManager.getInstance().saveMacroTasks();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
