/*
 * Shows one TransferItem of a transfer for editing: when the item conflicts, a form at the top
 * offers Import or Ignore for an unmodified item, or Overwrite, Change ID (with ID, name and
 * category fields) or Ignore for a modified one. Below or beside it, a list panel shows the item's
 * children grouped by type, and each child opens either its own dialog (when locked) or a nested
 * ElementEditor. Both paths rebuild this page's list and re-evaluate its OK button when they
 * return. The radio buttons and fields created in buildContent are shared with the click
 * listeners, the validator and onOk, which writes the chosen ConflictAction, label, name and
 * category back onto the item.
 */
package ch.cec.ircontrol.data;

import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.editor.ComboBox;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.RadioButton;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.editor.Validator;
import ch.cec.ircontrol.setup.DialogActivity;
import ch.cec.ircontrol.setup.FileEntry;
import ch.cec.ircontrol.setup.ListPanel;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.activity.SetupPageBase;
import ch.cec.ircontrol.setup.controls.FileBrowser;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.ScreenLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ElementEditor extends SetupPageBase {

    /**
     * The three choice buttons are not grouped, so each click listener unchecks the other two
     * itself.
     */
    private RadioButton overwriteBox;
    /**
     * Stays null on the plain Import/Ignore form, which is why listeners and onOk check it before
     * use.
     */
    private RadioButton changeIdBox;
    private RadioButton ignoreBox;

    /**
     * Created only on the modified-conflict form, so null for plain imports.
     */
    private EditText idField;
    /**
     * Created only for a SetupItem whose category is not internal.
     */
    private EditText nameField;
    /**
     * Created only for a PictureItem; non-null here implies element is a PictureItem, which the
     * casts below rely on.
     */
    private ComboBox categorySpinner;
    /**
     * Created together with nameField, under the same condition.
     */
    private ImageButton browseButton;

    private TransferItem element;

    /**
     * Non-null only when the modified-conflict form was built; the refresh callbacks use this to
     * choose between re-running its validator and taking OK's state from element.isEnabled().
     */
    private FormBuilder formBuilder;
    private SelectableArrayAdapter<TransferItem> adapter;

    public ElementEditor(TransferItem element) {
        this.element = element;
    }

    /**
     * Each child's state and dependencies are refreshed before grouping, so the rebuilt rows
     * reflect edits made in nested editors; the sections are then added in a fixed type order.
     */
    private void rebuildList() {
        adapter.clear();

        TransferItem[] children = element.getChildren();
        for (TransferItem child : children) {
            child.refreshState();
            child.enableDependencies();
        }
        addSection(children, PageItem.class, "Pages");
        addSection(children, GatewayItem.class, "Gateways");
        addSection(children, DeviceItem.class, "Devices");
        addSection(children, MacroItem.class, "Macros");
        addSection(children, ActionItem.class, "Actions");
        addSection(children, ControlItem.class, "Controls");
        addSection(children, DirectoryEntryItem.class, "Directory Entries");
        addSection(children, PictureItem.class, "Pictures");
        addSection(children, DynamicPropertyItem.class, "Dynamic Property");
        addSection(children, EventHandlerItem.class, "Event Handler");

    }

    /**
     * Uses isAssignableFrom, so subclasses of clazz land in the section too.
     */
    private void addSection(TransferItem[] items, Class<? extends TransferItem> clazz, String title) {
        List<TransferItem> selection = new ArrayList<TransferItem>();
        for (TransferItem item : items) {
            if (clazz.isAssignableFrom(item.getClass())) {
                selection.add(item);
            }
        }

        // A title row is added only for a non-empty group, so absent types take no space in the
        // list.
        if (selection.size() > 0) {
            adapter.add(new TitleItem(title));
        }

        // Only the selection is sorted, so the group order set by rebuildList stays fixed.
        Collections.sort(selection);
        adapter.addAll(selection);

    }


    @Override
    public void buildContent(RelativeLayout content) {
        addOkButton();
        setTitle(element.getSortKey());
        // The conflict form is built only for conflicting items; otherwise the page holds just the
        // list.
        if (element.isConflicting()) {
            if (!element.isModified()) {

                // kept local, so formBuilder stays null for plain imports
                FormBuilder importForm = new FormBuilder(content, 3);
                importForm.setCurrentY(ScreenLayout.applyScale(20));
                importForm.setDarkTheme();
                importForm.addVerticalSpace((int) ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 20 : 30));
                if (ScreenLayout.isLargeScreen()) {
                    importForm.setColumnWidths(new int[]{
                            ScreenLayout.applyScale(50),
                            ScreenLayout.applyScale(120),
                            ScreenLayout.applyScale(240),
                    });
                } else {
                    importForm.setColumnWidths(new int[]{
                            ScreenLayout.applyScale(64),
                            ScreenLayout.applyScale(160),
                            ScreenLayout.applyScale(330),
                    });
                }

                overwriteBox = importForm.addRadioInline();
                importForm.addSimpleLabel("Import");
                importForm.nextRow();

                ignoreBox = importForm.addRadioInline();
                importForm.addSimpleLabel("Ignore");

                // OK follows the form's validity; with the validator below always returning true,
                // the plain form never disables it.
                importForm.setStateListener(new FormBuilder.StateChangeListener() {
                    @Override
                    public void onStateChanged(Validator source, boolean isValid) {
                        ElementEditor.this.getOkButton().setEnabled(isValid);
                    }
                });

                importForm.setValidator(new Validator() {
                    @Override
                    public boolean isValid() {
                        return true;
                    }
                });

                // Evaluates the validator once so OK starts in the right state.
                importForm.refresh();


            } else {
                // Four columns: radio, label, input field, and the browse button.
                formBuilder = new FormBuilder(content, 4);


                formBuilder.setDarkTheme();
                formBuilder.addVerticalSpace((int) ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 20 : 30));
                // The first column must hold the whole message: scaled 580 only on a small screen
                // in landscape, 700 otherwise.
                formBuilder.setColumnWidths(new int[]{
                        ScreenLayout.applyScale(!ScreenLayout.isLargeScreen() && ! ScreenLayout.isPortrait() ? 580 : 700),
                        ScreenLayout.applyScale(10),
                        ScreenLayout.applyScale(10),
                        ScreenLayout.applyScale(10),
                });
                TextView tv1;
                // A picture with an error gets the category message instead of the duplicate-id
                // message.
                if (element instanceof PictureItem && element.hasError()) {
                    tv1 = formBuilder.addSimpleLabel("Element with id \"" + element.getDefaultName() + "\" has no valid picture category");
                } else {
                    tv1 = formBuilder.addSimpleLabel("Element with id \"" + element.getDefaultName() + "\" already exists");
                }
                tv1.setMaxLines(2);
                // Height for the two lines allowed above: scaled 50 on large screens, 68
                // otherwise.
                formBuilder.setViewSize(tv1, 0, ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 50 : 68));
                formBuilder.nextRow();
                formBuilder.addVerticalSpace(ScreenLayout.applyScale(16));

                // The widths are reset after the message row so the radio rows use the narrower
                // four-column grid.
                if (ScreenLayout.isLargeScreen()) {
                    formBuilder.setColumnWidths(new int[]{
                            ScreenLayout.applyScale(50),
                            ScreenLayout.applyScale(120),
                            ScreenLayout.applyScale(240),
                            ScreenLayout.applyScale(50),
                    });
                } else {
                    formBuilder.setColumnWidths(new int[]{
                            ScreenLayout.applyScale(64),
                            ScreenLayout.applyScale(160),
                            ScreenLayout.applyScale(ScreenLayout.isPortrait() ? 330 : 300),
                            ScreenLayout.applyScale(60),
                    });
                }

                overwriteBox = this.formBuilder.addRadioInline();
                this.formBuilder.addSimpleLabel("Overwrite");
                this.formBuilder.nextRow();

                changeIdBox = this.formBuilder.addRadioInline();
                this.formBuilder.addSimpleLabel("Change ID");
                idField = formBuilder.addEditText(FormBuilder.InputKind.text);
                // The name row and browse button exist only for a SetupItem whose category is not
                // internal; for any other item nameField and browseButton stay null.
                if (element instanceof SetupItem && !((SetupItem) element).getCategory().isInternal()) {
                    browseButton = formBuilder.addLupeInline();
                    formBuilder.nextRow();
                    formBuilder.addSimpleLabel("Name");
                    nameField = formBuilder.addEditText(FormBuilder.InputKind.text);
                }

                if (element instanceof PictureItem) {
                    formBuilder.nextRow();
                    // The empty label fills the radio column so "Category" lines up under the
                    // other labels.
                    formBuilder.addSimpleLabel("");
                    formBuilder.addSimpleLabel("Category");
                    categorySpinner = formBuilder.addComboBoxInline();
                    // Offers the picture categories of both the archive and the current setup.
                    CompositeRepository repository = new CompositeRepository(ArchiveManager.getInstance(), SetupDataManager.getInstance());
                    categorySpinner.setInput(repository.getPictureCategories());
                }


                formBuilder.nextRow();
                ignoreBox = this.formBuilder.addRadioInline();
                this.formBuilder.addSimpleLabel("Ignore");


                this.formBuilder.setStateListener(new FormBuilder.StateChangeListener() {
                    @Override
                    public void onStateChanged(Validator source, boolean isValid) {
                        ElementEditor.this.getOkButton().setEnabled(isValid);
                    }
                });

                // With Change ID checked, an empty ID is invalid, and so is an ID whose binding of
                // the element's type already resolves. For example, a DeviceItem renamed to a
                // device id that already resolves disables OK. Items of other types build no
                // binding and pass on any non-empty ID.
                this.formBuilder.setValidator(new Validator() {
                    @Override
                    public boolean isValid() {
                        if (changeIdBox.isChecked()) {
                            if (idField.getText().length() == 0) {
                                return false;
                            } else {
                                String value = idField.getText().toString();
                                ControlBinding binding = null;
                                if (element instanceof PageItem) {
                                    // A page's id is its base name, while page bindings hold the file name.
                                    binding = new ControlBinding(ControlBinding.TargetType.PAGE, value + ".xml");
                                }

                                if (element instanceof GatewayItem) {
                                    binding = new ControlBinding(ControlBinding.TargetType.GATEWAY, value);
                                }

                                if (element instanceof DeviceItem) {
                                    binding = new ControlBinding(ControlBinding.TargetType.DEVICE, value);
                                }

                                if (element instanceof MacroItem) {
                                    binding = new ControlBinding(ControlBinding.TargetType.MACRO, value);
                                }

                                if (element instanceof PictureItem) {
                                    binding = new ControlBinding(ControlBinding.TargetType.PICTURE, value);
                                }

                                if (binding != null && binding.isResolvable()) {
                                    return false;
                                }
                            }
                        }
                        return true;
                    }
                });
                // Runs the validator once so the OK button matches the initial choice.
                formBuilder.refresh();
            }

            // The boxes and fields are set from the item's current import mode, so reopening the
            // page shows the choice made earlier.
            if (TransferItem.ConflictAction.IMPORT.equals(element.getImportMode())) {
                // On the plain form this box is labelled Import, so IMPORT maps to it.
                overwriteBox.setChecked(true);
                if (idField != null) {
                    idField.setEnabled(false);
                }
                if (categorySpinner != null) {
                    categorySpinner.setEnabled(false);
                }
            }

            if (TransferItem.ConflictAction.OVERWRITE.equals(element.getImportMode())) {
                overwriteBox.setChecked(true);
                idField.setEnabled(false);
                if (nameField != null) {
                    nameField.setEnabled(false);
                }
                if (categorySpinner != null) {
                    categorySpinner.setEnabled(false);
                }
            }
            // The ID field gets the label that onOk stored on rename, and the name field the sort
            // key; a picture then overwrites the ID with its sort key and selects its own
            // category.
            if (TransferItem.ConflictAction.RENAME.equals(element.getImportMode())) {
                changeIdBox.setChecked(true);
                idField.setText(element.getLabel());
                if (nameField != null) {
                    nameField.setEnabled(true);
                    nameField.setText(element.getSortKey());

                }
                if (categorySpinner != null) {
                    categorySpinner.setEnabled(true);
                    categorySpinner.setSelectedItem(((PictureItem) element).getCategory());
                    idField.setText(element.getSortKey());
                }
            }
            if (TransferItem.ConflictAction.IGNORE.equals(element.getImportMode())) {
                ignoreBox.setChecked(true);
                if (idField != null) {
                    idField.setEnabled(false);
                }
                if (nameField != null) {
                    nameField.setEnabled(false);
                }
                if (categorySpinner != null) {
                    categorySpinner.setEnabled(false);
                }
            }


            // Overwrite or Import needs no input, so OK is enabled directly, and the ID and name
            // are cleared so nothing stale is saved.
            overwriteBox.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    ignoreBox.setChecked(false);
                    if (changeIdBox != null) {
                        changeIdBox.setChecked(false);
                        idField.setEnabled(false);
                        idField.setText("");
                    }
                    if (element instanceof SetupItem && nameField != null) {
                        nameField.setText("");
                        nameField.setEnabled(false);
                    }
                    if (categorySpinner != null) {
                        categorySpinner.setEnabled(false);
                    }
                    getOkButton().setEnabled(true);
                }
            });
            if (changeIdBox != null) {
                changeIdBox.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        // Prefills the ID with the item's default name and the name with its sort
                        // key; for a picture, the ID becomes the sort key and its category is
                        // selected.
                        overwriteBox.setChecked(false);
                        ignoreBox.setChecked(false);
                        idField.setText(element.getDefaultName());
                        idField.setEnabled(true);
                        if (element instanceof SetupItem && nameField != null) {
                            nameField.setText(element.getSortKey());
                            nameField.setEnabled(true);
                        }
                        if (categorySpinner != null) {
                            categorySpinner.setEnabled(true);
                            categorySpinner.setSelectedItem(((PictureItem) element).getCategory());
                            idField.setText(element.getSortKey());
                        }
                    }
                });
            }
            // Ignore needs no input either, so OK is enabled directly after the other choices and
            // fields are cleared.
            ignoreBox.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    overwriteBox.setChecked(false);
                    if (changeIdBox != null) {
                        changeIdBox.setChecked(false);
                        idField.setEnabled(false);
                        idField.setText("");
                        if (element instanceof SetupItem && nameField != null) {
                            nameField.setText("");
                            nameField.setEnabled(false);
                        }
                        if (categorySpinner != null) {
                            categorySpinner.setEnabled(false);
                        }
                    }
                    getOkButton().setEnabled(true);
                }
            });

            if (browseButton != null) {
                // Lets the user pick from external storage in select mode; the chosen file's
                // absolute path is written into the ID field.
                browseButton.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        FileBrowser directoryChooserDialog =
                                new FileBrowser(getActivity()) {
                                    @Override
                                    public void onFileChosen() {
                                        File file = getSelectedFile();
                                        idField.setText(file.getAbsolutePath());
                                        super.onFileChosen();
                                    }
                                };
                        directoryChooserDialog.showDirectory(Environment.getExternalStorageDirectory());
                        directoryChooserDialog.setTitle("Select Directory");
                        directoryChooserDialog.enableSelectMode();
                        directoryChooserDialog.loadDirectory(Environment.getExternalStorageDirectory());


                    }
                });
            }
        }

        // add list panel
        final ListPanel listPanel = new ListPanel("Elements") {
            @Override
            public void onItemSelected(Object currentItem) {
                // Title rows are not items, so Edit is enabled only for a real selected item.
                getEditButton().setEnabled(currentItem != null && !(currentItem instanceof TitleItem));
                super.onItemSelected(currentItem);
            }
        };


        // In landscape the list sits to the right of the conflict form (scaled x 600 on small
        // screens, 550 on large ones). In portrait it sits below the form, with y set by the
        // form's height: 100 or 130 for the plain form, 270 or 350 with the extra name or category
        // row, and 220 or 280 without it.
        int x;
        int y;
        int width;
        if (element.isConflicting()) {
            if (!element.isModified()) {
                // import, ignore
                if (!ScreenLayout.isPortrait()) {

                    x = ScreenLayout.applyScale(!ScreenLayout.isLargeScreen() ? 600 : 550);
                    y = ScreenLayout.applyScale(13);
                    if (ScreenLayout.isLargeScreen()) {
                        width = ScreenLayout.applyScale(770);
                    } else {
                        width = ViewGroup.LayoutParams.MATCH_PARENT;
                    }

                } else {
                    x = ScreenLayout.applyScale(13);
                    y = ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 100 : 130);
                    width = ViewGroup.LayoutParams.MATCH_PARENT;
                }
            } else {
                // overwrite, rename, ignore
                if (element instanceof SetupItem || element instanceof PictureItem) {
                    // with the extra name or category row
                    if (!ScreenLayout.isPortrait()) {

                        x = ScreenLayout.applyScale(!ScreenLayout.isLargeScreen() ? 600 : 550);
                        y = ScreenLayout.applyScale(13);
                        if (ScreenLayout.isLargeScreen()) {
                            width = ScreenLayout.applyScale(770);
                        } else {
                            width = ViewGroup.LayoutParams.MATCH_PARENT;
                        }

                    } else {
                        x = ScreenLayout.applyScale(13);
                        y = ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 270 : 350);
                        width = ViewGroup.LayoutParams.MATCH_PARENT;
                    }

                } else {
                    // without an extra row
                    if (!ScreenLayout.isPortrait()) {

                        x = ScreenLayout.applyScale(!ScreenLayout.isLargeScreen() ? 600 : 550);
                        y = ScreenLayout.applyScale(13);
                        if (ScreenLayout.isLargeScreen()) {
                            width = ScreenLayout.applyScale(770);
                        } else {
                            width = ViewGroup.LayoutParams.MATCH_PARENT;
                        }

                    } else {
                        x = ScreenLayout.applyScale(13);
                        y = ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 220 : 280);
                        width = ViewGroup.LayoutParams.MATCH_PARENT;
                    }
                }
            }
        } else {
            // Without a conflict form, the list starts near the top-left corner.
            x = ScreenLayout.applyScale(13);
            y = ScreenLayout.applyScale(13);
            width = ScreenLayout.isLargeScreen() || !ScreenLayout.isLargeScreen() ? ScreenLayout.applyScale(760) : ScreenLayout.applyScale(770);

        }
        listPanel.build(content,
                x,
                y,
                width,
                ViewGroup.LayoutParams.MATCH_PARENT,
                true);

        // The list only edits children, so adding and deleting are hidden.
        listPanel.getAddButton().setVisibility(View.INVISIBLE);
        listPanel.getDeleteButton().setVisibility(View.INVISIBLE);


        listPanel.getEditButton().setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                final TransferItem item = (TransferItem) listPanel.getSelectedItem();
                // A locked item is handled by its own dialog. On dismissal the list is rebuilt on
                // the UI thread and the previous selection position is restored.
                if (item.isLocked()) {
                    DialogActivity.ResultCallback callback = new DialogActivity.ResultCallback() {
                        @Override
                        public void onResult(Object result) {
                            ThreadPool.postToUiThread(new NoOpTask() {
                                @Override
                                public void run() {
                                    // The position is read before rebuilding, because rebuildList
                                    // clears the adapter.
                                    int pos = listPanel.getSelectedPosition();
                                    item.refreshState();
                                    element.refreshState();
                                    rebuildList();
                                    adapter.notifyDataSetChanged();
                                    listPanel.select(pos);
                                    // With no validating form, OK simply follows whether the
                                    // element is enabled.
                                    if (formBuilder != null) {
                                        formBuilder.refresh();
                                    } else {
                                        getOkButton().setEnabled(element.isEnabled());
                                    }
                                }
                            });
                        }
                    };
                    item.onDialogDismissed(callback);
                } else {
                    // An unlocked child opens a nested editor whose closePage refreshes this
                    // page's list and OK state when it comes back.
                    ElementEditor child = new ElementEditor(item) {

                        @Override
                        public void closePage() {
                            // The nested page is closed first; then this page's element and list
                            // are refreshed and the previous position is reselected.
                            super.closePage();
                            int pos = listPanel.getSelectedPosition();
                            element.refreshState();
                            rebuildList();
                            listPanel.select(pos);
                            adapter.notifyDataSetInvalidated();
                            if (formBuilder != null) {
                                formBuilder.refresh();
                            } else {
                                ElementEditor.this.getOkButton().setEnabled(element.isEnabled());
                            }


                        }
                    };
                    child.openDataPage();
                }
            }
        });

        // The adapter is created after the panel's handlers but before rebuildList, which
        // calls adapter.clear() and would fail if adapter were still null.
        adapter = new SelectableArrayAdapter<TransferItem>(content.getContext(), R.layout.listitem) {
            @Override
            public View createItemView(int position, ViewGroup parent) {
                TransferItem item = getItem(position);
                // Each item builds its own row view, so section titles and items can look
                // different.
                return item.createRow(parent);
            }
        };

        listPanel.setDataAdapter(adapter);

        // A failure while building the list is logged and the page stays open with whatever rows
        // were added.
        try {
            rebuildList();
        } catch (Exception e) {
            Log.logThrowable("Error while loading Data Resolver Objects", LogCategory.CORE, e);
        }
    }

    @Override
    public void onOk() {
        // Only conflicting items have a choice to store; any other item keeps its import mode.
        super.onOk();
        if (element.isConflicting()) {
            // set fallback category
            if (element instanceof PictureItem) {
                ((PictureItem) element).setCategory(((PictureItem) element).getFallbackCategory());
            }

            // The one box stands for Overwrite on a modified item and for Import on an unmodified
            // one, so isModified decides the mode.
            if (overwriteBox.isChecked()) {
                if (element.isModified()) {
                    // overwrite
                    element.setImportMode(TransferItem.ConflictAction.OVERWRITE);
                } else {
                    // import
                    element.setImportMode(TransferItem.ConflictAction.IMPORT);
                }
            } else if (changeIdBox != null && changeIdBox.isChecked()) {
                // The label is taken from the ID field, which the validator has already checked
                // for emptiness and for an existing target.
                element.setImportMode(TransferItem.ConflictAction.RENAME);
                element.setLabel(idField.getText().toString());
                if (element instanceof SetupItem && nameField != null) {
                    ((SetupItem) element).setName(nameField.getText().toString());
                }
                // Only here does the fallback category set above get replaced, by the one chosen
                // in the spinner.
                if (element instanceof PictureItem) {
                    ((PictureItem) element).setCategory((FileEntry) categorySpinner.getSelectedItem());
                }
            } else if (ignoreBox.isChecked()) {
                // If no box is checked, the import mode is left as it was.
                element.setImportMode(TransferItem.ConflictAction.IGNORE);
            }
        }
    }
}
