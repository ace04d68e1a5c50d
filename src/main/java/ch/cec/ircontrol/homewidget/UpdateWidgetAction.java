/*
 * An action that starts an Android service with a stored intent when executed. It marks itself
 * registered on construction and returns null for its editor, clone and display name.
 */
package ch.cec.ircontrol.homewidget;

import android.content.Context;
import android.content.Intent;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.ActionEditor;

public class UpdateWidgetAction extends Action {
	
	/**
	 * Both are kept as given, and the same intent is sent on each execution.
	 */
	private Intent intent;
	private Context context;
	
	public UpdateWidgetAction(Context context,  Intent intent) {
		this.context = context;
		this.intent = intent;
		markRegistered();
	}

	@Override
	public ActionEditor createEditor() {
		return null;
	}

	@Override
	public Action clone() {
		return null;
	}

	@Override
	protected void doExecute() {
		context.startService(intent);
		
	}
	
	@Override
	public String getTypeName() {
		return "UpdateWidgetAction";
	}

	@Override
	public String getDisplayName() {
		return null;
	}

}
