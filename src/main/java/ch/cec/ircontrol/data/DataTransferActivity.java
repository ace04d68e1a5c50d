/*
 * Runs a setup screen with an export mode and an import mode. Export lists pages, targets,
 * devices, macros, macro tasks, pictures, picture categories and control templates, then writes
 * the checked ones, or a full backup, through the shared ArchiveManager to a file, a user-chosen
 * document or a Wi-Fi peer. Import reads an archive, lists its items with their conflict states,
 * then applies it, restores a backup or service files, or opens a data installation page.
 * onSetupTabs must create the tabs before onSetupContent wires them, and buttonSet carries the
 * mode across rebuilds. Background work posts its results back to the UI thread.
 */
package ch.cec.ircontrol.data;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.documentfile.provider.DocumentFile;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.PageView;
import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.PageBuilder;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.data.gateway.DataImportPage;
import ch.cec.ircontrol.data.gateway.ZipImport;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.CheckBox;
import ch.cec.ircontrol.editor.ComboBox;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.TabButton;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.editor.Validator;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.license.LicenseManager;
import ch.cec.ircontrol.macro.Macro;
import ch.cec.ircontrol.macro.MacroTask;
import ch.cec.ircontrol.setup.ClientInfoDialog;
import ch.cec.ircontrol.setup.ExportType;
import ch.cec.ircontrol.setup.FileEntry;
import ch.cec.ircontrol.setup.ListPanel;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.SetupDialog;
import ch.cec.ircontrol.setup.SetupPage2;
import ch.cec.ircontrol.setup.YesNoDialog2;
import ch.cec.ircontrol.setup.activity.DataActivity;
import ch.cec.ircontrol.setup.activity.SetupBaseActivity;
import ch.cec.ircontrol.setup.activity.SetupPageBase;
import ch.cec.ircontrol.setup.controls.ControlRepository;
import ch.cec.ircontrol.setup.controls.FileBrowser;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.NamedColors;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.UriFileUtils;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.Widget;
import ch.cec.ircontrol.widget.shift.ShiftButton;
import ch.cec.ircontrol.widget.shift.ShiftToggleButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Datenübertragung: Export und Import von Daten, auch zwischen Geräten via Wifi.
 *
 */
public class DataTransferActivity extends SetupBaseActivity implements PageView,WifiTransferServer.TransferListener {

    /**
     * Request codes passed to startActivityForResult for the document picker and the document
     * creator; onActivityResult tells the two results apart only by these values, so they must
     * stay distinct.
     */
    private static int REQUEST_OPEN_DOCUMENT=1;
    private static int REQUEST_CREATE_DOCUMENT=2;

    RelativeLayout contentLayout;
    ListPanel listPanel;
    private RelativeLayout exportLayout,importLayout;

    /**
     * Holds the export and import tabs, in that order, once onSetupContent has run; deselectOthers
     * and onDestroy walk this array.
     */
    private ShiftToggleButton[] toggleButtons;
    private ShiftToggleButton exportToggle,importToggle;
    /**
     * The tab last handled by onModeSelected. It starts null, so the first click on either tab
     * always goes through onModeSelected.
     */
    private ShiftToggleButton selectedToggle;

    private ComboBox mainPageBox;
    /**
     * Active mode: 0 before any switch, 1 after switching to export, 2 for import. It is saved in
     * the instance state under "buttonset" and read by onSetupContent and onConfigurationChanged
     * to pick which view to rebuild.
     */
    private int buttonSet=0;
    /**
     * Small-screen panel position used by canProcess: 0 while the object list is shown, 1 after
     * Continue has slid the form panel in.
     */
    private int panelState=0;
    /**
     * True while the import view is shown; it picks the help page and keeps onResume from turning
     * off interaction in import mode.
     */
    boolean importMode=false;

    private CheckBox followDependenciesBox;
    private CheckBox fullBackupBox;
    /**
     * Mirrors the Full backup check box. When it is set, exportTo writes a whole backup instead of
     * the selected items, and canProcess accepts the export without any selection.
     */
    private boolean fullBackup=false;
    /**
     * Set while onConfigurationChanged rebuilds a view, so buildExportView keeps an already filled
     * export list instead of loading it again.
     */
    private boolean configChanging=false;
    /**
     * Lists the items read from an archive. It is created once in buildImportView and reused on
     * later rebuilds; applyRename, refreshItems and updateProcessButton all read it.
     */
    SelectableArrayAdapter<TransferItem> importAdapter;
    private SelectableArrayAdapter<TransferItem> exportAdapter;
    /**
     * Every item added to the import list for the current archive. The adapter receives the same
     * items later on the UI thread. loadExportZip clears it at the start and walks it at the end
     * to refresh each item's state.
     */
    private ArrayList<TransferItem> allItems=new ArrayList<TransferItem>();
    /**
     * Items already reached during one selectDependencies walk. It is non-null only while that
     * walk runs, and being null marks the outermost call.
     */
    private ArrayList<TransferItem> visited;
    private EditText filenameEdit,pathEdit,descriptionEdit,deviceEdit;
    private TextView filenameLabel;
    private TextView titleView,warningView,messageView;
    /**
     * The loaded archive's description and version warning, kept so a rebuilt import view shows
     * them again. archivePath is the local path of the archive file that loadImportFile and the
     * restore methods open.
     */
    private String archiveName,archiveWarning,archivePath;
    private TabButton processButton;
    private ShiftButton loadButton;
    private ExportType exportType;
    private FormBuilder form;

    /**
     * Obtained and registered in onResume; stopped and cleared in onDestroy.
     */
    private WifiDirectManager wifiDirect;
    private WifiDirectManager.WifiStateListener wifiStateListener;
    private WifiTransferServer transferServer;
    /**
     * Name of the Wi-Fi peer chosen as the export target. It refills the device field after a
     * rebuild and blocks the path browser. resetFields clears it when the connection drops.
     */
    private String devicePath;
    /**
     * Header of the loaded archive. Its content type decides which branch the Process button
     * takes, and a data installation hands it on to DataImportPage.
     */
    private ZipImport zipImport;


    @Override
    public View getView() {
        return null;
    }


    @Override
    public void setTitle(String title) {
    }

    @Override
    public PageBuilder getController() {
        return new PageBuilder(new ScreenLayout(0, 0, 0), new Loader(Loader.Mode.MAIN));
    }

    @Override
    public boolean isPageAvailable(String filename) {
        return false;
    }

    @Override
    public String getHelpUrl(String language) {
        // Picks one of four help pages: German or any other language, crossed with import or
        // export mode as importMode stands at the time of the call.
        if("de".equals(language)) {
            if(importMode) {
                return "http://docs.vendor.example/handbuch/datatransfer/import/";
            }
            return "http://docs.vendor.example/handbuch/datatransfer/export/";
        }
        if(importMode) {
            return "http://docs.vendor.example/manual/datatransfer/import/";
        }
        return "http://docs.vendor.example/manual/datatransfer/export/";
    }

    /**
     * Content anzeigen
     */
    @Override
    public void onSetupContent(final RelativeLayout contentLayout) {
        // Builds the whole content area: the scaled top margin, the export container, on small
        // screens a hidden import container, the tab click handlers, the view for the saved mode
        // and the Wi-Fi state listener.
        this.contentLayout=contentLayout;
        final int orientation = getApplicationContext().getResources().getConfiguration().orientation;
        ScreenLayout.updateMetrics(this);
        RelativeLayout titleLayout=findViewById(R.id.titlelayout);
        addTitle("Data Transfer", R.drawable.datatransfer);

        // The top margin is 70 units on large screens and 90 on others, both scaled through
        // ScreenLayout.applyScale.
        int topMargin=ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 70 : 90);
        int tabHeight=ScreenLayout.applyScale(180);
        ((RelativeLayout.LayoutParams)contentLayout.getLayoutParams()).topMargin=topMargin;

        // Layout für Listpanel und Form
        exportLayout=new RelativeLayout(contentLayout.getContext());
        RelativeLayout.LayoutParams baseParams=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        exportLayout.setLayoutParams(baseParams);
        contentLayout.addView(exportLayout);

        // Small screens split export into two panels: the list goes in exportLayout and the form
        // in importLayout, which stays invisible until Continue slides it in. Large screens show
        // the list and the form side by side.
        if(!ScreenLayout.isLargeScreen()) {
            importLayout=new RelativeLayout(contentLayout.getContext());
            RelativeLayout.LayoutParams importParams=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            importLayout.setLayoutParams(importParams);
            contentLayout.addView(importLayout);
            importLayout.setVisibility(View.INVISIBLE);
        }
        // Relies on onSetupTabs having already created both tabs, because the loop below registers
        // a listener on each element.
        toggleButtons=new ShiftToggleButton[]{exportToggle,importToggle};
        for (ShiftToggleButton toggleButton : toggleButtons) {
            toggleButton.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(final View source) {
                    // Clicking the tab that is already active does nothing; only a real switch
                    // rebuilds the content.
                    if (selectedToggle != source) {
                        onModeSelected(source);
                        // After a mode switch the archive is reset so the shared
                        // ArchiveManager does not keep state from the other mode.
                        ArchiveManager.getInstance().reset();
                    }
                }
            });
        }
        // buttonSet is 2 only when import was the active mode, so the screen reopens in import.
        // Any other value shows export.
        if(buttonSet==2) {
            importToggle.setChecked(true);
            onModeSelected(importToggle);
        }
        else {
            exportToggle.setChecked(true);
            buildExportView();
        }
        // Fills in the device name when a Wi-Fi peer connects and clears the device and file
        // fields when it drops. onResume adds this listener to the manager once the manager has
        // been created.
        wifiStateListener = new WifiDirectManager.WifiStateListener() {
            @Override
            public void onWifiStateChanged(WifiDirectManager.WifiState state, Object info) {
                if (state == WifiDirectManager.WifiState.STATE_CONNECTED) {
                    if (info instanceof WifiP2pDevice) {
                        WifiP2pDevice device = (WifiP2pDevice) info;
                        showDeviceName(device.deviceName);
                    }
                }
                else if (state == WifiDirectManager.WifiState.STATE_DISCONNECTED) {
                    resetFields();
                }
            }
        };
        IRControlApplication.getInstance().requestStoragePermission(this);
  }

    @Override
    public void setBackClickListener(final View.OnClickListener listener) {

    }

    /**
   * Menüleiste und Buttons anzeigen
   */
  @Override
  public void onSetupTabs(final RelativeLayout buttonLayout, int visibleTabs) {
      // Creates both mode tabs with a scaled width of 180 units, marks export as the checked
      // default mode and pads the bar with a blank tab. onSetupContent reads these fields
      // afterwards.
      int tabWidth=ScreenLayout.applyScale(180);
      exportToggle=addTab("Export",R.drawable.export_data,tabWidth);
      setTabChecked(exportToggle,true);
      importToggle=addTab("Import",R.drawable.import_data,tabWidth);
      addBlankTab();
    }

    /***************************************** Tabs *****************************************************************************/

    private void onModeSelected(final View activeTab) {
        // Handles a tab click. If the click left the tab checked, the other tab is unchecked, the
        // content is cleared and the chosen mode is built, and then the other mode's list is
        // emptied. If the click unchecked the active tab, the tab is checked again, so one tab
        // always stays on.
        ShiftToggleButton toggleButton=(ShiftToggleButton) activeTab;
        selectedToggle=toggleButton;
        if(toggleButton.isChecked()) {
            deselectOthers(toggleButton);
            contentLayout.removeAllViews();
            if(toggleButton.equals(exportToggle)) {
                // Leaving import stops advertising and the receiving server when import mode
                // started it.
                wifiDirect.teardownLocalService();
                if(transferServer!=null) {
                    transferServer.stop();
                }
                buttonSet=1;
                buildExportView();
                // The import list is emptied after leaving import, so a later switch back starts
                // with no archive loaded.
                importAdapter.clear();
                setTabChecked(exportToggle,true);
                setTabChecked(importToggle,false);
            }
            if(toggleButton.equals(importToggle)) {
                buttonSet=2;
                buildImportView();
                // The export list is emptied here. On return, buildExportView reloads it, because
                // outside a configuration change it always calls loadItems.
                exportAdapter.clear();
                setTabChecked(exportToggle,false);
                setTabChecked(importToggle,true);
            }
        }
        else {
            toggleButton.setChecked(true);
        }
    }

    /**
     * Buttonauswahl aufheben
     * @param activeButton
     */
    private void deselectOthers(final ToggleButton activeButton) {
        // Unchecks every tab except the active one, so only one tab is checked at a time.
        for(ShiftToggleButton toggleButton : toggleButtons) {
            if(!toggleButton.equals(activeButton)) {
                toggleButton.setChecked(false);
            }
        }
    }

    /************************************* Elmente als Matching behandeln von Import Elementen **************************************/

    /**
     * Element als importiertes Element markieren
     * @param item Element welches Ausgewählt wurde
     * @param scope Importbereich wenn es sich um ein Child handelt (Page,XML-Tag,XML Entry)
     * @param id ID wenn es ein Child-Element ist.
     */
    void applyRename(final TransferItem item, final String scope,final String id) {
        // Passes a rename to the chosen item and then to every other listed import item.
        // renameReferences returns true when it changed something, and only those items recompute
        // their state. Picture items are handled in a first pass and all other items in a second,
        // so pictures are updated before any other item.
        item.renameReferences(item, scope, id);
        item.refreshState();
        for(int i=0;i<importAdapter.getCount();i++) {
            TransferItem checkElement=importAdapter.getItem(i);
            if(checkElement instanceof PictureItem && checkElement!=item && checkElement.renameReferences(item,scope,id)) {
                checkElement.refreshState();
            }
        }
        for(int i=0;i<importAdapter.getCount();i++) {
            TransferItem checkElement=importAdapter.getItem(i);
            if( (!(checkElement instanceof PictureItem)) && checkElement!=item && checkElement.renameReferences(item,scope,id)) {
                checkElement.refreshState();
            }
        }
        // Posted to the UI thread, so the list redraws with the new states whichever thread called
        // this method.
        ThreadPool.postToUiThread(new NoOpTask() {
            @Override
            public void run() {
                importAdapter.notifyDataSetInvalidated();
            }
        });
    }


    /***************************************** Transferhandling ********************************************************************/

    private void exportTo(OutputStream out) {
        // Writes the export. It clears the message, starts the busy indicator, disables Process
        // and resets the shared ArchiveManager before configuring it. With a peer in the device
        // field, the archive goes to a temporary file that is then sent over Wi-Fi; otherwise it
        // goes to the given stream.
        messageView.setText("");
        startRainbow();
        processButton.setEnabled(false);
        ArchiveManager.getInstance().reset();
        Object mainItem=mainPageBox.getSelectedItem();
        // Main.xml is the default main page, so it is passed as null, while any other chosen page
        // passes its file name. The blank first combo entry is a String, not a PageItem, so it
        // also gives null. Example: choosing a page stored as Lights.xml sets Lights.xml; choosing
        // Main.xml or the blank entry sets null.
        String mainName=null;
        if(mainItem instanceof PageItem) {
            SetupPage2 page=((PageItem)mainItem).getPage();
            if(!"Main.xml".equals(page.getFileName())) {
                mainName=page.getFileName();
            }
        }
        ArchiveManager.getInstance().setMainPageName(mainName);
        File tmp=null;
        try {
            // Only a Wi-Fi transfer needs a temporary file. If creating it throws, the error is
            // logged and the export stops here.
            if(deviceEdit.getText().length()>0) {
                try {
                    tmp=File.createTempFile("IRControlData","zip");
                }
                catch(Exception e) {
                    Log.logThrowable("Error while creating temporary file ",LogCategory.FILESYSTEM,e);
                    return;
                }
            }
            // A null stream means "write to the temporary file". exportData passes null only when
            // the device field is filled, which is also the condition under which tmp was created.
            if(out==null) {
                out=new FileOutputStream(tmp);
            }
            // A full backup archives the files directory as a whole, together with the
            // description, and ignores the item selection. Only large screens show a success text
            // here.
            if(fullBackup) {
                ArchiveManager.getInstance().writeBackup(out,IRControlApplication.getInstance().getFilesDirPath(),descriptionEdit.getText().toString());
                if(ScreenLayout.isLargeScreen()) {
                    messageView.setText("Export successfully processed");
                }
            }
            else {
                ArrayList<TransferItem> selectionList=new ArrayList<>();
                for(int i=0;i<exportAdapter.getCount();i++) {
                    TransferItem item=exportAdapter.getItem(i);
                    if(item.isSelected()) {
                        selectionList.add(item);
                        // Bei eigenständigen Gateways immer das Device weitergeben
                        if(item instanceof GatewayItem) {
                            BaseGateway2 gw=((GatewayItem)item).getGateway();
                            if(gw.isSecured()) {
                                Device2[] controls=SetupDataManager.getInstance().
                                        getControlsByGateway(gw.getId());
                                if(controls.length==1) {
                                    selectionList.add(new DeviceItem(null,controls[0]));
                                }
                                else {
                                    Log.logWithoutThrowable("Error while exporting single device gateway "+gw.getId()+" number of devices "+controls.length,LogCategory.CONFIGURATION);
                                }
                            }
                        }
                    }
                }
                // The selection keeps adapter order, with each extra device placed right after its
                // gateway.
                ArchiveManager.getInstance().writeExport(out,selectionList.toArray(new TransferItem[selectionList.size()]),descriptionEdit.getText().toString());
                if(deviceEdit.getText().length()==0) {
                    if(ScreenLayout.isLargeScreen()) {
                        messageView.setText("Export successfully processed");
                    }
                }
            }
        }
        catch(Exception e) {
            Log.logThrowable("Error while creating Backup File",LogCategory.FILESYSTEM,e);
            messageView.setText("Error while processing export");
            return;
        }
        // The peer transfer runs on a pool thread because sendFile waits for the result. The
        // address and port come from the Wi-Fi manager's current connection.
        if(deviceEdit.getText().length()>0) {
            final File exportFile=tmp;
            ThreadPool.execute(new NoOpTask() {
                @Override
                public void run() {
                    WifiTransferServer server = new WifiTransferServer(DataTransferActivity.this);
                    WifiDirectManager directManager=WifiDirectManager.getInstance();
                    // sendFile runs on a pool thread. The result is passed back to the UI thread
                    // through postToUiThread, and the temp file is deleted after the send whether
                    // it worked or not.
                    boolean success=server.sendFile(exportFile, directManager.getIpAddress(), directManager.getServicePort());
                    // On success, small screens show a dialog whose OK button closes the activity,
                    // while large screens show a message and re-enable Process. On failure, an
                    // error message is shown, the indicator stops and Process is enabled again.
                    ThreadPool.postToUiThread((success) ? new NoOpTask() {
                        @Override
                        public void run() {
                            stopRainbow();
                            if(!ScreenLayout.isLargeScreen()) {
                                ClientInfoDialog dialog=new ClientInfoDialog(DataTransferActivity.this,"Data Transfer","Export successfully transmitted.") {
                                    @Override
                                    public void onOkClicked() {
                                        super.onOkClicked();
                                        ThreadPool.postToUiThread(new NoOpTask() {
                                            @Override
                                            public void run() {
                                                DataTransferActivity.this.finish();
                                            }
                                        });
                                    }
                                };
                                if(!ScreenLayout.isLargeScreen()) {
                                    dialog.hideCancel();
                                }
                                dialog.show();
                            }
                            else {
                                messageView.setText("Export successfully transmitted");
                                processButton.setEnabled(true);
                            }
                        }
                    }
                    :
                    new NoOpTask() {
                        @Override
                        public void run() {
                            messageView.setText("Error while transfer Export");
                            stopRainbow();
                            processButton.setEnabled(true);
                        }
                    });
                    exportFile.delete();
                }
            },"Wifi Server Data Transfer");
        }
        else if(tmp!=null) {
            notifyExported(tmp);
        }

    }

    private void addItems(final ArrayList<TransferItem> items) {
        // allItems is extended at once on the calling thread, while the adapter gets the same
        // items later on the UI thread. The two can therefore differ until the posted task runs.
        // Items keep their list order.
        allItems.addAll(items);
        ThreadPool.postToUiThread(new NoOpTask() {
            @Override
            public void run() {
                importAdapter.addAll(items);
                importAdapter.notifyDataSetChanged();
            }
        });
    }

    public static boolean deleteMediaFile(Context context, File file) {
        // Removes the media store row whose DATA column equals the file's absolute path, in the
        // external volume's files table. A second delete is tried if the file still exists. The
        // result depends only on whether the file is gone afterwards, so removing just the row
        // reports false.
        final String selection = MediaStore.Files.FileColumns.DATA + "=?";
        final String[] selectionArgs = new String[] { file.getAbsolutePath() };

        final ContentResolver contentResolver = context.getContentResolver();
        final Uri base = MediaStore.Files.getContentUri("external");

        // Delete the entry from the media database.
        contentResolver.delete(base, selection, selectionArgs);

        if (file.exists()) {
            contentResolver.delete(base, selection, selectionArgs);
        }

        return !file.exists();
    }

    private void addItem(final TransferItem item) {
        // Single-item form of addItems, with the same split: allItems is updated at once and the
        // adapter later.
        allItems.add(item);
        ThreadPool.postToUiThread(new NoOpTask() {
            @Override
            public void run() {
                importAdapter.add(item);
                importAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Die Datei namentlich bekannt machen, damit sie im Datei Explorer angezeigt wird.
     */
    private void notifyExported(File exportFile) {
        // Broadcasts the file URI for a media scan, then stops the indicator and re-enables
        // Process. On small screens an OK dialog then closes the activity.
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanIntent.setData(Uri.fromFile(exportFile));
        sendBroadcast(scanIntent);
        stopRainbow();
        processButton.setEnabled(true);
        if(!ScreenLayout.isLargeScreen()) {
            ClientInfoDialog dialog=new ClientInfoDialog(DataTransferActivity.this,"Data Transfer","Export successfully transmitted.") {
                @Override
                public void onOkClicked() {
                    super.onOkClicked();
                    ThreadPool.postToUiThread(new NoOpTask() {
                        @Override
                        public void run() {
                            DataTransferActivity.this.finish();
                        }
                    });
                }
            };
            dialog.show();
        }
    }

    /************************************************* Exportmodus **************************************************************************************/

    private void buildExportView() {
        // Builds the export list and form. After a mode switch, onModeSelected has removed every
        // child of the content area, so the containers are attached again here; on small screens
        // the button bar is added back as well.
        importMode=false;
        if(exportLayout!=null && exportLayout.getParent()==null) {
            contentLayout.addView(exportLayout);
            exportLayout.removeAllViews();
        }
        if(importLayout!=null && importLayout.getParent()==null) {
            contentLayout.addView(importLayout);
            importLayout.removeAllViews();
            importLayout.setVisibility(View.INVISIBLE);
            contentLayout.addView(getButtonBar());
            setInteractive(false);
        }
        ListPanel objectPanel=new ListPanel("IRControl Objects") {
            @Override
            public void onItemSelected(Object item) {
                super.onItemSelected(item);
            }
        };
        // The list starts at the left margin and is 760 units wide. In portrait it starts lower
        // (270 units on large screens, 180 on small ones) to leave room for form rows above it; in
        // landscape it starts at the top and the form sits to its right.
        objectPanel.build(exportLayout, ScreenLayout.applyScale(13),ScreenLayout.isPortrait() ? ((ScreenLayout.isLargeScreen()) ? ScreenLayout.applyScale(270) : ScreenLayout.applyScale(180)) : ScreenLayout.applyScale(13),ScreenLayout.applyScale(760),-1,true);
        // On small screens the list stops 90 units above the bottom to leave room for the button
        // bar.
        if(!ScreenLayout.isLargeScreen()) {
            ((RelativeLayout.LayoutParams)objectPanel.getListView().getLayoutParams()).bottomMargin=ScreenLayout.applyScale(90);
        }
        objectPanel.resetListTopMargin();
        objectPanel.hideButtons();
        // The export adapter is created once and kept across mode switches and configuration
        // changes. Each row's view comes from the item itself.
        if(exportAdapter==null) {
            exportAdapter = new SelectableArrayAdapter<TransferItem>(DataTransferActivity.this, R.layout.listitem) {
                @Override
                public View createItemView(final int position, final ViewGroup parent) {
                    TransferItem item=getItem(position);
                    return item.createRow(parent);
                }
            };
        }
        objectPanel.setDataAdapter(exportAdapter);
        RelativeLayout formLayout;
        // In portrait the form rows go directly into the export container. In landscape they go
        // into a scroll view offset 790 units, to the right of the 760 unit list.
        if(ScreenLayout.isPortrait()) {
            formLayout=exportLayout;
        }
        else {
            ScrollView scrollView=new ScrollView(exportLayout.getContext());
            exportLayout.addView(scrollView);
            formLayout=new RelativeLayout(exportLayout.getContext());
            scrollView.addView(formLayout);
            RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            params.setMargins(ScreenLayout.applyScale(790),0,0,0);
            scrollView.setLayoutParams(params);
        }
        // Three-column form. Column widths and the starting row depend on screen size and
        // orientation, as set below.
        form =new FormBuilder(formLayout,3);
        form.setDarkTheme();
        form.setTextSize(ScreenLayout.textSize((ScreenLayout.isLargeScreen()) ? 20 : 30));
        form.setMarginLeft((ScreenLayout.isPortrait()) ? ScreenLayout.applyScale(12) : ScreenLayout.applyScale(0));
        if(ScreenLayout.isLargeScreen()) {
            if(!ScreenLayout.isPortrait()) {
                form.setColumnWidths(new int[]{ScreenLayout.applyScale(200),ScreenLayout.applyScale(240),ScreenLayout.applyScale(100)});
                form.setCurrentY(ScreenLayout.applyScale(40));
            }
            else {
                form.setColumnWidths(new int[]{ScreenLayout.applyScale(200),ScreenLayout.applyScale(210),ScreenLayout.applyScale(100)});
                form.setCurrentY(ScreenLayout.applyScale(10));
            }
        }
        else {
            form.setColumnWidths(new int[]{ScreenLayout.applyScale(80),ScreenLayout.applyScale(300),ScreenLayout.applyScale(10)});
            form.setCurrentY(ScreenLayout.applyScale(10));
        }
        // On small screens the first panel holds only the two check boxes. The rest of the form is
        // built into importLayout as the second panel, which Continue slides in. Follow
        // dependencies starts checked, and the archive setting is set to match.
        if(!ScreenLayout.isLargeScreen()) {
            if(!ScreenLayout.isPortrait()) {
                form.setCurrentY(ScreenLayout.applyScale(50));
            }
            followDependenciesBox=form.addCheckBoxInline();
            form.addSimpleLabel("Follow dependencies");
            followDependenciesBox.setChecked(true);
            ArchiveManager.getInstance().setFollowDependencies(true);
            form.nextRow();
            fullBackupBox=form.addCheckBoxInline();
            form.addSimpleLabel("Full backup");
            form.nextRow();
            setInteractive(false);
            showButtons();
            form.setColumnWidths(new int[]{ScreenLayout.applyScale(200),ScreenLayout.applyScale(250),ScreenLayout.applyScale(100)});
            form.setCurrentY(ScreenLayout.applyScale(40));
            // The first press slides the list off to the left and the form panel in from the
            // right. It then relabels the button Process and sets panelState to 1, so canProcess
            // checks the file fields. A press while the list is already moved away starts the
            // export.
            getContinueButton().setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View source) {
                    if(exportLayout.getX()==0) {
                        exportLayout.animate().x(-exportLayout.getWidth()).start();
                        importLayout.setX(ScreenLayout.getScreenWidth());
                        importLayout.setVisibility(View.VISIBLE);
                        importLayout.animate().x(0).start();
                        setContinueLabel("Process",R.drawable.export_data);
                        panelState=1;
                        form.refresh();
                    }
                    else {
                        exportData();
                    }
                }
            });
            // Reverses the slide and restores Continue with panelState 0. When the list is already
            // in place, Back closes the activity.
            getBackButton().setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View source) {
                    if(exportLayout.getX()!=0) {
                        exportLayout.animate().x(0).start();
                        importLayout.animate().x(exportLayout.getWidth()).start();
                        setContinueLabel("Continue",R.drawable.go_next);
                        getContinueButton().setEnabled(true);
                        panelState=0;
                    }
                    else {
                        finish();
                    }
                }
            });

            // From here on, form refers to the second panel. On small screens the main page,
            // device, description and file fields below are created there.
            ScrollView scrollView=new ScrollView(importLayout.getContext());
            scrollView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
            importLayout.addView(scrollView);
            RelativeLayout formLayout2=new RelativeLayout(scrollView.getContext());
            scrollView.addView(formLayout2);
            form =new FormBuilder(formLayout2,3);
            form.setDarkTheme();
            form.setTextSize(ScreenLayout.textSize((ScreenLayout.isLargeScreen()) ? 20 : 30));
            form.setColumnWidths(new int[]{ScreenLayout.applyScale(280),ScreenLayout.applyScale(350),ScreenLayout.applyScale(100)});
            form.setCurrentY(ScreenLayout.applyScale(40));
        }
        // Large screens put the label before the check box; small screens put the check box before
        // its label, as above.
        if(ScreenLayout.isLargeScreen()) {
            form.addSimpleLabel("Follow dependencies");
            followDependenciesBox=form.addCheckBoxInline();
            followDependenciesBox.setChecked(true);
            ArchiveManager.getInstance().setFollowDependencies(true);
            form.nextRow();
        }
        form.addSimpleLabel("Main Page");
        mainPageBox=form.addComboBoxInline();
        form.nextRow();
        if(ScreenLayout.isLargeScreen()) {
            form.addSimpleLabel("Full backup");
            fullBackupBox=form.addCheckBoxInline();
            form.nextRow();
        }
        form.addSimpleLabel("IRControl Device");
        deviceEdit=form.addEditText(FormBuilder.InputKind.noteditable);
        ImageButton btn=form.addLupeInline();
        form.nextRow();
        // Opens the peer picker, asking for location permission first on Android 10 and later. On
        // connection, the peer name fills the device field and devicePath. The path and filename
        // fields are then cleared and disabled, because the export goes to the peer.
        btn.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(final View view) {
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
                    IRControlApplication.getInstance().requestLocationPermission(DataTransferActivity.this);
                }
                new ch.cec.ircontrol.data.Device2(wifiDirect) {
                    @Override
                    public void onConnected() {
                        super.onConnected();
                        WifiDirectManager.WifiPeer selectedPeer=getSelectedPeer();
                        deviceEdit.setText(selectedPeer.getName());
                        devicePath=selectedPeer.getName();
                        if(filenameEdit!=null) {
                            filenameEdit.setText("");
                            filenameEdit.setEnabled(false);
                        }
                        if(pathEdit!=null) {
                            pathEdit.setText("");
                            pathEdit.setEnabled(false);
                        }
                    }
                }.show();
            }
        });

        form.addSimpleLabel("Description");
        descriptionEdit=form.addEditText(FormBuilder.InputKind.text);
        form.nextRow();
        if(ScreenLayout.isLargeScreen() && ScreenLayout.isPortrait()) {
            form.setMarginLeft(ScreenLayout.applyScale(460));
            form.setCurrentY(ScreenLayout.applyScale(10));
            form.setColumnWidths(new int[]{ScreenLayout.applyScale(90),ScreenLayout.applyScale(210),ScreenLayout.applyScale(100)});
        }
        // The path and filename fields exist only below Android 10. From 10 on, exportData asks
        // the system document creator for the target, so pathEdit stays null and this view creates
        // no filename field.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.Q) {
            form.addSimpleLabel("Path");
            pathEdit = form.addEditText(FormBuilder.InputKind.noteditable);
            // The path is relative to public external storage. It starts as the Downloads
            // directory name with a leading slash.
            pathEdit.setText("/" + Environment.DIRECTORY_DOWNLOADS);
            pathEdit.setFocusable(false);
            ImageButton btn2 = form.addLupeInline();
            form.nextRow();
            btn2.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(final View view) {
                    // No browsing while a peer is chosen, since the export does not go to a file
                    // then.
                    if (!StringUtils.isNullOrEmpty(devicePath)) {
                        return;
                    }
                    RelativeLayout titlelayout = view.getRootView().findViewById(R.id.titlelayout);
                    FileBrowser dialog = new FileBrowser(DataTransferActivity.this) {
                        @Override
                        public void onFileChosen() {
                            File selectedFile = getSelectedFile();
                            String s = selectedFile.getAbsolutePath();
                            // Stores the directory relative to the external storage root, which is
                            // the form exportData joins to the public storage directory. Example:
                            // root /storage/emulated/0 and choice /storage/emulated/0/Download
                            // give /Download.
                            if (s.startsWith(IRControlApplication.getExternalStorageDir().getAbsolutePath())) {
                                s = s.substring(IRControlApplication.getExternalStorageDir().getAbsolutePath().length());
                            }
                            pathEdit.setText(s);
                            super.onFileChosen();
                        }
                    };
                    dialog.showDirectory(IRControlApplication.getExternalStorageDir());
                    dialog.setTitle("Select Directory");
                    dialog.enableSelectMode();
                    dialog.loadDirectory(IRControlApplication.getExternalStorageDir());
                }
            });

            form.addSimpleLabel("Filename");
            filenameEdit = form.addEditText(FormBuilder.InputKind.text);
            form.setFocusStyle(filenameEdit, true);
            form.nextRow();
        }
        // Large screens show export messages in their own row, 300 units wide. Small screens add
        // the message label beside the Process button further down.
        if(ScreenLayout.isLargeScreen()) {
            messageView=form.addSimpleLabel("");
            messageView.getLayoutParams().width=ScreenLayout.applyScale(300);
            form.nextRow();
        }
        if(ScreenLayout.isPortrait()) {
            form.addVerticalSpace(ScreenLayout.applyScale(10));
            form.setMarginLeft(ScreenLayout.applyScale(550));
        }
        else {
            form.nextRow();
        }
        // Process is placed at the current form position. On small screens it stays invisible,
        // because there the second Continue press on the button bar starts the export.
        processButton=new TabButton(form.getContainer().getContext());
        processButton.setLabel("Process",20);
        processButton.setBackgroundResource(R.drawable.setupbutton);
        processButton.setSilverStyle(0);
        processButton.setTextColor(NamedColors.defaultColor);
        RelativeLayout.LayoutParams currentParams=new RelativeLayout.LayoutParams(ScreenLayout.applyScale(120),ScreenLayout.applyScale(60));
        currentParams.setMargins(form.getMarginLeft(),form.getCurrentY(),0,0);
        processButton.setLayoutParams(currentParams);
        form.getContainer().addView(processButton);
        processButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                exportData();
            }
        });
        if(!ScreenLayout.isLargeScreen()) {
            processButton.setVisibility(View.INVISIBLE);
        }
        form.skipColumn();
        if(!ScreenLayout.isLargeScreen()) {
            messageView=form.addSimpleLabel("");
            form.setViewSize(messageView,0,ScreenLayout.applyScale(50));
            messageView.setMaxLines(2);
        }
        // After a rebuild, a chosen peer is shown again and the file fields stay disabled.
        if(devicePath!=null) {
            deviceEdit.setText(devicePath);
            if(pathEdit!=null) {
                pathEdit.setEnabled(false);
            }
            if(filenameEdit!=null) {
                filenameEdit.setEnabled(false);
            }
        }
        // The validator clears the message and asks canProcess. The state listener then enables or
        // disables Process, and also Continue when a button bar exists, with the same result.
        form.setValidator(new Validator() {
            @Override
            public boolean isValid() {
                messageView.setText("");
                return canProcess();
            }
        });
        form.setStateListener(new FormBuilder.StateChangeListener() {
            @Override
            public void onStateChanged(Validator validator,boolean valid) {
                processButton.setEnabled(valid);
                if(getContinueButton()!=null) {
                    getContinueButton().setEnabled(valid);
                }
            }
        });
        form.refresh();
        // The check box listeners are attached only after the boxes have their initial state and
        // the form has been refreshed once.
        followDependenciesBox.addCheckedListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                ArchiveManager.getInstance().setFollowDependencies(isChecked);
            }
        });
        // Toggling full backup replaces the list: a single Full Backup title when on, a fresh load
        // of all items when off. The form is then validated again.
        fullBackupBox.addCheckedListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                fullBackup=isChecked;
                setFullBackup(isChecked);
                form.refresh();
            }
        });
        // A normal build always reloads the list. During a configuration change it reloads only
        // when the list is empty, so selections survive rotation.
        if(!configChanging || exportAdapter.getCount()==0) {
            loadItems();
        }
    }

    private void setFullBackup(boolean fullBackup) {
        // Clears the export list first in both cases. On: shows only a Full Backup title, disables
        // dependency following and the main page choice, and clears the selected page. Off:
        // reloads all items, enables both controls again and empties the main page choices until
        // updateMainPageSpinner refills them.
        exportAdapter.clear();
        if(fullBackup) {
            TitleItem title=new TitleItem("Full Backup");
            exportAdapter.add(title);
            followDependenciesBox.setEnabled(false);
            if(mainPageBox!=null) {
                mainPageBox.setEnabled(false);
                mainPageBox.setSelectedItem(null);
            }
        }
        else {
            loadItems();
            followDependenciesBox.setEnabled(true);
            if(mainPageBox!=null) {
                mainPageBox.setEnabled(true);
                mainPageBox.setInput(new Object[]{});
            }
        }
    }

    private void showDeviceName(final String name) {
        // Posts the view changes to the UI thread. They only take effect once the import view has
        // been built, because filenameLabel is set only there; the filename field then shows the
        // peer name and Load is disabled.
        ThreadPool.postToUiThread(new NoOpTask() {
            @Override
            public void run() {
                if(filenameLabel!=null) {
                    filenameLabel.setText("IRControl Device");
                    filenameEdit.setText(name);
                    loadButton.setEnabled(false);
                }
            }
        });
    }

    private boolean canProcess() {
        // Decides whether the export may start. On a small screen's first panel, full backup
        // passes at once; otherwise a checked item is needed. Elsewhere below Android 10: if
        // filename and device are both empty, the answer is whether the import list has rows, and
        // a filename holding / or \ fails. Then full backup passes, and failing that, at least one
        // checked export item is required. Example: second panel, Android 9, filename backup,
        // nothing checked: false.
        if(!ScreenLayout.isLargeScreen() && panelState==0) {
            if(fullBackup) {
                return true;
            }
        }
        else {
            if(Build.VERSION.SDK_INT<Build.VERSION_CODES.Q) {
                if (filenameEdit.getText().length() == 0 && deviceEdit.getText().length() == 0) {
                    return (importAdapter != null && importAdapter.getCount() != 0);
                }
                else {
                    String s = filenameEdit.getText().toString();
                    if (s.indexOf('/') >= 0) {
                        return false;
                    }
                    if (s.indexOf('\\') >= 0) {
                        return false;
                    }
                }
            }
            if(fullBackup) {
                return true;
            }
        }
        for(int i=0;i<exportAdapter.getCount();i++) {
            TransferItem transferItem=exportAdapter.getItem(i);
            if(transferItem.isSelected()) {
                return true;
            }
        }
        return false;
    }

    private boolean checkGatewayState() {
        if(IRControlApplication.isActiveMode()) {
            return true;
        }
        int setupCount=SetupDataManager.getInstance().getSetups().length;
        for(int i=0;i<importAdapter.getCount();i++) {
            TransferItem item=importAdapter.getItem(i);
            if(item instanceof PageItem) {
                if(TransferItem.ConflictAction.IGNORE.equals(item.getImportMode())) {
                    // Seite wird ignoriert
                }
            }
        }
        return true;
    }
    /**
     * Felder nach gewechselter Auswahl zurücksetzen
     */
    private void resetFields() {
        // Runs when the Wi-Fi link drops. It restores the filename label and field, re-enables
        // Load, resets the Downloads path, clears the device field and devicePath, and stops the
        // indicator. Each view is checked for null because only the views of modes built so far
        // exist.
        ThreadPool.postToUiThread(new NoOpTask() {
            @Override
            public void run() {
                if(filenameLabel!=null) {
                    filenameLabel.setText("Filename");
                }
                if(filenameEdit!=null) {
                    filenameEdit.setText("");
                    filenameEdit.setEnabled(true);
                }
                if(loadButton!=null) {
                    loadButton.setEnabled(true);
                }
                if(deviceEdit!=null) {
                    deviceEdit.setText("");
                    devicePath=null;
                }
                if(pathEdit!=null) {
                    pathEdit.setText("/"+Environment.DIRECTORY_DOWNLOADS);
                    pathEdit.setEnabled(true);
                }
                stopRainbow();
            }
        });
    }

    /**
     * Ladet die Elemente, die Exportiert werden könne in die Exportliste.
     *
     */
    private void loadItems() {
        // Appends to the export list in a fixed section order: pages, targets, devices, macros,
        // macro tasks, pictures, picture categories, control templates. Pages always gets a title.
        // The other sections get one only when their source has entries; targets, pictures and
        // picture categories get it only once a matching entry is found.
        TitleItem titleItem=new TitleItem("Pages");

        exportAdapter.add(titleItem);
        SetupPage2[] setups=DeviceStore.getInstance().getSetups();
        // Pages are sorted by page name, ignoring case.
        Arrays.sort(setups, new Comparator<SetupPage2>() {
            @Override
            public int compare(SetupPage2 o1, SetupPage2 o2) {
                return o1.getPageName().compareToIgnoreCase(o2.getPageName());
            }
        });
        for(SetupPage2 setup : setups) {
            PageItem pageItem=new PageItem(null,setup);
            exportAdapter.add(pageItem);
        }
        Device2[] controls=DeviceStore.getInstance().getControls();
        if(controls.length>0) {
            // Sorts by type name, and by id within the same type, both ignoring case. Example:
            // with types IR and Relay, all IR devices come first; inside IR, id amp comes before
            // tv.
            Arrays.sort(controls, new Comparator<Device2>() {
                @Override
                public int compare(Device2 o1, Device2 o2) {
                    String first;
                    String second;
                    if(o1.getTypeName().equals(o2.getTypeName())) {
                        first=o1.getId();
                        second=o2.getId();
                    }
                    else {
                        first=o1.getTypeName();
                        second=o2.getTypeName();
                    }
                    return first.compareToIgnoreCase(second);
                }
            });
            boolean titleCreated=false;
            for(Device2 device : controls) {
                // Only command-capable targets that are not linked to a gateway are listed.
                if(device.isCommandCapable() && !device.isGatewayLinked()) {
                    if(!titleCreated) {
                        titleItem=new TitleItem("Targets");
                        exportAdapter.add(titleItem); // Targets
                        titleCreated=true;
                    }
                    DeviceItem deviceItem=new DeviceItem(null,device);
                    exportAdapter.add(deviceItem);
                }
            }
        }
        BaseGateway2[] gateways=DeviceStore.getInstance().getGateways();
        if(gateways.length>0) {
            titleItem=new TitleItem("Devices");
            exportAdapter.add(titleItem);
            Arrays.sort(gateways, new Comparator<BaseGateway2>() {
                @Override
                public int compare(BaseGateway2 o1, BaseGateway2 o2) {
                    String first,second;
                    if(o1.getTypeName().equals(o2.getTypeName())) {
                        first=o1.getId();
                        second=o2.getId();
                    }
                    else {
                        first=o1.getTypeName();
                        second=o2.getTypeName();
                    }
                    return first.compareToIgnoreCase(second);
                }
            });
            for(BaseGateway2 gateway2 : gateways) {
                // The gateway with id gw.UPnP is never offered for export, although the Devices
                // title is added whenever any gateway exists.
                if(!"gw.UPnP".equals(gateway2.getId())) {
                    GatewayItem gatewayItem = new GatewayItem(null, gateway2);
                    exportAdapter.add(gatewayItem);
                }
            }
        }
        Macro[] macros=DeviceStore.getInstance().getMacros();
        if(macros.length>0) {
            titleItem=new TitleItem("Macros");
            exportAdapter.add(titleItem);
            Arrays.sort(macros, new Comparator<Macro>() {
                @Override
                public int compare(Macro o1, Macro o2) {
                    return o1.getId().compareToIgnoreCase(o2.getId());
                }
            });
            for(Macro macro : macros) {
                MacroItem macroItem=new MacroItem(null,macro);
                exportAdapter.add(macroItem);
            }
        }
        MacroTask[] macroTasks=DeviceStore.getInstance().getMacroEntries();
        if(macroTasks.length>0) {
            titleItem=new TitleItem("Macro Tasks");
            exportAdapter.add(titleItem);
            for(MacroTask macroTask : macroTasks) {
                MacroTaskItem macroItem=new MacroTaskItem(null,macroTask);
                exportAdapter.add(macroItem);
            }
        }
        // Scans each picture category directory for image files, sorted by name ignoring case, and
        // skips subdirectories. A file matches when its lower-cased name ends with one of
        // SetupDataManager.imageExtensions. The Pictures title is added before the first match.
        boolean pictureTitleCreated=false;
        FileEntry[] setupUnits=SetupDataManager.getInstance().getPictureCategories();
        for(FileEntry entry : setupUnits) {
            String path=entry.getPath();
            // Internal and repository categories live under the app files directory, so their path
            // is rebuilt from the resolved relative path. Other categories use their own path.
            if(entry.isInternal() || entry.isRepository()) {
                path=IRControlApplication.getFilesDirPath()+entry.resolvePath();
            }
            File[] files=new File(path).listFiles();
            if(files!=null) {
                Arrays.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File o1, File o2) {
                        return o1.getName().compareToIgnoreCase(o2.getName());
                    }
                });
                for (File file : files) {
                    if (!file.isDirectory()) {
                        boolean matchFound=false;
                        for (String extension : SetupDataManager.imageExtensions) {
                            if (file.getName().toLowerCase().endsWith(extension)) {
                                matchFound=true;
                                break;
                            }
                        }
                        if(matchFound) {
                            if(!pictureTitleCreated) {
                                TitleItem pageTietleItem = new TitleItem("Pictures");
                                exportAdapter.add(pageTietleItem);
                                pictureTitleCreated=true;
                            }
                            // Internal pictures keep the relative path; all others get the
                            // absolute directory path.
                            PictureItem pictureItem = (entry.isInternal()) ? new PictureItem(null, entry.resolvePath(), file.getName()) : new PictureItem(null, path, file.getName());
                            exportAdapter.add(pictureItem);
                        }
                    }
                }
            }
        }
        // Only non-internal categories are offered as items of their own.
        setupUnits=SetupDataManager.getInstance().getPictureCategories();
        if(setupUnits.length>0) {
            boolean categoryTitleCreated=false;
            for(FileEntry unit : setupUnits) {
                if(!unit.isInternal()) {
                       if(!categoryTitleCreated) {
                           titleItem=new TitleItem("Picture Categories");
                           exportAdapter.add(titleItem);
                           categoryTitleCreated=true;
                       }
                       SetupItem item=new SetupItem(null,unit);
                       exportAdapter.add(item);
                }
            }
        }
        Widget[] templates=ControlRepository.getInstance().getAll();
        // Templates are sorted by type name, or by suffix when both share a type and both suffixes
        // are set. Unlike the other comparators here, this one is case-sensitive.
        Arrays.sort(templates, new Comparator<Widget>() {
            @Override
            public int compare(Widget o1, Widget o2) {
                String first,second;
                if(o1.getTypeName().equals(o2.getTypeName()) && o1.getSuffix()!=null && o2.getSuffix()!=null) {
                    first=o1.getSuffix();
                    second=o2.getSuffix();
                }
                else {
                    first=o1.getTypeName();
                    second=o2.getTypeName();
                }
                return first.compareTo(second);
            }
        });
        if(templates.length>0) {
            titleItem=new TitleItem("Control Templates");
            exportAdapter.add(titleItem);
            for(Widget template : templates) {
                WidgetTemplate templateItem=new WidgetTemplate(null,template);
                exportAdapter.add(templateItem);
            }
        }
    }

    /**
     *  Restore des Vollbackups
     */
    private void restoreBackup() {
        // A full backup first destroys the current store, then extracts the archive over the files
        // directory and restarts. If extraction fails after the destroy, the error is shown in the
        // import tab's warning line and the app is not restarted.
        File backupFile=new File(archivePath);
        File dstDir=IRControlApplication.getInstance().getFilesDir();
        try {
            ArchiveManager.getInstance().destroyStore();
            ArchiveManager.getInstance().extractArchive(backupFile, dstDir);
            LicenseManager.hasPaidDevice();
            IRControlApplication.getInstance().restartActivity(this);
        }
        catch (Exception e1) {
            Log.logThrowable("Error while restore Backup File "+archivePath,LogCategory.CORE,e1);
            warningView.setText("Error while restoring the backup");
        }
    }

    /**
     * Unlike restoreBackup, the current store is kept; the archive is extracted over it before the
     * restart.
     */
    private void restoreServiceFile() {
        File backupFile=new File(archivePath);
        File dstDir=IRControlApplication.getInstance().getFilesDir();
        try {
            ArchiveManager.getInstance().extractArchive(backupFile, dstDir);
            IRControlApplication.getInstance().restartActivity(this);
        }
        catch (Exception e1) {
            Log.logThrowable("Error while restore Backup File "+archivePath,LogCategory.FILESYSTEM,e1);
            warningView.setText("Error while restoring the service files");
        }
    }

    /*************************************************** Importmodus ***********************************************************************************************/

    /**
     * Die benötigten Parts im Zip werden geladen und der Adapter aufgebaut.
     */
    private void loadExportZip() {
        // Builds the import list from an export archive. Each known XML entry that is present is
        // parsed into the shared ArchiveManager and built. The resulting objects become items that
        // enable dependencies and mark conflicts; they are registered with the manager, then
        // sorted and added under their title. An exception stops the remaining sections, but the
        // refresh at the end still runs for the items loaded so far.
        ArchiveManager zipManager=ArchiveManager.getInstance();
        allItems.clear();
        try {
            ZipFile zipfile=new ZipFile(archivePath);
            zipManager.setZipFile(zipfile);
            // Pages.xml is handled first; every later section repeats the same steps with its own
            // entry name.
            ZipEntry entry=zipfile.getEntry("Pages.xml");
            ArrayList<TransferItem> finalList;
            if(entry!=null) {
                addItem(new TitleItem("Pages"));
                InputStream pagesStream = zipfile.getInputStream(entry);
                zipManager.parseStream(pagesStream);
                ScreenLayout layout = new ScreenLayout(0, 0, 0);
                zipManager.build(layout, null);
                finalList = new ArrayList<TransferItem>();
                for (SetupPage2 page : zipManager.getPages()) {
                    TransferItem item = new PageItem(null, page);
                    item.enableDependencies();
                    item.markConflicting();
                    finalList.add(item);
                    zipManager.addItem(item);
                }
                Collections.sort(finalList);
                addItems(finalList);
            }
            // Gateway entries appear under the Devices title, the same name the export list uses
            // for them.
            entry=zipfile.getEntry("device/Gateways.xml");
            if(entry!=null) {
                addItem(new TitleItem("Devices"));
                InputStream gatewaysStream = zipfile.getInputStream(entry);
                zipManager.parseStream(gatewaysStream);
                ScreenLayout layout = new ScreenLayout(0, 0, 0);
                zipManager.build(layout, null);
                finalList = new ArrayList<TransferItem>();
                for (BaseGateway2 gateway : zipManager.getGateways2()) {
                    TransferItem item = new GatewayItem(null, gateway);
                    item.enableDependencies();
                    item.markConflicting();
                    finalList.add(item);
                    zipManager.addItem(item);
                }
                Collections.sort(finalList);
                addItems(finalList);
            }
            // All devices are registered with the manager, but only those not linked to a gateway
            // are listed. They go under a Targets title that is created with the first such
            // device.
            entry=zipfile.getEntry("device/Devices.xml");
            if(entry!=null) {
                InputStream devicesStream = zipfile.getInputStream(entry);
                zipManager.parseStream(devicesStream);
                ScreenLayout layout = new ScreenLayout(0, 0, 0);
                zipManager.build(layout, null);
                finalList = new ArrayList<TransferItem>();
                for (Device2 control : zipManager.getControls()) {
                    TransferItem item = new DeviceItem(null, control);
                    item.enableDependencies();
                    item.markConflicting();
                    finalList.add(item);
                    zipManager.addItem(item);
                }
                Collections.sort(finalList);
                boolean titleCreated=false;
                for(TransferItem transferItem : finalList) {
                    DeviceItem deviceItem=(DeviceItem)transferItem;
                    if(!deviceItem.getDevice().isGatewayLinked()) {
                        if(!titleCreated) {
                            TitleItem titleItem=new TitleItem("Targets");
                            addItem(titleItem);
                            titleCreated=true;
                        }
                        addItem(transferItem);
                    }
                }
            }
            entry=zipfile.getEntry("Macros.xml");
            if(entry!=null) {
                addItem(new TitleItem("Macros"));
                InputStream macrosStream = zipfile.getInputStream(entry);
                zipManager.parseStream(macrosStream);
                ScreenLayout layout = new ScreenLayout(0, 0, 0);
                zipManager.build(layout, null);
                finalList = new ArrayList<TransferItem>();
                for (Macro macro : zipManager.getMacros()) {
                    TransferItem item = new MacroItem(null, macro);
                    item.enableDependencies();
                    item.markConflicting();
                    finalList.add(item);
                    zipManager.addItem(item);
                }
                Collections.sort(finalList);
                addItems(finalList);
            }
            entry=zipfile.getEntry("MacroTasks.xml");
            if(entry!=null) {
                addItem(new TitleItem("Macro Tasks"));
                InputStream macroTasksStream = zipfile.getInputStream(entry);
                zipManager.parseStream(macroTasksStream);
                ScreenLayout layout = new ScreenLayout(0, 0, 0);
                zipManager.build(layout, null);
                finalList = new ArrayList<TransferItem>();
                for (MacroTask macroTask : zipManager.getMacroTasks()) {
                    TransferItem item = new MacroTaskItem(null, macroTask);
                    item.enableDependencies();
                    item.markConflicting();
                    finalList.add(item);
                    zipManager.addItem(item);
                }
                Collections.sort(finalList);
                addItems(finalList);
            }
            entry=zipfile.getEntry("PictureCategory.xml");
            if(entry!=null) {
                addItem(new TitleItem("Picture Categories"));
                InputStream setupUnitStream = zipfile.getInputStream(entry);
                zipManager.parseStream(setupUnitStream);
                ScreenLayout layout = new ScreenLayout(0, 0, 0);
                zipManager.build(layout, null);
                finalList = new ArrayList<TransferItem>();
                for (FileEntry setupUnit : zipManager.getPictureCategories()) {
                    TransferItem item = new SetupItem(null, setupUnit);
                    item.enableDependencies();
                    item.markConflicting();
                    finalList.add(item);
                    zipManager.addItem(item);
                }
                Collections.sort(finalList);
                addItems(finalList);
            }
            // Pictures are found by entry name prefix instead of an XML list: names starting with
            // int/pic/, pic/ or /storage. Each one is listed, registered and recorded as an
            // imported file, in zip order without sorting.
            Enumeration<? extends ZipEntry> zipEntries=zipfile.entries();
            boolean pictureTitleCreated=false;
            while(zipEntries.hasMoreElements()) {
                ZipEntry ze=zipEntries.nextElement();
                if(ze.getName().startsWith("int/pic/") || ze.getName().startsWith("pic/") || ze.getName().startsWith("/storage")) {
                    if(!pictureTitleCreated) {
                        addItem(new TitleItem("Pictures"));
                        pictureTitleCreated=true;
                    }
                    TransferItem item=new PictureItem(null,ze.getName());
                    item.enableDependencies();
                    item.markConflicting();
                    addItem(item);
                    zipManager.addItem(item);
                    zipManager.addImportedFile(ze.getName());
                }
            }
            entry=zipfile.getEntry("device/ControlTemplates.xml");
            if(entry!=null) {
                addItem(new TitleItem("Control Templates"));
                zipManager.clearWidgets();
                InputStream templateStream = zipfile.getInputStream(entry);
                zipManager.parseStream(templateStream);
                ScreenLayout layout = new ScreenLayout(0, 0, 0);
                zipManager.build(layout, null);
                finalList = new ArrayList<TransferItem>();
                for (Widget template : zipManager.getWidgets()) {
                    TransferItem item = new WidgetTemplate(null, template);
                    item.enableDependencies();
                    item.markConflicting();
                    finalList.add(item);
                    zipManager.addItem(item);
                }
                Collections.sort(finalList);
                addItems(finalList);
            }
        }
        catch (Exception e) {
            Log.logThrowable("Error while load Import Zip", LogCategory.CORE, e);
        }
        // Runs after all sections have been registered with the manager, so each item's state is
        // computed with every loaded item present.
        for(TransferItem item : allItems) {
            item.refreshState();
        }
    }

    private void loadImportFile() {
        // Reads the archive header at archivePath and fills the list by content type: a single
        // title for a full backup, a service update or a data installation, and the full item
        // analysis for an export. Errors are logged and leave the list as it is.
        ArchiveManager.getInstance().reset();
        try {
            zipImport = ArchiveManager.getInstance().readBackupInfo(archivePath);
            exportType = zipImport.getContentType();
            if (ExportType.BACKUP.equals(exportType)) {
                // The backup title goes through addItem, so it also enters allItems; the service
                // update title below does not.
                addItem(new TitleItem("Full Backup"));
            } else if (ExportType.EXPORT.equals(exportType)) {
                loadExportZip();
            } else if (ExportType.SERVICEFILE.equals(exportType)) {
                NoOpTask agent=new NoOpTask() {
                    @Override
                    public void run() {
                        TitleItem item=new TitleItem("Service Update");
                        importAdapter.add(item);
                    }
                };
                ThreadPool.postToUiThread(agent);
            } else if (ExportType.DATAINSTALL.equals(exportType)) {
                NoOpTask agent=new NoOpTask() {
                    @Override
                    public void run() {
                        TitleItem titleItem = new TitleItem("Data Installation");
                        // Added at once, as this runs on the UI thread, so the Process button is
                        // computed with the item listed.
                        allItems.add(titleItem);
                        importAdapter.add(titleItem);
                        ThreadPool.postToUiThread(new NoOpTask() {
                            @Override
                            public void run() {

                            }
                        });
                    }
                };
                ThreadPool.postToUiThread(agent);

            }
            // Posted after the content branch, so the description, the warning and the Process
            // state match the loaded header.
            ThreadPool.postToUiThread(new NoOpTask() {
                @Override
                public void run() {
                    archiveName = zipImport.getDescription();
                    titleView.setText(archiveName);
                    // Compares the archive version with the app version as floating point numbers;
                    // only an archive with a larger number gets the warning. Example: archive 2.1
                    // against app 2.0 warns, while equal versions leave the line empty.
                    archiveWarning = ((Float.parseFloat(zipImport.getVersion())) > Float.parseFloat(IRControlApplication.getVersion())) ? "WARNING: Import File was created with a newer IRControl Version" : "";
                    warningView.setText(archiveWarning);
                    stopRainbow();
                    updateProcessButton();
                    importAdapter.notifyDataSetChanged();
                }
            });
        }
        catch (Exception e) {
            Log.logThrowable("Error while loading Zip File", LogCategory.CORE, e);
        }
    }

    final void updateProcessButton() {
        // Process is enabled only when the list has at least one row and every item with an error
        // is set to IGNORE. Title rows count as rows. Example: one error set to IGNORE keeps it
        // enabled; the same error with any other action disables it.
        boolean importAble=importAdapter.getCount()>0;
        for(int i=0;i<importAdapter.getCount();i++) {
            TransferItem item=importAdapter.getItem(i);
            if(item.hasError()) {
                if(!(TransferItem.ConflictAction.IGNORE.equals(item.getImportMode()))) {
                    importAble=false;
                    break;
                }
            }
        }
        processButton.setEnabled(importAble);
    }

    private void buildImportView() {
        // Builds the import list and form. When the Wi-Fi manager exists, a transfer server is
        // started and advertised as a local service and through mDNS on its port, so a peer can
        // push an export here; onFileReceived handles the arriving file.
        importMode=true;
        setInteractive(true);
        if(wifiDirect!=null) {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
                IRControlApplication.getInstance().requestLocationPermission(this);
            }
            transferServer=new WifiTransferServer(DataTransferActivity.this);
            transferServer.startServer(); // Server starten
            Log.log("WifiServer started on Port " + transferServer.getPort(), LogCategory.NETWORK);
            wifiDirect.startLocalService(transferServer);
            wifiDirect.registerMdnsService(transferServer.getPort());
        }

        listPanel=new ListPanel("IRControl Objects") {
            @Override
            public void onItemSelected(Object item) {
                // Edit is enabled only for a real item, not for a section title or an empty
                // selection.
                getEditButton().setEnabled((item!=null && !(item instanceof TitleItem)));
                super.onItemSelected(item);
            }
        };
        if(ScreenLayout.isLargeScreen()) {
            listPanel.build(contentLayout, ScreenLayout.applyScale(13), ScreenLayout.isPortrait() ? ScreenLayout.applyScale(220) : ScreenLayout.applyScale(13), ScreenLayout.applyScale(760), -1, true);
        }
        else {
            listPanel.build(contentLayout,ScreenLayout.applyScale(13), ScreenLayout.isPortrait() ? ScreenLayout.applyScale(290) : ScreenLayout.applyScale(13), ScreenLayout.applyScale(760), -1, true);
        }
        listPanel.resetListTopMargin();
        listPanel.getAddButton().setVisibility(View.INVISIBLE);

        listPanel.getDeleteButton().setVisibility(View.INVISIBLE);
        listPanel.resetButtons();
        listPanel.getEditButton().setOnClickListener(new ApplyHandler(this));
        if(importAdapter==null) {
            importAdapter = new SelectableArrayAdapter<TransferItem>(DataTransferActivity.this, R.layout.listitem) {
                @Override
                public View createItemView(final int position, final ViewGroup parent) {
                    TransferItem item = getItem(position);
                    return item.createRow(parent);
                }
            };
        }
        listPanel.setDataAdapter(importAdapter);
        FormBuilder importForm =new FormBuilder(contentLayout,3);
        importForm.setDarkTheme();
        importForm.setTextSize(ScreenLayout.textSize((ScreenLayout.isLargeScreen()) ? 20 : 30));
        if(ScreenLayout.isPortrait()) {
            importForm.setMarginLeft(ScreenLayout.applyScale(20));
            importForm.setCurrentY(ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 16 : 30));
        }
        else {
            importForm.setMarginLeft(ScreenLayout.applyScale(800));
            importForm.setCurrentY(ScreenLayout.applyScale(40));
        }
        if(ScreenLayout.isLargeScreen()) {
            importForm.setColumnWidths(new int[]{ScreenLayout.applyScale(170), ScreenLayout.applyScale(340), ScreenLayout.applyScale(100)});
        }
        else {
            importForm.setColumnWidths(new int[]{ScreenLayout.applyScale(200), ScreenLayout.applyScale(ScreenLayout.isPortrait() ? 400 : 340), ScreenLayout.applyScale(100)});
        }
        loadButton=new TabButton(importForm.getContainer().getContext());
        loadButton.setLabel("Load",(ScreenLayout.isLargeScreen()) ? 20 : 30);
        loadButton.setBackgroundResource(R.drawable.setupbutton);
        loadButton.setSilverStyle(0);
        loadButton.setTextColor(NamedColors.defaultColor);
        // Large screens use buttons of 120 by 60 units, small screens 170 by 90.
        RelativeLayout.LayoutParams buttonParams=(ScreenLayout.isLargeScreen()) ? new RelativeLayout.LayoutParams(ScreenLayout.applyScale(120), ScreenLayout.applyScale(60)) : new RelativeLayout.LayoutParams(ScreenLayout.applyScale(170),ScreenLayout.applyScale(90));
        buttonParams.setMargins(importForm.getMarginLeft(),importForm.getCurrentY(),0,0);
        loadButton.setLayoutParams(buttonParams);
        importForm.getContainer().addView(loadButton);
        loadButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(final View btn) {
                // Android 10 and later use the system document picker, whose result arrives in
                // onActivityResult. Older versions use the in-app file browser, limited to archive
                // extensions.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
                    Log.logVerbose("Start Activity ACTION_OPEN_DOCUMENT",LogCategory.UI);
                    Intent openDocumentIntent=new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    openDocumentIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    openDocumentIntent.setType("*/*");
                    startActivityForResult(openDocumentIntent,REQUEST_OPEN_DOCUMENT);
                }
                else {
                    FileBrowser dialog = new FileBrowser(DataTransferActivity.this) {
                        @Override
                        public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
                            super.onActivityResult(requestCode, resultCode, resultData);
                            super.close();
                        }

                        // Dismissing is turned off so the browser stays open while the file is
                        // chosen. onOkClicked and onActivityResult call super.close
                        // themselves.
                        @Override
                        public void close() {

                        }

                        @Override
                        public void onOkClicked() {
                            super.onOkClicked();
                            super.close();
                        }

                        @Override
                        public void onFileChosen() {
                            // Remembers the path, shows the file name, empties the list, hides the
                            // browser and opens a progress dialog without buttons. The dialog
                            // content starts the load on a pool thread and closes the dialog when
                            // it is done.
                            final File selectedFile = getSelectedFile();
                            archivePath = selectedFile.getAbsolutePath();
                            filenameEdit.setText(selectedFile.getName());
                            importAdapter.clear();
                            setVisibility(View.INVISIBLE);
                            SetupDialog loadDialog = new SetupDialog(DataTransferActivity.this,ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 400 : 540), ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 250 : 350)) {
                                @Override
                                public void fillContent(RelativeLayout contentLayout, Object context) {
                                    TextView label = new TextView(contentLayout.getContext());
                                    label.setText("Load and analyze data ...");
                                    label.setTextColor(NamedColors.defaultColor);
                                    label.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenLayout.textSize((ScreenLayout.isLargeScreen()) ? 20 : 30));
                                    RelativeLayout.LayoutParams textParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    textParams.setMargins(ScreenLayout.applyScale(13),ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 50 : 64),ScreenLayout.applyScale(13),0);
                                    label.setLayoutParams(textParams);
                                    label.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                                    contentLayout.addView(label);
                                    ThreadPool.postToUiThread(new NoOpTask() {
                                        @Override
                                        public void run() {
                                            showProgress();
                                        }
                                    });
                                    listPanel.setListVisible(false);
                                    // The archive is analyzed off the UI thread. Afterwards the
                                    // progress indicator hides, the list shows again and Continue,
                                    // if present, is enabled.
                                    ThreadPool.execute(new NoOpTask() {
                                        @Override
                                        public void run() {

                                            loadImportFile();
                                            ThreadPool.postToUiThread(new NoOpTask() {
                                                @Override
                                                public void run() {
                                                    hideProgress();
                                                    listPanel.setListVisible(true);
                                                    // The button state is computed again after loading,
                                                    // so conflicts found keep it off.
                                                    updateProcessButton();
                                                    if(getContinueButton()!=null) {
                                                        getContinueButton().setEnabled(true);
                                                    }
                                                    close();
                                                }
                                            });
                                        }
                                    },"Import File Analyzer");
                                }
                            };
                            loadDialog.getOk().setVisibility(View.INVISIBLE);
                            loadDialog.getCancel().setVisibility(View.INVISIBLE);
                            loadDialog.setTitle("Data Transfer");
                            loadDialog.show(null);
                        }
                    };
                    dialog.show();
                    dialog.setTitle("Load IRControl archive ...");
                    dialog.setFileExtendsions(ArchiveManager.ARCHIVE_EXTENSIONS);
                    dialog.openRootDirectory();
                }
            }
        });
        processButton=new TabButton(importForm.getContainer().getContext());
        processButton.setLabel("Process",(ScreenLayout.isLargeScreen()) ? 20 : 30);
        processButton.setBackgroundResource(R.drawable.setupbutton);
        processButton.setSilverStyle(0);
        processButton.setTextColor(NamedColors.defaultColor);
        RelativeLayout.LayoutParams processParams=(ScreenLayout.isLargeScreen()) ? new RelativeLayout.LayoutParams(ScreenLayout.applyScale(120), ScreenLayout.applyScale(60)) : new RelativeLayout.LayoutParams(ScreenLayout.applyScale(170),ScreenLayout.applyScale(90));
        // Process is placed one first-column width to the right of Load: 170 units on large
        // screens, 200 on small ones.
        processParams.setMargins(importForm.getMarginLeft()+((ScreenLayout.isLargeScreen()) ? ScreenLayout.applyScale(170) : ScreenLayout.applyScale(200)),importForm.getCurrentY(),0,0);
        processButton.setLayoutParams(processParams);
        importForm.getContainer().addView(processButton);
        processButton.setEnabled(false);
        processButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                // Backups and service files are restored directly, and a data installation opens
                // its own page. An export is applied on a pool thread, after which the activity
                // restarts on the UI thread. With no archive loaded the type matches no branch and
                // nothing happens.
                if(ExportType.BACKUP.equals(exportType)) {
                    restoreBackup();
                }
                else if(ExportType.SERVICEFILE.equals(exportType)) {
                    restoreServiceFile();
                }
                else if(ExportType.DATAINSTALL.equals(exportType)) {
                    SetupPageBase importPage=new DataImportPage(zipImport);
                    importPage.setTransition(DataActivity.Transition.up_right);
                    importPage.openFixPage();

                }
                else if(ExportType.EXPORT.equals(exportType)) {
                    startRainbow();
                    if(checkGatewayState()) {
                        ThreadPool.execute(new NoOpTask() {
                            @Override
                            public void run() {
                                ArchiveManager zipManager = ArchiveManager.getInstance();
                                zipManager.applyImport();
                                LicenseManager.hasPaidDevice();
                                ThreadPool.postToUiThread(new NoOpTask() {
                                    @Override
                                    public void run() {
                                        IRControlApplication.getInstance().restartActivity(DataTransferActivity.this);
                                    }
                                });
                            }
                        },"Import Processor");
                    }
                }
            }
        });
        importForm.nextRow();
        importForm.setCurrentY(importForm.getCurrentY()+ScreenLayout.applyScale((ScreenLayout.isLargeScreen()) ? 25 : 45));
        // filenameLabel is set only here, so other methods treat it being non-null as a sign that
        // the import view has been built.
        filenameLabel=importForm.addSimpleLabel("Filename");
        filenameEdit=importForm.addEditText(FormBuilder.InputKind.noteditable);
        filenameEdit.setFocusable(false);
        importForm.nextRow();
        importForm.addSimpleLabel("Description");
        // Shows the description kept from the last loaded archive, so a rebuild keeps it.
        titleView=importForm.addSimpleLabel(archiveName);
        titleView.setLines(2);
        importForm.setViewSize(titleView,0,ScreenLayout.applyScale((ScreenLayout.isLargeScreen()) ? 50 : 70));
        importForm.nextRow();

        importForm.addVerticalSpace(ScreenLayout.applyScale(16));
        // These column widths are raw values, not scaled through ScreenLayout.applyScale like the
        // ones above.
        importForm.setColumnWidths(new int[]{750,10,10});
        warningView=importForm.addSimpleLabel(archiveWarning);
        warningView.setTextColor(Color.RED);
    }

    /**
     * Recomputes every import item's state on the calling thread, then redraws the list on the UI
     * thread.
     */
    public void refreshItems() {
        for(int i=0;i<importAdapter.getCount();i++) {
            importAdapter.getItem(i).refreshState();
        }
        ThreadPool.postToUiThread(new NoOpTask() {
            @Override
            public void run() {
                importAdapter.notifyDataSetInvalidated();
            }
        });
    }

    /**
     * Rebuilds the main page choices from the checked page items. If Main.xml is among them, it
     * becomes the only choice and is selected. Otherwise the choices are a blank entry followed by
     * the checked pages; the current choice is kept when it is still present, and otherwise the
     * blank entry is selected. Example: Kitchen and Main checked offers only Main; Kitchen alone
     * offers blank and Kitchen.
     */
    public void updateMainPageSpinner() {
        exportAdapter.notifyDataSetChanged();
        ArrayList<Object> pageList=new ArrayList<Object>();
        pageList.add("");
        if(mainPageBox!=null) { // Eventuell die Combobox noch nicht aufgebaut
            Object selectedItem=mainPageBox.getSelectedItem();
            TransferItem mainItem=null;
            boolean selectionFound=false;
            for(int i=0;i<exportAdapter.getCount();i++) {
                TransferItem item=exportAdapter.getItem(i);
                if(item instanceof PageItem &&  item.isSelected()) {
                    pageList.add(item);
                    PageItem pageItem=(PageItem)item;
                    if("Main.xml".equals(pageItem.getPage().getFileName())) {
                        mainItem=item;
                    }
                    if(item.equals(selectedItem)) {
                        selectionFound=true;
                    }
                }
            }
            if(mainItem!=null) { // Es wurde eine Seite mit Main.xml gefunden
                mainPageBox.setInput(new Object[]{mainItem});
                mainPageBox.setSelectedItem(mainItem);
            }
            else {
                mainPageBox.setInput(pageList.toArray(new Object[pageList.size()]));
                if(!selectionFound) {
                    mainPageBox.selectItem(0);
                }
            }
        }
    }

    public void selectDependencies(TransferItem item) {
        // The flag carries the "Follow dependencies" check box state, so references are
        // only followed while that box is checked.
        if(ArchiveManager.getInstance().isFollowDependencies()) { // Nur wenn Dependencies gefolgt werden sollen
            // The outermost call creates the visited list and drops it on return, while nested
            // calls reuse it, so each item is expanded at most once even with cycles. Example: A
            // refers to B and B back to A. Selecting A marks B, then through B marks A itself, and
            // stops when B comes up again.
            boolean topElement=(visited==null);
            if(topElement) {
                visited=new ArrayList<TransferItem>();
            }
            TransferItem[] referencedItems=item.getReferencedItems();
            for(TransferItem referencedItem : referencedItems) {
                if(!visited.contains(referencedItem)) {
                    visited.add(referencedItem);
                    selectDependencies(referencedItem); // Dependencies der Subelemente auch berücksichtigen
                    // Matches rows by equals, so every adapter row equal to the referenced item is
                    // checked, after that item's own dependencies have been handled.
                    for (int i = 0; i < exportAdapter.getCount(); i++) {
                        TransferItem selectItem = exportAdapter.getItem(i);
                        if (selectItem.equals(referencedItem)) {
                            selectItem.setSelected(true);
                        }
                    }
                }
            }
            if(topElement) {
                visited=null;
            }
        }
    }

    // Export Methoden
    private void exportData() {
        // With a peer in the device field, exportTo sends at once. Otherwise Android 10 and later
        // ask the system document creator for a zip target, handled in onActivityResult. Older
        // versions write to the path and filename fields, asking first when the file already
        // exists.
        if(deviceEdit.getText().length()>0) {
            try {
                exportTo((OutputStream) null);
            }
            catch(Exception e) {
                Log.logThrowable("Error while creating temporary file ",LogCategory.FILESYSTEM,e);
            }
        }
        else {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
                Log.logVerbose("Start Activity ACTION_CREATE_DOCUMENT",LogCategory.UI);
                Intent createDocumentIntent=new Intent(Intent.ACTION_CREATE_DOCUMENT);
                createDocumentIntent.addCategory(Intent.CATEGORY_OPENABLE);
                createDocumentIntent.setType("application/zip");
                startActivityForResult(createDocumentIntent,REQUEST_CREATE_DOCUMENT);
            }
            else {
                // Adds .zip unless the lower-cased name already ends with zip. Example: backup
                // becomes backup.zip, while Data.ZIP stays as typed.
                String archiveFilename = (filenameEdit.getText().toString().toLowerCase().endsWith("zip")) ? filenameEdit.getText().toString() : filenameEdit.getText().toString() + ".zip";
                final File target = new File(Environment.getExternalStoragePublicDirectory(pathEdit.getText().toString()), archiveFilename);
                // On Yes, the old file is first removed through the media store, and the write
                // itself then runs in a task posted to the UI thread.
                if (target.exists()) {
                    YesNoDialog2 dialog = new YesNoDialog2(DataTransferActivity.this) {
                        @Override
                        public void onYesClicked() {
                            deleteMediaFile(DataTransferActivity.this, target);
                            ThreadPool.postToUiThread(new NoOpTask() {
                                @Override
                                public void run() {
                                    try {
                                        OutputStream os = new FileOutputStream(target);
                                        exportTo(os);
                                        notifyExported(target);
                                    } catch (Exception e) {
                                        Log.logThrowable("Error while exporting data", LogCategory.FILESYSTEM, e);
                                    }
                                }
                            });
                            super.onYesClicked();
                        }
                    };
                    if (!ScreenLayout.isLargeScreen()) {
                        dialog.hideCancel();
                    }
                    dialog.setTitle("Data Transfer Export");
                    dialog.addMessage("File " + archiveFilename + " already exists.\nDo you want to overwrite it?");
                    dialog.show();
                } else {
                    try {
                        OutputStream os = new FileOutputStream(target);
                        exportTo(os);
                        notifyExported(target);
                    } catch (Exception e) {
                        Log.logThrowable("Error while exporting data", LogCategory.FILESYSTEM, e);
                    }
                }
            }
        }
    }

    /******************************** Resultmethode bei ACTION_OPEN_DOCUMENT oder ACTION_CREATE_DOCUMENT ************************************************************/

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Each result branch also requires returned data, so a cancelled picker, which returns
        // none, is ignored.
        if (requestCode == REQUEST_OPEN_DOCUMENT && resultData != null) {
            Log.logVerbose("Return from ACTION_OPEN_DOCUMENT",LogCategory.UI);
            try {
                // The picked content is copied to a local temp file, because the loaders open
                // archivePath as a plain path; the display name comes from the URI. Loading then
                // runs as in the file browser branch.
                File tempFile=UriFileUtils.copyUriToTempFile(resultData.getData());
                if(tempFile!=null) {
                    archivePath=tempFile.getAbsolutePath();
                    filenameEdit.setText(UriFileUtils.getFileName(resultData.getData()));
                    importAdapter.clear();
                    SetupDialog loadDialog = new SetupDialog(DataTransferActivity.this,ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 400 : 540), ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 250 : 350)) {
                        @Override
                        public void fillContent(RelativeLayout contentLayout, Object context) {
                            TextView label = new TextView(contentLayout.getContext());
                            label.setText("Load and analyze data ...");
                            label.setTextColor(NamedColors.defaultColor);
                            label.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenLayout.textSize((ScreenLayout.isLargeScreen()) ? 20 : 30));
                            RelativeLayout.LayoutParams textParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                            textParams.setMargins(ScreenLayout.applyScale(13),ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 50 : 64),ScreenLayout.applyScale(13),0);
                            label.setLayoutParams(textParams);
                            label.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                            contentLayout.addView(label);
                            ThreadPool.postToUiThread(new NoOpTask() {
                                @Override
                                public void run() {
                                    showProgress();
                                }
                            });
                            listPanel.setListVisible(false);
                            ThreadPool.execute(new NoOpTask() {
                                @Override
                                public void run() {
                                    loadImportFile();
                                    ThreadPool.postToUiThread(new NoOpTask() {
                                        @Override
                                        public void run() {
                                            hideProgress();
                                            listPanel.setListVisible(true);
                                            updateProcessButton();
                                            if(getContinueButton()!=null) {
                                                getContinueButton().setEnabled(true);
                                            }
                                            close();
                                        }
                                    });
                                }
                            },"Import File Analyzer");
                        }
                    };
                    loadDialog.getOk().setVisibility(View.INVISIBLE);
                    loadDialog.getCancel().setVisibility(View.INVISIBLE);
                    loadDialog.setTitle("Data Transfer");
                    loadDialog.show(null);
                }
            }
            catch (Exception e) {
                Log.logThrowable("Error while import data", LogCategory.FILESYSTEM, e);
            }
        }
        else if (requestCode == REQUEST_CREATE_DOCUMENT && resultData != null) {
            // Writes the export to the created document's stream and closes the activity right
            // afterwards. Errors that exportTo catches itself are only shown in its message view.
            try {
                Log.logVerbose("Return from ACTION_CREATE_DOCUMENT",LogCategory.UI);
                DocumentFile destDoc=DocumentFile.fromSingleUri(this,resultData.getData());
                OutputStream outputStream=getContentResolver().openOutputStream(destDoc.getUri());
                exportTo(outputStream);
                finish();
            }
            catch (Exception e) {
                messageView.setText("Error while exporting data");
                Log.logThrowable("Error while exporting data", LogCategory.FILESYSTEM, e);
            }
        }
    }

    @Override
    public void onFileReceived(File file) {
        // Hier wurde via Wifi ein Export an diesen Server geschickt.
        Log.log("Load Import File",LogCategory.CORE);
        // Called by the transfer server when a peer's export has arrived. The received file
        // becomes the archive and is loaded on the caller's thread.
        archivePath=file.getAbsolutePath();
        loadImportFile();
    }

    @Override
    public void onTransferStarted() {
        // On the UI thread, empties the list, disables Process and starts the indicator, but only
        // once the import view has been built.
        ThreadPool.postToUiThread(new NoOpTask() {
            @Override
            public void run() {
                if(filenameLabel!=null) {
                    importAdapter.clear();
                    processButton.setEnabled(false);
                    startRainbow();
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rebuilds the current mode's view after a configuration change, restoring form values
        // that are read before the rebuild. configChanging is true during the rebuild, so
        // buildExportView keeps a filled export list.
        super.onConfigurationChanged(newConfig);
        configChanging=true;
        contentLayout.removeAllViews();
        if(buttonSet==2) {
            // Import keeps the file name and recomputes Process from the loaded list.
            String filename=filenameEdit.getText().toString();
            configChanging=true;
            buildImportView();
            configChanging=false;
            filenameEdit.setText(filename);
            updateProcessButton();
        }
        else {
            // Export saves the check boxes, the main page and the file fields, rebuilds, then puts
            // them back and recomputes Process.
            boolean followDependencies=followDependenciesBox.isChecked();
            Object mainPage=mainPageBox.getSelectedItem();
            boolean complete=fullBackup;
            String path=null;
            String filename=null;
            if(pathEdit!=null) {
                path=pathEdit.getText().toString();
                filename=filenameEdit.getText().toString();
            }
            configChanging=true;
            buildExportView();
            configChanging=false;
            followDependenciesBox.setChecked(followDependencies);
            mainPageBox.setSelectedItem(mainPage);
            fullBackupBox.setChecked(complete);
            if(pathEdit!=null) {
                pathEdit.setText(path);
                filenameEdit.setText(filename);
            }
            processButton.setEnabled(canProcess());
        }
    }

    @Override
    protected void onDestroy() {
        // Releases every export item, empties both lists and the main page choices, stops Wi-Fi
        // and the transfer server, detaches the tab listeners and resets the shared
        // ArchiveManager, so no archive state outlives the screen.
        super.onDestroy();
        if(exportAdapter!=null) {
            for(int i=0;i<exportAdapter.getCount();i++) {
                exportAdapter.getItem(i).release();
            }
            exportAdapter.clear();
        }
        if(importAdapter!=null) {
            importAdapter.clear();
        }
        if(visited!=null) {
            visited.clear();
        }
        if(mainPageBox!=null) {
            mainPageBox.setInput(new Object[]{});
        }
        contentLayout=null;
        if(wifiDirect!=null) {
            wifiDirect.removeListener(wifiStateListener);
            wifiDirect.stop();
            wifiDirect=null;
        }
        if(transferServer!=null) {
            transferServer.stop();
            transferServer=null;
        }
        for(ShiftToggleButton toggleButton : toggleButtons) {
            toggleButton.setOnClickListener(null);
        }
        ArchiveManager.getInstance().reset();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Turns off the transition animation when leaving this screen.
        overridePendingTransition(0,0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the mode is saved; the lists and form values are rebuilt afterwards.
        outState.putInt("buttonset", buttonSet);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reopens import when it was active; export needs nothing because it is the default view.
        buttonSet=savedInstanceState.getInt("buttonset");
        if(buttonSet==2) {
            importToggle.setChecked(true);
            onModeSelected(importToggle);
        }
    }



    @Override
    protected void onResume() {
        super.onResume();
        // In export mode on small screens, interaction is turned off as in buildExportView.
        if((!ScreenLayout.isLargeScreen()) && !importMode) {
            setInteractive(false);
        }
        // Resizes the window for the soft keyboard, so the form fields stay reachable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The Wi-Fi manager is set up only while none is held, which onDestroy restores. It is
        // registered, its DNS-SD listeners and service request are set up, and this screen's state
        // listener is added.
        if(wifiDirect==null) {
            wifiDirect=WifiDirectManager.getInstance();
            wifiDirect.register();
            wifiDirect.registerDnsSdListeners();
            wifiDirect.registerServiceRequest();
            wifiDirect.addListener(wifiStateListener);
        }
    }
}
