/*
 * Setup-screen editor for a web view widget, letting the user give either a URL or a local HTML
 * file (kept as Base64 text) plus a list of handlers. attach builds the form once, reset copies
 * the widget's URL, HTML data and handlers into it, and commit writes them back and rebuilds the
 * widget, so attach must run before reset or commit. The htmlData field and the handler adapter
 * hold the edited state between those calls. Choosing a file disables the URL field, and typing a
 * URL disables the file button, so the form steers toward one source at a time.
 */
package ch.cec.ircontrol.setup.controls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.setup.ListPanel;
import ch.cec.ircontrol.setup.SetupDialog;
import ch.cec.ircontrol.setup.YesNoDialog2;
import ch.cec.ircontrol.setup.activity.WebViewActionEditor;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.NamedColors;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.UriFileUtils;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.WebViewWidget;
import ch.cec.ircontrol.widget.Widget;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Comparator;

public class WebViewControl extends ScreenControl {
    private TextView titleLabel;
    private TextView urlField;
    private TextView sizeLabel;
    private ImageButton browseButton;
    private String htmlData;
    /**
     * Request code shared by every instance; the file-picker result is matched against it before
     * it is used.
     */
    private static int requestCode = 1;

    /**
     * Backs the handler list; its item order is the order commit stores the handlers in.
     */
    private SelectableArrayAdapter<WebViewWidget.WebViewHandler> handlerAdapter;

    public WebViewControl(Context context, ScreenLayout aLayout, Loader aLoader) {
        super(context, aLayout, aLoader);
    }

    /**
     * Reads the whole file into a buffer sized from file.length() and returns it Base64-encoded,
     * or logs the error and returns null if anything throws.
     */
    private String encodeFileToBase64(File file) {
        try {
            // Read the file data into a byte array
            byte[] fileData = new byte[(int) file.length()];
            FileInputStream fis = new FileInputStream(file);
            // This first read may already fill the buffer; the loop below then continues after
            // the bytes it returned.
            int idx = fis.read(fileData);
            // Example: for a 10-byte file whose first read returns 6, the loop reads the last 4
            // bytes at offset 6, offset reaches 10 and the loop ends; a negative read count ends
            // it early.
            for (int offset = Math.max(idx, 0); offset < fileData.length; offset += idx) {
                idx = fis.read(fileData, offset, fileData.length - offset);
                if (idx < 0) break;
            }
            fis.close();

            // Encode the byte array to Base64
            String base64Data = Base64.encodeToString(fileData, Base64.DEFAULT);
            return base64Data;
        } catch (Exception e) {
            Log.logThrowable("Error while converting file " + file.getName() + " to Base64", LogCategory.CORE, e);
            return null;
        }
    }

    /**
     * Adds the fixed "Web View" caption at a 10-unit inset from the top-left corner.
     */
    private void addTitleLabel() {
        titleLabel = new TextView(getContext());
        titleLabel.setText("Web View");
        titleLabel.setTextColor(Color.BLACK);
        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textParams.setMargins(toDeviceUnits(10), toDeviceUnits(10), 0, 0);
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(DEFAULT_MARGIN));
        titleLabel.setLayoutParams(textParams);
        addView(titleLabel);
    }

    /**
     * Used only for newly created widgets: removes padding and applies the default size before
     * adding the caption.
     */
    private void initWidgetLayout() {
        getWidget().setNoPadding(Boolean.TRUE);
        getWidget().setBounds(0, 0, scaleToDevice(DEFAULT_WIDTH), scaleToDevice(DEFAULT_HEIGHT));
        addTitleLabel();
    }

    /**
     * Shows the length of the encoded text, not the file size; a 300-byte file gives 400 Base64
     * characters plus line breaks.
     */
    private void updateSizeLabel() {
        sizeLabel.setText(StringUtils.isEmpty(htmlData) ? "" : Integer.toString(htmlData.length()) + " Bytes");
    }

    @Override
    public ScreenControl createControl(Context context, ScreenLayout aLayout, Loader loader) {
        return new WebViewControl(context, aLayout, loader);
    }

    @Override
    public void attach(final FormBuilder builder) {
        super.attach(builder);
        // The form is built only when the builder has no extra height; otherwise the fields stay
        // unset, and reset and commit depend on them.
        if (builder.getExtraHeight() == 0) {
            builder.addSimpleLabel("URL");

            urlField = builder.addEditText(FormBuilder.InputKind.text);
            urlField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The file button stays usable only while the URL is empty, so a URL and a
                    // file are not both chosen.
                    browseButton.setEnabled(urlField.getText().length() == 0);
                }
            });
            builder.nextRow();
            builder.addSimpleLabel("HTML File");
            sizeLabel = builder.addEditText(FormBuilder.InputKind.noteditable);
            browseButton = builder.addLupeInline();
            browseButton.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    // From Android 10 the system document picker is used instead of browsing
                    // external storage directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // An empty dialog serves only as the host that receives the picker result,
                        // and it closes once a file has been taken.
                        new SetupDialog(getActivity(), 0, 0) {
                            @Override
                            public void fillContent(RelativeLayout container, Object aBaseValue) {

                            }

                            @Override
                            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                                super.onActivityResult(requestCode, resultCode, data);
                                // A cancelled pick delivers null data and leaves the dialog open
                                // with htmlData unchanged.
                                if (requestCode == WebViewControl.requestCode && data!=null) {
                                    // The picked content URI is first copied to a temporary file
                                    // so it can be read with the same file-based encoder.
                                    File file = UriFileUtils.copyUriToTempFile(data.getData());
                                    htmlData = encodeFileToBase64(file);
                                    updateSizeLabel();
                                    // After a file is loaded the URL field is locked.
                                    urlField.setEnabled(false);
                                    close();
                                }
                            }

                            @Override
                            public void onShown() {
                                super.onShown();
                                // The picker is launched only once the dialog is visible, so the
                                // result comes back while the dialog is still there to handle it.
                                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                                intent.addCategory(Intent.CATEGORY_OPENABLE);
                                intent.setType("*/*");
                                getActivity().startActivityForResult(intent, requestCode);
                            }
                        }.show();
                    }
                    else {
                        Activity activity = IRControlApplication.getCurrentActivity();
                        // On older versions a file browser opens at the external storage root, and
                        // confirming a selection loads that file the same way.
                        FileBrowser fileBrowser = new FileBrowser(activity) {
                            @Override
                            public void onOkClicked() {
                                super.onOkClicked();
                                File file = getSelectedFile();
                                htmlData = encodeFileToBase64(file);
                                updateSizeLabel();
                                urlField.setEnabled(false);
                            }
                        };
                        fileBrowser.showDirectory(Environment.getExternalStorageDirectory());
                        fileBrowser.setTitle("Select HTML File");
                        fileBrowser.loadDirectory(Environment.getExternalStorageDirectory());
                    }
                }
            });
            // Each row shows two one-line, ellipsized columns: the handler's script call on the
            // left and its target on the right.
            handlerAdapter = new SelectableArrayAdapter<WebViewWidget.WebViewHandler>(builder.getContainer().getContext(), R.layout.listitem) {
                @Override
                public View createItemView(int position, ViewGroup aParent) {
                    RelativeLayout layout = new RelativeLayout(aParent.getContext());
                    // Row height and text sizes are larger on screens that are not large, to keep
                    // rows easy to touch.
                    layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 46 : 62)));
                    WebViewWidget.WebViewHandler handler = getItem(position);
                    TextView t = new TextView(layout.getContext());
                    t.setText(handler.toScriptCall());
                    t.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 20 : 30));
                    t.setTextColor(NamedColors.defaultColor);

                    RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // The 280-unit right margin keeps the left column clear of the right column,
                    // which starts at 280 or 330 units.
                    textParams.setMargins(ScreenLayout.applyScale(6), ScreenLayout.applyScale(3), ScreenLayout.applyScale(280), 0);
                    t.setLayoutParams(textParams);
                    t.setLines(1);
                    t.setEllipsize(TextUtils.TruncateAt.END);
                    layout.addView(t);

                    t = new TextView(layout.getContext());
                    // Call handlers show their first action's name with its two editor labels, and
                    // handlers with no actions leave the column blank; every other type shows its
                    // dynamic property.
                    if (WebViewWidget.HandlerType.call.equals(handler.getType())) {
                        if (handler.getActions().length > 0) {
                            t.setText(handler.getActions()[0].getDisplayName() + ": " + handler.getActions()[0].createEditor().getLabel(0) + " / " + handler.getActions()[0].createEditor().getLabel(1));
                        }
                    }
                    else {
                        t.setText(handler.getDynamicProperty());
                    }
                    t.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 20 : 30));
                    t.setTextColor(NamedColors.defaultColor);

                    textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    textParams.setMargins(ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 280 : 330), ScreenLayout.applyScale(3), ScreenLayout.applyScale(6), 0);
                    t.setLayoutParams(textParams);
                    t.setLines(1);
                    t.setEllipsize(TextUtils.TruncateAt.END);
                    layout.addView(t);

                    return layout;
                }
            };

            final ListPanel listPanel = new ListPanel("WebView Handler") {
                @Override
                public void onItemSelected(Object aSelectedItem) {
                    super.onItemSelected(aSelectedItem);
                    // Edit and delete work on the selected row, so both stay disabled while
                    // nothing is selected.
                    getEditButton().setEnabled(aSelectedItem != null);
                    getDeleteButton().setEnabled(aSelectedItem != null);
                }
            };
            // Minimum list height depends on orientation and is lowered on screens that are not
            // large: 500/350 becomes 350/250 (portrait/landscape).
            int minHeight = ScreenLayout.applyScale(ScreenLayout.isPortrait() ? 500 : 350);
            if (!ScreenLayout.isLargeScreen()) {
                minHeight = ScreenLayout.applyScale(ScreenLayout.isPortrait() ? 350 : 250);
            }
            // The panel spans two form columns and starts just below the current form row.
            listPanel.build(builder.getContainer(), ScreenLayout.applyScale(13), builder.getCurrentY()+ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 55 : 80), builder.sumColumnWidths(2), minHeight, true);
            listPanel.resetListTopMargin();
            ((RelativeLayout.LayoutParams)listPanel.getContainer().getLayoutParams()).bottomMargin = ScreenLayout.applyScale(90);

            listPanel.setDataAdapter(handlerAdapter);

            listPanel.getAddButton().setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    IRControlApplication.getCurrentActivity();
                    new WebViewActionEditor() {
                        @Override
                        public void onOk() {
                            super.onOk();
                            WebViewWidget.WebViewHandler handler = getHandler();
                            // New handlers go to the end of the list, not into the sorted order
                            // reset applied.
                            handlerAdapter.add(handler);
                            handlerAdapter.notifyDataSetInvalidated();
                        }
                    }.openDataPage();
                }
            });

            listPanel.getEditButton().setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View aView) {
                    IRControlApplication.getCurrentActivity();
                    // The selected handler object itself is kept so that the edited values can be
                    // copied into it.
                    final WebViewWidget.WebViewHandler handler = handlerAdapter.getItem(listPanel.getSelectedPosition());
                    WebViewActionEditor editor = new WebViewActionEditor() {
                        @Override
                        public void onOk() {
                            super.onOk();
                            // Copying into the existing object keeps its place in the adapter
                            // rather than adding a second entry.
                            getHandler().copyTo(handler);
                            handlerAdapter.notifyDataSetInvalidated();
                        }
                    };
                    editor.setModel(handler);
                    editor.openDataPage();
                }
            });

            listPanel.getDeleteButton().setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View aView) {
                    Activity activity = IRControlApplication.getCurrentActivity();
                    // The selection is captured when the button is clicked, so the dialog deletes
                    // that handler even if the selection changes meanwhile.
                    final WebViewWidget.WebViewHandler selected = handlerAdapter.getItem(listPanel.getSelectedPosition());
                    YesNoDialog2 yesNoDialog = new YesNoDialog2(activity) {
                        @Override
                        public void onShown() {
                            super.onShown();
                        }

                        @Override
                        public void onYesClicked() {
                            // The item is removed before the dialog's own yes handling runs.
                            handlerAdapter.remove(selected);
                            handlerAdapter.notifyDataSetChanged();
                            super.onYesClicked();
                        }
                    };
                    yesNoDialog.show();
                    yesNoDialog.setTitle("Delete WebView Handler");
                    yesNoDialog.addMessage("Delete WebView Handler \n" + selected.toScriptCall());
                }
            });

            listPanel.resetButtons();
        }
    }

    @Override
    public void initGc(ScreenLayout aLayout, Loader aLoader) {
        getWidget().setNoPadding(Boolean.TRUE);
        // Only a control being added gets the default size; an existing widget keeps its bounds.
        if (isAddMode()) {
            getWidget().setBounds(0, 0, scaleToDevice(DEFAULT_WIDTH), scaleToDevice(DEFAULT_HEIGHT));
        }
        // The widget draws a placeholder view into this control, with a grey background and the
        // caption on top.
        getWidget().buildFallbackView(aLayout, aLoader, this);
        setBackgroundColor(Color.parseColor("#c0c0c0"));
        addTitleLabel();
    }

    @Override
    public void bindWidget(ScreenLayout aLayout, Loader aLoader, Widget aWidget) {
        // The widget is set again and its placeholder and caption rebuilt before its stored layout
        // is applied.
        super.bindWidget(aLayout, aLoader, aWidget);
        setWidget(aWidget);
        getWidget().buildFallbackView(aLayout, aLoader, this);
        addTitleLabel();
        applyLayout(aWidget);
        setBackgroundColor(Color.parseColor("#c0c0c0"));
    }

    @Override
    public void reset() {
        super.reset();
        WebViewWidget.WebViewHandler[] webViewHandlers = getWidget().getHandlers();
        // Handlers are shown in alphabetical order of their script-call text.
        Arrays.sort(webViewHandlers, new Comparator<WebViewWidget.WebViewHandler>() {
            @Override
            public int compare(WebViewWidget.WebViewHandler aHandler, WebViewWidget.WebViewHandler aHandler2) {
                return aHandler.toScriptCall().compareTo(aHandler2.toScriptCall());
            }
        });
        // Handlers are appended to whatever the adapter already holds.
        handlerAdapter.addAll(webViewHandlers);
        handlerAdapter.notifyDataSetChanged();
        htmlData = getWidget().getHtmlFile();
        updateSizeLabel();
        // Setting the URL triggers the text watcher, so the file button's enabled state follows
        // the stored URL.
        urlField.setText(getWidget().getUrl());
    }

    @Override
    public void commit() {
        super.commit();
        // The file data and the URL text are both stored as they are, so a widget can keep both.
        getWidget().setHtmlFile(htmlData);
        getWidget().setUrl(urlField.getText().toString());
        // The widget's handlers are cleared and re-added in list order, so deletions and edits in
        // the list take effect.
        getWidget().clearHandlers();
        for (int i = 0; i < handlerAdapter.getCount(); ++i) {
            WebViewWidget.WebViewHandler handler = handlerAdapter.getItem(i);
            getWidget().addHandler(handler);
        }
        // The widget is rebuilt only after all values are set, so its view reflects the committed
        // state.
        getWidget().buildLayout();
    }

    @Override
    public String getControlTypeText() {
        return "Web View";
    }

    @Override
    public int getEnableState() {
        // Combines the flag bits for the generic properties this control allows to be edited.
        return FLAG_ID_X | FLAG_Y | FLAG_RIGHT | FLAG_BOTTOM | FLAG_SIZE | FLAG_DIMENSIONS | FLAG_H_ALIGN | FLAG_V_ALIGN | FLAG_VISIBLE;
    }

    @Override
    public Object getModel() {
        return getWidget();
    }

    @Override
    public WebViewWidget getWidget() {
        // The cast holds because createWidget and the bound widgets for this control are web view
        // widgets.
        return (WebViewWidget)super.getWidget();
    }

    @Override
    public Widget createWidget() {
        WebViewWidget widget = new WebViewWidget();
        // The widget is registered first because initWidgetLayout reaches it through getWidget.
        setWidget(widget);
        initWidgetLayout();
        return widget;
    }

    @Override
    public boolean isDraggable() {
        // This control cannot be dragged.
        return false;
    }
}
