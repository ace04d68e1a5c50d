/*
 * Starts DataActivityFixPage and pushes the page onto the shared stack, like DataActivity.start,
 * so this subclass hosts the page with all of DataActivity's page handling.
 */
package ch.cec.ircontrol.setup.activity;

import android.app.Activity;
import android.content.Intent;

import ch.cec.ircontrol.IRControlApplication;

public class DataActivityFixPage extends DataActivity {
	
	public static void start(SetupPageBase content) {
		
		Activity parent = IRControlApplication.getCurrentActivity();
		if (parent != null) {
			Intent viewIntent = new Intent(IRControlApplication
					.getInstance().getApplicationContext(), DataActivityFixPage.class);
			parent.startActivityForResult(viewIntent, 0);
		}
		pageStack.add(content);
	}
}
