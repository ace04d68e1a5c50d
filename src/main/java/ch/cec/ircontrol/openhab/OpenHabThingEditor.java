/*
 * Edits an OpenHabThing, showing its UID read-only and letting the user pick a thing from the
 * gateway's list. The select button readies the gateway on a pool thread, then shows a
 * ListSelectDialog on the UI thread; OK fills the name and UID fields and rebuilds the edited
 * thing's commands in the background. isValid and createTarget need selectedThing, which the
 * dialog or reset sets, and commit writes the UID field back to the thing.
 */
package ch.cec.ircontrol.openhab;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.TargetEditor;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.setup.dialogs.ListSelectDialog;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.ScreenLayout;

import java.util.Date;

public class OpenHabThingEditor extends TargetEditor {
	private OpenHabThing thing;
	private EditText uidField;
	private OpenHabThing2 selectedThing;
	
	public OpenHabThingEditor(Device2 target) {
		super(target);
		this.thing = (OpenHabThing) target;
	}

	private void initializeGateway() {
		// A one-element array lets the anonymous task set the flag that the loop below polls every
		// 200 ms.
		final boolean[] finish = {false};
		final OpenHabGateway gateway = (OpenHabGateway) getGateway();
		if (gateway != null) {
			ThreadPool.execute(new NoOpTask() {
				@Override
				public void run() {
					// The first call starts the gateway; once its things have been fetched, later
					// calls only refresh the list.
					if (!gateway.isThingsUpdated()) {
						gateway.start();
					}else {
						gateway.updateThings();
					}
				}

				@Override
				public void onFinish() {
					super.onFinish();
					finish[0] = true;
				}
			}, "Initialize OpenHab Gateway");
			// Wait up to 15 seconds for the gateway initialization to finish
			long startTime = new Date().getTime();
			while (!finish[0] && new Date().getTime() - startTime < 15000) {
				try {
					Thread.sleep(200);
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	public void attach(FormBuilder builder) {
		super.attach(builder);
		builder.addSimpleLabel("UID");
		uidField = builder.addEditText(FormBuilder.InputKind.noteditable);
		builder.setFocusStyle(uidField, true);
		builder.nextRow();
		builder.skipColumn();

		Button selectButton = builder.addSimpleButton("Select\nThing");
		RelativeLayout.LayoutParams lp = 
				(RelativeLayout.LayoutParams) selectButton.getLayoutParams();
		// Sizes are in scaled units, with the larger button on small screens.
		if (ScreenLayout.isLargeScreen()) {
			lp.width = ScreenLayout.applyScale(120);
			lp.height = ScreenLayout.applyScale(70);
		} else {
			lp.width = ScreenLayout.applyScale(160);
			lp.height = ScreenLayout.applyScale(100);
		}
		selectButton.setOnClickListener(new ThrottledClickListener() {			
			@Override
			public void onThrottledClick(View v) {
				final OpenHabGateway gateway = (OpenHabGateway) getGateway();
				// The gateway is readied on a pool thread, which may wait up to 15 seconds before
				// the list is shown on the UI thread.
				ThreadPool.execute(new NoOpTask() {
					@Override
					public void run() {
						initializeGateway();
						final OpenHabThing2[] things = gateway.getSortedThings();
						ThreadPool.postToUiThread(new NoOpTask() {
							@Override
							public void run() {
								final Activity activity = IRControlApplication.getCurrentActivity();
								ListSelectDialog selectDialog = new ListSelectDialog(activity,
										"Select openHAB Thing", 
										ScreenLayout.applyScale(300), ScreenLayout.applyScale(150)) {
									
									@Override
									public void onOkClicked() {
										super.onOkClicked();
										// The list holds the gateway's things, so the selected
										// value is cast back to OpenHabThing2.
										selectedThing = (OpenHabThing2) getSelectedValue();
										nameField.setText(selectedThing.getLabel());
										uidField.setText(selectedThing.getUid());					
										// Runs after the UID field is set, because refreshCommands
										// reads the UID from that field.
										refreshCommands();
									}
								};
								selectDialog.show();
								selectDialog.addItems(things);
							}
						});
					}
				}, "Select openHAB Thing");
			}
		});

	}

	@Override
	public boolean isValid() {
		// Stays false until a thing is picked in the dialog or resolved by reset.
		if (selectedThing == null){
			return false;
		}
		return super.isValid();
	}
	
	@Override
	public void reset() {
		super.reset();
		// Runs on the calling thread, so it can block for up to 15 seconds; the stored UID is
		// resolved only when no thing has been chosen yet.
		initializeGateway();
		OpenHabGateway gateway = (OpenHabGateway) getGateway();
		if (selectedThing == null && gateway != null) {
			selectedThing = gateway.getThing(thing.getThingUid());
		}
		uidField.setText(thing.getThingUid());
	}

	@Override
	public void commit() {
		super.commit();
		thing.setThingUid(uidField.getText().toString());
	}

	@Override
	public Device2 createTarget() {
		// Needs a selected thing and a gateway, since both are dereferenced without checks.
		OpenHabThing target = new OpenHabThing();
		target.setGateway(getGateway().getId());
		target.setThingUid(selectedThing.getUid());
		target.setName(selectedThing.getLabel());
		target.setId(getIdText());
		return target;
	}

	public void refreshCommands() {
		ThreadPool.execute(new NoOpTask() {
			@Override
			public void run() {
				// The commands are rebuilt on a pool thread, so the thing's list is briefly empty
				// while the bindings are built.
				thing.clearCommands();
				OpenHabGateway gateway = (OpenHabGateway) getGateway();
				ItemCommand[] commands = gateway.buildBindings(thing, gateway.getThing(uidField.getText().toString()));
				for (ItemCommand command: commands){
					thing.addCommand(command);
				}
			}
		},"OpenHab Device Command Generator");
	}

	public OpenHabThing2 getSelectedThing() {
		return selectedThing;
	}
}
