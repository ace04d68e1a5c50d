/*
 * Learn page that captures a raw IR code from an iTach gateway for an IrSequenceCommand.
 * startLearning first checks that the learner is on, then polls the gateway for a reply for about
 * 30 seconds or until stopLearning clears the learning flag. The learned code is kept in irCode,
 * which reset loads from the command, getCommand and currentSequence read, and commit writes back
 * to the command. The polling thread blocks, so every view change is posted to the UI thread.
 * stopLearning and startLearning share the learning flag and the gateway connection.
 */
package ch.cec.ircontrol.itach;

import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import androidx.core.content.ContextCompat;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.command.LearnPage;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.ProtocolDefinition;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.signal.CsvSignal;
import ch.cec.ircontrol.signal.IrProtocolMatcher;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;

import java.util.Date;

public class IrLearnEditor extends LearnPage {
	private String irCode;
	private IrSequenceCommand sequenceCommand;
	private FormBuilder editor;

	public IrLearnEditor(IrSequenceCommand sequenceCommand) {
		super(sequenceCommand);
		this.sequenceCommand=sequenceCommand;
	}

	private void extractCode(String status)
	{
		// The first three comma-separated fields are dropped and the rest rejoined with commas;
		// "f0,f1,f2,10,20" becomes "10,20", and a reply with three fields or fewer leaves an empty
		// code.
		String[] items = status.split(",");
		StringBuffer code = new StringBuffer();
		for (int i=3 ; i < items.length; i++)
		{
			if (code.length() > 0)
				code.append(",");
			code.append(items[i]);
		}
		irCode = code.toString();
	}

	@Override
	public void attach(final FormBuilder editor) {
		// The editor is saved before super.attach because the runnables posted during learning
		// call its refresh.
		this.editor = editor;
		super.attach(editor);

		Device2 d = sequenceCommand.getRemote();
		if (d instanceof GcItachTarget) {
			String protocol = ((GcItachTarget)d).getProtocol();
			ProtocolDefinition pt = DeviceStore.getInstance().getModule(protocol);
			// A repository is set only when the target's protocol maps to a known module that has
			// one; otherwise the repository from super.attach stays.
			if ((pt != null) && (pt.getRepository() != null))
				setRepository(pt.getRepository());
		}

	}

	@Override
	public boolean isValid() {
		// A learned code together with a non-empty id is enough even when the base page rejects
		// its own fields.
		if (super.isValid())
			return true;

		if (StringUtils.isEmpty(irCode))
			return false;

		return (getIdEdit().length() != 0);
	}

	@Override
	public void reset() {
		super.reset();
		// The learned code starts as the command's stored sequence, so an already learned command
		// shows "OK" without learning again.
		this.irCode=this.sequenceCommand.getSequence();

		if (!(StringUtils.isEmpty(irCode)))
			statusField.setText("OK");
	}

	@Override
	public void commit() {
		super.commit();
		this.sequenceCommand.setSequence(irCode);
	}

	@Override
	public void stopLearning() {
		if (this.learning)
		{
			// Clearing the flag ends the polling loop in startLearning on its next check, and
			// closing the connection interrupts any request it is waiting on.
			this.learning=false;
			Log.log("Learning aborted", LogCategory.GATEWAYCOMM);

			Device2 d = sequenceCommand.getRemote();
			String gatewayId = ((GcItachTarget)d).getGateway();
			ItachGateway gateway = getRepository().getGateway(gatewayId, ItachGateway.class);
			// The remote must be a GcItachTarget whose gateway is an ItachGateway in the
			// repository, or this throws.
			gateway.closeConnection();
		}
	}

	@Override
	public IrSequenceCommand getCommand() {
		// The returned command has a null remote and is freshly built from the form fields rather
		// than from sequenceCommand.
		IrSequenceCommand command = new IrSequenceCommand(null);
		command.setIrSequence(sequenceData);

		// Empty fields become null; non-empty device, subdevice and function text must be numeric
		// or Integer.parseInt throws.
		if (deviceField.getText().length() == 0)
			command.setDevice((Integer) null);
		else
			command.setDevice(Integer.valueOf(Integer.parseInt(deviceField.getText().toString())));

		if (subdeviceField.getText().length() == 0)
			command.setSubdevice((Integer) null);
		else
			command.setSubdevice(Integer.valueOf(Integer.parseInt(subdeviceField.getText().toString())));

		if (functionField.getText().length() == 0)
			command.setFunction((Integer) null);
		else
			command.setFunction(Integer.valueOf(Integer.parseInt(functionField.getText().toString())));

		if (extrasField.getText().length() == 0)
			command.setExtras(null);
		else
			command.setExtras(extrasField.getText().toString());

		// The learned code is stored as the sequence alongside the decoded fields.
		command.setCcf(ccfField.getText().length() == 0 ? null : ccfField.getText().toString());
		command.setId(this.getIdText());
		command.setSequence(this.irCode);

		return command;
	}


	/**
	 * A learned code takes priority over the decoded form fields when building the signal to
	 * match.
	 */
	@Override
	protected IrProtocolMatcher currentSequence() {
		// Use the learned code when present
		if (!StringUtils.isEmpty(irCode))
			return new CsvSignal(deviceField.getText().toString(), getIdText(), irCode);

		// Otherwise, same handling as parent
		return super.currentSequence();
	}

	@Override
	protected ProtocolDefinition findStoredProtocol() {
		// Cast assumes the remote is a GcItachTarget; the protocol name is resolved through the
		// DeviceStore modules.
		Device2 d = sequenceCommand.getRemote();
		String protocol = ((GcItachTarget)d).getProtocol();
		return DeviceStore.getInstance().getModule(protocol);

	}

	@Override
	public void startLearning() {
		Device2 d = sequenceCommand.getRemote();
		String gatewayId = ((GcItachTarget)d).getGateway();
		ItachGateway gateway = getRepository().getGateway(gatewayId, ItachGateway.class);


		try {
			// Check Learning Supported
			GetLearnStateCommand cmd =new GetLearnStateCommand();
			// This request blocks until the gateway replies; only a reply confirming the learner
			// is on lets learning start.
			gateway.sendRequest(cmd);
			if (cmd.getError()==null)
			{
				// The flag is set before polling, so stopLearning can end the loop from another
				// thread.
				this.learning=true;
				runProgressTimer(30);

				// Posted to the status view because this method runs on the blocking learning
				// thread, not the UI thread.
				statusField.post(new Runnable() {
					@Override
					public void run() {
						Drawable stop=ContextCompat.getDrawable(IRControlApplication.getInstance(), R.drawable.learn);
						learnButton.setCompoundDrawables(stop, null, null, null);
						editor.refresh();
					}
				});

				// Wait for Input
				long t = new Date().getTime();

				// Polls for about 29.9 seconds, just under the 30-second progress timer, unless
				// stopLearning clears the learning flag first.
				while ((this.learning) && (new Date().getTime() - t) < 29900)
				{
					// Each pass sends a ReadResponseCommand, whose serialize returns null, and
					// takes the next line the gateway delivers as the learned code.
					ReadResponseCommand response = new ReadResponseCommand();
					gateway.sendRequest(response);
					if ( (response.getError()==null) && (!StringUtils.isEmpty(response.getResponse())))
					{
						statusField.post(new Runnable() {
							@Override
							public void run() {
								Drawable stop=ContextCompat.getDrawable(IRControlApplication.getInstance(), R.drawable.learn);
								learnButton.setCompoundDrawables(stop, null, null, null);
								statusField.setText("OK");
								analyzeButton.setVisibility(View.VISIBLE);
								IrLearnEditor.this.editor.refresh();
							}
						});

						// The code is extracted before the connection is closed, and the flag is
						// cleared so a later stopLearning does nothing.
						extractCode(response.getResponse());
						// StopLearnCommand is sent after the close, so it goes out on whatever
						// connection the gateway opens next.
						gateway.closeConnection();
						this.learning = false;

						ThreadPool.postToUiThread(new NoOpTask() {
							@Override
							public void run() {
								IrLearnEditor.this.editor.refresh();
							}
						});

						// setProgress(-1) ends the progress display started by
						// runProgressTimer(30).
						gateway.sendRequest(new StopLearnCommand());
						setProgress(-1);

						// The default notification sound marks a successful learn; returning here
						// skips the shared timeout cleanup below.
						Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
						Ringtone r = RingtoneManager.getRingtone(statusField.getContext(), notification);
						r.play();

						return;
					}
					else
					{
						ThreadPool.sleepQuietly(1);
					}
				} // Timeout
			} else {
				// The learner did not confirm it was enabled, so learning never starts and no
				// polling takes place.
				setProgress(-1);
				this.learning=false;

				statusField.post(new Runnable() {
					@Override
					public void run() {
						Drawable stop=ContextCompat.getDrawable(IRControlApplication.getInstance(), R.drawable.learn);
						learnButton.setCompoundDrawables(stop, null, null, null);
						statusField.setText("ERROR");
					}
				});
			}
		} catch (Exception e) {
			Log.logThrowable("Error while Learn on Gateway "+gateway.getId(), LogCategory.GATEWAYCOMM, e);
		}

		// Reached after the loop times out or stopLearning ends it, after the learner-check error
		// branch and after an exception; each path closes the connection, sends stop_IRL and posts
		// the "Timeout" status.
		gateway.closeConnection();
		gateway.sendRequest(new StopLearnCommand());
		setProgress(-1);

		this.learning=false;
		statusField.post(new Runnable() {
			@Override
			public void run() {
				Drawable stop=ContextCompat.getDrawable(IRControlApplication.getInstance(), R.drawable.learn);
				learnButton.setCompoundDrawables(stop, null, null, null);
				statusField.setText("Timeout");
			}
		});
	}


}
