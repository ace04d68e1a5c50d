/*
 * Adds a Send Test button to the IR blaster gateway's edit form, while the form fields themselves
 * come entirely from the parent. Clicking the button starts the gateway and opens a test dialog
 * bound to it in the current activity.
 */
package ch.cec.ircontrol.irblaster;

import android.app.Activity;
import android.view.View;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.command.IrTestDialog;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.gateway.DeviceEditForm;
import ch.cec.ircontrol.setup.activity.ButtonBuilder;
import ch.cec.ircontrol.setup.activity.ButtonBuilderAware;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.trial.R;

public class IRBlasterGatewayEditor extends DeviceEditForm implements ButtonBuilderAware {

    public IRBlasterGatewayEditor(BaseGateway2 model) {
        super(model);
    }

    @Override
    public void attach(FormBuilder formBuilder) {
        super.attach(formBuilder);
    }


    @Override
    public void setButtonBuilder(ButtonBuilder buttonBuilder) {
        buttonBuilder.addButton("Send Test", R.drawable.send, ScreenLayout.applyScale(200)).setOnClickListener(new ThrottledClickListener() {

            @Override
            public void onThrottledClick(View view) {
                // start runs first so the IR service and emitter flag are set before the dialog
                // can send. The cast assumes this form edits an IRBlasterGateway.
                getDevice().start();
                Activity context = IRControlApplication.getCurrentActivity();
                IrTestDialog dialog = new IrTestDialog(context);
                dialog.setTitle("IRBlaster Send Test");
                dialog.setGateway((IRBlasterGateway) getDevice());
                dialog.show();
            }
        });
    }
}
