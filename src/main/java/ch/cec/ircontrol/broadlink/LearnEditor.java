/*
 * Learns an IR code through a Broadlink gateway and turns it into a SendIrPacket. startLearning
 * blocks its calling thread. It brings the gateway up, runs FindRemoteOperation, then polls
 * SensorOperation until a valid payload arrives, the 29.9 s limit passes or learning is cleared.
 * Finally it fetches the code with DataOperation into sequenceData. stopLearning clears the shared
 * learning flag, which that loop reads, and sends a LearnModeOperation from a ThreadPool task.
 * Changes to the views are queued through statusField.post. getCommand builds a new packet from
 * sequenceData and the text fields.
 */
package ch.cec.ircontrol.broadlink;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;

import ch.cec.ircontrol.command.LearnPage;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.ProtocolDefinition;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.signal.BroadlinkSignal;
import ch.cec.ircontrol.signal.IrProtocolMatcher;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;

import java.util.Date;

public class LearnEditor extends LearnPage
{
  private SendIrPacket command;
  private FormBuilder editor;

  public LearnEditor(SendIrPacket command)
  {
	super(command);
	this.command = command;
  }
  @Override
  public void attach(FormBuilder editor)
  {
	this.editor = editor;
	super.attach(editor);
	Device2 target = command.getRemote();
	// Only BroadlinkIrTarget remotes get extras shown; for other remotes the page stays as the
	// base class built it.
	if (target instanceof BroadlinkIrTarget)
	{
	  String protocol = ((BroadlinkIrTarget) target).getProtocol();
	  ProtocolDefinition p = DeviceStore.getInstance().getModule(protocol);
	  if (p != null && p.getSequence() != null)
	  {
		showExtras(p.getSequence());
	  }
	}
  }
  @Override
  protected ProtocolDefinition findStoredProtocol()
  {
	// Unlike attach, this casts without a check, so a remote of another class throws here.
	BroadlinkIrTarget broadlinkTarget = (BroadlinkIrTarget) command.getRemote();
	String protocolID = broadlinkTarget.getProtocol();
	return DeviceStore.getInstance().getModule(protocolID);
  }
  @Override
  public void startLearning()
  {
	// Set before the gateway work, so a stopLearning call during that work ends the poll loop.
	learning = true;
	statusField.post(new Runnable() {
	  @Override
	  public void run()
	  {
		editor.refresh();
	  }
	});

	BroadlinkIrTarget broadlinkTarget = (BroadlinkIrTarget) command.getRemote();
	String gatewayID = broadlinkTarget.getGateway();
	// The gateway must be found; a null result throws at isActivated.
	BroadlinkGateway gateway = getRepository().getGateway(gatewayID,
						  BroadlinkGateway.class);
	// An unactivated gateway gets getIp() and then a one-second wait before start; an interrupt
	// cuts the wait short and is ignored.
	if (!gateway.isActivated())
	{
	  gateway.getIp();
	  try
	  {
		Thread.sleep(1000);
	  }
	  catch (InterruptedException e)
	  {
		// Just continue
	  }
	}

	gateway.start();

	BroadlinkOperation findOperation = new FindRemoteOperation(gateway);
	gateway.processOperation(findOperation);
	// On a decode failure, shows ERROR and returns before the progress timer starts or any polling
	// happens.
	if (findOperation.hasDecodeFailed())
	{
	  statusField.post(new Runnable() {
		@Override
		public void run()
		{
		  statusField.setText("ERROR");
		}
	  });
	  return;
	}
	runProgressTimer(30);

	long startTime = new Date().getTime();
	// Polls every 500 ms for up to 29.9 s, just within the 30-second progress timer; stopLearning ends
	// the loop by clearing learning.
	while (learning && (new Date().getTime() - startTime < 29900))
	{
	  DataOperation operation = new SensorOperation(gateway);
	  gateway.processOperation(operation);
	  // A valid sensor payload ends polling early; otherwise the loop runs until timeout or until
	  // stopLearning clears learning.
	  if (operation.isPayloadValid())
	  {
		break;
	  }
	  try
	  {
		Thread.sleep(500);
	  }
	  catch (InterruptedException e)
	  {
		// just ignore
	  }

	}
	// Asked once after the loop, however the loop ended, so a code that arrives at the last moment
	// is still picked up.
	DataOperation dataOperation = new DataOperation(gateway);
	gateway.processOperation(dataOperation);
	if (dataOperation.isPayloadValid())
	{
	  Uri noticeUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	  Ringtone noticeSound = RingtoneManager.getRingtone(statusField.getContext(),
								 noticeUri);
	  noticeSound.play();
	  // Uses the same -1 progress value that stopLearning sets.
	  setProgress(-1);
	  sequenceData = dataOperation.getPayloadData();
	  statusField.post(new Runnable() {
		@Override
		public void run()
		{
		  statusField.setText("OK");
		  editor.refresh();
		  analyzeButton.setVisibility(View.VISIBLE);
		}
	  });
	}
	else
	{
	  // Timeout is shown only if learning is still set, so after stopLearning the status text is
	  // left unchanged.
	  if (learning)
	  {
		setProgress(-1);
		statusField.post(new Runnable() {
		  @Override
		  public void run()
		  {
			statusField.setText("Timeout");
		  }
		});
	  }
	}

	learning = false;
  }
  private void updateEnabledState()
  {
	// The LearnModeOperation runs on a ThreadPool task, so stopLearning returns at once; any
	// exception is only logged.
	ThreadPool.execute(new NoOpTask() {
	  @Override
	  public void run()
	  {
		// Background, because any kind of network should be performed
		// in
		// background
		try
		{
		  BroadlinkIrTarget broadlinkTarget = (BroadlinkIrTarget) command.getRemote();
		  String gatewayID = broadlinkTarget.getGateway();
		  BroadlinkGateway gateway = getRepository().getGateway(gatewayID,
								BroadlinkGateway.class);
		  LearnModeOperation operation = new LearnModeOperation(
								gateway);
		  gateway.processOperation(operation);
		}
		catch (Exception e)
		{
		  Log.logThrowable("Error while canceling learning",
					   LogCategory.GATEWAYCOMM, e);
		}
	  }
	}, "Broadlink stop learning task");
  }
  @Override
  public void stopLearning()
  {
	learning = false;
	updateEnabledState();
	statusField.post(new Runnable() {
	  @Override
	  public void run()
	  {
		setProgress(-1);
	  }
	});
  }
  @Override
  protected IrProtocolMatcher currentSequence()
  {
	// Falls back to the base sequence when nothing has been learned yet.
	if (sequenceData == null || sequenceData.length <= 0)
	{
	  return super.currentSequence();
	}
	return new BroadlinkSignal(deviceField.getText().toString(), getIdText(),
				   sequenceData);
  }
  @Override
  public SendIrPacket getCommand()
  {
	// Built with a null target and the raw learned bytes, not with this page's command.
	SendIrPacket command = new SendIrPacket(null);
	command.setIrSequence(sequenceData);
	if (deviceField.getText().length() == 0)
	{
	  command.setDevice((Integer) null);
	}
	else
	{
	  // Empty fields become null; non-numeric text makes parseInt throw NumberFormatException.
	  command.setDevice(Integer.parseInt(deviceField.getText().toString()));
	}
	if (subdeviceField.getText().length() == 0)
	{
	  command.setSubdevice((Integer) null);
	}
	else
	{
	  command.setSubdevice(Integer.parseInt(subdeviceField.getText().toString()));
	}
	if (functionField.getText().length() == 0)
	{
	  command.setFunction((Integer) null);
	}
	else
	{
	  command.setFunction(Integer.parseInt(functionField.getText().toString()));
	}
	if (extrasField.getText().length() == 0)
	{
	  command.setExtras((String) null);
	}
	else
	{
	  command.setExtras(extrasField.getText().toString());
	}
	if (ccfField.getText().length() == 0)
	{
	  command.setCcf((String) null);
	}
	else
	{
	  command.setCcf(ccfField.getText().toString());
	}
	command.setName(getIdText());
	return command;
  }
}
