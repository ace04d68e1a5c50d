/*
 * Edits one command of a device given to bind(), working on a clone that is copied back to the
 * original only on Ok. buildContent creates or reuses the editor and wires it to this page as
 * validity listener and button builder. It then lays out the form and starts gateway-specific
 * setup that ends by setting gatewayReady. The Send button sends the editor's current command
 * through the gateway as a test and is enabled only while gatewayReady holds and the form
 * validates. In auto-learn mode the page also starts the editor's learn process and confirms
 * itself the first time the form becomes valid. bind must run before buildContent, which uses
 * device and gateway.
 */
package ch.cec.ircontrol.setup.activity;

import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import ch.cec.ircontrol.broadlink.SendIrPacket;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.CommandEditor;
import ch.cec.ircontrol.command.HarmonyCommand;
import ch.cec.ircontrol.command.HttpCommand;
import ch.cec.ircontrol.command.LearnPage;
import ch.cec.ircontrol.command.SonyItem;
import ch.cec.ircontrol.command.TcpCommand;
import ch.cec.ircontrol.command.TcpStepListPage;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.SonyTarget;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.LockableScrollView;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.editor.Validator;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.gateway.DeviceRegistry;
import ch.cec.ircontrol.harmony.HarmonyDevice;
import ch.cec.ircontrol.harmony.HarmonyGateway;
import ch.cec.ircontrol.setup.EditMode;
import ch.cec.ircontrol.tuya.TuyaCloudGateway;
import ch.cec.ircontrol.tuya.TuyaCommand;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.trial.R;

public class EditCommandPage extends SetupPageBase {
	/**
	 * Command passed to bind; receives the working values on Ok, and is null when a new command is
	 * being created.
	 */
	private Command original;
	/**
	 * Clone of original, or a fresh command from device.createCommand() when none was bound; this
	 * is what the editor changes.
	 */
	private Command working;
	private Device2 device;
	private BaseGateway2 gateway;
	private SonyTarget sonyTarget;
	private CommandEditor editor;
	private Button sendButton;
	/**
	 * Pool thread currently running startLearning, or null; a new learn run interrupts or stops it
	 * before starting.
	 */
	private Thread learnThread;
	private boolean autoLearn=false;
	/**
	 * Makes the auto-learn confirmation in the state listener fire at most once.
	 */
	private boolean learnStarted=false;
	/**
	 * Written by the setup tasks on pool threads and read by updateSendState.
	 */
	boolean gatewayReady=false;

	/**
	 * Runs on the pool and sets the send button on the UI thread; the send button is enabled only
	 * once the gateway is ready and the editor's form validates.
	 */
	private void updateSendState() {
		ThreadPool.execute(new NoOpTask() {
			@Override
			public void run() {
				// Validation runs off the UI thread; only the resulting flag is handed to the UI
				// thread.
				final boolean active = gatewayReady && editor.isValid();
				ThreadPool.postToUiThread(new NoOpTask() {
					@Override
					public void run() {
						sendButton.setEnabled(active);
					}
				});
			}
		});

	}

	/**
	 * Runs on a pool thread and sends what the editor currently builds, so a command can be tried
	 * before Ok commits it.
	 */
	private void sendTestCommand() {
		ThreadPool.execute(new NoOpTask() {
			@Override
			public void run() {
				// Tuya commands go through the registered gateway instance rather than the bound
				// one, which is started first when there is one.
				if(gateway instanceof TuyaCloudGateway) {
					final BaseGateway2 registered = gateway.findRegistered();
					if(registered != null) {
						registered.start();
					}
					Device2 testDevice = device;
					Command existingCommand = working;
					Command testCommand = editor.getCommand();
					// Binds the test command to the device it is about to be sent to.
					testCommand.setRemote(testDevice);
					if(registered != null) {
						registered.executeCommand(testDevice, testCommand);
					} else {
						Log.logWithoutThrowable("Gateway is null - sending of test command not possible", LogCategory.CONFIGURATION);
					}
				}else{
					if(gateway != null) {
						gateway.start();
					}
					Device2 testDevice = device;
					Command existingCommand = working;
					// Sony commands go through sonyTarget, which buildContent connects; any other
					// device is reset before the send.
					if(device instanceof SonyTarget) {
						testDevice = sonyTarget;
					} else{
						testDevice.reset();
					}
					Command testCommand = editor.getCommand();
					testCommand.setRemote(testDevice);
					// A Harmony command gets its label from the device's action value for its key,
					// as the gateway send uses the label.
					if(testDevice instanceof HarmonyDevice && testCommand instanceof HarmonyCommand) {
						((HarmonyCommand)testCommand).setLabel(((HarmonyDevice) testDevice).getActionValue(((HarmonyCommand) testCommand).getHarmonyKey()));
					}
					if(gateway != null) {
						gateway.executeCommand(testDevice, testCommand);
					} else {
						Log.logWithoutThrowable("Gateway is null - sending of test command not possible", LogCategory.CONFIGURATION);
					}
				}
			}
		}, "Send Test IR Command");
	}

	public Command getCommand() {
		// The editor's model cast to Command, which reflects edits only as far as the editor has
		// applied them.
		return (Command) editor.getModel();
	}

	public CommandEditor getEditor() {
		return editor;
	}

	@Override
	public String getHelpUrl(String fieldName) {
		return DeviceRegistry.getManualUrl(gateway, fieldName);
	}

	@Override
	public void buildContent(RelativeLayout pageLayout) {
		setTitle("Edit Command");

		ScreenLayout.applyScale(200);
		ScreenLayout.applyScale(75);
		if(!ScreenLayout.isLargeScreen()) {
			ScreenLayout.applyScale(180);
			ScreenLayout.applyScale(90);
		}
		getLayout();
		sendButton = addButton("Send", R.drawable.send);
		sendButton.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View view) {
				sendTestCommand();
			}
		});
		// A bound command is edited on its clone; otherwise the device creates a new command and
		// the editor starts in create mode.
		if(working != null) {
			editor = (CommandEditor) working.getEditItem();
			editor.setEditState(EditMode.edit);
		} else{
			working = device.createCommand();
			editor = (CommandEditor) working.getEditItem();
			editor.setEditState(EditMode.create);
		}

		editor.setRepository(getModel());
		if(editor instanceof ValidityListenerAware) {
			((ValidityListenerAware) editor).setValidityListener(this);
		}
		if(editor instanceof ButtonBuilderAware) {
			((ButtonBuilderAware) editor).setButtonBuilder(this);
		}

		// Ok and Cancel are placed after the editor is wired to this page and before any form is
		// built.
		addOkButton();

		// Ordinary editors get a scrollable container; extended editors get a plain container
		// filling the page with no scrolling.
		final RelativeLayout formContainer;
		if(!editor.isExtended()) {
			LockableScrollView sv = new LockableScrollView(pageLayout.getContext());
			sv.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			pageLayout.addView(sv);

			formContainer = new RelativeLayout(sv.getContext());
			sv.addView(formContainer);
		} else {
			formContainer = new RelativeLayout(pageLayout.getContext());
			formContainer.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			pageLayout.addView(formContainer);
		}
		// Three columns, scaled to 175/350/46 on large screens and 260/460/46 otherwise.
		final FormBuilder fb = new FormBuilder(formContainer, 3);
		fb.setDarkTheme();
		fb.setCurrentY(ScreenLayout.applyScale(13));
		if(ScreenLayout.isLargeScreen()) {
			fb.setColumnWidths(new int[] { ScreenLayout.applyScale(175), ScreenLayout.applyScale(350), ScreenLayout.applyScale(46) });
			fb.setTextSize(ScreenLayout.textSize(20));
		} else {
			fb.setColumnWidths(new int[] { ScreenLayout.applyScale(260), ScreenLayout.applyScale(460), ScreenLayout.applyScale(46) });
			fb.setTextSize(ScreenLayout.textSize(30));
		}
		editor.attach(fb);
		// Only edit mode loads the command's values into the form; create mode keeps the editor's
		// defaults.
		if(editor.getEditState() == EditMode.edit) {
			editor.load();
		}
		fb.setValidator(editor);
		fb.setStateListener(new FormBuilder.StateChangeListener() {
			@Override
			public void onStateChanged(Validator validator, boolean isValid) {
				// Ok also needs the device to be supported, so an unsupported device can never be
				// saved even with a valid form.
				getOkButton().setEnabled(isValid && device.isSupported());
				updateSendState();
				// In auto-learn mode the first valid state confirms the page by itself;
				// learnStarted keeps later changes from calling onOk again.
				if(isValid && autoLearn && !learnStarted) {
					learnStarted = true;
					onOk();
				}
			}
		});

		// Each model type decides when sending becomes possible by setting gatewayReady, some at
		// once and some after a background start.
		if(editor.getModel() instanceof SonyItem) {
			// Without a Sony key the gateway is started on the pool and polled every 200 ms up to
			// 50 times (about 10 s); the target is then connected and sending enabled whether or
			// not activation was seen.
			if(((SonyItem) editor.getModel()).getSonyKey() == null) {
				ThreadPool.execute(new NoOpTask() {
					@Override
					public void run() throws InterruptedException {
						if(gateway != null && !gateway.isActivated()) {
							gateway.start();
						}
						int waitTime = 0;
						while(!gateway.isActivated() && waitTime < 50) {
							Thread.sleep(200);
							waitTime++;
						}
						sonyTarget = (SonyTarget) device;
						sonyTarget.connectTo(sonyTarget.getDeviceName());
						gatewayReady = true;
						updateSendState();
					}
				}, "Initialize Sony Gateway");
			} else{
				// With a key already set, the target is connected on this thread unless an earlier
				// run already did so.
				if(sonyTarget == null) {
					sonyTarget = (SonyTarget)device;
					sonyTarget.connectTo(sonyTarget.getDeviceName());
				}
				gatewayReady = true;
			}
		} else if(editor.getModel() instanceof HarmonyCommand) {
			final HarmonyCommand editItem = (HarmonyCommand) editor.getModel();
			// A Harmony command with a label is ready at once; otherwise, on a Harmony gateway,
			// the device is connected and polled up to about 10 s and sending is enabled only if a
			// label for the key is then found.
			if(editItem.getLabel() != null) {
				gatewayReady = true;
			} else if(gateway instanceof HarmonyGateway) {
				ThreadPool.execute(new NoOpTask() {
					@Override
					public void run() throws InterruptedException {
						gateway.start();
						final String deviceId = ((HarmonyDevice)device).getHarmonyDeviceId();
						final HarmonyDevice harmonyDevice = (HarmonyDevice)device;
						harmonyDevice.connect(deviceId);
						int waitTime=0;
						while(!harmonyDevice.isInitialized() && waitTime<50) {
							Thread.sleep(200);
							waitTime++;
						}
						final String label = harmonyDevice.getActionValue(editItem.getHarmonyKey());
						if(label != null) {
							gatewayReady = true;
							editItem.setLabel(label);
							updateSendState();
						}
					}
				}, "Initialize Harmony Gateway");
			}
		} else if(editor.getModel() instanceof SendIrPacket) {
			// Send is first computed as disabled, then the gateway is started on the pool and send
			// is recomputed once it is ready.
			updateSendState();
			ThreadPool.execute(new NoOpTask() {
				@Override
				public void run() {
					gateway.start();
					gatewayReady = true;
					updateSendState();
				}
			}, "Initialize Broadlink Gateway");
		} else if(editor.getModel() instanceof TuyaCommand) {
			// Tuya starts the registered instance, if there is one, synchronously on this thread
			// before sending is enabled.
			final BaseGateway2 registered = gateway != null ? gateway.findRegistered() : null;
			if(registered != null) {
				registered.start();
			}
			gatewayReady = true;
			updateSendState();
		} else if(editor.getModel() instanceof HttpCommand) {
			gatewayReady = true;
		} else if(editor.getModel() instanceof TcpCommand) {
			((TcpStepListPage)editor).setOperationSource(gateway);
			gatewayReady = true;
		} else{
			gatewayReady = true;
		}

		fb.refresh();

		// Any earlier learn thread is interrupted, given 500 ms, and stopped by force if it still
		// has not cleared itself; this thread then registers and clears itself in finally.
		if(autoLearn) {
			ThreadPool.execute(new NoOpTask() {
				@Override
				public void run() {
					if(learnThread != null) {
						Log.log("Existing Learnthread - try to terminate", LogCategory.GATEWAYCOMM);
						learnThread.interrupt();
						ThreadPool.sleepQuietly(500);
						if(learnThread != null) {
							try {
								Log.log("Existing Learnthread - kill it", LogCategory.GATEWAYCOMM);
								learnThread.stop(); // this should forcefully kill the
														// existing learn process
							} catch(Exception e) {
							}
						}
					}
					learnThread = Thread.currentThread();
					try {
						((LearnPage) editor).startLearning();
					} finally {
						learnThread = null;
					}
				}
			}, "Start Learn Process");
		}
	}
	/**
	 * The command is cloned so that edits reach it only through onOk; a null command puts
	 * buildContent into create mode.
	 */
	public void bind(BaseGateway2 gateway, Device2 device, Command command) {
		this.gateway = gateway;
		this.device = device;
		original = command;
		if(command != null) {
			working = command.clone();
		}
	}

	@Override
	public void onCancelled() {
		super.onCancelled();
		// Learning is stopped on cancel so that a learn run does not continue after the page is
		// gone.
		editor.stopLearning();
	}

	@Override
	protected void onPrepare() {
		super.onPrepare();
		// Commits the form into the working command before the base class prepares the result.
		editor.commit();
	}

	@Override
	public void onOk() {
		super.onOk();
		// Commit first, so that the values copied into original are the ones in the form; a newly
		// created command has no original and is used as it is.
		editor.commit();
		if(original != null) {
			working.copyTo(original);
		}
	}
}
