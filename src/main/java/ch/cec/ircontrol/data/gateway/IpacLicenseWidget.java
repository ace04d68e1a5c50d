/*
 * Install step showing an ipac license notice. It has no inputs, is never skipped and is complete
 * once its content is attached; its text depends on whether the application runs in sleep mode.
 */
package ch.cec.ircontrol.data.gateway;

import android.content.Context;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.IRControlApplication;

public class IpacLicenseWidget extends InstallStep {

    public IpacLicenseWidget(Context baseContext) {
        super(baseContext, null);
    }

    @Override
    public boolean isSkipped() { 
        // Always false, so this step is never skipped.
        return false;
    }
    
    @Override
    public void save() {
        // nothing to do
    }

    @Override
    public void attachContent(RelativeLayout parent) {
        buildLayout();
        setComplete(true);
    }

    @Override
    protected String getText() {
        // Sleep mode asks for a separate ipac license and other modes ask for the Plus version;
        // both texts mention a 14-day trial.
        if (IRControlApplication.getMode() == IRControlApplication.MODE_SLEEP) {
            return "For work with ipacs (installation packages) you need a special license for execution. You can try the ipac feature for 14 days for free. If the trial period expires, you need to purchase an ipac license.";
        } else {
            return "For work with ipacs (installation packages) you need the Plus version of IRControl. You can try the ipac feature for 14 days for free. If the trial period expires, you need to purchase the Plus version";
        }
    }

    @Override
    protected String getTitle() {
        return "ipac License";
    }

}
