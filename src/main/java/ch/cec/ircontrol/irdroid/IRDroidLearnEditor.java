/*
 * Learn page for IrDroid signals. startLearning puts the signal's gateway into sample mode and
 * polls it for bytes until one of three things happens: two consecutive 0xFF bytes arrive,
 * stopLearning clears the shared learning flag, or about 30 seconds pass. A captured sequence,
 * minus its terminator, is kept in sequenceData; getCommand and currentSequence combine it with
 * the device, subdevice, function and extras fields to build signal objects. UI changes are posted
 * to statusField so they run on its thread while the capture loop blocks the caller.
 */
package ch.cec.ircontrol.irdroid;

import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Date;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.command.LearnPage;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.ProtocolDefinition;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.signal.IrDroidSignal;
import ch.cec.ircontrol.signal.IrProtocolMatcher;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;

public class IRDroidLearnEditor extends LearnPage {

	/**
	 * The signal being edited; its remote must be an IrDroidTarget for learning and protocol
	 * lookup.
	 */
	private IRDroidSignal signal;
	private FormBuilder builder;
	
	public IRDroidLearnEditor(IRDroidSignal signal) {
		super(signal);
		this.signal = signal;
	}

	@Override
	public void attach(FormBuilder builder) {
		this.builder = builder;

		super.attach(builder);
		
		// Extras are shown only when the remote is an IrDroidTarget whose protocol module is known
		// and defines extras.
		Device2 device = signal.getRemote();
		if (device instanceof IrDroidTarget) {
			String moduleName = ((IrDroidTarget) device).getProtocol();
			ProtocolDefinition module = DeviceStore.getInstance().getModule(moduleName);
			if (module != null && module.getExtras() != null) {
				showExtras(module.getExtras());
			}
		}
	}
	
	@Override
	public void stopLearning() {
		// Clearing learning makes the capture loop in startLearning exit at its next check and
		// take its timeout branch.
		learning = false;
		Log.log("Learning aborted", LogCategory.GATEWAYCOMM);
		statusField.post(new Runnable() {
			@Override
			public void run() {
				setProgress(-1);
				Drawable dr = ContextCompat.getDrawable(IRControlApplication.getInstance(), R.drawable.learn);
				learnButton.setCompoundDrawables(dr, null, null, null);
			}
		});
	}
	
	/**
	 * Get an unfinished command with current selected entries
	 */
	@Override
	public IRDroidSignal getCommand() {
		// Empty fields become null; non-numeric text in the device, subdevice or function field
		// makes parseInt throw NumberFormatException.
		IRDroidSignal result = new IRDroidSignal(null);
		result.setIrSequence(sequenceData);
		if (deviceField.getText().length() == 0)
			result.setDevice((Integer) null);
		else
			result.setDevice(Integer.parseInt(deviceField.getText().toString()));
		
		if (subdeviceField.getText().length() == 0)
			result.setSubdevice((Integer) null);
		else
			result.setSubdevice(Integer.parseInt(subdeviceField.getText().toString()));
		
		if (functionField.getText().length() == 0)
			result.setFunction((Integer) null);
		else
			result.setFunction(Integer.parseInt(functionField.getText().toString()));
		
		result.setExtras((extrasField.getText().length() == 0) ? null : extrasField.getText().toString());
		// Sets the subdevice a second time from the same field, so it matches the value set above.
		result.setSubdevice(getSubdeviceValue());
		
		return result;
	}
	
	private Integer getSubdeviceValue() {
		return subdeviceField.getText().length() == 0 ? null : Integer.valueOf(subdeviceField.getText().toString());
	}

	@Override
	protected IrProtocolMatcher currentSequence() {
		// With learned bytes, the matcher is built from the device text, the id text and the raw
		// sequence; otherwise the base page decides.
		if (sequenceData != null && sequenceData.length > 0) {
			return new IrDroidSignal(deviceField.getText().toString(), getIdText(), sequenceData);
		}
		else
			return super.currentSequence();
	}
	
	@Override
	protected ProtocolDefinition findStoredProtocol() {
		Device2 device = signal.getRemote();
		// The cast throws ClassCastException when the remote is not an IrDroidTarget.
		String protocolName = ((IrDroidTarget) device).getProtocol();
		return DeviceStore.getInstance().getModule(protocolName);
	}

	@Override
	public void startLearning() {
		IRDroidSignal target = signal;
		// The whole capture runs on the calling thread; the gateway is looked up by the id stored
		// on the remote target.
		String gatewayId = ((IrDroidTarget) target.getRemote()).getGateway();
		final IrDroidUsbGateway gateway = getRepository().getGateway(gatewayId, IrDroidUsbGateway.class);
		try {
			learning = true;
			
			runProgressTimer(30);
			statusField.post(new Runnable() {
				@Override
				public void run() {
					Drawable dr = ContextCompat.getDrawable(IRControlApplication.getInstance(), R.drawable.learn);
					learnButton.setCompoundDrawables(dr, null, null, null);
					builder.refresh();
				}
			});

			// Sample mode and the indicator are set before polling; the success and timeout paths
			// later turn the indicator off and stop the worker thread.
			gateway.reinitializeSampleMode();
			gateway.setIndicator(true);
			Byte newByte;
			Byte lastByte = 0x0;
			ArrayList<Byte> learnedSequence = new ArrayList<Byte>();
			
			final long start = new Date().getTime();
			// Polls about once a millisecond for up to 29900 ms, just under the 30 passed to the
			// progress timer.
			while (learning && ((new Date().getTime() - start) < 29900)) {
				byte[] partial = gateway.readBytes();
				// A null read makes the page show ERROR and return at once.
				if (partial == null)
				{
					setProgress(-1);
					statusField.post(new Runnable() {
						@Override
						public void run() {
							Drawable dr = ContextCompat.getDrawable(IRControlApplication.getInstance(), R.drawable.learn);
							learnButton.setCompoundDrawables(dr, null, null, null);
							statusField.setText("ERROR");
							builder.refresh();
						}
					});
					return;
				}
				
				if (partial.length > 0) {
					boolean finished = false;
					// two consecutive 0xFF bytes end the sequence
					for (byte newValue : partial) {
						// lastByte survives across reads, so a terminator split between two reads
						// is still found. Example: the bytes 0x12 0x34 0xFF 0xFF end the loop with
						// all four stored.
						newByte = newValue;

						learnedSequence.add(newByte);
						if (newByte == -1 && lastByte == -1) {
							finished = true;
							break;
						}
						lastByte = newByte;
					}
					if (finished)
						break;
				}
				ThreadPool.sleepQuietly(1);
			}

			int count = learnedSequence.size();
			// Success needs learning still set and the list ending in two -1 bytes. A stop request
			// clears learning and a timeout leaves the terminator missing; both go to the else
			// branch, which shows Timeout.
			if (learning && count >= 2 && learnedSequence.get(count - 1) == -1 && learnedSequence.get(count - 2) == -1) {
				Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				Ringtone ringtone = RingtoneManager.getRingtone(statusField.getContext(), notification);
				ringtone.play();
				// The two trailing 0xFF terminator bytes are dropped.
				byte[] sequence = new byte[learnedSequence.size() - 2];
				for (int i = 0; i < sequence.length; i++)
					sequence[i] = learnedSequence.get(i);
				// For the example above, sequenceData becomes {0x12, 0x34}, and the analyze button
				// is made visible.
				sequenceData = sequence;
				Log.log("Sequence learned successfully " + StringUtils.toHexString(sequence),
						LogCategory.GATEWAYCOMM);

				setProgress(-1);

				statusField.post(new Runnable() {
					@Override
					public void run() {
						Drawable dr = ContextCompat.getDrawable(IRControlApplication.getInstance(), R.drawable.learn);
						learnButton.setCompoundDrawables(dr, null, null, null);
						statusField.setText("OK");
						builder.refresh();
						analyzeButton.setVisibility(View.VISIBLE);
					}
				});
			} else {
				setProgress(-1);
				learning = false;
				statusField.post(new Runnable() {
					@Override
					public void run() {
						Drawable dr = ContextCompat.getDrawable(IRControlApplication.getInstance(), R.drawable.learn);
						learnButton.setCompoundDrawables(dr, null, null, null);
						statusField.setText("Timeout");
					}
				});
			}

			gateway.setIndicator(false);
			gateway.stopWorkerThread();
		} catch (Exception e) {
			setProgress(-1);
			learning = false;
			
			statusField.post(new Runnable() {
				@Override
				public void run() {
					Drawable dr = ContextCompat.getDrawable(IRControlApplication.getInstance(), R.drawable.learn);
					learnButton.setCompoundDrawables(dr, null, null, null);
					statusField.setText("ERROR");
				}
			});
			Log.logThrowable("Error during IrDroid Learn process", LogCategory.GATEWAYCOMM, e);
			// Any exception resets the UI to ERROR and asks the gateway to restart its USB link.
			gateway.restartUsb();
		}
	}

}
