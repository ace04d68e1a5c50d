/*
 * Edits an infrared command in one of three ways: learning a raw sequence from an IRTrans gateway,
 * typing device, subdevice and function numbers, or pasting a ccf code. It can also match a
 * learned or ccf sequence against protocol definitions. attach builds the form and a hidden
 * progress bar, setButtonBuilder adds the Learn and Analyze buttons, reset loads the stored
 * command into the fields, and commit writes them back. Learning runs on a ThreadPool worker, so
 * every widget change it causes is posted to the UI thread through statusField. The worker and the
 * UI thread share sequenceData and the learning flag.
 */
package ch.cec.ircontrol.command;

import android.app.Activity;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.IrTarget;
import ch.cec.ircontrol.device.ProtocolDefinition;
import ch.cec.ircontrol.editor.CheckBox;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.FormBuilder.InputKind;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.gateway.IRTransGateway;
import ch.cec.ircontrol.setup.MessageDialog;
import ch.cec.ircontrol.setup.SetupDialog;
import ch.cec.ircontrol.setup.YesNoDialog2;
import ch.cec.ircontrol.setup.activity.ButtonBuilder;
import ch.cec.ircontrol.setup.activity.ButtonBuilderAware;
import ch.cec.ircontrol.signal.IrProtocolMatcher;
import ch.cec.ircontrol.signal.IrTransSignal;
import ch.cec.ircontrol.signal.ProntoEncoder;
import ch.cec.ircontrol.signal.ProntoSignal;
import ch.cec.ircontrol.util.NamedColors;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.trial.R;

import java.util.Date;

public class LearnPage extends CommandEditor implements ButtonBuilderAware {

	private FormBuilder formBuilder;
	protected EditText statusField;
	protected Button learnButton;
	/**
	 * Raw bytes from the gateway or from the stored command. It counts as a learned sequence only
	 * while statusField is non-empty as well, which lets fillFromSequence retire it by clearing
	 * the status alone.
	 */
	protected byte[] sequenceData;
	protected EditText deviceField;
	protected EditText subdeviceField;
	protected EditText functionField;
	protected TextView extrasLabel;
	protected EditText extrasField;
	protected EditText ccfField;
	protected TextView toggleLabel;
	protected CheckBox toggleBox;

	private RelativeLayout progressTrack;
	private RelativeLayout progressBar;
	protected Button analyzeButton;
	/**
	 * True while startLearning waits on the gateway. The Learn click handler reads it on a worker
	 * thread to choose between starting and stopping, and stopLearning clears it so that a failed
	 * learn stays silent.
	 */
	protected boolean learning = false;
	private IrCommand irCommand;
	/**
	 * Set only when the user accepts the conversion offered for an auto-detected protocol. Exposed
	 * through getConvertedProtocol and never cleared here.
	 */
	private ProtocolDefinition convertedProtocol;
	
	/**
	 * Leaves irCommand null, and nearly every other method dereferences it, so a working page must
	 * come from the IrCommand constructor.
	 */
	@SuppressWarnings("unused")
	private LearnPage() {
		super(null);
	}
	
	protected LearnPage(IrCommand command) {
		super(command);
		irCommand = command;
	}

	/**
	 * Puts the matcher's decoded values into the number fields: data bits into Device, start bits
	 * into Subdevice, footer bits into Function. Clearing the status makes updateEnabledState stop
	 * treating sequenceData as learned, and clearing ccf lets the numbers take over. Commit then
	 * drops the bytes because Device is filled.
	 */
	private void fillFromSequence(IrProtocolMatcher sequence) {
		statusField.setText("");
		deviceField.setText(Integer.toString(sequence.getDataBits()));
		subdeviceField.setText(Integer.toString(sequence.getStartBits()));
		functionField.setText(Integer.toString(sequence.getFooterBits()));
		if (sequence.getProtocolString() != null && sequence.getProtocolString().length() > 0) {
			showExtras(sequence.getProtocolString());
		}	
		ccfField.setText("");
		analyzeButton.setEnabled(false);
	}

	/**
	 * Status text with sequence data means a learned sequence is present. A learned sequence or ccf
	 * disables the number fields and clears extras; numbers disable ccf; any number or ccf disables
	 * Learn.
	 * Analyze is enabled only with a learned sequence or a ccf.
	 */
	private void updateEnabledState() {
		// Both checks are needed: after fillFromSequence clears the status, a leftover
		// sequenceData no longer locks the number fields.
		boolean integerfilled = statusField.getText().length() > 0 && sequenceData != null;
		boolean valuefilled = deviceField.getText().length() > 0
				|| subdeviceField.getText().length() > 0
				|| functionField.getText().length() > 0
				|| toggleBox.isChecked();
		boolean ccffilled = ccfField.getText().length() > 0;
		// learnButton and analyzeButton stay null until setButtonBuilder runs, so this can be
		// called before the buttons exist.
		if (learnButton != null) {
			learnButton.setEnabled(!(valuefilled || ccffilled));
		}
		deviceField.setEnabled(!integerfilled && !ccffilled);
		subdeviceField.setEnabled(!integerfilled && !ccffilled);
		functionField.setEnabled(!integerfilled && !ccffilled);
		toggleBox.setEnabled(!integerfilled && !ccffilled);
		extrasField.setEnabled(!integerfilled && !ccffilled);
		// Extras only make sense with typed numbers, so a learned sequence or a ccf code wipes
		// them.
		if ((integerfilled || ccffilled) && extrasField.getText().length() > 0) {
			extrasField.setText("");
		}
		ccfField.setEnabled(!integerfilled && !valuefilled);
		if (analyzeButton != null) {
			if (integerfilled || ccffilled) {
				analyzeButton.setEnabled(true);
			} else {
				analyzeButton.setEnabled(false);
			}
		}
	}

	/**
	 * Value is a percentage from 0 to 100, or -1 to hide the bar. Callers are worker threads, so
	 * the change is posted to the UI thread. The inner bar width is the scaled 364 pixels times
	 * value / 100; for example 50 gives half of applyScale(364). Value 0 also reveals the track if
	 * it is hidden.
	 */
	public void setProgress(final int value2) {
		statusField.post(new Runnable() {
			@Override
			public void run() {
				if (value2 == -1 && LearnPage.this.progressTrack.getVisibility() == View.VISIBLE) {
					LearnPage.this.progressTrack.setVisibility(View.INVISIBLE);
					Log.log("Terminate IRCommand Learn Progress Bar", LogCategory.GATEWAYCOMM);
				} else {
					ViewGroup.LayoutParams lp = LearnPage.this.progressBar.getLayoutParams();
					lp.width = ScreenLayout.applyScale(364) * value2 / 100;
					LearnPage.this.progressBar.setLayoutParams(lp);
					if (value2 == 0 && LearnPage.this.progressTrack.getVisibility() == View.INVISIBLE) {
						LearnPage.this.progressTrack.setVisibility(View.VISIBLE);
						Log.log("Start IRCommand Learn Progress Bar", LogCategory.GATEWAYCOMM);
					}
				}
			}
		});
	}

	@Override
	public void attach(FormBuilder formBuilder) {
		this.formBuilder = formBuilder;
		super.attach(formBuilder);
		formBuilder.addSimpleLabel("Learn");
		statusField = formBuilder.addEditText(InputKind.noteditable);
		statusField.setEnabled(false);

		formBuilder.nextRow();
		// y is taken before the extra scaled 15 pixels are added, and 6 is subtracted from it, so
		// the track sits in the gap just below the status row.
		int y = formBuilder.getCurrentY() - 6;
		formBuilder.setCurrentY(formBuilder.getCurrentY() + ScreenLayout.applyScale(15));
		int[] columnWidths = formBuilder.getColumnWidths();
		this.progressTrack = new RelativeLayout(formBuilder.getContainer().getContext());
		this.progressTrack.setBackgroundColor(0xffcccccc);
		RelativeLayout.LayoutParams par1 = new RelativeLayout.LayoutParams(
				columnWidths[1] - 1, ScreenLayout.applyScale(10));
		
		// The left margin is the first column width plus the form margin and gap, which lines the
		// track up with the input column.
		par1.setMargins(columnWidths[0] + formBuilder.getMarginLeft() + formBuilder.getHorizontalGap(), y, 0, 0);
		
		this.progressTrack.setLayoutParams(par1);
		formBuilder.getContainer().addView(this.progressTrack);
		this.progressBar = new RelativeLayout(formBuilder.getContainer().getContext());
		// The inner bar starts as wide as the track; setProgress narrows it to the current
		// percentage.
		this.progressBar.setBackgroundResource(R.drawable.progressbarinnerbar);
		RelativeLayout.LayoutParams par2 = new RelativeLayout.LayoutParams(
				columnWidths[1] - 1, ScreenLayout.applyScale(10));
		par2.setMargins(0, 0, 0, 0);
		this.progressBar.setLayoutParams(par2);
		this.progressTrack.addView(this.progressBar);
		// Stays hidden until setProgress(0) shows it when a learn starts.
		this.progressTrack.setVisibility(View.INVISIBLE);

		formBuilder.addSimpleLabel("Device");
		deviceField = formBuilder.addEditText(InputKind.number);
		deviceField.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Only digits are accepted, so Integer.parseInt in commit and getCommand sees digit
		// strings only. A string past the int range still throws NumberFormatException.
		deviceField.setKeyListener(DigitsKeyListener.getInstance(
				"0123456789"));

		formBuilder.nextRow();
		formBuilder.addSimpleLabel("Subdevice");
		subdeviceField = formBuilder.addEditText(InputKind.number);
		subdeviceField.setInputType(InputType.TYPE_CLASS_NUMBER);
		subdeviceField.setKeyListener(DigitsKeyListener.getInstance(
				"0123456789"));

		formBuilder.nextRow();
		formBuilder.addSimpleLabel("Function");
		functionField = formBuilder.addEditText(InputKind.number);
		functionField.setInputType(InputType.TYPE_CLASS_NUMBER);
		functionField.setKeyListener(DigitsKeyListener.getInstance(
				"0123456789"));
		formBuilder.nextRow();
		extrasLabel = formBuilder.addSimpleLabel("Extras");
		extrasField = formBuilder.addEditText(InputKind.text);
		// Extras share a row with Toggle and stay hidden until showExtras swaps them in.
		extrasLabel.setVisibility(View.INVISIBLE);
		extrasField.setVisibility(View.INVISIBLE);
		formBuilder.addVerticalSpace(0);
		toggleLabel = formBuilder.addSimpleLabel("Toggle");
		this.toggleBox = formBuilder.addCheckBoxInline();
		formBuilder.nextRow();
		formBuilder.addSimpleLabel("ccf");
		ccfField = formBuilder.addEditText(InputKind.ccf);
		formBuilder.nextRow();
		formBuilder.skipColumn();
		
		// When the target's stored protocol defines extras, they are shown as soon as the form is
		// built, before reset fills any values.
		Device2 device = irCommand.getRemote();
		if (device instanceof IrTarget) {
			IrTarget irTarget = (IrTarget) device;
			String dName = irTarget.getProtocol();
			ProtocolDefinition module = DeviceStore.getInstance().getModule(dName);
			if (module != null && module.getExtras() != null) {
				showExtras(module.getExtras());
			}
		}
	}

	@Override
	public void setButtonBuilder(ButtonBuilder buttons) {
		// Learn works as a toggle. The click is throttled and handed to a worker, because
		// startLearning blocks on the gateway for as long as a learn lasts.
		learnButton = buttons.addButton("Learn", R.drawable.learn);
		learnButton.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				ThreadPool.execute(new NoOpTask() {
					@Override
					public void run() {
						if (!learning) {
							// Clears the previous sequence first so a failed learn cannot leave
							// old bytes marked as learned.
							sequenceData = null;
							startLearning();
						} else {
							LearnPage.this.stopLearning();
						}
					}
				}, "IR learn process");
			}
		});
		analyzeButton = buttons.addButton("Analyze", R.drawable.analyze);
		analyzeButton.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				// Runs directly on the UI thread, since it only builds dialogs from data already
				// held.
				analyzeSequence();
			}
		});
	}

	/**
	 * Toggle and extras occupy the same place, so showing extras hides the toggle checkbox.
	 */
	protected void showExtras(String value) {
		toggleLabel.setVisibility(View.INVISIBLE);
		toggleBox.setVisibility(View.INVISIBLE);
		extrasLabel.setVisibility(View.VISIBLE);
		extrasField.setVisibility(View.VISIBLE);
		extrasField.setText(value);
	}

	@Override
	public boolean isValid() {
		// Refreshes which widgets are enabled whenever validity is checked, so the button and
		// field states follow each edit.
		updateEnabledState();
		// At least one source is required: a ccf code, a learned sequence, or a device number.
		// Subdevice or function alone is not enough.
		if ((ccfField.getText().length() == 0) && (sequenceData == null) && (deviceField.getText().length() == 0)) {
			return false;
		}
		// A device number also needs a function; for example Device 4 with Function empty is
		// invalid.
		if (deviceField.getText().length() > 0) {
			if (functionField.getText().length() == 0) {
				return false;
			}
		}
		return super.isValid();
	}

	@Override
	public void reset() {
		super.reset();
		// The command's stored bytes become the learned sequence, and a non-empty array shows OK
		// in the status.
		sequenceData = irCommand.getIrSequence();
		
		if (sequenceData != null && sequenceData.length > 0) {
			statusField.setText("OK");
			// Analyze is made visible for a stored sequence or a non-blank ccf but is never hidden
			// here.
			analyzeButton.setVisibility(View.VISIBLE);
		}
		if (irCommand.getDevice() != null) {
			deviceField.setText(Integer.toString(irCommand.getDevice()));
		}
		if (irCommand.getSubdevice() != null) {
			subdeviceField.setText(Integer.toString(irCommand.getSubdevice()));
		}
		if (irCommand.getFunction() != null) {
			functionField.setText(Integer.toString(irCommand.getFunction()));
		}
		if (irCommand.getExtras() != null) {
			extrasField.setText(irCommand.getExtras());
		}
		toggleBox.setChecked(irCommand.isToggle());
		ccfField.setText(irCommand.getCcf());
		if (!StringUtils.isBlank(irCommand.getCcf())) {
			analyzeButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A worker updates the bar every 100 ms with the elapsed percentage; for 30 seconds, 15 s
	 * elapsed gives 15000 * 100 / 30000 = 50. The loop stops early once the track has been hidden,
	 * for example by setProgress(-1) after the learn returns.
	 */
	public void runProgressTimer(final int delayInSeconds) {
		final long start = new Date().getTime();
		setProgress(0);
		ThreadPool.execute(new NoOpTask() {
			@Override
			public void run() throws InterruptedException {
				while (new Date().getTime() - start < delayInSeconds * 1000) {
					int value = (int) ((new Date().getTime() - start) * 100 / (delayInSeconds * 1000));
					// The value > 2 guard gives the posted setProgress(0) time to show the track;
					// without it the first pass would see the track still invisible and quit.
					if (value > 2 && LearnPage.this.progressTrack.getVisibility() != View.VISIBLE) {
						break;
					}
					setProgress(value);
					Thread.sleep(100);
				}
				setProgress(-1);
			}
		}, "IRCommand Learn Progress Task");
	}

	/**
	 * Writes the fields into the edited command. Empty number fields become null, and empty extras
	 * become null.
	 */
	@Override
	public void commit() {
		super.commit();
		// The learned bytes are stored first and then dropped when a device number is entered, so
		// typed numbers take precedence over a learned sequence.
		irCommand.setIrSequence(sequenceData);
		if (deviceField.getText().length() == 0) {
			irCommand.setDevice((Integer) null);
		} else {
			irCommand.setDevice(Integer.parseInt(deviceField.getText().toString()));
			irCommand.setIrSequence((byte[]) null);
		}
		if (subdeviceField.getText().length() == 0) {
			irCommand.setSubdevice((Integer) null);
		} else {
			irCommand.setSubdevice(Integer.parseInt(subdeviceField.getText().toString()));
		}
		if (functionField.getText().length() == 0) {
			irCommand.setFunction((Integer) null);
		} else {
			irCommand.setFunction(Integer.parseInt(functionField.getText().toString()));
		}
		irCommand.setExtras(extrasField.getText().length() == 0 ? null : extrasField.getText().toString());
		irCommand.setToggle(toggleBox.isChecked());
		// The ccf text is stored as it stands, including an empty string, unlike getCommand, which
		// turns an empty ccf into null.
		irCommand.setCcf(ccfField.getText().toString());
	}

	/**
	 * Asks the gateway to cancel only while a learn is running, and always clears the flag. The
	 * command's remote must be an IrTarget for the gateway lookup.
	 */
	@Override
	public void stopLearning() {
		super.stopLearning();
		if (learning) {
			String gatewayId = ((IrTarget) irCommand.getRemote()).getGateway();
			IRTransGateway irTransGateway = getRepository().getGateway(gatewayId, IRTransGateway.class);
			if (irTransGateway != null) {
				irTransGateway.cancelLearn();
			}
		}
		learning = false;
	}

	/**
	 * Builds a detached IrCommand from the current fields without changing the edited command.
	 * Unlike commit, it keeps sequenceData even when a device number is present, and it turns an
	 * empty ccf into null.
	 */
	@Override
	public IrCommand getCommand() {
		IrCommand command = new IrCommand((Device2) null);
		command.setIrSequence(sequenceData);
		if (deviceField.getText().length() == 0) {
			command.setDevice((Integer) null);
		} else {
			command.setDevice(Integer.parseInt(deviceField.getText().toString()));
		}
		if (subdeviceField.getText().length() == 0) {
			command.setSubdevice((Integer) null);
		} else {
			command.setSubdevice(Integer.parseInt(subdeviceField.getText().toString()));
		}
		if (functionField.getText().length() == 0) {
			command.setFunction((Integer) null);
		} else {
			command.setFunction(Integer.parseInt(functionField.getText().toString()));
		}
		if (extrasField.getText().length() == 0) {
			command.setExtras(null);
		} else {
			command.setExtras(extrasField.getText().toString());
		}
		if (ccfField.getText().length() == 0) {
			command.setCcf(null);
		} else {
			command.setCcf(ccfField.getText().toString());
		}
		command.setRemote(getTarget());
		return command;
	}

	/**
	 * Takes one of two routes. Without a protocol stored for the target, the matcher searches for
	 * one; if found and applied, the user is offered a conversion that records convertedProtocol.
	 * With a stored protocol, that protocol is applied; on a match, the conversion offer only
	 * fills the fields; on a mismatch, other protocols are searched and the detected name, if any,
	 * is reported. In frog mode the sequence is also logged as Pronto code.
	 */
	protected void analyzeSequence() {
		final IrProtocolMatcher sequence = currentSequence();
		final Activity context = IRControlApplication.getCurrentActivity();
		
		final ProtocolDefinition selected = findStoredProtocol();
		if (selected == null) {
			final ProtocolDefinition protocolDefinition = sequence.findProtocol();
			SetupDialog dialog;
			if (protocolDefinition != null) {
				// A protocol can be found but still fail to apply, which falls through to the same
				// not-detected message as finding none.
				if (sequence.applyDefinition(protocolDefinition)) {
					if (IRControlApplication.isFrogMode()) {
						Log.log(ProntoEncoder.encodePronto(sequence.getFrequency(), sequence.getTimings()), LogCategory.CORE);
					}
					String message = "";
					final String deviceString = Integer.toString(sequence.getDataBits());
					final String subdeviceString = Integer.toString(sequence.getStartBits());
					final String functionString = Integer.toString(sequence.getFooterBits());
					final String extras = sequence.getProtocolString();
					YesNoDialog2 dialog2 = new YesNoDialog2(context,
							ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 580 : 650),
							ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 450 : 630)) {

						@Override
						public void fillContent(RelativeLayout rl, Object container)  {
							super.fillContent(rl, container);
							String notExtras = "";
							if (extras != null && extras.length() > 0) {
								notExtras = "\nExtras: " + extras;
							}
							String message = "Protocol of the infrared sequence detected.\n\n"
									+ "Protocol: " + protocolDefinition.getName()
									+ "\n\nDevice: " + deviceString
									+ " \nSubdevice: " + subdeviceString
									+ "\nFunction: " + functionString
									+ notExtras + "\n\n";
							message += "Convert it to a protocol definition?";
							TextView textView = new TextView(rl.getContext());
							textView.setText(message);
							textView.setTextColor(NamedColors.defaultColor);
							textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 20 : 30));
							RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.MATCH_PARENT,
									RelativeLayout.LayoutParams.WRAP_CONTENT);
							param.setMargins(ScreenLayout.applyScale(13), ScreenLayout.applyScale(26), ScreenLayout.applyScale(13), 0);
							textView.setLayoutParams(param);
		
							textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
							rl.addView(textView);
						}

						@Override
						public void onYesClicked() {
							// Recorded before the fields are filled so callers of
							// getConvertedProtocol see it once the dialog closes.
							LearnPage.this.convertedProtocol = protocolDefinition;
							LearnPage.this.fillFromSequence(sequence);
							super.onYesClicked();
						}};
					dialog = dialog2;
					dialog.show();
					dialog.setTitle("Convert IR Protocol");
					// The confirmation dialog has already been shown and titled, so the shared
					// show and title below are skipped.
					return;
				} else {
					String message = "Protocol could not be detected.";
					dialog = new MessageDialog(context,
							message,
							ScreenLayout.applyScale(430),
							ScreenLayout.applyScale(250));
				}
			} else {
				String message = "Protocol could not be detected.";
				dialog = new MessageDialog(context,
						message,
						ScreenLayout.applyScale(430),
						ScreenLayout.applyScale(250));
			}
			dialog.show();
			dialog.setTitle("Analyzing Infrared Sequence");
		} else {
			// applyDefinition decodes the timings with the stored protocol; true means the
			// sequence fits it.
			if (sequence.applyDefinition(selected)) {
				final String deviceString = Integer.toString(sequence.getDataBits());
				final String subdeviceString = Integer.toString(sequence.getStartBits());
				final String functionString = Integer.toString(sequence.getFooterBits());
				final String extras = sequence.getProtocolString();
				if (IRControlApplication.isFrogMode()) {
					Log.log(ProntoEncoder.encodePronto(sequence.getFrequency(), sequence.getTimings()), LogCategory.CORE);
				}
				
				YesNoDialog2 dialog = new YesNoDialog2(context,
						ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 600 : 700),
						ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 450 : 620)) {

					@Override
					public void fillContent(RelativeLayout rl, Object container) {
						super.fillContent(rl, container);
						String notExtras = "";
						if (extras != null && extras.length() > 0) {
							notExtras = "\nExtras: " + extras;
						}
						String message = ScreenLayout.isLargeScreen() ?
								"The infrared sequence matches with the protocol which\nis stored in the device configuration. Protocol: " :
								"The infrared sequence matches with the\nprotocol which is stored in the device\nconfiguration. Protocol: ";
						message += selected.getName()
								+ "\n\nDevice: " + deviceString
								+ " \nSubdevice: " + subdeviceString
								+ "\nFunction: " + functionString
								+ notExtras + "\n\n";
		
						message += "Convert it to a protocol definition?";
		
						TextView textView = new TextView(rl.getContext());
						textView.setText(message);
						textView.setTextColor(NamedColors.defaultColor);
						textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 20 : 30));
						RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						param.setMargins(ScreenLayout.applyScale(13), ScreenLayout.applyScale(26), ScreenLayout.applyScale(13), 0);
						
						textView.setLayoutParams(param);
						textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
						rl.addView(textView);
					}

					@Override
					public void onYesClicked() {
						// Unlike the auto-detected route, accepting here fills the fields but
						// leaves convertedProtocol unchanged.
						LearnPage.this.fillFromSequence(sequence);
						super.onYesClicked();
					}};
				dialog.show();
				dialog.setTitle("Convert IR Protocol");
			} else {
				// The stored protocol did not fit, so a search across all protocols tells the user
				// what the sequence really is.
				ProtocolDefinition protocolDefinition = sequence.findProtocol();
				SetupDialog dialog;
				if (protocolDefinition != null) {
					String message = ScreenLayout.isLargeScreen() ?
							"The infrared sequence does not match with the\nprotocol stored in the device configuration."
							: "The infrared sequence does not\nmatch with the protocol stored in\nthe device configuration.";
					if (protocolDefinition != null) {
						message += "\n\nProtocol: " + protocolDefinition.getName();
					}
					dialog = new MessageDialog(context,
							message,
							ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 500 : 620),
							ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 350 : 430));
					dialog.show();
					dialog.setTitle("Protocol Error");
					if (IRControlApplication.isFrogMode()) {
						Log.log(ProntoEncoder.encodePronto(sequence.getFrequency(), sequence.getTimings()), LogCategory.CORE);
					}
				} else {
					String message = "Protocol could not be detected.";
					dialog = new MessageDialog(context,
							message,
							ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 430 : 500),
							ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 250 : 320));
					dialog.show();
					dialog.setTitle("IR Protocol");
				}
			}
		}
	}

	/**
	 * A non-empty ccf code takes precedence over learned bytes. Either signal carries the Device
	 * text and the target id. updateEnabledState enables Analyze only when one of the two sources
	 * is present.
	 */
	protected IrProtocolMatcher currentSequence() {
		if (ccfField.getText().length() > 0) {
			ProntoSignal prontoSignal = new ProntoSignal(
					deviceField.getText().toString(),
					getTarget().getId(),
					ccfField.getText().toString());
			return prontoSignal;
		} else {
			return new IrTransSignal(
					deviceField.getText().toString(),
					getTarget().getId(),
					sequenceData);
		}
	}

	public ProtocolDefinition getConvertedProtocol() {
		return convertedProtocol;
	}

	/**
	 * A null result means no protocol is stored for the target, which sends analyzeSequence to
	 * automatic detection.
	 */
	protected ProtocolDefinition findStoredProtocol() {
		String dName = ((IrTarget) irCommand.getRemote()).getProtocol();
		return DeviceStore.getInstance().getModule(dName);
	}

	/**
	 * Runs on a worker thread and blocks until the gateway returns. Without an IRTransGateway it
	 * returns before setting learning, so no progress or status appears.
	 */
	public void startLearning() {
		String gatewayId = ((IrTarget) irCommand.getRemote()).getGateway();
		IRTransGateway irTransGateway = getRepository().getGateway(gatewayId, IRTransGateway.class);
		if (irTransGateway == null) {
			return;
		}
		learning = true;
		// The 30-second timer runs alongside the blocking learn; setProgress(-1) below hides the
		// bar once the gateway answers, which ends the timer loop.
		runProgressTimer(30);
		statusField.post(new Runnable() {
			@Override
			public void run() {
				formBuilder.refresh();
			}
		});
		// An inactive gateway is started first; the IP is requested and the thread sleeps 998 ms
		// before start. An interrupt skips start but still attempts the learn.
		if (!irTransGateway.isActivated()) {
			irTransGateway.getIp();
			try {
				Thread.sleep(998);
				irTransGateway.start();
			} catch (InterruptedException e) {
			}
		}
		byte[] data = irTransGateway.learnIRCode();
		setProgress(-1);
		
		// The gateway's answer counts only when it is non-empty; null or empty data goes to the
		// failure branch.
		if (data != null && data.length > 0 && data[0] == -14) { // True, if IR learn was successful
			Uri notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			// Plays the default notification sound so success is noticed without watching the
			// screen.
			RingtoneManager.getRingtone(statusField.getContext(), notificationUri).play();
			sequenceData = data;
			statusField.post(new Runnable() {
				@Override
				public void run() {
					statusField.setText("OK");
					formBuilder.refresh();
					analyzeButton.setVisibility(View.VISIBLE);
				}
			});
		} else { // ...Infrared learn failed!!!
			// If stopLearning already cleared the flag, the user cancelled, so no second cancel is
			// sent and no error is shown.
			if (learning) {
				irTransGateway.cancelLearn();
				statusField.post(new Runnable() {
					@Override
					public void run() {
						statusField.setText("Error / Timeout");
					}
				});
			}
		}
		// Cleared on every path that reaches here, so the next Learn click starts a new learn.
		learning = false;
	}
}
