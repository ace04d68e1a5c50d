/*
 * Install step offering choices made before an ipac is applied: whether to delete previously
 * installed data, and whether to build a page navigation on the main page. attachContent picks the
 * checkboxes to show from the application mode, the item's mode and its "delete" attribute, and
 * records the choices in two flags. save uses the mode and createPageNav to rebuild the main page
 * from the archive's properties page. getDeleteAllData hands the delete choice to the caller. The
 * step is always marked complete.
 */
package ch.cec.ircontrol.data.gateway;

import static ch.cec.ircontrol.widget.ScreenLayout.applyScale;
import static ch.cec.ircontrol.widget.ScreenLayout.isLargeScreen;
import static ch.cec.ircontrol.widget.ScreenLayout.textSize;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.data.ArchiveManager;
import ch.cec.ircontrol.editor.CheckBox;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.setup.PageLayoutParser;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.SetupPage2;
import ch.cec.ircontrol.setup.ViewFactory;
import ch.cec.ircontrol.widget.ScreenLayout;

public class InstallOptionsWidget extends InstallStep {

    /**
     * True when the "ask" checkbox stays checked or the mode is "execute"; save reads it only
     * outside sleep mode.
     */
    private boolean createPageNav = false;
    /**
     * In sleep mode, "ask" sets this without showing a prompt; otherwise only the checkbox sets
     * it.
     */
    private boolean deleteAllData = false;
    
    public InstallOptionsWidget(Context baseContext, ZipImport.Item configItem) {
        super(baseContext, configItem);
    }

    @Override
    public void attachContent(RelativeLayout parent) {
        // The form starts at the y position that buildLayout returns, below the step's text.
        int textY = buildLayout();
        FormBuilder formBuilder = new FormBuilder(parent, 3);
        formBuilder.setDarkTheme();
        formBuilder.setCurrentY(textY);
        formBuilder.nextRow();
        formBuilder.setTextSize(textSize(isLargeScreen() ? 20 : 30));
        formBuilder.setMarginLeft(applyScale(20));
        if (ScreenLayout.isLargeScreen()) {
            formBuilder.setColumnWidths(new int[] {applyScale(50), applyScale(500), applyScale(1)});
        } else {
            formBuilder.setColumnWidths(new int[] {applyScale(60), applyScale(500), applyScale(1)});
        }
        // In sleep mode, "ask" means delete without a prompt and "no" means keep. Any other value
        // shows an unchecked checkbox, but only when data exists.
        if (IRControlApplication.getMode() == IRControlApplication.MODE_SLEEP){
            if ("ask".equals(getConfig().getAttribute("delete"))) {
                deleteAllData = true;
            } else
                if ("no".equals(getConfig().getAttribute("delete"))) {
                    // do not delete
                } else {
                    // Data exists when there is any gateway or control, or more than one setup.
                    // For example, zero gateways, zero controls and one setup show no checkbox.
                    if ((SetupDataManager.getInstance().getGateways().length > 0) || (SetupDataManager.getInstance().getControls().length > 0) || (SetupDataManager.getInstance().getSetups().length > 1)) {
                        CheckBox checkBox = formBuilder.addCheckBoxInline();
                        formBuilder.addSimpleLabel("Delete previously installed data?");
                        checkBox.setOnClickListener(new ThrottledClickListener() {
                            @Override
                            public void onThrottledClick(View v) {
                                deleteAllData = ((CheckBox)v).isChecked();
                            }
                        });
                    }
                }
            
        } else {
            // Navigation is offered only while the setup holds its initial content. "ask" shows a
            // pre-checked box, and "execute" enables navigation silently.
            if (SetupDataManager.getInstance().hasInitialContent()) {
                if ("ask".equals(getConfig().getMode())) {
                    CheckBox checkBox = formBuilder.addCheckBoxInline();
                    formBuilder.addSimpleLabel("Create a page navigation control on the main page?");
                    checkBox.setOnClickListener(new ThrottledClickListener() {
                        @Override
                        public void onThrottledClick(View v) {
                            createPageNav = ((CheckBox)v).isChecked();
                        }
                    });
                    createPageNav = true;
                    checkBox.setChecked(true);
                } else
                    if ("execute".equals(getConfig().getMode())) {
                        createPageNav = true;
                    }
            }
            // Outside sleep mode, only "ask" shows the delete checkbox, and only when data exists;
            // otherwise deleteAllData stays false.
            if ("ask".equals(getConfig().getAttribute("delete"))) {
                if ((SetupDataManager.getInstance().getGateways().length > 0) || (SetupDataManager.getInstance().getControls().length > 0) || (SetupDataManager.getInstance().getSetups().length > 1)) {
                    CheckBox checkBox = formBuilder.addCheckBoxInline();
                    formBuilder.addSimpleLabel("Delete previously installed data?");
                    checkBox.setOnClickListener(new ThrottledClickListener() {
                        @Override
                        public void onThrottledClick(View v) {
                            deleteAllData = ((CheckBox)v).isChecked();
                        }
                    });
                }
            }
        }
        setComplete(true);
    }

    @Override
    public void save() {
        // In sleep mode the main page is rebuilt only in "ask" mode and only when the setup has no
        // popup widget; createPageNav is not consulted.
        if (IRControlApplication.getMode() == IRControlApplication.MODE_SLEEP) {
            if (!"ask".equals(getConfig().getMode())) {
                return;
            }
            if (!SetupDataManager.getInstance().hasPopupWidget()) {
                // The main page is initialized before the properties page is parsed, and finished
                // after the background and content are applied.
                SetupPage2 mainPage = SetupDataManager.getInstance().getSetup("Main.xml");
                mainPage.initialize(2);
                SetupPage2 propertiesPage = ArchiveManager.getInstance().getSetup(getConfig().getAttribute("properties"));
                if (propertiesPage == null) {
                    Log.logWithoutThrowable("Page for man page properties not found: " + getConfig().getAttribute("properties"), LogCategory.WIDGET);
                }
                if (propertiesPage != null) {
                    // The factory parses each content path straight from the archive's zip entry.
                    propertiesPage.buildFrom(new ViewFactory() {
                        @Override
                        public PageLayoutParser create(String contentPath, int pageType) {
                            PageLayoutParser parser = new PageLayoutParser(null, null);
                            parser.parseStream(ArchiveManager.getInstance().openZipEntry(contentPath));
                            return parser;
                        }
                    });
                    SetupDataManager.getInstance().applyBackgroundToMainPage(propertiesPage);
                    // Passes true here, while the branch outside sleep mode passes false.
                    SetupDataManager.getInstance().resetMainPageContent(true);
                    mainPage.finishLoad();
                }
            }   
        } else {
            // Outside sleep mode the flag from attachContent decides; a missing properties page
            // ends the save with no log entry.
            if (!createPageNav) {
                return;
            }
            SetupPage2 mainPage = SetupDataManager.getInstance().getSetup("Main.xml");
            mainPage.initialize(2);
            SetupPage2 propertiesPage = ArchiveManager.getInstance().getSetup(getConfig().getAttribute("properties"));
            if (propertiesPage == null) {
                return;
            }
            propertiesPage.buildFrom(new ViewFactory() {
                @Override
                public PageLayoutParser create(String contentPath, int pageType) {
                    PageLayoutParser parser = new PageLayoutParser(null, null);
                    parser.parseStream(ArchiveManager.getInstance().openZipEntry(contentPath));
                    return parser;
                }
            });
            if (propertiesPage == null) {
                return;
            }
            SetupDataManager.getInstance().applyBackgroundToMainPage(propertiesPage);
            SetupDataManager.getInstance().resetMainPageContent(false);
            mainPage.finishLoad();
        }
    }

    public boolean getDeleteAllData() {
        return deleteAllData;
    }
}
