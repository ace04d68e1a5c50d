/*
 * Edit form for an IrDroid USB gateway that adds a "Send Test" button; clicking it opens an
 * IrTestDialog on the current activity, bound to the gateway this form edits.
 */
package ch.cec.ircontrol.irdroid;

import android.app.Activity;
import android.view.View;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.command.IrTestDialog;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.gateway.DeviceEditForm;
import ch.cec.ircontrol.setup.activity.ButtonBuilder;
import ch.cec.ircontrol.setup.activity.ButtonBuilderAware;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.widget.ScreenLayout;

public class IrDroidGatewayView extends DeviceEditForm implements ButtonBuilderAware
{

    public IrDroidGatewayView(BaseGateway2 gateway)
    {
        super(gateway);
    }

    @Override
    public void setButtonBuilder(ButtonBuilder builder)
    {
        // The button width is 200 scaled by ScreenLayout.applyScale, and the click work runs in
        // onThrottledClick of ThrottledClickListener rather than a plain onClick.
        builder.addButton("Send Test", R.drawable.send, ScreenLayout.applyScale(200)).setOnClickListener(new ThrottledClickListener()
        {
            @Override
            public void onThrottledClick(View view)
            {
                Activity context = IRControlApplication.getCurrentActivity();
                IrTestDialog dialog = new IrTestDialog(context);
                dialog.setTitle("IRDroid Send Test");
                // The cast needs the edited device to be an IrDroidUsbGateway, which holds when
                // the form comes from IrDroidUsbGateway.getEditItem.
                dialog.setGateway((IrDroidUsbGateway)IrDroidGatewayView.this.getDevice());
                dialog.show();
            }
        });
    }

}
