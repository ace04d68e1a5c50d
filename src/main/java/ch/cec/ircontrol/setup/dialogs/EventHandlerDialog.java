/*
 * Opens a setup dialog that creates a new event handler for a widget, or edits one passed in. Each
 * show() builds a fresh dialog. Its fillContent picks the handler and its editor, sets create or
 * edit mode, passes the device store and lays out a three-column form whose validity turns the OK
 * button on or off. Dismissing the dialog commits the editor, and the handler can then be read
 * through getHandler.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.graphics.Color;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.browse.Repository;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.Validator;
import ch.cec.ircontrol.event.EventEditor;
import ch.cec.ircontrol.event.OnEvent;
import ch.cec.ircontrol.setup.EditMode;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.SetupDialog;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.Widget;

public class EventHandlerDialog {

	/**
	 * Handler being edited; it is set only once the dialog's content is filled, so it is null
	 * before show().
	 */
	private OnEvent handler;
	private Repository deviceStore;
	private EventEditor editor;	
	private OnEvent storedHandler;
	/**
	 * Widget that a newly created handler is built for.
	 */
	private Widget parentView;

	public EventHandlerDialog(Widget parentView, OnEvent storedHandler) {
		this.storedHandler = storedHandler;
		this.parentView = parentView;
	}
	
	/**
	 * Uses the SetupDataManager singleton when no store was set.
	 */
	public Repository getDeviceStore()
	{
		return deviceStore == null ? SetupDataManager.getInstance() : deviceStore;
	}
	
	public void setDeviceStore(Repository store)
	{
		this.deviceStore = store; 
	}

	public OnEvent getHandler() {
		return handler;
	}

	public void reset() {		
	}
	
	

	public void show() {
		Activity currentActivity = IRControlApplication.getCurrentActivity();
		
		// Large screens use 550 by 600 before scaling, and other screens 680 by 720.
		SetupDialog setupDialog = new SetupDialog(currentActivity,
				ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 550 : 680),
				ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 600 : 720)
		) {	
					
			// Commits the editor's values on dismissal, then runs the outer reset hook.
			@Override
			public void onDismiss() {
				editor.commit();
				EventHandlerDialog.this.reset();
			}

			@Override
			public void fillContent(RelativeLayout container, Object arg) {
				container.setBackgroundColor(Color.BLACK);
				// A null stored handler means create mode with a new OnEvent for the widget;
				// otherwise the stored handler itself is edited.
				if (storedHandler == null)
				{
					handler = new OnEvent(parentView);
					editor = (EventEditor)(handler.getEditItem());
					editor.setEditState(EditMode.create);
				} else
				{
					handler = storedHandler;
					editor = (EventEditor)(handler.getEditItem());
					editor.setEditState(EditMode.edit);
				}
				// The editor gets its store before attaching to the form, so lookups during attach
				// and reset use it.
				editor.setDeviceStore(EventHandlerDialog.this.getDeviceStore());
				
		        final FormBuilder form = new FormBuilder(container, 3);
		        if (ScreenLayout.isLargeScreen()) {
					form.setTextSize(ScreenLayout.textSize(20));
		        } else
		        {
					form.setTextSize(ScreenLayout.textSize(30));
		        }
		        form.setDarkTheme();
				form.setMarginLeft(ScreenLayout.applyScale(10));
				form.setCurrentY(ScreenLayout.applyScale(ScreenLayout.applyScale(10)));
				if (ScreenLayout.isLargeScreen()) {
					form.setColumnWidths(new int[] { 
							ScreenLayout.applyScale(150),
							ScreenLayout.applyScale(300),
							ScreenLayout.applyScale(40)});
				} else
				{
					form.setColumnWidths(new int[] { 
							ScreenLayout.applyScale(180),
							ScreenLayout.applyScale(350),
							ScreenLayout.applyScale(60)});
				}
		        form.setStateListener(new FormBuilder.StateChangeListener() {
		               @Override
		               public void onStateChanged(Validator form, boolean valid)
		               {
		                  getOk().setEnabled(valid);
		               }
		         });
		        // Only edit mode resets the editor after attaching; a new handler's form is left
		        // as attach builds it.
		        editor.attach(form);
				if (editor.getEditState() == EditMode.edit) {
					editor.reset();
				}
			}

			@Override
			public String resolveHelpUrl(String language) {
				if("de".equals(language))
				{
					return "http://help.example/handbuch/layout-editor/events/";
				} else
				{
					return "http://help.example/manual/layout-editor/events/";
				}
			}
		};
				
		setupDialog.show();
		// The title follows the same null test as fillContent, so create and edit dialogs are
		// labelled to match their mode.
		setupDialog.setTitle( storedHandler == null ? "Create Event Handler" : "Edit Event Handler");
	}



}
