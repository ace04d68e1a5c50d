/*
 * Setup editor step that teaches a Broadlink gateway a radio remote code in two phases. The Learn
 * button runs startLearning on a pool thread, which puts the gateway into remote learning and
 * polls its learn status once a second for about 30 seconds; on capture the Continue button
 * appears. Continue runs waitForCode, which polls for data every half second until a valid payload
 * arrives and stores it in learnedCode. commit writes learnedCode into the RcCommand. The learning
 * flag is shared by pool and UI threads and ends both polling loops.
 */
package ch.cec.ircontrol.broadlink;

import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.command.CommandEditor;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.activity.ButtonBuilder;
import ch.cec.ircontrol.setup.activity.ButtonBuilderAware;
import ch.cec.ircontrol.setup.activity.ValidityListener;
import ch.cec.ircontrol.setup.activity.ValidityListenerAware;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.NamedColors;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.shift.ShiftButton;

import java.util.Date;

public class LearnStep extends CommandEditor implements ButtonBuilderAware, ValidityListenerAware {
	protected Button learnButton;
	protected TextView hintText;
	protected ShiftButton continueButton;
	protected EditText statusField;
	/**
	 * Set by startLearning and cleared by stopLearning or by waitForCode when it finishes; both
	 * polling loops stop at their next check once it is false.
	 */
	protected boolean learning=false;
	/**
	 * A null value means nothing is learned yet; the Learn button clears it before each new
	 * attempt, and reset reloads it from the target.
	 */
	protected byte[] learnedCode;
	private RelativeLayout progressTrack;
	private RelativeLayout progressBar;
	private FormBuilder sct;
	private ValidityListener callback;
	/**
	 * The command being edited. Its remote must be a BroadlinkRcTarget, whose gateway id every
	 * gateway lookup here uses.
	 */
	private RcCommand target;

	protected LearnStep(RcCommand target) {
		super(target);
		this.target = target;
	}

	private void readInput() {
		statusField.getText().length();
	}

	/**
	 * Sends a LearnModeOperation on a pool thread so the caller never waits on the gateway; any
	 * exception is only logged.
	 */
	private void cancelLearning() {
		ThreadPool.execute(new NoOpTask() {

			@Override
			public void run() {
				try {
					String gw = ((BroadlinkRcTarget) target.getRemote()).getGateway();
					BroadlinkGateway gateway = getRepository().getGateway(gw,BroadlinkGateway.class);
					gateway.processOperation(new LearnModeOperation(gateway));
				} catch (Exception e) {
					Log.logThrowable("Error while canceling learning", LogCategory.GATEWAYCOMM, e);
				}
			}
		}, "Broadlink stop learning task");
	}

	/**
	 * Update timeout progress bar
	 *
	 * @param percent Percent progress to display (-1 to hide the progress bar)
	 */

	public void updateProgress(final int percent) {
		ThreadPool.postToUiThread(new NoOpTask() {
			@Override
			public void run() {
				// A -1 with the track visible hides it. Any other call resizes the bar to percent
				// of applyScale(364), so 50 gives half of that width.
				if (percent == -1 && (progressTrack.getVisibility() == View.VISIBLE)) {
					progressTrack.setVisibility(View.INVISIBLE);
					Log.log("Terminate IRCommand Learn Progress Bar",LogCategory.GATEWAYCOMM);
				} else {
					ViewGroup.LayoutParams layoutParams = progressBar.getLayoutParams();
					layoutParams.width = ScreenLayout.applyScale(364) * percent / 100;
					progressBar.setLayoutParams(layoutParams);

					// Only a 0 update makes a hidden track visible, so the first call from
					// runProgress is what shows it.
					if ((percent == 0) && (progressTrack.getVisibility() == View.INVISIBLE)) {
						progressTrack.setVisibility(View.VISIBLE);
						Log.log("Start IRCommand Learn Progress Bar",LogCategory.GATEWAYCOMM);
					}
				}
			}
		});
	}



	@Override
	public void attach(FormBuilder sct) {
		this.sct=sct;
		super.attach(sct);
		sct.addSimpleLabel("Learn");

		statusField=sct.addEditText(FormBuilder.InputKind.noteditable);
		statusField.setEnabled(false);
		sct.nextRow();

		//Create learning progress indicators
		int progressTop = sct.getCurrentY() - 6;
		sct.setCurrentY(sct.getCurrentY()+ ScreenLayout.applyScale(15));
		int[] widths=sct.getColumnWidths();

		progressTrack = new RelativeLayout(sct.getContainer().getContext());
		progressTrack.setBackgroundColor(Color.LTGRAY);
		RelativeLayout.LayoutParams progressTrackParams = new RelativeLayout.LayoutParams(widths[1],
				ScreenLayout.applyScale(10));
		progressTrackParams.setMargins(sct.getMarginLeft()+widths[0]+sct.getHorizontalGap(), progressTop, 0, 0);
		progressTrack.setLayoutParams(progressTrackParams);
		sct.getContainer().addView(progressTrack);

		progressBar = new RelativeLayout(sct.getContainer().getContext());
		progressBar.setBackgroundResource(R.drawable.progressbarinnerbar);
		RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(widths[1],
				ScreenLayout.applyScale(10));
		progressBarParams.setMargins(0, 0, 0, 0);
		progressBar.setLayoutParams(progressBarParams);
		progressTrack.addView(progressBar);

		// Stays hidden until updateProgress(0) reveals it.
		progressTrack.setVisibility(View.INVISIBLE);


		//Create text areas to display device messages
		hintText = new TextView(sct.getContainer().getContext());
		hintText.setTextColor(NamedColors.defaultColor);
		RelativeLayout.LayoutParams hintTextParams = sct.nextLayoutParams(0, 0);
		// Large screens get smaller scaled sizes here than other screens.
		hintTextParams.width = ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 600 : 800);
		hintTextParams.height = ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 100 : 150);
		hintText.setLayoutParams(hintTextParams);
		hintText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 20 : 30));
		this.sct.getContainer().addView(hintText);
		sct.nextRow();
		sct.nextRow();

		//Create continue button
		continueButton = new ShiftButton(sct.getContainer().getContext());
		continueButton.setText("Continue");
		continueButton.setBackgroundResource(R.drawable.setupbutton);
		continueButton.setSilverStyle(0);
		continueButton.setTransformationMethod(null);
		continueButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 20 : 30));
		RelativeLayout.LayoutParams continueButtonParams = sct.nextLayoutParams(0, 0);
		continueButtonParams.width = ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 120 : 180);
		continueButtonParams.height = ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 70 : 100);
		
		continueButton.setLayoutParams(continueButtonParams);
		sct.getContainer().addView(continueButton);
		continueButton.setVisibility(View.INVISIBLE);

		// Continue Button
		continueButton.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				ThreadPool.execute(new NoOpTask() {

					@Override
					public void run() {
						runProgress(30);
						waitForCode();

					}
				}, "Broadling RC Learning, Step 2");
				continueButton.setVisibility(View.INVISIBLE);
			}
		});

	}





	@Override
	public void setButtonBuilder(ButtonBuilder buttonFactory) {
		learnButton=buttonFactory.addButton("Learn", R.drawable.learn);
		learnButton.setOnClickListener(new ThrottledClickListener() {

			@Override
			public void onThrottledClick(View v) {
				ThreadPool.execute(new NoOpTask() {

					@Override
					public void run() {
						if (!learning) {
							learnedCode = null;

							startLearning();
						} else {
							stopLearning();
						}

					}
				}, "Broadlink RC learn process");

			}
		});

	}

	@Override
	public void setValidityListener(ValidityListener cb) {
		callback=cb;
	}

	@Override
	public boolean isValid() {
		if (learnedCode==null || learnedCode.length==0) return false;
		readInput();
		return super.isValid();
	}

	@Override
	public void reset() {
		super.reset();
		learnedCode=target.getSequence();
		if (learnedCode!=null && learnedCode.length>0) statusField.setText("OK");
	}

	/**
	 * Advances the bar every 100 ms on a pool thread for the given seconds, then hides it; at 15 s
	 * of 30 it posts 50. Past the first few percent it stops early once the track has been hidden,
	 * for example by stopLearning or a capture.
	 */
	public void runProgress(final int secconds) {
		final long start=(new Date()).getTime();
		updateProgress(0);

		ThreadPool.execute(new NoOpTask() {
			@Override
			public void run() throws InterruptedException {
				while ((new Date()).getTime() - start < secconds * 1000) {
					int percent=(int) (((new Date()).getTime() - start) * 100 / (secconds * 1000));
					// The first 2 percent are sent regardless, because the 0 update that shows the
					// track is only posted to the UI thread and may not be applied yet.
					if ((percent<=2) || progressTrack.getVisibility()==View.VISIBLE) {
						updateProgress(percent);
						Thread.sleep(100);
					} else {
						break;
					}
				}
				updateProgress(-1);

			}
		},"IRCommand Learn Progress Task");
	}

	@Override
	public void commit() {
		super.commit();
		target.setSequence(learnedCode);

	}

	@Override
	public void stopLearning() {
		//abort learning
		learning=false;
		cancelLearning();
		ThreadPool.postToUiThread(new NoOpTask() {

			@Override
			public void run() {
				updateProgress(-1);
			}
		});
	}

	@Override
	public RcCommand getCommand() {

		RcCommand x=new RcCommand(null);
		x.setSequence(learnedCode);
		return x;
	}

	/**
	 * Runs on a pool thread and blocks for up to about 30 seconds while polling; UI changes are
	 * queued through postToUiThread.
	 */
	public void startLearning() {
		learning=true;

		ThreadPool.postToUiThread(new NoOpTask() {
			@Override
			public void run() {
				// callback stays null when setValidityListener was never called.
				if (callback!=null) {
					callback.onValidityChanged(true);
				}
				sct.refresh();
			}
		});

		//Learn IR code ...........

		NoOpTask resultTask;

		String gw = ((BroadlinkRcTarget) target.getRemote()).getGateway();

		BroadlinkGateway gateway = SetupDataManager.getInstance().getGateway(gw, BroadlinkGateway.class);

		// An inactive gateway gets a getIp call and a half-second pause before start.
		if (!gateway.isActivated())	{
			gateway.getIp();
			try {	Thread.sleep(500);} catch (InterruptedException l) {}
		}

		gateway.start();

		//start learning
		BroadlinkOperation remoteLearn = new RemoteLearnOperation(gateway);
		gateway.processOperation(remoteLearn);
		// If the learn request failed to decode, the plain ERROR result follows; otherwise a
		// 30-second bar runs beside the status polling.
		if (!remoteLearn.hasDecodeFailed()) {

			runProgress(30);

			ThreadPool.postToUiThread(new NoOpTask() {
				@Override
				public void run() {
					if (callback!=null) {
						callback.onValidityChanged(false);
					}
					hintText.setText("Press and hold the button of your radio transmitter.");
					sct.refresh();
				}
			});

			long now=(new Date()).getTime();
			boolean captured = false;
			// Polls for at most about 29.9 s, just under the 30 s bar, with one
			// LearnStatusOperation per second. Clearing learning ends it early with captured
			// false.
			while (learning && (new Date()).getTime()-now<29900) {
				LearnStatusOperation lo=new LearnStatusOperation(gateway);
				gateway.processOperation(lo);
				if (lo.isLearnDone()) {
					captured = true;
					break;
				}

				try {	Thread.sleep(1000);} catch (InterruptedException l) {}

			}

			// After a capture learning stays true, which the loop in waitForCode needs. A timeout
			// or cancel shows Error / Timeout instead.
			if (captured)
				resultTask = new NoOpTask() {

					@Override
					public void run() {
						updateProgress(-1);
						continueButton.setVisibility(View.VISIBLE);
						hintText.setText("Press the continue button.\nThen press the button on your radio transmitter shortly.");

						//Sound - Learning done
						Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
						Ringtone r = RingtoneManager.getRingtone(statusField.getContext(), notification);
						r.play();
					}
				};
			else
				resultTask = new NoOpTask() {
					@Override
					public void run() {
						hintText.setText("");
						statusField.setText("Error / Timeout");
					}
				};

		} else resultTask = new NoOpTask() {
			@Override
			public void run() {
				hintText.setText("");
				statusField.setText("ERROR");
			}
		};

		// Every path sets exactly one result task, posted here to the UI thread.
		ThreadPool.postToUiThread(resultTask);
		}

	/**
	 * Second phase, run on a pool thread after Continue. It sends CancelLearnOperation, then polls
	 * DataOperation every 500 ms for about 29.9 s while learning holds.
	 */
	public void waitForCode() {
		String gw = ((BroadlinkRcTarget) target.getRemote()).getGateway();
		BroadlinkGateway gateway = SetupDataManager.getInstance().getGateway(gw, BroadlinkGateway.class);
		gateway.processOperation(new CancelLearnOperation(gateway));
		long now=(new Date()).getTime();

		//wait for data
		while (learning && (new Date()).getTime()-now<29900) {
			final DataOperation data=new DataOperation(gateway);
			gateway.processOperation(data);
			if (data.isPayloadValid()) {

				// learnedCode is assigned only when this UI task runs, so right after the loop
				// ends it can still hold the old value.
				statusField.post(new Runnable() {

					@Override
					public void run() {
						updateProgress(-1);
						learnedCode = data.getPayloadData();

						statusField.setText("OK");
						sct.refresh();

						//Sound - learning done
						Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
						Ringtone r = RingtoneManager.getRingtone(statusField.getContext(), notification);
						r.play();

					}
				});
				// Cleared here on the pool thread, so the timeout branch below is skipped.
				learning=false;
				break;
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException l) {}
		}

		// Still true means no payload arrived in time; a stopLearning during the wait clears the
		// flag first and so skips this message.
		if (learning) {
			updateProgress(-1);
			statusField.post(new Runnable() {

				@Override
				public void run() {
					statusField.setText("Timeout");
					hintText.setText("");
					continueButton.setVisibility(View.INVISIBLE);
					learning=false;

				}
			});

		}

		// Posted in every outcome, after any OK or Timeout task, so the hint is cleared and
		// Continue is hidden.
		statusField.post(new Runnable() {
			@Override
			public void run() {
				hintText.setText("");
				continueButton.setVisibility(View.INVISIBLE);
			}
		});
	}




}
