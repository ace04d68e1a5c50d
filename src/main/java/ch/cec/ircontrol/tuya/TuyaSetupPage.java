/*
 * Setup page for the cloud account and for choosing which cloud infrared device one
 * TuyaCloudGateway is paired with. buildContent lays out the account labels, the account buttons,
 * a list of the home's devices with column headers and a Pair button, and then calls loadDevices
 * to refresh the list from the cloud. updateButtonStates derives the enabled states from
 * TuyaCloud's e-mail, login and home state and from whether this page's gateway already has a
 * device; it runs after building, after each device refresh, after a dialog login and in showBar.
 * Pressing Pair records the selected device in selectedDevice before confirming and closing the
 * page.
 */
package ch.cec.ircontrol.tuya;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.browse.Sink;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.TabButton;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.setup.DialogActivity;
import ch.cec.ircontrol.setup.ListPanel;
import ch.cec.ircontrol.setup.YesNoDialog2;
import ch.cec.ircontrol.setup.activity.SetupPageBase;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.ScreenLayout;

import com.tuya.smart.sdk.bean.DeviceBean;

public class TuyaSetupPage extends SetupPageBase {
    private ListPanel deviceList;
    private SelectableArrayAdapter<DeviceBean> deviceAdapter;
    private TabButton pairButton;
    private DeviceBean selectedDevice;

    /**
     * Rules: Create Account turns off once an e-mail exists, Login is on only while logged out,
     * and Change Password needs both a home and a login. newDeviceButton and changePasswordButton
     * are used without null checks, so this must run only after buildContent has created them.
     */
    private void updateButtonStates() {
        TuyaCloud tuyaCloud = TuyaCloud.getInstance();
        if (this.createAccountButton != null) {
            if (!StringUtils.isEmpty(tuyaCloud.getEmail()))
                createAccountButton.setEnabled(false);
        }
        TuyaCloudGateway tuyaIr = cloudGateway;
        // New devices may be added only while logged in and while getDevice of this page's
        // gateway returns null.
        if (null == tuyaIr.getDevice()&&tuyaCloud.isLoggedIn()){
            newDeviceButton.setEnabled(true);
        } else
            newDeviceButton.setEnabled(false);
        if (loginButton != null) {
            if (TuyaCloud.getInstance().isLoggedIn())
                loginButton.setEnabled(false);
            else {
                if (loginButton != null) {
                    loginButton.setEnabled(true);
                }
            }
        }
        if (!tuyaCloud.hasHome()|| !TuyaCloud.getInstance().isLoggedIn())
            changePasswordButton.setEnabled(false);
        else
        {
            changePasswordButton.setEnabled(true);
        }
    }


    /**
     * The gateway whose device is being chosen; it must be non-null, because updateButtonStates
     * calls getDevice on it.
     */
    public TuyaSetupPage(TuyaCloudGateway _device) {
        cloudGateway = _device;
    }

    /**
     * The sink fires only when a home id exists and the fetch succeeds. The adapter is then
     * refilled from getDevices rather than from the sink's argument, button states are updated and
     * the first unmapped infrared device is preselected.
     */
    private void loadDevices() {
        TuyaCloud.getInstance().fetchDevices(new Sink() {
            @Override
            public void write(Object arg0) {
                deviceAdapter.clear();
                deviceAdapter.addAll(TuyaCloud.getInstance().getDevices());
                deviceAdapter.notifyDataSetChanged();
                // Need to enable and disable widget
                updateButtonStates();
                selectUnmappedDevice();

            }
        });

    }

    /**
     * Skips devices that are not infrared Wi-Fi and selects the first infrared one that counts as
     * unmapped: no gateway is found for its id, or the found gateway has no device. Selecting it
     * also turns Pair on. Example: for the list [plug, IR device mapped to a gateway, IR device
     * unmapped], index 2 is selected. If none qualifies, the selection and Pair stay as they were.
     */
    private void selectUnmappedDevice() {

        for (int i = 0; i < deviceAdapter.getCount(); i++) {
            DeviceBean bean = deviceAdapter.getItem(i);
            if (!bean.isInfraredWifi()) {
                continue;
            } else
            {
                // filter already paired device
                TuyaCloudGateway gateway = TuyaCloud.getInstance().findGatewayByDeviceId(bean.getDevId());
                if (gateway!=null) {
                    if (gateway.getDevice() ==null) {
                        deviceList.select(i);
                        pairButton.setEnabled(true);
                        break;
                    }
                }
                else {
                    deviceList.select(i);
                    pairButton.setEnabled(true);
                    break;
                }
            }
        }

    }


    private TextView emailText;
    private Button createAccountButton;
    private Button loginButton;
    private Button newDeviceButton;
    private Button changePasswordButton;
    private TuyaCloudGateway cloudGateway;

    public DeviceBean getSelectedDevice() {
        return selectedDevice;
    }

    @Override
    public String getHelpUrl(String language) {
        if("de".equals(language))
            return "https://manual.example/handbuch/devices-targets/tuya-device/";
        return "https://manual.example/manual/devices-targets/tuya-device-2/";
    }

    @Override
    public void buildContent(RelativeLayout layout) {
        TuyaCloud tuyaCloud = TuyaCloud.getInstance();

        showMessage("Tuya Cloud Setup",R.drawable.cloud);
        FormBuilder form = new FormBuilder(layout, 3);
        form.setDarkTheme();
        form.setMarginLeft(ScreenLayout.scaleValue(20));
        form.setCurrentY(ScreenLayout.scaleValue(30));
        int[] widths = new int[3];
        // Three form columns: label, value and a narrow 20-unit spacer. Portrait uses a label
        // column of 150 on large screens or 220 otherwise and a value column of 300; landscape
        // uses 250 and 400.
        if (ScreenLayout.isPortrait()) {
            widths[0] = ScreenLayout.scaleValue(ScreenLayout.isLargeScreen()? 150:220);
            widths[1] = ScreenLayout.scaleValue(300);
            widths[2] = ScreenLayout.scaleValue(20);
            form.setColumnWidths(widths);
        } else {
            widths[0] = ScreenLayout.scaleValue(250);
            widths[1] = ScreenLayout.scaleValue(400);
            widths[2] = ScreenLayout.scaleValue(20);
            form.setColumnWidths(widths);
        }
        form.addVerticalSpace((int) ScreenLayout.textSize(ScreenLayout.isLargeScreen()? 20:30));
        form.addSimpleLabel("EMail:");
        emailText = form.addSimpleLabel(TuyaCloud.getInstance().getEmail());

        form.nextRow();
        form.addSimpleLabel("Country Code: ");
        form.addSimpleLabel(TuyaCloud.getInstance().getCountry());
        // Without a home only account creation is offered; with one, login. So on each build one
        // of createAccountButton and loginButton stays null, which updateButtonStates checks for.
        if(!tuyaCloud.hasHome()) {
            // Button width: a large screen in portrait gets 180, a large screen in landscape 230,
            // and any other screen 180; the other account buttons use the same expression.
            createAccountButton = addButton("Create Account", R.drawable.createaccount,ScreenLayout.scaleValue(ScreenLayout.isLargeScreen()? ScreenLayout.isPortrait()? 180:230:180));
            createAccountButton.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View view) {
                    RegisterDialog dlg = new RegisterDialog(getActivity()) {
                    };
                    dlg.show();
                }
            });
        } else {
            loginButton = addButton("Login", R.drawable.login,ScreenLayout.scaleValue(ScreenLayout.isLargeScreen()? ScreenLayout.isPortrait()? 180:230:180));
            loginButton.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View view) {
                    LoginDialog dlg = new LoginDialog(getActivity()) {
                        @Override
                        public void onLoginSuccess() {
                            super.onLoginSuccess();
                            TuyaCloud.getInstance().setLoggedIn(true);
                            updateButtonStates();
                        }

                    };
                    dlg.show();

                }
            });
        }
        // Disabled by updateButtonStates unless a home exists and the user is logged in.
        changePasswordButton = addButton("Change Password", R.drawable.changepassword,ScreenLayout.scaleValue(ScreenLayout.isLargeScreen()? ScreenLayout.isPortrait()? 180:230:180));
        changePasswordButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                YesNoDialog2 yesNo = new YesNoDialog2(getActivity()) {
                    @Override
                    public void onYesClicked() {
                        super.onYesClicked();
                        // Only Yes sets the result to TRUE, which the callback below needs before
                        // it opens the reset dialog.
                        setResult(Boolean.TRUE);
                    }
                };
                yesNo.addMessage("Reset Password?\n\n" +
                        "(A verification code will be sent to your email)");
                yesNo.setTitle("Reset Password");
                DialogActivity.DialogEntry dlg = yesNo.show();
                dlg.setCallback(new DialogActivity.ResultCallback() {
                    @Override
                    public void onResult(Object param) {
                        if (Boolean.TRUE.equals(param)) {
                            ThreadPool.postToUiThread(new NoOpTask() {
                                @Override
                                public void run() {
                                    // The reset dialog is queued on the UI thread from a task that
                                    // was itself queued there, so it opens only after the yes/no
                                    // callback has returned.
                                    ThreadPool.postToUiThread(new NoOpTask() {
                                        @Override
                                        public void run() {
                                            ResetPasswordSetup reset = new ResetPasswordSetup(getActivity()) {
                                                @Override
                                                public void onOkClicked() {
                                                    super.onOkClicked();

                                                }

                                            };
                                            reset.show();
                                        }
                                    });
                                }
                            });
                        }
                    }
                });
            }
        });

        newDeviceButton =  addButton("New Device", R.drawable.addirdevice,ScreenLayout.scaleValue(ScreenLayout.isLargeScreen()? ScreenLayout.isPortrait()? 180:230:180));
        newDeviceButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                // call scanning dialog
                NewDeviceSetup scan = new NewDeviceSetup() {
                    @Override
                    public void onScanFinished() {
                        super.onScanFinished();
                        // Refreshes the list after a scan so a new device appears and may be
                        // preselected.
                        loadDevices();
                    }
                };
                scan.show();

            }
        });

        // Offered only when a home exists.
        if (tuyaCloud.hasHome()) {
            addButton("Cancel Account", R.drawable.delete, ScreenLayout.scaleValue(ScreenLayout.isLargeScreen()? ScreenLayout.isPortrait()? 180:230:180)).setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View view) {
                    YesNoDialog2 yesNo = new YesNoDialog2(getActivity()) {

                        @Override
                        public void onYesClicked() {
                            super.onYesClicked();
                            TuyaAccountCancel cancel = new TuyaAccountCancel() {
                                @Override
                                public void onSuccess() {
                                    super.onSuccess();
                                    // After the cloud account is cancelled, the local session is
                                    // cleared and the activity is closed, with finish posted to
                                    // the UI thread.
                                    TuyaCloud.clearSession();
                                    ThreadPool.postToUiThread(new NoOpTask() {
                                        @Override
                                        public void run() {
                                            TuyaSetupPage.this.getActivity().finish();
                                        }
                                    });

                                }
                            };
                            cancel.cancelAccount();

                        }
                    };
                    yesNo.addMessage("Cancel Account?");
                    yesNo.setTitle("Cancel Tuya Account");
                    yesNo.show();
                }
            });
        }

        // Sets the states before any device list is loaded; loadDevices sets them again once the
        // cloud answers.
        updateButtonStates();
        addCancelButton();


        // Device List View
        deviceAdapter = new SelectableArrayAdapter<DeviceBean>(getActivity(), R.layout.listitem) {

            @Override
            public View createItemView(int position, ViewGroup parent) {
                DeviceBean item = getItem(position);

                RelativeLayout root = new RelativeLayout(parent.getContext());
                if (ScreenLayout.isLargeScreen()) {
                    root.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenLayout.scaleValue(ScreenLayout.isLargeScreen()? 55:96)));
                    addText(root, item.getName(), 3, 6);
                    addText(root, item.getDevId(), 220, 6);
                }
                else {
                    root.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenLayout.scaleValue(ScreenLayout.isLargeScreen()? 65:120)));
                    addText(root, item.getName(), 3, ScreenLayout.isPortrait()? 10:6);
                    addText(root, item.getDevId(), 3, 50);

                }

                // Show the gateway this infrared device is mapped to
                TuyaCloudGateway gateway = TuyaCloud.getInstance().findGatewayByDeviceId((item.getDevId()));
                if (gateway!=null ) {
                    // The gateway name is shown only for infrared devices.
                    if (item.isInfraredWifi() && gateway.getDevice()!=null)
                    {
                        if (ScreenLayout.isLargeScreen())
                            addText(root, gateway.getName(), 500 ,10);
                        else
                            addText(root, gateway.getName(), 350, 6);

                    }
                }
                return root;
            }
        };

        // Starts with the cached home's devices, which is an empty list when no home is loaded
        // yet.
        deviceAdapter.addAll(tuyaCloud.getDevices());
        deviceList = new ListPanel("") {
            @Override
            public void onItemSelected(Object param) {
                super.onItemSelected(param);
                DeviceBean device = (DeviceBean) param;
                if (device != null) {
                    TuyaCloudGateway gw = TuyaCloud.getInstance().findGatewayByDeviceId(device.getDevId());
                    if (gw == null|| gw.getDevice()==null)
                        pairButton.setEnabled(true);
                    else
                        pairButton.setEnabled(false);
                }
            }
        };
        // Places the list 20 units from the left and 150 from the top, 720 units wide.
        deviceList.createDefault(layout, ScreenLayout.scaleValue(20), ScreenLayout.scaleValue(150), ScreenLayout.scaleValue(720), -1);

        deviceList.hideButtons();
        deviceList.resetListTopMargin();
        deviceList.setDataAdapter(deviceAdapter);

        // Column headers: their x positions 242, 522 and 372 sit 22 units right of the row text
        // positions 220, 500 and 350, and the Id header exists only on large screens, where ids
        // share the name's line.
        TextView cloudDeviceText = new TextView(layout.getContext());
        cloudDeviceText.setText(ScreenLayout.isLargeScreen()? "Cloud Device / ID":"Cloud Device");
        RelativeLayout.LayoutParams cloudParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cloudParam.setMargins(ScreenLayout.scaleValue(22), ScreenLayout.scaleValue(ScreenLayout.isLargeScreen()?160:180), 0,0);
        cloudDeviceText.setLayoutParams(cloudParam);
        cloudDeviceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(20));
        cloudDeviceText.setTextColor(Color.WHITE);
        layout.addView(cloudDeviceText);
        if (ScreenLayout.isLargeScreen()) {
            TextView deviceIdText = new TextView(layout.getContext());
            deviceIdText.setText("Id");
            RelativeLayout.LayoutParams deviceIdParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            deviceIdParam.setMargins(ScreenLayout.scaleValue(242), ScreenLayout.scaleValue(ScreenLayout.isLargeScreen()?160:180), 0, 0);
            deviceIdText.setLayoutParams(deviceIdParam);
            deviceIdText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(20));
            deviceIdText.setTextColor(Color.WHITE);
            layout.addView(deviceIdText);
        }
        TextView mappedText = new TextView(layout.getContext());
        mappedText.setText("mapped to");
        RelativeLayout.LayoutParams mapText = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mapText.setMargins(ScreenLayout.scaleValue(ScreenLayout.isLargeScreen() ? 522: 372), ScreenLayout.scaleValue(ScreenLayout.isLargeScreen()? 160:180), 0,0);
        mappedText.setLayoutParams(mapText);
        mappedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(20));
        mappedText.setTextColor(Color.WHITE);
        layout.addView(mappedText);


        pairButton = new TabButton(layout.getContext());
        // The label size applies only on large screens; other screens use 30.
        final int labelSize = 20;
        pairButton.setLabel("Pair", ScreenLayout.isLargeScreen()? labelSize:30);
        pairButton.setSilverStyle(0);
        pairButton.setSelected(true);
        RelativeLayout.LayoutParams pairBtnParam;
        // Large screens get a 120 by 60 button at x 640, landscape phones 160 by 80 at x 580. The
        // portrait phone branch uses the same size and x, with a top margin of 120 passed
        // unscaled.
        if (ScreenLayout.isLargeScreen() || !ScreenLayout.isPortrait()) {
            pairBtnParam = new RelativeLayout.LayoutParams(ScreenLayout.scaleValue(ScreenLayout.isLargeScreen()? 120: 160), ScreenLayout.scaleValue(ScreenLayout.isLargeScreen()? 60:80));

            pairBtnParam.setMargins(ScreenLayout.scaleValue(ScreenLayout.isLargeScreen()? 640:580), ScreenLayout.scaleValue(ScreenLayout.isLargeScreen()? 120:120), 0, 0);
        }
        else {
            pairBtnParam = new RelativeLayout.LayoutParams(ScreenLayout.scaleValue(160), ScreenLayout.scaleValue(80));
            pairBtnParam.setMargins(ScreenLayout.scaleValue(580),120, 0,0);
        }
        pairButton.setLayoutParams(pairBtnParam);
        pairButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                // The device is read before onOk, which may close the page and hand the choice
                // back through getSelectedDevice.
                selectedDevice = (DeviceBean) deviceList.getSelectedItem();
                onOk();
                closePage();
            }
        });
        // Pair stays off until a device is selected, either by the user or by
        // selectUnmappedDevice.
        pairButton.setEnabled(false);
        layout.addView(pairButton);

        loadDevices();
    }

    @Override
    public void showBar() {
        super.showBar();

        emailText.setText(TuyaCloud.getInstance().getEmail());
        updateButtonStates();

    }
}
