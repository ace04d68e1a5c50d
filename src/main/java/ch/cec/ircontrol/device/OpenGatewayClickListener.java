/*
 * Click handler for the Sony editor's lookup button. It opens a GatewayPickerDialog sized by
 * ScreenLayout.applyScale. When a SonyIrGateway exists for the editor's gateway id, it also shows
 * progress and starts a GatewayConnectTask on the thread pool, which fills the dialog once the
 * gateway is up. Without a gateway the dialog opens with no input and no progress.
 */
package ch.cec.ircontrol.device;

import android.app.Activity;
import android.view.View;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.gateway.SonyIrGateway;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.ScreenLayout;

class OpenGatewayClickListener extends ThrottledClickListener {
	@Override
	public void onThrottledClick(View v) {
		String id = editor.getGateway().getId();
		final SonyIrGateway gw = editor.getRepository().getGateway(id, SonyIrGateway.class);
		
		Activity a = IRControlApplication.getCurrentActivity();
		final DeviceSelectDialog dd = new GatewayPickerDialog(this, a, 
				ScreenLayout.applyScale(365),
				ScreenLayout.applyScale(200),
				ScreenLayout.applyScale(535), 
				ScreenLayout.applyScale(400));
		// The dialog is shown before the connect task starts, so the progress indicator appears on
		// a visible dialog.
		dd.show();
		
		if (gw != null) {
			dd.showProgress();
			ThreadPool.execute(new GatewayConnectTask(this, gw, dd), "Initialize Sony Gateway");
		}
	}

    /**
     * Package-visible so GatewayPickerDialog can write the chosen id into the editor's idField2.
     */
    final SonyTargetEditor editor;

    OpenGatewayClickListener(final SonyTargetEditor editor) {
        this.editor = editor;
    }
}
