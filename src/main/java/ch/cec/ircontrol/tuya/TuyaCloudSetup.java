/*
 * Edit form for a Tuya cloud gateway that adds a Cloud Setup button opening TuyaSetupPage. The
 * device chosen on that page is held in selectedDevice and handed to the gateway only when this
 * form commits.
 */
package ch.cec.ircontrol.tuya;

import android.view.View;

import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.gateway.DeviceEditForm;
import ch.cec.ircontrol.setup.activity.ButtonBuilder;
import ch.cec.ircontrol.setup.activity.ButtonBuilderAware;
import ch.cec.ircontrol.setup.activity.DataActivity;
import ch.cec.ircontrol.setup.activity.SetupPageBase;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.trial.R;

import com.tuya.smart.sdk.bean.DeviceBean;

/**
 * Set up page for the tuya cloud gateway
 */
public class TuyaCloudSetup extends DeviceEditForm implements ButtonBuilderAware {

    private TuyaCloudGateway gateway;
    /**
     * Stays null until the cloud page is confirmed. commit() therefore leaves the gateway's device
     * unchanged when the page was never opened or was not confirmed.
     */
    private DeviceBean selectedDevice;

    public TuyaCloudSetup(TuyaCloudGateway gateway) {
        super(gateway);
        this.gateway = gateway;
    }

    /**
     * Add dynamic buttons to setup page.
     *
     * @param builder Button builder
     */
    @Override
    public void setButtonBuilder(final ButtonBuilder builder) {
        builder.addButton("Cloud Setup", R.drawable.cloud, ScreenLayout.applyScale(220))
                .setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                SetupPageBase form = new TuyaSetupPage(gateway) {
                    @Override
                    public void onOk() {
                        super.onOk();

                        // Read after super.onOk() has run, so the selection that the page
                        // finalised is captured.
                        selectedDevice = getSelectedDevice();
                    }
                };

                form.setTransition(DataActivity.Transition.down_up);
                form.openDataPage();
            }
        });
    }

    /**
     * Commit setup for gateway.
     */
    @Override
    public void commit() {
        super.commit();
        if (selectedDevice != null) {
            gateway.setDevice(selectedDevice);
        }
    }
}
