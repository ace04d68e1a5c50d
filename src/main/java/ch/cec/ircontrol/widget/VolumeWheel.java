/*
 * Implements a rotary knob widget that turns finger drags into commands for one of several
 * targets: stepped IR up/down commands, a volume level on a BluesoundSystem, a dimmer level, a
 * value range mapped through "value" actions, or the hue, brightness or saturation of a light
 * resource. The XML constructor reads which target is configured. init starts a background worker
 * loop and calls attachView, attachWithButtons or attachPlain to build the image views and touch
 * handlers. The gesture listener turns finger position into an angle and calls rotateTo, which
 * stores the shared angle and, depending on the target, updates colors or queues steps; the worker
 * loop reads that angle and sends values while dragging. Remote state flows back through onEvent
 * and syncRemoteState, which move the knob again, several of them through setAngleSilently so the
 * move is not treated as a local change.
 */
package ch.cec.ircontrol.widget;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.action.ColorAction;
import ch.cec.ircontrol.action.DeviceCommand;
import ch.cec.ircontrol.action.GenericAction;
import ch.cec.ircontrol.action.GenericDeviceAction;
import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.action.SettingsHolder;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.Sink;
import ch.cec.ircontrol.chromecast.ChromecastGateway;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.ResponseHandler;
import ch.cec.ircontrol.command.StepProvider;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.LightControl;
import ch.cec.ircontrol.device.StateReceiver;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventBus;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.event.OnEvent.EventAttribute;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.gateway.BluesoundDevice;
import ch.cec.ircontrol.gateway.StatusSource;
import ch.cec.ircontrol.hue.HueDevice;
import ch.cec.ircontrol.hue.HueGateway;
import ch.cec.ircontrol.hue.HueGroup;
import ch.cec.ircontrol.hue.HueLight;
import ch.cec.ircontrol.hue.HueLightAction;
import ch.cec.ircontrol.hue.HueResource;
import ch.cec.ircontrol.hue.PowerState;
import ch.cec.ircontrol.openhab.ColorItem;
import ch.cec.ircontrol.openhab.OpenHabGateway;
import ch.cec.ircontrol.openhab.OpenHabThing;
import ch.cec.ircontrol.openhab.OpenhabAction;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ResultRunnable;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.w3c.dom.Node;

/**
 * Labeled exposes hueDevice or dimDeviceId and Tagged exposes deviceName or systemName; onEvent is
 * the entry point for remote state of every target.
 */
public class VolumeWheel extends Widget implements EventListener, Labeled, Tagged {

	/**
	 * Time of the last knob move made while applyingRemote was false; rotateTo stamps it and
	 * onEvent measures the gap to it.
	 */
	private long lastLocalChangeTime;

	/**
	 * Direction in which heldCommand is currently repeating; idle means no IR command is held.
	 * Changed by the volume tasks and by the touch release handlers.
	 */
	private enum CommandState {
		idle, up, down
	}

	/**
	 * Chooses which light property the wheel edits. name() is what toXml writes and the
	 * constructor parses back with valueOf, so the stored text must match a constant name exactly;
	 * toString returns the label, which is empty for all.
	 */
	public enum HueSelector {
		all(""), Color("Color"), Brightness("Brightness"), Saturation("Saturation");

		private HueSelector(String label) {
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}

		private String label;
	}

	public int getImageStyle() {
		return imageStyle;
	}

	/**
	 * Which light property the knob angle currently maps to; color uses the full circle, the other
	 * two use the slider arc.
	 */
	private enum WheelMode {
		color, saturation, brightness
	}

	private CommandState commandState = CommandState.idle;
	private String systemName = null;
	private String deviceName = null;
	private String hueDevice = null;
	private String dimDeviceId = null;
	private WheelMode wheelMode = WheelMode.color;
	/**
	 * Light values in device units: hue 0..65535 and brightness and saturation 0..254, as
	 * buildHexColor reads them. -1 means not yet known; rotateTo only composes a color once all
	 * three differ from -1.
	 */
	private float hue = -1;
	private float brightness = -1;
	private float saturation = -1;
	private boolean touching = false;
	/**
	 * Angle last sent by the worker loop's light branch; a new send happens only when angle has
	 * moved away from it.
	 */
	private float lastSentAngle = 0;
	private PowerState powerState = PowerState.off;
	/**
	 * Current knob angle in degrees clockwise from the top, 0..360. On the slider arc, 225 is 0%
	 * and 135 is 100%, and 135..225 is the gap at the bottom.
	 */
	private float angle = 270;
	/**
	 * Unwrapped angle, angleTurns + angle, so a knob turned past the top keeps counting instead of
	 * jumping back by 360; only the IR step counting reads it.
	 */
	private float targetAngle = angle;
	/**
	 * Multiple of 360 that rotateTo adds or removes whenever it sees the knob cross the top.
	 */
	private long angleTurns = 0;
	/**
	 * Unwrapped angle at which the last whole step was queued; starts at 270 to match the initial
	 * angle.
	 */
	private long stepBase = 270;
	/**
	 * Degrees of unwrapped rotation per queued IR step.
	 */
	private int stepSize = 10;
	/**
	 * When true the knob is held to the 270-degree arc and cannot cross the gap at the bottom;
	 * color mode clears it so hue can go all the way round.
	 */
	private boolean sliderMode = false;
	private ImageView wheelBase;
	private ImageView wheelImage;
	private Bitmap buttonBitmap;
	ImageButton colorButton;
	ImageButton brightnessButton;
	ImageButton saturationButton;
	private GestureDetector gestureDetector;
	private BaseGateway2 device;
	private Device2 control;
	/**
	 * Signed step counts queued by rotateTo on the UI thread and drained one per pass by the
	 * worker loop; every access is synchronized on the list itself.
	 */
	private final ArrayList<Integer> pendingSteps = new ArrayList<>();
	/**
	 * Loop condition of the worker thread started in init; cleared by destroy, stopLoop and when
	 * wheelBase is detached from its window.
	 */
	private boolean running = true;
	/**
	 * Set while a remote value moves the knob, so rotateTo skips recording a local change,
	 * composing colors and queuing steps.
	 */
	private boolean applyingRemote = false;
	/**
	 * True from touch down until release; the worker loop and sendAngle only send while it is set,
	 * and color events are ignored during a drag.
	 */
	private boolean dragging = false;
	/**
	 * Set by a tap on a powered dimmer or by a non-negative remote level; while a powered dimmer
	 * has it false, drags are ignored and the knob snaps to 0% on release.
	 */
	private boolean userOn = false;
	private float lastSentValue = -1;
	/**
	 * Set once remote state has been read, or at once in attachPlain; attachView's touch handler
	 * and the gesture listener ignore input until then.
	 */
	private boolean ready = false;
	private ThreadPool.TaskThread workerThread;

	/**
	 * Keeps at most one volume task in flight; set under the widget monitor and cleared in the
	 * task's onFinish.
	 */
	private boolean volumeBusy = false;
	private int imageStyle = 3;
	private HueSelector selector = HueSelector.all;

	private View.OnLayoutChangeListener layoutListener;
	private LightControl valueController;
	private Integer valueFrom;
	private Integer valueTo;

	/**
	 * Shared by all three attach methods to build their GestureDetector; its onScroll is where
	 * finger motion becomes an angle.
	 */
	private GestureDetector.OnGestureListener gestureListener;

	/**
	 * Creates a wheel with default size.
	 */
	public VolumeWheel() {
		// Used by clone. running is turned off here, so a worker loop started on such an instance
		// exits at its first check.
		setHeight(20);
		setWidth(20);
		stopLoop();
	}

	/**
	 * Creates the wheel from its XML node.
	 *
	 * @param parent
	 *            {@link Widget} - parent widget
	 * @param node
	 *            {@link Node} - xml node of the wheel
	 */
	public VolumeWheel(Widget parent, Node node) {
		// Each optional child is read only when it parses as the expected type; dimdevice wins
		// over huedevice, so a node with both keeps only the dimmer.
		super(parent, node);
		if (XmlUtils.isParsableAs(node, "system", String.class)) {
			systemName = XmlUtils.getChildText(node, "system");
		}
		if (XmlUtils.isParsableAs(node, "device", String.class)) {
			deviceName = XmlUtils.getChildText(node, "device");
		}
		if (XmlUtils.isParsableAs(node, "dimdevice", String.class)) {
			dimDeviceId = XmlUtils.getChildText(node, "dimdevice");
			// A CC- prefix is stripped only when the rest names a ChromecastGateway; otherwise the
			// id keeps its prefix. Example: CC-abc is stored as abc only if gateway abc has that
			// type.
			if (dimDeviceId != null && dimDeviceId.startsWith("CC-")) {
				BaseGateway2 device = DeviceStore.getInstance().findGateway(dimDeviceId.substring(3));

				if (device instanceof ChromecastGateway) {
					dimDeviceId = dimDeviceId.substring(3);
				}
			}
		} else if (XmlUtils.isParsableAs(node, "huedevice", String.class)) {
			hueDevice = XmlUtils.getChildText(node, "huedevice");
		}

		if (XmlUtils.isParsableAs(node, "valuefrom", Integer.class)) {
			valueFrom = XmlUtils.getIntChildOrNull(node, "valuefrom");
		}

		if (XmlUtils.isParsableAs(node, "valueto", Integer.class)) {
			valueTo = XmlUtils.getIntChildOrNull(node, "valueto");
		}

		// valueOf throws for any text that is not exactly a constant name such as Brightness.
		if (XmlUtils.isParsableAs(node, "hueselector", String.class)) {
			selector = HueSelector.valueOf(XmlUtils.getChildText(node, "hueselector"));
		}

		// Falls back to 1 when missing; every drawable choice tests for 2 and uses the other image
		// set for any other value.
		imageStyle = XmlUtils.getIntChild(node, "image", 1);

		gestureListener = new GestureDetector.OnGestureListener() {

			@Override
			public boolean onDown(MotionEvent arg0) {
				return true;
			}

			@Override
			public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
				return true;
			}

			@Override
			public void onLongPress(MotionEvent arg0) {
			}

			@Override
			public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float distanceX, float distanceY) {
				// Any scroll clears touching, so the release handlers can tell a drag from a tap:
				// a tap leaves touching true from ACTION_DOWN.
				touching = false;
				// Motion is swallowed while the light is off, or while a powered dimmer has userOn
				// false.
				if (hueDevice != null && powerState == PowerState.off) {
					return true;
				}

				if (isDimmerOn() && !userOn) {
					return true;
				}

				if (!ready)
					return false;

				if (!isEnabled()) {
					return false;
				}

				// X, Y korrigieren mit der relativen Position.
				int xImage = (int) arg1.getX() + scaleSize(VolumeWheel.this.getX());
				// Vertical offsets go through scale, which in this class uses scaleSize too, so
				// both axes share one factor.
				int yImage = (int) arg1.getY() + scale(VolumeWheel.this.getY());

				// Centre of the widget in the same scaled coordinates; yNew is flipped so that up
				// is positive.
				int xGlobal = scaleSize(VolumeWheel.this.getX() + VolumeWheel.this.getWidth() / 2);
				int yGlobal = scale(VolumeWheel.this.getY() + VolumeWheel.this.getHeight() / 2);

				int xNew = xImage - xGlobal;
				int yNew = yGlobal - yImage;

				// Angle in degrees clockwise from the top. Examples: (50,0) gives atan(+inf)=90;
				// (0,-50) takes the middle branch, 180+atan(-0)=180; (-50,0) gives
				// 360+atan(-inf)=270; straight up (0,50) gives 360.
				float angleNew = 0;
				if (xNew > 0 && yNew >= 0) {
					angleNew = (float) (Math.toDegrees(Math.atan((double) xNew / (double) yNew)));
				} else if (xNew > 0 && yNew < 0 || xNew <= 0 && yNew < 0) {
					angleNew = 180 + (float) (Math.toDegrees(Math.atan((double) xNew / (double) yNew)));
				} else if (xNew <= 0 && yNew >= 0) {
					angleNew = 360 + (float) (Math.toDegrees(Math.atan((double) xNew / (double) yNew)));
				}

				// Slider arc rule: a point inside the gap 135..225 is pinned to the end on the
				// side the knob is on, and once the knob sits at an end it stays there until the
				// finger returns on that side. Example: at 225 (0%), a finger at 100 keeps 225
				// instead of jumping to near 100%.
				if (VolumeWheel.this.sliderMode) {
					if (angleNew > 135 && angleNew < 225) {
						if (angle > 180) {
							angleNew = 225;
						} else {
							angleNew = 135;
						}
					} else {
						if (angle == 225) {
							if (angleNew < 180) {
								angleNew = 225;
							}
						} else {
							if (angle == 135) {
								if (angleNew > 180) {
									angleNew = 135;
								}
							}
						}
					}
				}

				rotateTo(angleNew);

				// Recorded so syncRemoteState skips remote reads for 5 seconds after the last
				// drag.
				lastTouchTime = new Date().getTime();

				return true;
			}

			@Override
			public void onShowPress(MotionEvent arg0) {
			}

			@Override
			public boolean onSingleTapUp(MotionEvent arg0) {
				return false;
			}

		};

	}

	/**
	 * Resolves the controller lazily; a wheel without one counts as not powered.
	 * LocalValueController always reports false, so value-range wheels never take the dimmer
	 * paths.
	 */
	private boolean isDimmerOn() {

		if (valueController == null)
			valueController = getValueController();

		if (valueController != null)
			return valueController.isPowered();
		return false;
	}

	/**
	 * Reads the light state on a pool thread, hands it to the gateway and, on success, marks the
	 * wheel ready and applies the brightness on the UI thread via wheelBase.post. device must
	 * already be set, as ensureDevice does.
	 */
	private void pollHueBrightness() {
		NoOpTask noOpTask = new NoOpTask() {

			@Override
			public void run() {
				final StatusSource state = resolveState(VolumeWheel.this.device, control);

				device.handle(state);

				if (state != null && state.getError() == null) {
					if (!ready)
						ready = true;
					wheelBase.post(new Runnable() {

						@Override
						public void run() {

							applyHueState(state);

						}
					});

				}

			}

		};
		ThreadPool.addNamedThread(noOpTask, "VolumeWheel Hue State Process");
	}

	private void pollHueColor() {

		// Does nothing when noMargins is set; otherwise follows the same read, handle and post
		// pattern as the brightness and saturation polls.
		if (noMargins)
			return;

		NoOpTask noOpTask = new NoOpTask() {

			@Override
			public void run() {
				final StatusSource state = resolveState(device, control);

				device.handle(state);

				if (state != null && state.getError() == null) {
					if (!ready)
						ready = true;
					wheelBase.post(new Runnable() {

						@Override
						public void run() {
							applyHueColor(state);
						}
					});

				}

			}

		};
		ThreadPool.addNamedThread(noOpTask, "VolumeWheel Hue State Process");
	}

	/**
	 * Fills hue, saturation and brightness from a ColorItem state of three comma-separated
	 * numbers, hue in degrees and the other two in percent, then moves the knob for the current
	 * mode on the UI thread. A null state, an error or another field count leaves everything
	 * unchanged.
	 */
	private void loadHueColor() {

		NoOpTask noOpTask = new NoOpTask() {

			@Override
			public void run() {
				final StatusSource status = resolveState(device, control);

				device.handle(status);

				if (status == null)
					return;

				if (!StringUtils.isEmpty(status.getError()))
					return;

				ColorItem oh = (ColorItem) status;

				String event = oh.resolveText("state");
				Log.log("Color on " + control.getId() + ": " + event, LogCategory.WIDGET);

				if (event != null && event.length() > 0) {

					String[] d = event.split("[,]");
					if (d.length == 3) {

						// Integer math rescales to device units. Example: 120,100,50 gives hue
						// 120*65535/360=21845, saturation 254 and brightness 50*254/100=127.
						hue = Integer.parseInt(d[0]) * 65535 / 360;
						saturation = Integer.parseInt(d[1]) * 254 / 100;
						brightness = Integer.parseInt(d[2]) * 254 / 100;

						ThreadPool.postToUiThread(new NoOpTask() {

							@Override
							public void run() {
								if (wheelMode == WheelMode.color) {
									setHueValue((int) hue);
								} else if (wheelMode == WheelMode.brightness) {
									setBrightnessValue((int) brightness);
								} else if (wheelMode == WheelMode.saturation) {
									setSaturationValue((int) saturation);
								}
							}
						});

					}
				}

			}

		};

		ThreadPool.addNamedThread(noOpTask, "Load Color Hue Data");

	}

	private void pollHueSaturation() {
		NoOpTask noOpTask = new NoOpTask() {

			@Override
			public void run() {

				final StatusSource state = resolveState(VolumeWheel.this.device, control);
				VolumeWheel.this.device.handle(state);

				if (state == null || !(state.getError() == null)) {
					return;
				}
				if (!ready)
					ready = true;

				wheelBase.post(new Runnable() {

					@Override
					public void run() {
						applyHueSaturation(state);
					}
				});

			}

		};
		ThreadPool.addNamedThread(noOpTask, "VolumeWheel Hue State Process");
	}

	/**
	 * A HueGateway with a HueResource gets a fresh HueDevice status; any other StateReceiver
	 * reports its own state; everything else yields null, which callers treat as nothing to apply.
	 */
	private StatusSource resolveState(BaseGateway2 d, Device2 ctrl) {
		StatusSource state = null;

		if (d instanceof HueGateway && ctrl instanceof HueResource) {
			state = new HueDevice((HueGateway) d, (HueResource) ctrl);
		} else {
			if (ctrl instanceof StateReceiver) {
				state = ((StateReceiver) ctrl).getState();
			}
		}

		return state;
	}

	/**
	 * Turns the knob image to value degrees and, for local changes, converts the angle into the
	 * current target's units. Does nothing before the views exist or while the environment does
	 * not report idle.
	 */
	private void rotateTo(float value) {
		if (wheelImage == null)
			return;
		if (!getEnvironment().isIdle()) {
			return;
		}

		Matrix matrix = new Matrix();
		// Rotation pivots on the centre of the scaled widget, and a new matrix replaces the
		// previous one, so value is an absolute angle, not a delta.
		matrix.postRotate(value, scaleSize(getWidth()) / 2, scale(getHeight()) / 2);
		wheelImage.setScaleType(ImageView.ScaleType.MATRIX);
		wheelImage.setImageMatrix(matrix);

		// A jump of more than 180 degrees is read as crossing the top. Example: from 10 to 350
		// subtracts 360, giving targetAngle -10, a 20-degree turn back; from 350 to 10 adds 360,
		// giving 370.
		if (value > angle) {
			if (value - 180 > angle) {
				angleTurns -= 360;
			}
		} else {
			if (value + 180 < angle) {
				angleTurns += 360;
			}
		}
		targetAngle = angleTurns + value;
		angle = value;

		if (!applyingRemote) {
			lastLocalChangeTime = new Date().getTime();
			if (hueDevice != null && PowerState.on.equals(powerState)) {
				if (control == null) {
					control = resolveHueControl();
				}
				if (WheelMode.color.equals(wheelMode)) {
					// Hue runs counterclockwise: angle 360 or 0 gives 0, angle 270 gives
					// 65535*90/360=16383.75.
					float newHue = 65535 * (360 - angle) / 360;
					if (newHue != hue)
						hue = newHue;
				} else if (WheelMode.brightness.equals(wheelMode)) {
					// Arc position scaled to 0..254: angle 225 gives 0, 0 gives 127, 135 gives
					// 254.
					float newHue = 254 * (angle > 180 ? angle - 225 : angle + 135) / 270;
					if (brightness != newHue)
						brightness = (newHue);
				} else if (WheelMode.saturation.equals(wheelMode)) {
					float newHue = 254 * (angle > 180 ? angle - 225 : angle + 135) / 270;
					if (saturation != newHue)
						saturation = (newHue);
				}

				// Only when all three values are known is a #rrggbb color pushed: a StateReceiver
				// gets it as its status, any other control gets a color event, repeated for each
				// light of a HueGroup.
				if (hue != -1 && brightness != -1 && saturation != -1) {
					String argb = buildHexColor();

					if (control instanceof StateReceiver) {
						((StateReceiver) control).setStatus(argb);
					} else {
						EventBus.fire(new Event(control.getId(), "color", argb));
						if (control instanceof HueGroup) {
							for (HueLight light : ((HueGroup) control).getLights()) {
								EventBus.fire(new Event(light.getId(), "color", argb));
							}
						}

					}

				}

			} else if (systemName == null && dimDeviceId == null) {
				// Plain IR wheels only: whole steps of stepSize are queued from stepBase. Example:
				// stepBase 270 and targetAngle 295 give (int)25/10=2 steps and stepBase 290; a
				// later 301 gives 1 step and 300. Remainders carry over to the next move.
				if (targetAngle - stepSize > stepBase) {
					int wheelsteps = (int) (targetAngle - stepBase) / stepSize;
					// Interrupting the worker cuts short its 5-second sleep so the queued step is
					// sent at once.
					synchronized (pendingSteps) {
						pendingSteps.add(wheelsteps);
						workerThread.interrupt();
						touching = false;
					}
					stepBase += wheelsteps * stepSize;
				} else if (targetAngle + stepSize <= stepBase) {
					// Mirror case, queued as a negative count. Example: stepBase 270 and
					// targetAngle 255 give 1 step and stepBase 260.
					int wheelsteps = (int) (stepBase - targetAngle) / stepSize;
					synchronized (pendingSteps) {
						pendingSteps.add(-wheelsteps);
						workerThread.interrupt();
						touching = false;
					}
					stepBase -= wheelsteps * stepSize;
				}
			}
		}
	}

	/**
	 * Sends a percent (0..100) to the configured target. It only acts during a drag, and not while
	 * a dimmer is powered but not yet switched on by the user. force=true is used by the periodic
	 * worker loop and marks the action as registered. force=false is used on release and drives
	 * setLevelUnregistered rather than setLevel.
	 */
	private void sendAngle(float value, boolean force) {
		if (isDimmerOn() && !userOn)
			return;
		if (!dragging)
			return;

		// Forced sends from the worker loop skip a value equal to the last one; the release send
		// always goes out, and both update lastSentValue.
		if (value == lastSentValue && force)
			return;
		lastSentValue = value;

		// A configured system takes the volume path. The device attribute is deviceName when that
		// names a BluesoundDevice; otherwise it is the system's selected gateway, and
		// tell_slaves=1 is added when more than one gateway is active, except for the name
		// WORKINGDEVICE, which never adds it.
		if (systemName != null && systemName.length() > 0) {

			BaseGateway2 device = DeviceStore.getInstance().findGateway(deviceName);
			BluesoundSystem system = (BluesoundSystem) DeviceStore.getInstance().findGateway(systemName);

			BluesoundAction action = new BluesoundAction(systemName, "Volume");

			if (device instanceof BluesoundDevice)
				action.addAttribute("device", deviceName);
			else if (!"WORKINGDEVICE".equals(deviceName)) {
				action.addAttribute("device", system.getSelectedGateway().getId());
				if (system.getActiveGateways().length > 1) {
					action.addAttribute("tell_slaves", "1");
				}
			} else {
				action.addAttribute("device", system.getSelectedGateway().getId());
			}

			if (force) {
				action.markRegistered();
			}

			// The percent is truncated, so 42.9 is sent as 42.
			action.addAttribute("level", Integer.toString((int) value));

			action.perform();
		} else if (dimDeviceId != null && dimDeviceId.length() > 0) {
			// Dimmer path: only an OpenHabThing whose gateway is found receives a Dimmer action.
			Device2 dev = DeviceStore.getInstance().getControlById(dimDeviceId);

			if (dev != null) {
				BaseGateway2 gateway = DeviceStore.getInstance().findGateway(dev.getGateway());

				if (dev != null && gateway != null) {
					if (dev instanceof OpenHabThing) {

						OpenhabAction action = new OpenhabAction(dev.getId(), "Dimmer");
						action.setValue(Integer.toString((int) value));

						if (force) {
							action.markRegistered();
						}

						action.perform();
					}
				}

			}

		}

		// Independent of the paths above, a LightControl also gets the level: setLevel for worker
		// sends, setLevelUnregistered for the release.
		if (getValueController() != null) {
			LightControl light = getValueController();

			if (light != null && light instanceof LightControl) {
				if (force) {
					light.setLevel(value);
				} else {
					light.setLevelUnregistered(value);
				}

			}
		}

	}

	/**
	 * Stores whatever hue, bri and sat the state holds, then moves the knob by bri, which must be
	 * an integer string here.
	 */
	private void applyHueState(StatusSource state) {
		applyHueValues(state);
		int bri = Integer.parseInt(state.resolveText("bri"));
		Log.log("Wheel - Hue brightness: " + bri, LogCategory.WIDGET);
		setBrightnessValue(bri);

	}

	/**
	 * Maps 0..100% onto the 270-degree arc starting at 225. Examples: 0 gives 225, 50 gives 360
	 * folded to 0, 100 gives 495 folded to 135. Goes through rotateTo, so it counts as a local
	 * change unless setAngleSilently wraps it.
	 */
	private void setAngleFromPercent(float percent) {
		float angle = 270 * percent / 100 + 45 + 180;
		if (angle >= 360) {
			angle = angle - 360;
		}
		rotateTo(angle);
	}

	private void applyHueColor(StatusSource state) {
		applyHueValues(state);
		if (StringUtils.isInteger(state.resolveText("hue"))) {
			setHueValue(Integer.parseInt(state.resolveText("hue")));
		}
	}

	/**
	 * The finally block restores applyingRemote even if rotateTo throws, so later local moves are
	 * not treated as remote.
	 */
	private void setAngleSilently(float percent) {
		applyingRemote = true;
		try {
			setAngleFromPercent(percent);
		} finally {
			applyingRemote = false;
		}
	}

	/**
	 * Moves the knob only when sat is an integer string; other fields are still stored first.
	 */
	private void applyHueSaturation(StatusSource state) {
		applyHueValues(state);
		String satText = state.resolveText("sat");
		if (StringUtils.isInteger(satText)) {
			int sat = Integer.parseInt(satText);
			Log.log("Wheel - Hue saturation: " + sat, LogCategory.WIDGET);
			setSaturationValue(sat);
		}
	}

	/**
	 * Keeps the widget square: when wheelBase is measured non-square, the smaller side becomes the
	 * new size, divided back through scaleSize so the stored size is unscaled. Example, with a
	 * scaleSize that doubles: min 200 gives 200*200/400=100. Errors are logged so a layout pass
	 * never throws.
	 */
	private void addLayoutListener(final RelativeLayout ll) {
		this.layoutListener = new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				try {
					if (wheelBase == null) {
						return;
					}
					if (wheelBase.getMeasuredHeight() != wheelBase.getMeasuredWidth() && !noMargins) {
						int min = Math.min(wheelBase.getMeasuredHeight(), wheelBase.getMeasuredWidth());
						// Only resizes when the size differs, so a later pass with matching size
						// does nothing.
						if (VolumeWheel.this.getWidth() != min || VolumeWheel.this.getHeight() != min) {

							int newSize = min * min / scaleSize(min);
							VolumeWheel.this.setWidth(newSize);
							VolumeWheel.this.setHeight(newSize);
							buildLayout();
						}

					}
				} catch (Exception e) {
					Log.logThrowable("Error while resizing Wheel Widget", LogCategory.WIDGET, e);
				}
			}
		};
		ll.addOnLayoutChangeListener(this.layoutListener);
	}

	/**
	 * Time of the last scroll; syncRemoteState waits 5 seconds after it before reading remote
	 * values.
	 */
	private long lastTouchTime;

	/**
	 * Only fields present in the state are overwritten; absent ones keep their last value,
	 * including -1.
	 */
	private void applyHueValues(StatusSource state) {
		if (state.resolveText("hue") != null)
			hue = Integer.parseInt(state.resolveText("hue"));

		if (state.resolveText("bri") != null)
			brightness = Integer.parseInt(state.resolveText("bri"));

		if (state.resolveText("sat") != null)
			saturation = Integer.parseInt(state.resolveText("sat"));

	}

	/**
	 * Acts only when the controller currently reports powered; for an unpowered controller the
	 * call is ignored.
	 */
	private void setDimmerPower(boolean on) {

		if (isDimmerOn()) {

			LightControl ctrl = getValueController();
			if (ctrl != null) {
				ctrl.setPower(on);
			}
		}

	}

	/**
	 * Swaps the button image only when the power state changes, but always rescales and reapplies
	 * it. Switching a light wheel off also resets the knob: a dimmer goes to 0%, otherwise the
	 * knob goes to 0 degrees and, outside slider mode, the base returns to the color wheel in
	 * color mode.
	 */
	private void setPowerState(boolean on) {
		if (on) {
			if (powerState != PowerState.on) {
				powerState = PowerState.on;
				if (imageStyle == 2) {
					buttonBitmap = BitmapFactory
							.decodeResource(IRControlApplication.getInstance().getResources(), R.drawable.wheelbuttonglason);
				} else {
					buttonBitmap = BitmapFactory
							.decodeResource(IRControlApplication.getInstance().getResources(), R.drawable.wheelbutton);
				}
			}
		} else {
			if (powerState != PowerState.off) {
				powerState = PowerState.off;
				if (imageStyle == 2) {
					buttonBitmap = BitmapFactory
							.decodeResource(IRControlApplication.getInstance().getResources(), R.drawable.wheelbuttonglasoff);
				} else {
					buttonBitmap = BitmapFactory
							.decodeResource(IRControlApplication.getInstance().getResources(), R.drawable.wheelbuttonoff);
				}
			}
		}
		Matrix matrix = new Matrix();
		// Scales the button bitmap to the widget's scaled size; createBitmap with filtering
		// produces the sized copy that wheelImage shows.
		matrix.postScale(scaleSize(getWidth()) / (float) buttonBitmap.getWidth(),
				scale(getHeight()) / (float) buttonBitmap.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(buttonBitmap, 0, 0, buttonBitmap.getWidth(), buttonBitmap.getHeight(), matrix, true);
		if (wheelImage != null) {
			wheelImage.setImageBitmap(bitmap);
		}

		boolean hasHueDevice = !StringUtils.isEmpty(hueDevice);
		if (hasHueDevice && !on) {

			boolean isDimmer = isDimmerOn();
			if (isDimmer) {

				setAngleFromPercent(0.0f);
			} else {

				rotateTo(0);
				if (!sliderMode) {
					if (imageStyle == 2) {
						wheelBase.setImageResource(R.drawable.magicwheelcolor);
					} else {
						wheelBase.setImageResource(R.drawable.wheelcolor);
					}

					wheelMode = WheelMode.color;
				}
			}

		}

	}

	private boolean suppressSend;

	/**
	 * Runs at most one up task at a time. The task keeps a single up IrAction held: it re-triggers
	 * it while the state is up, or drops a command held in the other direction and starts the up
	 * command. While a task is in flight, a held down command is dropped right away instead.
	 */
	private void increaseVolume(final int value) {

		synchronized (this) {

			if (!volumeBusy) {
				volumeBusy = true;
				NoOpTask noOpTask = new NoOpTask() {

					@Override
					public void onFinish() {
						super.onFinish();
						volumeBusy = false;
					}

					@Override
					public void run() {
						// heldCommand is shared with decreaseVolume and the release handlers;
						// setRepeating is called on it before it is dropped.
						if (heldCommand != null) {
							if (commandState == CommandState.up) {
								heldCommand.trigger();
							} else {
								heldCommand.setRepeating();
								heldCommand = null;
								commandState = CommandState.idle;
							}
						}
						if (heldCommand == null) {

							// A new command starts only when exactly one up action is configured
							// and it is an IrAction; makeComplex is called before perform.
							Action[] actions = getActions("up");
							if (actions != null && actions.length == 1) {
								if (actions[0] instanceof IrAction) {
									heldCommand = (IrAction) actions[0];
									heldCommand.makeComplex();
									heldCommand.perform();
									commandState = CommandState.up;
								}
							}
						}

					}

				};

				ThreadPool.addNamedThread(noOpTask, "Increase Volume");

			} else {
				if (heldCommand != null) {
					if (!(commandState == CommandState.up)) {
						heldCommand.setRepeating();
						heldCommand = null;
						commandState = CommandState.idle;
					}
				}

			}
		}
	}

	/**
	 * IR command currently held by a volume task; null when none.
	 */
	private IrAction heldCommand;

	/**
	 * Mirror of increaseVolume for the down action and CommandState.down.
	 */
	private void decreaseVolume(final int value) {

		synchronized (this) {
			if (!volumeBusy) {
				volumeBusy = true;
				NoOpTask noOpTask = new NoOpTask() {

					@Override
					public void onFinish() {
						super.onFinish();
						volumeBusy = false;
					}

					@Override
					public void run() {

						if (heldCommand != null) {
							if (commandState == CommandState.down) {
								heldCommand.trigger();
							} else {
								heldCommand.setRepeating();
								heldCommand = null;
								commandState = CommandState.idle;
							}

						}
						if (heldCommand == null) {

							Action[] actions = getActions("down");

							if (actions != null && actions.length == 1) {
								if (actions[0] instanceof IrAction) {
									heldCommand = (IrAction) actions[0];
									heldCommand.makeComplex();
									heldCommand.perform();
									commandState = CommandState.down;
								}
							}
						}

					}

				};

				ThreadPool.addNamedThread(noOpTask, "Decrease Volume");

			} else {

				if (heldCommand != null) {
					if (!(commandState == CommandState.down)) {
						heldCommand.setRepeating();
						heldCommand = null;
						commandState = CommandState.idle;
					}
				}
			}
		}
	}

	/**
	 * Inverse of the arc mapping in rotateTo, with integer division first. Examples: 0 gives 0 and
	 * angle 225; 127 gives 135 and angle 0; 254 gives 270 and angle 135.
	 */
	private void setBrightnessValue(int value) {

		float brightness = 270 * (value) / 254;
		rotateTo(brightness >= 135 ? brightness - 135 : brightness + 225);
	}

	/**
	 * Integer math: 0 gives angle 360, and 16384 gives 360*16384/65535=90, so angle 270.
	 */
	private void setHueValue(int value) {
		rotateTo(360 - (360 * (value) / 65535));
	}

	private void setSaturationValue(int value) {

		float saturation = 270 * (value) / 254;

		rotateTo(saturation >= 135 ? saturation - 135 : saturation + 225);
	}

	/**
	 * Reads the light state once off the UI thread, then on the main looper aligns local power
	 * with it: off locally but on remotely switches on and loads the current mode's value; on
	 * locally but off remotely switches off. Null or error states change nothing.
	 */
	private void checkHueState() {

		Log.log("Boot Hue Wheel " + hueDevice + " State=" + powerState, LogCategory.WIDGET);
		NoOpTask task = new NoOpTask() {

			@Override
			public void run() {
				final StatusSource state = resolveState(device, control);
				if (state == null)
					return;
				device.handle(state);
				if (!StringUtils.isEmpty(state.getError())) {
					return;
				}

				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (powerState != PowerState.on) {
							Log.log("Hue Wheel is switched off: " + hueDevice, LogCategory.WIDGET);
							if (state.getState() == PowerState.on) {
								Log.log("Switching Hue Wheel on: " + hueDevice, LogCategory.WIDGET);
								setPowerState(true);
								if (wheelMode == WheelMode.color && (device instanceof HueGateway || control instanceof StateReceiver)) {

									applyHueColor(state);
								}

								if (wheelMode == WheelMode.brightness && device instanceof HueGateway) {
									setBrightnessValue(Integer.parseInt(state.resolveText("bri")));
								}

								if (wheelMode == WheelMode.saturation && device instanceof HueGateway) {
									setSaturationValue(Integer.parseInt(state.resolveText("sat")));
								}
							}
						} else {
							if (powerState != PowerState.off) {
								Log.log("Hue Wheel is switched on: " + hueDevice, LogCategory.WIDGET);
								if (state.getState() == PowerState.off) {
									Log.log("Switching Hue Wheel off: " + hueDevice, LogCategory.WIDGET);
									setPowerState(false);
								}
							}
						}

						// A StateReceiver that is on but still has an unknown component gets a
						// full color read.
						if (control instanceof StateReceiver && (brightness == -1 || saturation == -1 || hue == -1)
								&& powerState == PowerState.on) {
							loadHueColor();
						}

					}
				});

				// Set on the pool thread right after posting, so ready can become true before the
				// UI runnable has run.
				ready = true;
			}

		};

		ThreadPool.addNamedThread(task, "Check Hue State");

	}

	/**
	 * Pulls the current remote value and moves the knob. Skipped when destroyed, disabled or
	 * within 5 seconds of the last scroll, so a remote read does not move the knob under the
	 * user's finger.
	 */
	private void syncRemoteState() {
		if (isDestroyed()) {
			return;
		}
		if (!isEnabled()) {
			return;
		}

		long timespan = new Date().getTime() - lastTouchTime;
		if (timespan < 5000) {
			return;
		}

		if (systemName != null && systemName.length() > 0) {

			NoOpTask noOpTask = new NoOpTask() {

				@Override
				public void run() {
					// When deviceName names no gateway, the system itself is used for the volume
					// query.
					BaseGateway2 gateway = DeviceStore.getInstance().findGateway(deviceName);

					BluesoundSystem system = (BluesoundSystem) DeviceStore.getInstance().findGateway(systemName);

					if (system == null) {
						Log.logWithoutThrowable("Bluesound Systen " + systemName + " not found", LogCategory.CONFIGURATION);
					}
					if (gateway == null) {
						if ("WORKINGDEVICE".equals(deviceName)) {
							system.getSelectedGateway();
						}
						gateway = system;
					}

					if (system == null)
						return;
					if (gateway == null)
						return;

					final Integer volume = system.getVolume(gateway);
					if (volume == null)
						return;

					ThreadPool.postToUiThread(new NoOpTask() {

						@Override
						public void run() {

							if (volume != null) {
								int delta = volume;
							}

							// A difference under 3 percent is ignored once ready. Example: knob at
							// 40% and volume 42 gives diff 2 and no move; before ready even an
							// equal value is applied, so ready gets set.
							float diff = Math.abs(getPercent() - volume);
							if (diff < 3 && ready) {
								return;
							}

							setAngleSilently(volume);

							setPowerState(true);

							ready = true;

						}
					});

				}

			};
			ThreadPool.addNamedThread(noOpTask, "Wheel Widget Bluesound Update");

		} else if (dimDeviceId != null || valueFrom != null) {
			// Dimmer and value-range wheels ask their controller; an Integer or Float level of 0
			// or more becomes the angle and sets userOn, while a negative level means off and
			// shows 0%.
			if (valueController == null)
				valueController = getValueController();

			if (valueController != null) {
				valueController.readLevel(new Sink() {

					@Override
					public void write(final Object o) {

						if (o instanceof Integer) {
							NoOpTask task = new NoOpTask() {

								@Override
								public void run() {

									if (((Integer) o) >= 0) {
										setAngleFromPercent(((Integer) o).intValue());

										setPowerState(true);
										userOn = true;
									} else {
										setAngleFromPercent(0.0f);
										setPowerState(false);
										userOn = false;
									}
									ready = true;
								}

							};
							ThreadPool.postToUiThread(task);
						} else if (o instanceof Float) {
							NoOpTask task = new NoOpTask() {

								@Override
								public void run() {

									if (((Float) o >= 0.0f)) {
										setAngleFromPercent(((Float) o).floatValue());

										setPowerState(true);

										userOn = true;
									} else {
										setAngleFromPercent(0.0f);
										setPowerState(false);
										userOn = false;
									}
									ready = true;

								}

							};
							ThreadPool.postToUiThread(task);
						}

					}
				});

			}

			// For an OpenHabThing dimmer, the first call resolves control and queries its Dimmer
			// channel through a ColorItem request; later calls skip this because control is then
			// set. The reply is used as a percent when it parses as an integer or a float.
			if (dimDeviceId != null) {
				if (control == null) {
					control = DeviceStore.getInstance().getControl(dimDeviceId, OpenHabThing.class);

					if (control != null) {

						final BaseGateway2 gateway = DeviceStore.getInstance()
								.getGateway(control.getGateway(), BaseGateway2.class);

						if (gateway != null) {

							NoOpTask task = new NoOpTask() {

								@Override
								public void run() {

									String channelState = ((OpenHabThing) control).getChannelValue("Dimmer");

									if (gateway != null && channelState != null) {
										final ColorItem colorItem = new ColorItem((OpenHabGateway) gateway, (OpenHabThing) control,
												channelState);
										((OpenHabGateway) gateway).sendRequest(colorItem);
										if (colorItem.getError() != null) {
											return;
										}

										final String state = (String) colorItem.getState();
										Log.log("OpenHab Dimmer State = " + state, LogCategory.WIDGET);

										if (StringUtils.isInteger(state)) {
											ThreadPool.postToUiThread(new NoOpTask() {

												@Override
												public void run() {
													setAngleFromPercent(Integer.parseInt(state));
													setPowerState(true);
													ready = true;
												}
											});
										}

										if (StringUtils.isFloat(state)) {
											ThreadPool.postToUiThread(new NoOpTask() {

												@Override
												public void run() {
													setAngleFromPercent(Float.parseFloat(state));
													setPowerState(true);
													ready = true;
												}
											});
										}
									}

								}

							};
							ThreadPool.addNamedThread(task, "Wheel Widget Dimmer Update");

						}

					}

				}
			}

		}

	}

	/**
	 * Converts the stored hue, saturation and brightness to #rrggbb through the platform's HSV
	 * conversion. Example: hue 21845, saturation 254 and brightness 254 give HSV (120,1,1) and
	 * #00ff00.
	 */
	private String buildHexColor() {
		float[] hsv = new float[3];
		hsv[0] = 360 * hue / 65535;
		hsv[1] = saturation / 254;
		hsv[2] = brightness / 254;
		int color = Color.HSVToColor(hsv);

		int green = Color.green(color);
		int blue = Color.blue(color);
		int red = Color.red(color);

		// Prefixing 0 and keeping the last two characters pads each channel: 5 becomes 05, 255
		// stays ff.
		String blueStr = "0" + Integer.toHexString(blue);
		blueStr = blueStr.substring(blueStr.length() - 2);

		String redStr = "0" + Integer.toHexString(red);
		redStr = redStr.substring(redStr.length() - 2);

		String greenStr = "0" + Integer.toHexString(green);
		greenStr = greenStr.substring(greenStr.length() - 2);

		String result = "#" + redStr + greenStr + blueStr;

		return result;
	}

	/**
	 * Cached after the first non-null result. A dimdevice that is a LightControl is used, but a
	 * valueFrom and valueTo pair replaces it with a LocalValueController, since that check runs
	 * afterwards.
	 */
	private LightControl getValueController() {
		if (valueController == null) {

			if (dimDeviceId != null) {

				Device2 ctrl = DeviceStore.getInstance().getControl(getDimDevice(), Device2.class);

				if (ctrl instanceof LightControl) {
					valueController = (LightControl) ctrl;
				}

			}
			if (valueFrom != null && valueTo != null) {
				valueController = new LocalValueController();
			}
		}

		return valueController;
	}

	/**
	 * Inverse of setAngleFromPercent: subtract 180, wrap into 0..360, drop the 45 below the arc
	 * start and scale 270 to 100. Examples: 225 gives 0, 0 gives 50, 135 gives 100; angles in the
	 * gap give values outside 0..100.
	 */
	private float getPercent() {
		float result = angle - 180;
		if (result < 0) {
			result = result + 360f;
		}

		result = ((result - 45) * 100) / (270);

		return result;
	}

	/**
	 * Resolves control and its gateway only while either is missing; resolveHueControl may already
	 * set device for -selected names.
	 */
	private void ensureDevice() {
		if (control == null || device == null) {
			control = resolveHueControl();
			if (control != null) {
				device = DeviceStore.getInstance().findGateway(control.getGateway());
			}

		}
	}

	/**
	 * Trigger names offered for actions; up and down drive the IR steps, value and state drive the
	 * value-range controller.
	 */
	@Override
	public String[] getTriggerNames() {
		return new String[] { "up", "down", "onstart", "state", "onstatechange", "value" };
	}

	@Override
	public String getTypeName() {
		return "Volume Wheel";
	}

	/**
	 * Builds the fixed-arc view used for systems, dimmers and value ranges: base image, rotating
	 * button image, touch handler and gesture detector, then reads the remote value on a pool
	 * thread. Sets sliderMode, so the arc rule applies.
	 */
	@SuppressLint("ClickableViewAccessibility")
	public void attachView(final RelativeLayout ll) {

		control = resolveHueControl();

		// Detaching the base view from its window also stops the worker loop.
		wheelBase = new ImageView(ll.getContext()) {
			@Override
			protected void onDetachedFromWindow() {
				running = false;
				super.onDetachedFromWindow();
			}
		};
		if (imageStyle == 2) {
			wheelBase.setImageResource(R.drawable.magicwheelbasefix);
		} else {
			wheelBase.setImageResource(R.drawable.wheelbasefix);
		}

		wheelBase.setScaleType(ImageView.ScaleType.FIT_CENTER);

		ll.addView(wheelBase);

		applyLayout(wheelBase);

		if (imageStyle == 2) {
			buttonBitmap = BitmapFactory.decodeResource(IRControlApplication.getInstance().getResources(),
					R.drawable.wheelbuttonglasoff);
		} else {
			buttonBitmap = BitmapFactory.decodeResource(IRControlApplication.getInstance().getResources(), R.drawable.wheelbuttonoff);
		}
		wheelImage = new ImageView(ll.getContext());

		Matrix matrix = new Matrix();
		matrix.postScale(scaleSize(getWidth()) / (float) buttonBitmap.getWidth(),
				scale(getHeight()) / (float) buttonBitmap.getHeight());

		Bitmap bitmap = Bitmap.createBitmap(buttonBitmap, 0, 0, buttonBitmap.getWidth(), buttonBitmap.getHeight(), matrix, true);
		wheelImage.setImageBitmap(bitmap);
		ll.addView(wheelImage);

		applyLayout(wheelImage);

		wheelImage.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent evt) {

				// Touches are consumed without effect until the first remote read has finished.
				if (!ready)
					return true;

				if (!isEnabled()) {
					return true;
				}

				if (evt.getAction() == MotionEvent.ACTION_DOWN) {
					dragging = true;
					// The wheel holds the activity lock keyed by its toString for the whole drag;
					// if the lock is not obtained the touch is swallowed.
					if (!IRControlApplication.getCurrentMainActivity().tryLock("Wheel_" + VolumeWheel.this.toString())) {
						return true;
					}
					touching = true;
					dragging = true;
					// The highlighted base is shown only when the drag will take effect.
					if (!isDimmerOn() || userOn) {
						if (imageStyle == 2) {
							wheelBase.setImageResource(R.drawable.magicwheelbasefixgreen);
						} else {
							wheelBase.setImageResource(R.drawable.wheelbasefixblue);
						}

					}

				} else if (evt.getAction() == MotionEvent.ACTION_UP || evt.getAction() == MotionEvent.ACTION_CANCEL) {
					try {
						// A tap, with no scroll in between, on a powered dimmer toggles userOn and
						// the dimmer's power and swaps the button image.
						if (touching && isDimmerOn()) {
							suppressSend = false;
							if (!userOn) {

								// Device on
								setDimmerPower(true);
								userOn = true;

								buttonBitmap = BitmapFactory.decodeResource(
										IRControlApplication.getInstance().getResources(), R.drawable.wheelbutton);
							} else {
								// Device off

								userOn = false;
								if (imageStyle == 2) {
									wheelBase.setImageResource(R.drawable.magicwheelbasefix);
								} else {
									wheelBase.setImageResource(R.drawable.wheelbasefix);
								}

								buttonBitmap = BitmapFactory.decodeResource(
										IRControlApplication.getInstance().getResources(), R.drawable.wheelbuttonoff);
								setDimmerPower(false);

							}
							Matrix matrix = new Matrix();
							matrix.postScale(scaleSize(getWidth()) / (float) buttonBitmap.getWidth(),
									scale(getHeight()) / (float) buttonBitmap.getHeight());
							Bitmap bitmap = Bitmap.createBitmap(buttonBitmap, 0, 0, buttonBitmap.getWidth(),
									buttonBitmap.getHeight(), matrix, true);
							wheelImage.setImageBitmap(bitmap);
						}

						// While the dimmer is off, the knob snaps back to 0% and nothing is sent.
						// The lock is released in that case too.
						if (isDimmerOn() && !userOn) {
							setAngleFromPercent(0.0f);
							IRControlApplication.getCurrentMainActivity().unlock("Wheel_" + VolumeWheel.this.toString());

							return true;
						}
						IRControlApplication.getCurrentMainActivity().unlock("Wheel_" + VolumeWheel.this.toString());

						if (imageStyle == 2) {
							wheelBase.setImageResource(R.drawable.magicwheelbasefix);
						} else {
							wheelBase.setImageResource(R.drawable.wheelbasefix);
						}

						// On release the final position is sent unregistered, not as a forced level.
						// The finally block clears dragging after the send, because sendAngle
						// requires dragging.
						sendAngle(getPercent(), false);
					} finally {
						dragging = false;
					}

				}

				// Every event, including down and up, also feeds the detector so that scrolls
				// reach onScroll.
				boolean gestureHandled = gestureDetector.onTouchEvent(evt);

				return gestureHandled;
			}
		});

		if (gestureListener != null) {
			gestureDetector = new GestureDetector(wheelImage.getContext(), gestureListener);

		}

		addLayoutListener(ll);

		sliderMode = true;

		// Initial remote read, run off the UI thread.
		NoOpTask noOpTask = new NoOpTask() {

			@Override
			public void run() {

				syncRemoteState();

			}

		};

		ThreadPool.addNamedThread(noOpTask, "Wheel Widget Bluesound Set");
	}

	/**
	 * Routes bus events to the matching target: volume reports, refresh requests, selected-light
	 * changes, light state and color, and dimmer or value levels. Each block checks its own sender
	 * and property, so one event can reach several blocks.
	 */
	@Override
	public void onEvent(final Event evt) {
		super.onEvent(evt);
		if (isDestroyed()) {
			return;
		}

		long updateTimespan = new Date().getTime() - lastLocalChangeTime;
		boolean canUpdate = updateTimespan >= 5000;

		if (deviceName != null && deviceName.equals(evt.getSender())) {

			// Volume reports are applied silently so they do not count as local changes; the cast
			// requires the value to be an Integer.
			if ("state#volume".equals(evt.getProperty())) {
				final int event = (Integer) evt.getValue();

				NoOpTask task = new NoOpTask() {

					@Override
					public void run() {
						setAngleSilently(event);
					}

				};
				ThreadPool.postToUiThread(task);
			}
		}

		// For WORKINGDEVICE, volume reports are accepted from whichever gateway the system
		// currently has selected.
		BluesoundSystem system = (BluesoundSystem) DeviceStore.getInstance().findGateway(systemName);
		if ("WORKINGDEVICE".equals(deviceName) && system.getSelectedGateway() != null
				&& system.getSelectedGateway().getId().equals(evt.getSender())) {

			if ("state#volume".equals(evt.getProperty())) {
				final int event = (Integer) evt.getValue();

				NoOpTask task = new NoOpTask() {

					@Override
					public void run() {
						setAngleSilently(event);
					}

				};
				ThreadPool.postToUiThread(task);
			}
		}

		if ("refresh".equals(evt.getProperty())) {
			syncRemoteState();
		}

		// For a -selected name the 9-character suffix is stripped to find the gateway; its
		// selected resource becomes control and the mode follows the configured selector.
		if (hueDevice != null && hueDevice.equals(evt.getSender()) && hueDevice.endsWith("-selected")) {

			DeviceStore store = DeviceStore.getInstance();
			device = store.findGateway(hueDevice.substring(0, hueDevice.length() - 9));

			if (device != null && device instanceof HueGateway) {
				String id = ((HueGateway) device).getSelectedId();

				if (id != null) {
					if (HueSelector.Brightness == selector) {
						wheelMode = WheelMode.brightness;
						sliderMode = true;
					} else if (HueSelector.Saturation == selector) {
						wheelMode = WheelMode.saturation;
						sliderMode = true;
					} else {
						wheelMode = WheelMode.color;
						sliderMode = false;
					}

					HueResource r = (HueResource) store.getControlById(id);
					control = r;

					if (control != null) {
						Log.log("Hue Wheel Device set to: " + control.getId(), LogCategory.WIDGET);
						checkHueState();
					}

				}

			}

		}

		if (evt.getSender() != null) {

			if (hueDevice != null) {
				if (control == null) {
					control = resolveHueControl();
				}

				// Light events are taken from the configured name or from the resolved control's
				// id.
				if (evt.getSender().equals(hueDevice) || control != null && evt.getSender().equals(control.getId())) {

					if (control instanceof HueResource) {
						if ("state".equals(evt.getProperty())) {

							// Posted to wheelImage so it runs on the UI thread; after updating
							// power it re-reads the value for the current mode.
							wheelImage.post(new ResultRunnable<Event>(evt) {

								@Override
								public void run() {

									ensureDevice();

									if ("on".equals(evt.getValue())) {
										setPowerState(true);
									} else if ("off".equals(evt.getValue())) {
										setPowerState(false);
									}

									if (powerState == PowerState.on) {

										if (device instanceof HueGateway) {
											if (wheelMode == WheelMode.color) {

												pollHueColor();

											} else if (wheelMode == WheelMode.brightness) {

												pollHueBrightness();
											} else if (wheelMode == WheelMode.saturation) {

												pollHueSaturation();
											}
										} else {
											if (control instanceof StateReceiver) {
												loadHueColor();
											}

										}

									}

								}
							});

						}

						// Color events are dropped during a drag so a remote echo does not move
						// the knob under the finger.
						if ("color".equals(evt.getProperty()) && !dragging) {
							applyColorEvent(evt);

						}
					}

					if (control instanceof StateReceiver) {
						if ("state".equals(evt.getProperty())) {

							wheelImage.post(new ResultRunnable<Event>(evt) {

								@Override
								public void run() {

									ensureDevice();

									if ("on".equals(getValue().getValue())) {
										setPowerState(true);
									} else if ("off".equals(getValue().getValue())) {
										setPowerState(false);
									}

									if (powerState == PowerState.on) {

										if (device instanceof HueGateway) {
											if (wheelMode == WheelMode.color) {

												pollHueColor();

											} else if (wheelMode == WheelMode.brightness) {

												pollHueBrightness();
											} else if (wheelMode == WheelMode.saturation) {

												pollHueSaturation();
											}
										}

									}

								}
							});

						}

						if ("color".equals(evt.getProperty()) && !dragging) {
							applyColorEvent(evt);

						}
					}

					// An initialized event with value true triggers a fresh power and value check.
					if ("initialized".equals(evt.getProperty())) {

						if (Boolean.TRUE.equals(evt.getValue())) {

							ensureDevice();

							checkHueState();

						}

					}
				}

			}

		}

		// Dimmer and value wheels let the controller pick a level out of any event; a found level
		// is applied silently and switches the wheel on.
		if (dimDeviceId != null || valueFrom != null) {

			if (valueController == null)
				valueController = getValueController();
			if (valueController != null) {
				valueController.readLevelFromEvent(evt, new Sink() {

					@Override
					public void write(final Object o) {

						if (o instanceof Integer) {
							NoOpTask task = new NoOpTask() {

								@Override
								public void run() {
									setAngleSilently(((Integer) o).intValue());
									ready = true;
									setPowerState(true);

								}
							};
							ThreadPool.postToUiThread(task);
						}
					}
				});
			}

			if (control instanceof OpenHabThing && control.getId().equals(evt.getSender())) {
				if ("initialized".equals(evt.getProperty())) {
					syncRemoteState();
				}
			}

			// Refresh-30 events retry the remote read only until the wheel is ready.
			if (!ready && "Refresh-30".equals(evt.getProperty())) {
				syncRemoteState();
			}

		}

	}

	/**
	 * Parses a hex color event into device units and moves the knob for the current mode. Example:
	 * #00ff00 gives HSV (120,1,1), hue 120*65535/360=21845, saturation and brightness 254. Text
	 * that is not a hex color is ignored and errors are logged.
	 */
	private void applyColorEvent(Event evt) {
		try {

			String hueStr = (String) evt.getValue();

			if (StringUtils.isHexColor(hueStr)) {
				int color = Color.parseColor(hueStr);

				float[] hsv = new float[3];
				Color.colorToHSV(color, hsv);

				hue = (int) (hsv[0]) * 65535 / 360;
				saturation = (int) (hsv[1] * 254);
				brightness = (int) (hsv[2] * 254);

				ThreadPool.postToUiThread(new NoOpTask() {

					@Override
					public void run() {
						// applyingRemote keeps this move from being pushed back as a local color
						// change.
						applyingRemote = true;
						try {
							if (wheelMode == WheelMode.color) {
								setHueValue((int) hue);
							} else if (wheelMode == WheelMode.brightness) {
								setBrightnessValue((int) brightness);
							} else if (wheelMode == WheelMode.saturation) {
								setSaturationValue((int) saturation);
							}
						} finally {
							applyingRemote = false;
						}

					}
				});

			}

		} catch (Exception e) {
			Log.logThrowable("Error while setting color " + evt.getValue(), LogCategory.UI, e);
		}
	}

	/**
	 * Applies enabled and visible attributes only when they differ from the current value, so
	 * setEnabled's posted work does not run for no change.
	 */
	@Override
	protected void onAttributeChanged(EventAttribute eventAttr) {
		super.onAttributeChanged(eventAttr);
		if ("enabled".equals(eventAttr.getId())) {
			if ("true".equals(eventAttr.getValue()) && !isEnabled()) {
				setEnabled(true);
			} else if ("false".equals(eventAttr.getValue()) && isEnabled()) {
				setEnabled(false);
			}
		}

		if ("visible".equals(eventAttr.getId())) {
			if ("true".equals(eventAttr.getValue()) && !isVisible()) {
				setVisible(true);
			} else if ("false".equals(eventAttr.getValue()) && isVisible()) {
				setVisible(false);
			}
		}
	}

	public void setSelector(HueSelector selector2) {
		selector = selector2;

	}

	/**
	 * On early load, progress below 2, starts the worker loop and builds the view matching the
	 * configuration; onStart runs unless loading was cancelled.
	 */
	@Override
	public void init(ScreenLayout root, Loader loader, RelativeLayout ll) {
		super.init(root, loader, ll);

		if (loader.getProgress() < 2) {

			workerThread = ThreadPool.newNamedTaskThread("Wheel Widget Processing Thread");
			workerThread.execute(new Runnable() {

				@Override
				public void run() {
					// noMargins wheels get no loop at all.
					if (noMargins)
						return;
					while (running) {
						// Light branch: while dragging and on, sends the current angle as hue, or
						// as a 0..100 brightness or saturation, whenever it changed since the last
						// send. Example: brightness at angle 0 sends 100*135/270=50.
						if (hueDevice != null) {
							Device2 ctrl = resolveHueControl();
							if (ctrl instanceof HueResource) {
								if (lastSentAngle != angle) {
									HueLightAction action = new HueLightAction(hueDevice, "setstate");
									action.markRegistered();
									int value = 0;

									if (wheelMode == WheelMode.color) {
										// Example: angle 270 sends 65535*90/360=16383.
										value = 65535 * (int) (360 - angle) / 360;
										action.setHue(Integer.valueOf(value));
									} else {
										if (wheelMode == WheelMode.brightness) {
											value = 100 * (int) (angle < 180 ? angle + 135 : angle - 225) / 270;
											action.setBrightness(Integer.valueOf(value));
										} else {
											value = 100 * (int) (angle < 180 ? angle + 135 : angle - 225) / 270;
											action.setSaturation(Integer.valueOf(value));
										}
									}
									// Clears any pending interrupt flag of this thread before
									// perform.
									Thread.interrupted();
									if (PowerState.on.equals(powerState) && lastSentAngle != angle && dragging) {
										suppressSend = false;
										action.perform();
										lastSentAngle = angle;
									}
								}
							} else if (control instanceof StateReceiver) {
								if (ctrl != null) {

									if (lastSentAngle != angle) {
										touching = false;
										// A StateReceiver gets the whole color, with the changed
										// component taken from the angle and the others from the
										// stored values, sent with a ramp of 200.
										ColorAction action = new ColorAction(control.getId(), "setstate");

										action.setRamp(200);
										if (wheelMode == WheelMode.color) {
											hue = 65535 * (int) (360 - angle) / 360;
										} else {
											if (wheelMode == WheelMode.brightness) {
												brightness = (angle < 180 ? (int) angle + 135 : (int) angle - 225);
											} else {
												saturation = (angle < 180 ? (int) angle + 135 : (int) angle - 225);
											}
										}

										String value = buildHexColor();
										action.setColor(value);

										Thread.interrupted();
										if (PowerState.on.equals(powerState) && lastSentAngle != angle && dragging) {
											suppressSend = false;
											action.markRegistered();
											action.perform();
											lastSentAngle = angle;
										}
									}
								}

							}
							// Sleeps a tenth of ms per pass: 20 ms, or 110 ms for a HueGroup.
							int ms = 200;
							if (control instanceof HueGroup) {
								ms = 1100;
							}
							try {
								Thread.sleep(ms / 10);
							} catch (Exception e2) {
							}
							Thread.interrupted();

						} else if (dimDeviceId != null || valueFrom != null || systemName != null) {

							// Level branch: while enabled, sends the arc percent every pass;
							// sendAngle itself drops it unless dragging and changed.
							if (isEnabled()) {
								float value2 = 100 * (angle < 180 ? angle + 135 : angle - 225) / 270;

								sendAngle(value2, true);

							}

							// Waits the full ms (350, or 1100 for a HueGroup) in slices of a
							// tenth; interrupts do not shorten it because the loop checks the
							// clock.
							int ms = 350;
							if (control instanceof HueGroup) {
								ms = 1100;
							}
							long timestamp = new Date().getTime();
							while ((ms + timestamp - new Date().getTime()) > 0) {

								try {
									Thread.sleep(ms / 10);
								} catch (Exception e2) {
								}
								Thread.interrupted();
							}

						} else {
							// IR step branch: takes the oldest queued count and starts the
							// matching direction; the sleep of up to 5 seconds ends early when
							// rotateTo interrupts the thread.
							int value = 0;
							synchronized (pendingSteps) {
								if (pendingSteps.size() > 0) {

									value = pendingSteps.get(0);

									pendingSteps.remove(0);
								}
							}
							if (value > 0) {

								increaseVolume(value);
							} else {
								if (value < 0) {

									decreaseVolume(value);
								}
							}

							try {
								Thread.sleep(5000);
							} catch (InterruptedException e1) {
							}
						}
					}

				}
			});
		}
		// A system or dimdevice gets attachView, a light gets attachWithButtons, a full value
		// range gets attachView, anything else attachPlain.
		if (loader.getProgress() < 2) {
			if (systemName != null || dimDeviceId != null) {
				attachView(ll);
			} else if (hueDevice != null) {
				attachWithButtons(ll);
			} else {
				if (valueFrom != null && valueTo != null) {
					attachView(ll);
				} else
					attachPlain(ll);
			}
			// Re-applies a disabled state once the view exists, which resets power and knob
			// through setEnabled.
			if (!isEnabled()) {
				setEnabled(false);
			}
		}
		if (!loader.isCancelled()) {
			this.onStart();
		}
	}
	/**
	 * Copies configuration only. Runtime state and views are not copied.
	 */
	@Override
	public void copyFrom(Widget source) {

		super.copyFrom(source);

		if (source instanceof VolumeWheel) {
			VolumeWheel widget = (VolumeWheel) source;

			deviceName = widget.deviceName;
			systemName = widget.systemName;
			stepSize = widget.stepSize;
			dimDeviceId = widget.dimDeviceId;
			hueDevice = widget.hueDevice;
			imageStyle = widget.imageStyle;
			valueFrom = widget.valueFrom;
			valueTo = widget.valueTo;
			selector = widget.selector;
		}
	}

	public void setValueFrom(Integer value) {
		valueFrom = value;

	}

	/**
	 * Writes to whichever of hueDevice or dimDeviceId is set, hue first; with neither set the
	 * value is dropped.
	 */
	@Override
	public void setLabel(String value) {
		if (!StringUtils.isEmpty(hueDevice)) {
			hueDevice = value;
		} else if (!StringUtils.isEmpty(dimDeviceId)) {
			dimDeviceId = value;
		}
	}

	@Override
	public int scaleSize(int value) {
		return super.scaleSize(value);
	}

	/**
	 * Width and height of -1 and -2 are swapped before building platform layout params, where
	 * MATCH_PARENT is -1 and WRAP_CONTENT is -2. Margins place the view at the widget's scaled
	 * position unless noMargins.
	 */
	@Override
	public void applyLayout(View w) {

		int wi = getWidth();
		int hi = getHeight();

		if (wi == -1)
			wi = -2;
		else if (wi == -2)
			wi = -1;

		if (hi == -1)
			hi = -2;
		else if (hi == -2)
			hi = -1;

		android.widget.RelativeLayout.LayoutParams lp = new android.widget.RelativeLayout.LayoutParams(scaleSize(wi), scale(hi));
		if (noMargins)
			lp.setMargins(0, 0, 0, 0);
		else
			lp.setMargins(scaleSize(getX()), super.scale(getY()), 0, 0);

		w.setLayoutParams(lp);

	}

	/**
	 * Builds the light view: color base, toggling button and optional mode buttons. A tap switches
	 * the light on or off; a drag ends by sending the final value for the current mode.
	 */
	@SuppressLint("ClickableViewAccessibility")
	public void attachWithButtons(final RelativeLayout ll) {

		wheelBase = new ImageView(ll.getContext()) {
			@Override
			protected void onDetachedFromWindow() {
				running = false;
				super.onDetachedFromWindow();
			}
		};
		if (imageStyle == 2) {
			wheelBase.setImageResource(R.drawable.magicwheelcolor);
		} else {
			wheelBase.setImageResource(R.drawable.wheelcolor);
		}

		wheelBase.setScaleType(ImageView.ScaleType.FIT_CENTER);

		ll.addView(wheelBase);

		applyLayout(wheelBase);

		if (imageStyle == 2) {
			buttonBitmap = BitmapFactory.decodeResource(IRControlApplication.getInstance().getResources(),
					R.drawable.wheelbuttonglasoff);
		} else {
			buttonBitmap = BitmapFactory.decodeResource(IRControlApplication.getInstance().getResources(), R.drawable.wheelbuttonoff);
		}
		wheelImage = new ImageView(ll.getContext());

		wheelBase.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

			@Override
			public void onSystemUiVisibilityChange(int visibility) {
			}
		});

		Matrix matrix = new Matrix();
		matrix.postScale(scaleSize(getWidth()) / (float) buttonBitmap.getWidth(),
				scale(getHeight()) / (float) buttonBitmap.getHeight());

		Bitmap bitmap = Bitmap.createBitmap(buttonBitmap, 0, 0, buttonBitmap.getWidth(), buttonBitmap.getHeight(), matrix, true);
		wheelImage.setImageBitmap(bitmap);
		ll.addView(wheelImage);

		applyLayout(wheelImage);

		wheelImage.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent evt) {
				if (evt.getAction() == MotionEvent.ACTION_DOWN) {
					dragging = true;

					if (!IRControlApplication.getCurrentMainActivity().tryLock("Wheel_" + VolumeWheel.this.toString())) {
						return true;
					}

					touching = true;
					ensureDevice();

				} else if (evt.getAction() == MotionEvent.ACTION_UP || evt.getAction() == MotionEvent.ACTION_CANCEL) {

					IRControlApplication.getCurrentMainActivity().unlock("Wheel_" + VolumeWheel.this.toString());

					try {
						// touching still true at release means no scroll happened, so this is a
						// tap and toggles power.
						suppressSend = true;
						if (touching) {

							suppressSend = false;

							touching = false;
							Device2 ctrl = resolveHueControl();

							// Switching off: the button image changes except with a Brightness
							// selector, an off state is sent for the resource type in use, then
							// setPowerState(false) resets the knob.
							if (powerState == PowerState.on) {
								powerState = PowerState.off;
								if (selector != HueSelector.Brightness) {
									if (imageStyle == 2) {
										buttonBitmap = BitmapFactory.decodeResource(
												IRControlApplication.getInstance().getResources(), R.drawable.wheelbuttonglasoff);
									} else {
										buttonBitmap = BitmapFactory.decodeResource(
												IRControlApplication.getInstance().getResources(), R.drawable.wheelbuttonoff);
									}

								}
								Matrix matrix = new Matrix();
								matrix.postScale(scaleSize(getWidth()) / (float) buttonBitmap.getWidth(),
										scale(getHeight()) / (float) buttonBitmap.getHeight());
								Bitmap bitmap = Bitmap.createBitmap(buttonBitmap, 0, 0, buttonBitmap.getWidth(),
										buttonBitmap.getHeight(), matrix, true);
								wheelImage.setImageBitmap(bitmap);
								if (ctrl instanceof HueResource) {
									HueLightAction action = new HueLightAction(hueDevice, "setstate");
									action.setState(PowerState.off);

									action.perform();
								} else if (ctrl instanceof StateReceiver) {
									ColorAction action = new ColorAction(hueDevice, "setstate");
									action.setState(PowerState.off);

									action.perform();
								}

								setPowerState(false);
								return true;

							} else {
								// Switching on: the on state is sent, and a StateReceiver's color
								// is read back 100 ms later.
								if (imageStyle == 2) {
									buttonBitmap = BitmapFactory.decodeResource(
											IRControlApplication.getInstance().getResources(), R.drawable.wheelbuttonglason);
								} else {
									buttonBitmap = BitmapFactory.decodeResource(
											IRControlApplication.getInstance().getResources(), R.drawable.wheelbutton);
								}

								Matrix matrix = new Matrix();
								matrix.postScale(scaleSize(getWidth()) / (float) buttonBitmap.getWidth(),
										scale(getHeight()) / (float) buttonBitmap.getHeight());
								Bitmap bitmap = Bitmap.createBitmap(buttonBitmap, 0, 0, buttonBitmap.getWidth(),
										buttonBitmap.getHeight(), matrix, true);
								wheelImage.setImageBitmap(bitmap);

								if (ctrl instanceof HueResource) {
									HueLightAction action = new HueLightAction(hueDevice, "setstate");
									action.setState(PowerState.on);
									action.perform();
									powerState = PowerState.on;

								} else if (ctrl instanceof StateReceiver) {
									ColorAction action = new ColorAction(hueDevice, "setstate");
									action.setState(PowerState.on);
									action.perform();
									powerState = PowerState.on;
									ll.postDelayed(new Runnable() {

										@Override
										public void run() {
											loadHueColor();
										}
									}, 100);

								}

								setPowerState(true);
							}

							return true;
						} else {
							// After a drag the final value goes out once more, as hue or 0..100
							// for a HueResource or as a full color for a StateReceiver; then
							// queued steps and any held IR command are cleared.
							if (powerState == PowerState.on) {

								if (control instanceof HueResource) {
									HueLightAction action = new HueLightAction();

									if (wheelMode == WheelMode.color) {
										int value = 65535 * (int) (360 - angle) / 360;
										action.setHue(Integer.valueOf(value));
									} else {
										if (wheelMode == WheelMode.brightness) {
											int value = 100 * (int) (angle < 180 ? angle + 135 : angle - 225) / 270;
											action.setBrightness(Integer.valueOf(value));
										} else {

											int value = 100 * (int) (angle < 180 ? angle + 135 : angle - 225) / 270;
											action.setSaturation(Integer.valueOf(value));
										}
									}
									action.setCommand("setstate");
									action.setDevice(control.getId());
									action.perform();
								} else if (control instanceof StateReceiver) {
									ColorAction action = new ColorAction(control.getId(), "setstate");
									action.setColor(buildHexColor());

									action.setRamp(200);
									action.perform();
								}

							}

							synchronized (pendingSteps) {
								pendingSteps.clear();
							}

							synchronized (VolumeWheel.this) {
								if (heldCommand != null) {
									heldCommand.setRepeating();
									heldCommand = null;
									commandState = CommandState.idle;
								}
							}
						}
					} finally {
						dragging = false;
					}
				}

				return gestureDetector.onTouchEvent(evt);
			}
		});

		if (gestureListener != null) {
			gestureDetector = new GestureDetector(wheelImage.getContext(), gestureListener);

		}

		// Starts at 0 degrees, which is hue 0 on the color wheel.
		rotateTo(0);

		// With no single selector, three small buttons switch the mode; each does nothing while
		// the light is off and reloads the value for its mode.
		if (selector == null || selector == HueSelector.all) {

			colorButton = new ImageButton(ll.getContext());
			colorButton.setImageResource(R.drawable.colorbutton);
			colorButton.setScaleType(ImageView.ScaleType.FIT_CENTER);

			// Each button is 100/700 of the widget, so a 700-unit wheel gets 100-unit buttons;
			// color sits top-left.
			android.widget.RelativeLayout.LayoutParams lp = new android.widget.RelativeLayout.LayoutParams(
					scaleSize((getWidth() * 100 / 700)), super.scale((getHeight() * 100 / 700)));
			if (noMargins)
				lp.setMargins(0, 0, 0, 0);
			else
				lp.setMargins(scaleSize(getX()), scale(getY()), 0, 0);
			colorButton.setBackgroundColor(Color.TRANSPARENT);
			colorButton.setPadding(0, 0, 0, 0);
			colorButton.setLayoutParams(lp);

			ll.addView(colorButton);
			colorButton.setOnClickListener(new ThrottledClickListener() {

				@Override
				public void onThrottledClick(View v) {
					if (powerState == PowerState.off) {

						return;
					}

					if (imageStyle == 2) {
						wheelBase.setImageResource(R.drawable.magicwheelcolor);
					} else {
						wheelBase.setImageResource(R.drawable.wheelcolor);
					}

					wheelMode = WheelMode.color;
					sliderMode = false;

					pollHueColor();
				}
			});

			brightnessButton = new ImageButton(ll.getContext());
			brightnessButton.setImageResource(R.drawable.brightnessbutton);
			brightnessButton.setScaleType(ImageView.ScaleType.FIT_CENTER);

			// Brightness sits top-right: left margin x + width - button width.
			lp = new android.widget.RelativeLayout.LayoutParams(scaleSize(getWidth() * 100 / 700),
					scale(getHeight() * 100 / 700));
			if (noMargins)
				lp.setMargins(scaleSize(getWidth() + 0 - getWidth() * 100 / 700), 0, 0, 0);
			else
				lp.setMargins(scaleSize((getX() + getWidth() - getWidth() * 100 / 700)), super.scale(getY()), 0, 0);

			brightnessButton.setBackgroundColor(Color.TRANSPARENT);
			brightnessButton.setPadding(0, 0, 0, 0);

			brightnessButton.setLayoutParams(lp);

			ll.addView(brightnessButton);
			brightnessButton.setOnClickListener(new ThrottledClickListener() {

				@Override
				public void onThrottledClick(final View v) {
					if (powerState == PowerState.off) {

						return;
					}

					if (imageStyle == 2) {
						wheelBase.setImageResource(R.drawable.magicwheelbrithness);
					} else {
						wheelBase.setImageResource(R.drawable.wheelbrithness);
					}

					wheelMode = WheelMode.brightness;
					sliderMode = true;

					pollHueBrightness();
				}
			});

			saturationButton = new ImageButton(ll.getContext());
			saturationButton.setImageResource(R.drawable.saturationbutton);
			saturationButton.setScaleType(ImageView.ScaleType.FIT_CENTER);

			lp = new android.widget.RelativeLayout.LayoutParams(scaleSize(getWidth() * 100 / 700),
					scale(getHeight() * 100 / 700));
			// Saturation sits bottom-right, offset the same way on both axes.
			int x = 0;
			int y = 0;

			if (noMargins) {
				x = scaleSize(getWidth() + 0 - getWidth() * 100 / 700);
				y = scale(getHeight() + 0 - getHeight() * 100 / 700);

			} else {
				x = scaleSize((getX() + getWidth() - getWidth() * 100 / 700));
				y = super.scale(getY()) + (scale(getHeight() - getHeight() * 100 / 700));
			}

			lp.setMargins(x, y, 0, 0);

			saturationButton.setBackgroundColor(Color.TRANSPARENT);
			saturationButton.setPadding(0, 0, 0, 0);
			saturationButton.setLayoutParams(lp);

			ll.addView(saturationButton);
			saturationButton.setOnClickListener(new ThrottledClickListener() {

				@Override
				public void onThrottledClick(View v) {
					if (powerState == PowerState.off) {

						return;
					}

					if (imageStyle == 2) {
						wheelBase.setImageResource(R.drawable.magicwheelsaturation);
					} else {
						wheelBase.setImageResource(R.drawable.wheelsaturation);
					}

					wheelMode = WheelMode.saturation;
					sliderMode = true;

					pollHueSaturation();
				}
			});

		} else if (selector == HueSelector.Brightness) {

			// A fixed Brightness or Saturation selector shows that scale and turns on the slider
			// arc without mode buttons.
			if (imageStyle == 2) {
				wheelBase.setImageResource(R.drawable.magicwheelbrithness);
			} else {
				wheelBase.setImageResource(R.drawable.wheelbrithness);
			}

			wheelMode = WheelMode.brightness;
			sliderMode = true;
		} else if (selector == HueSelector.Saturation) {

			if (imageStyle == 2) {
				wheelBase.setImageResource(R.drawable.magicwheelsaturation);
			} else {
				wheelBase.setImageResource(R.drawable.wheelsaturation);
			}

			wheelMode = WheelMode.saturation;
			sliderMode = true;
		}

		addLayoutListener(ll);

		// The initial power check runs only once a gateway is known; otherwise an initialized or
		// selection event starts it.
		ensureDevice();
		if (device != null) {
			checkHueState();
		}
	}

	public void setValueTo(Integer to) {
		valueTo = to;

	}

	/**
	 * Writes to deviceName when set, else systemName; with neither set the value is dropped.
	 */
	@Override
	public void setTag(String value) {
		if (!StringUtils.isEmpty(deviceName)) {
			deviceName = value;
		} else if (!StringUtils.isEmpty(systemName)) {
			systemName = value;
		}

	}

	/**
	 * Vertical sizes use the same scaleSize as horizontal ones.
	 */
	@Override
	public int scale(int value) {
		return super.scaleSize(value);
	}

	/**
	 * Builds the plain IR wheel: there is no remote state, so it is ready at once, and release
	 * clears queued steps and any held IR command.
	 */
	@SuppressLint("ClickableViewAccessibility")
	public void attachPlain(RelativeLayout ll) {

		wheelBase = new ImageView(ll.getContext()) {
			@Override
			protected void onDetachedFromWindow() {
				running = false;
				super.onDetachedFromWindow();
			}
		};
		if (imageStyle == 2) {
			wheelBase.setImageResource(R.drawable.magicwheelbase);
		} else {
			wheelBase.setImageResource(R.drawable.wheelbase);
		}

		wheelBase.setScaleType(ImageView.ScaleType.FIT_CENTER);

		ll.addView(wheelBase);

		applyLayout(wheelBase);

		if (imageStyle == 2) {
			buttonBitmap = BitmapFactory.decodeResource(IRControlApplication.getInstance().getResources(),
					R.drawable.wheelbuttonglason);
		} else {
			buttonBitmap = BitmapFactory.decodeResource(IRControlApplication.getInstance().getResources(), R.drawable.wheelbutton);
		}
		wheelImage = new ImageView(ll.getContext());

		wheelBase.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

			@Override
			public void onSystemUiVisibilityChange(int visibility) {
			}
		});

		Matrix matrix = new Matrix();
		matrix.postScale(scaleSize(getWidth()) / (float) buttonBitmap.getWidth(),
				scale(getHeight()) / (float) buttonBitmap.getHeight());

		Bitmap bitmap = Bitmap.createBitmap(buttonBitmap, 0, 0, buttonBitmap.getWidth(), buttonBitmap.getHeight(), matrix, true);
		wheelImage.setImageBitmap(bitmap);
		ll.addView(wheelImage);

		applyLayout(wheelImage);

		ready = true;

		wheelImage.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent evt) {
				try {

					if (evt.getAction() == MotionEvent.ACTION_DOWN) {
						if (!IRControlApplication.getCurrentMainActivity().tryLock("Wheel_" + VolumeWheel.this.toString())) {
							return true;
						}
						if (imageStyle == 2) {
							wheelBase.setImageResource(R.drawable.magicwheelbasegreen);
						} else {
							wheelBase.setImageResource(R.drawable.wheelbaseblue);
						}

					} else if (evt.getAction() == MotionEvent.ACTION_UP || evt.getAction() == MotionEvent.ACTION_CANCEL) {
						IRControlApplication.getCurrentMainActivity().unlock("Wheel_" + VolumeWheel.this.toString());
						if (imageStyle == 2) {
							wheelBase.setImageResource(R.drawable.magicwheelbase);
						} else {
							wheelBase.setImageResource(R.drawable.wheelbase);
						}

						synchronized (pendingSteps) {
							pendingSteps.clear();
						}

						synchronized (VolumeWheel.this) {

							if (heldCommand != null) {
								heldCommand.setRepeating();
								heldCommand = null;
								commandState = CommandState.idle;
							}
						}

					}
				} catch (Exception e) {
					Log.logThrowable("Error while handle VolumeWheel Touch Event", LogCategory.UI, e);
				}

				if (gestureDetector != null) {
					return gestureDetector.onTouchEvent(evt);
				} else {
					return false;
				}

			}
		});

		if (gestureListener != null) {
			gestureDetector = new GestureDetector(wheelImage.getContext(), gestureListener);

		}

		addLayoutListener(ll);

		// 270 matches the initial stepBase, so this first move queues no steps.
		rotateTo(270);
	}

	/**
	 * The view-side update runs on the UI thread: enabling switches on and re-reads the remote
	 * value; disabling switches off and parks the knob.
	 */
	@Override
	public void setEnabled(final boolean value) {
		super.setEnabled(value);
		NoOpTask noOpTask = new NoOpTask() {

			@Override
			public void run() {

				if (value) {
					setPowerState(true);
					syncRemoteState();
				} else {
					setPowerState(false);
					VolumeWheel currentWheel = VolumeWheel.this;
					// An asymmetric range, such as 0..100, parks at 0% but only once ready; a
					// symmetric one such as -10..10, or no range, parks at 50%, the middle value.
					if (valueFrom != null && valueTo != null && Math.abs(valueFrom) != Math.abs(valueTo)) {
						if (!ready) {
							return;
						}

						currentWheel.setAngleFromPercent(0f);
					} else
						currentWheel.setAngleFromPercent(50f);
				}

			}

		};
		ThreadPool.postToUiThread(noOpTask);
	}

	/**
	 * Copies configuration through copyFrom onto a fresh instance whose loop flag is already off.
	 */
	@Override
	public VolumeWheel clone() {
		VolumeWheel result = new VolumeWheel();
		result.copyFrom(this);
		return result;
	}

	@Override
	public String getLabel() {
		if (!StringUtils.isEmpty(hueDevice)) {
			return hueDevice;
		} else if (!StringUtils.isEmpty(dimDeviceId)) {
			return dimDeviceId;
		}
		return null;
	}

	/**
	 * WORKINGDEVICE is never reported as the tag; the system name is returned instead.
	 */
	@Override
	public String getTag() {
		if (!StringUtils.isEmpty(deviceName) && !"WORKINGDEVICE".equals(deviceName)) {
			return deviceName;
		} else if (!StringUtils.isEmpty(systemName)) {
			return systemName;
		} else {
			return null;
		}

	}

	/**
	 * Re-applies position and images after a size change and does nothing before a view exists.
	 * Resets the knob to 270 and, for a light wheel with buttons, re-places them as
	 * attachWithButtons does.
	 */
	@Override
	public void buildLayout() {
		if (wheelImage == null) {
			return;
		}
		applyLayout(wheelBase);

		if (noMargins) {
			wheelImage.getLayoutParams().height = getHeight();
			wheelImage.getLayoutParams().width = getWidth();

		}

		if (!noMargins) {
			android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) wheelImage
					.getLayoutParams();
			lp.setMargins(scaleSize(getX()), scale(getY()), 0, 0);

			wheelImage.setLayoutParams(lp);
		}
		// Images by target: a light gets the color base, a plain IR wheel the free base, systems
		// and dimmers the fixed-arc base; each starts with the off button.
		if (StringUtils.isEmpty(systemName) && StringUtils.isEmpty(dimDeviceId)) {
			if (!StringUtils.isEmpty(hueDevice)) {

				if (imageStyle == 2) {
					wheelBase.setImageResource(R.drawable.magicwheelcolor);
					buttonBitmap = BitmapFactory.decodeResource(IRControlApplication.getInstance().getResources(),
							R.drawable.wheelbuttonglasoff);
				} else {
					wheelBase.setImageResource(R.drawable.wheelcolor);
					buttonBitmap = BitmapFactory.decodeResource(IRControlApplication.getInstance().getResources(),
							R.drawable.wheelbuttonoff);
				}
			} else {
				if (imageStyle == 2) {
					wheelBase.setImageResource(R.drawable.magicwheelbase);
					buttonBitmap = BitmapFactory.decodeResource(IRControlApplication.getInstance().getResources(),
							R.drawable.wheelbuttonglasoff);
				} else {
					wheelBase.setImageResource(R.drawable.wheelbase);
					buttonBitmap = BitmapFactory.decodeResource(IRControlApplication.getInstance().getResources(),
							R.drawable.wheelbuttonoff);
				}

			}
		} else {
			if (imageStyle == 2) {
				wheelBase.setImageResource(R.drawable.magicwheelbasefix);
				buttonBitmap = BitmapFactory.decodeResource(IRControlApplication.getInstance().getResources(),
						R.drawable.wheelbuttonglasoff);
			} else {
				wheelBase.setImageResource(R.drawable.wheelbasefix);
				buttonBitmap = BitmapFactory.decodeResource(IRControlApplication.getInstance().getResources(),
						R.drawable.wheelbuttonoff);
			}

		}

		Matrix matrix = new Matrix();
		matrix.postScale(getWidth() / (float) buttonBitmap.getWidth(), getHeight() / (float) buttonBitmap.getHeight());

		Bitmap bitmap = Bitmap.createBitmap(buttonBitmap, 0, 0, buttonBitmap.getWidth(), buttonBitmap.getHeight(), matrix, true);
		wheelImage.setImageBitmap(bitmap);

		rotateTo(270);

		if (hueDevice != null && colorButton != null) {
			RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) colorButton.getLayoutParams();
			lp.width = scaleSize((getWidth() * 100 / 700));
			lp.height = scale((getHeight() * 100 / 700));

			if (noMargins)
				lp.setMargins(0, 0, 0, 0);
			else
				lp.setMargins(scaleSize(getX()), super.scale(getY()), 0, 0);
			colorButton.setLayoutParams(lp);

			lp = (android.widget.RelativeLayout.LayoutParams) brightnessButton.getLayoutParams();
			lp.width = scaleSize((getWidth() * 100 / 700));
			lp.height = scale((getHeight() * 100 / 700));
			if (noMargins)
				lp.setMargins(scaleSize(getWidth() + 0 - getWidth() * 100 / 700), 0, 0, 0);
			else
				lp.setMargins(scaleSize((getX() + getWidth() - getWidth() * 100 / 700)), super.scale(getY()), 0, 0);
			brightnessButton.setLayoutParams(lp);

			lp = (android.widget.RelativeLayout.LayoutParams) saturationButton.getLayoutParams();
			lp.width = scaleSize((getWidth() * 100 / 700));
			lp.height = scale((getHeight() * 100 / 700));
			int x = 0;
			int y = 0;

			if (noMargins) {
				x = scaleSize(getWidth() + 0 - getWidth() * 100 / 700);
				y = scale(getHeight() + 0 - getHeight() * 100 / 700);

			} else {
				x = scaleSize((getX() + getWidth() - getWidth() * 100 / 700));
				y = super.scale(getY()) + (scale(getHeight() - getHeight() * 100 / 700));
			}

			lp.setMargins(x, y, 0, 0);
			saturationButton.setLayoutParams(lp);
		}

	}

	/**
	 * Visibility changes are applied on the UI thread and only once the views exist.
	 */
	@Override
	public void setVisible(final boolean value) {
		super.setVisible(value);

		if (wheelImage != null) {
			NoOpTask task = new NoOpTask() {

				@Override
				public void run() {
					if (value) {
						wheelBase.setVisibility(View.VISIBLE);
					} else {
						if (wheelBase != null) {
							wheelBase.setVisibility(View.INVISIBLE);
						}
						if (wheelImage == null)
							return;
					}
					wheelImage.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
				}
			};
			ThreadPool.postToUiThread(task);
		}
	}

	/**
	 * Writes only the fields that are set; wheelfactor is written only when there is no dimdevice
	 * and stepSize is non-zero.
	 */
	@Override
	public String toXml(String indent) {
		String result = super.toXml(indent);

		if (systemName != null && systemName.length() > 0) {
			result += indent + "<system>" + systemName + "</system>\r\n";
		}

		if (deviceName != null && deviceName.length() > 0) {
			result += indent + "<device>" + deviceName + "</device>\r\n";
		}

		if (hueDevice != null && hueDevice.length() > 0) {
			result += indent + "<huedevice>" + hueDevice + "</huedevice>\r\n";
		}
		if (dimDeviceId != null && dimDeviceId.length() > 0) {
			result += indent + "<dimdevice>" + dimDeviceId + "</dimdevice>\r\n";
		} else if (stepSize != 0) {
			result += indent + "<wheelfactor>" + stepSize + "</wheelfactor>\r\n";

		}

		if (valueFrom != null) {
			result += indent + "<valuefrom>" + valueFrom + "</valuefrom>\r\n";

		}

		if (valueTo != null) {
			result += indent + "<valueto>" + valueTo + "</valueto>\r\n";

		}

		if (selector != null) {
			result += indent + "<hueselector>" + selector.name() + "</hueselector>\r\n";

		}
		result += indent + "<image>" + imageStyle + "</image>\r\n";
		return result;

	}

	/**
	 * Wraps the fields, actions and events in a Wheel element carrying style and id when present.
	 */
	@Override
	public String toXmlElement(String indent) {

		String result = indent + "<Wheel";
		if (getStyle() != null && getStyle().length() > 0) {
			result += " style=\"" + getStyle() + "\"";

		}
		if (getWidgetId() != null && getWidgetId().length() > 0) {
			result += " id=\"" + getWidgetId() + "\"";

		}
		result += ">\r\n";

		result += toXml(indent + "\t");

		result += getActionValues(indent + "\t");
		result += getEventValue(indent + "\t");

		result += indent + "</Wheel>\r\n";

		return result;

	}

	public void setImageStyle(int imageStyle) {
		this.imageStyle = imageStyle;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getSystemName() {
		return systemName;
	}

	/**
	 * Stops the loop, detaches views and listener, drops references and clears the step queue;
	 * errors here are swallowed so super.destroy always runs.
	 */
	@Override
	public void destroy() {
		running = false;
		try {
			if (wheelImage != null) {
				RelativeLayout parent = ((RelativeLayout) wheelImage.getParent());
				if (parent != null) {
					parent.removeView(wheelImage);
					parent.removeView(wheelBase);
					parent.removeOnLayoutChangeListener(this.layoutListener);
					layoutListener = null;
				}
				wheelImage.setOnTouchListener(null);

				wheelImage = null;

				wheelBase = null;
				buttonBitmap = null;

			}
			device = null;

			gestureDetector = null;
			control = null;
			valueController = null;
			saturationButton = null;
			brightnessButton = null;
			colorButton = null;

			pendingSteps.clear();
			gestureDetector = null;
			heldCommand = null;
			workerThread = null;
		} catch (Throwable t) {
		}

		super.destroy();
	}

	public String getDimDevice() {
		return dimDeviceId;
	}

	public HueSelector getSelector() {
		return selector;
	}

	public String getHueDevice() {
		return hueDevice;
	}

	@Override
	public WidgetProperty[] getAttributeSpecs() {
		ArrayList<WidgetProperty> result = new ArrayList<>();
		result.addAll(Arrays.asList(super.getAttributeSpecs()));

		result.add(new WidgetProperty("enabled", WidgetProperty.PropertyType.Boolean));
		result.add(new WidgetProperty("visible", WidgetProperty.PropertyType.Boolean));

		return result.toArray(new WidgetProperty[result.size()]);
	}

	/**
	 * A name ending in -selected stands for the gateway's selected resource: the suffix is
	 * stripped, device is set to that gateway as a side effect and its selected id is looked up.
	 * Any other name is used as a control id.
	 */
	public Device2 resolveHueControl() {
		Device2 result = null;

		if (hueDevice != null && hueDevice.length() > 0) {
			DeviceStore store = DeviceStore.getInstance();
			if (hueDevice.endsWith("-selected")) {
				device = store.findGateway(hueDevice.substring(0, hueDevice.length() - 9));
				if (device != null && device instanceof HueGateway) {
					String id = ((HueGateway) device).getSelectedId();
					if (id != null) {
						result = DeviceStore.getInstance().getControlById(id);
					}
				}
			} else {
				result = DeviceStore.getInstance().getControlById(hueDevice);
			}

		}

		return result;
	}

	/**
	 * onstatechange actions run only when the new non-null state differs from the old one.
	 */
	@Override
	public void setState(String value) {
		String oldState = getState();
		super.setState(value);
		if (value != null && !value.equals(oldState)) {
			runActions("onstatechange");
		}
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public Integer getValueFrom() {
		return valueFrom;
	}

	public void setSystemName(String systemName) {
		this.systemName = systemName;
	}

	public Integer getValueTo() {
		return valueTo;
	}

	public void setDimDevice(String dimDevice) {
		this.dimDeviceId = dimDevice;
	}

	public void stopLoop() {
		running = false;
	}

	public void setHueDevice(String hueDevice) {
		this.hueDevice = hueDevice;
	}

	/**
	 * Returns the first set name in the order deviceName, systemName, dimDeviceId, hueDevice, else
	 * the device of a leading DeviceCommand action, else an empty string.
	 */
	@Override
	public String getSuffix() {

		if (deviceName != null) {
			return deviceName;
		} else if (systemName != null)
			return systemName;
		else if (dimDeviceId != null) {
			return dimDeviceId;
		} else if (hueDevice != null) {
			return hueDevice;
		} else {
			Action[] actions = getActionArray();
			if (actions != null && actions.length > 0 && actions[0] instanceof DeviceCommand) {
				DeviceCommand command = (DeviceCommand) actions[0];
				String device = command.getDevice();
				return device;
			}
			return "";
		}

	}

	/**
	 * LightControl over this widget's value actions, used when valuefrom and valueto are both set;
	 * it has no power of its own, so isPowered is always false and setPower does nothing.
	 */
	private class LocalValueController implements LightControl {

		@Override
		public void readLevelFromEvent(Event evt, Sink sink) {

		}

		/**
		 * Maps a percent onto valueFrom..valueTo and runs each matching value action with the
		 * result as context. Example: range -10..10 and 75% gives (int)(75*20/100)-10=5.
		 */
		private synchronized void applyValue(float source, boolean direct) {

			final int value = (int) (source * (valueTo - valueFrom) / 100) + valueFrom;
			Action[] actions = findActions("value", true);
			for (Action action : actions) {
				Action clone = action.clone();

				// Actions tagged - run only for negative values, + only for zero and above; with a
				// widget state set, only actions for that state run.
				if ("-".equals(action.getWidgetState()) && value >= 0) {
					continue;
				}

				if ("+".equals(action.getWidgetState()) && value < 0) {
					continue;
				}

				if (!StringUtils.isEmpty(getState())) {
					if (!getState().equals(action.getWidgetState())) {
						continue;
					}
				}

				clone.setContext(Integer.toString(value));
				// Device actions are replaced by a GenericAction whose numeric reply is fired as a
				// key#stepId event on the device of each state action whose command has exactly
				// one step.
				if (clone instanceof GenericDeviceAction) {
					GenericDeviceAction deviceAction = (GenericDeviceAction) action;
					clone = new GenericAction(deviceAction.getDevice(), deviceAction.getCommand(), new Sink() {

						@Override
						public void write(Object o) {

							if (o instanceof String && StringUtils.isFloat((String) o)) {
								Action[] stateActions = findActions("state", true);
								for (Action action : stateActions) {
									if (!(action instanceof GenericDeviceAction)) {
										continue;
									}
									GenericDeviceAction stateAction = (GenericDeviceAction) action;
									String deviceName = stateAction.getDevice();
									String deviceCommand = stateAction.getCommand();
									Device2 device = DeviceStore.getInstance().getControlById(deviceName);

									if (device != null) {

										Command cmd = device.getCommand(deviceCommand);

										if (cmd instanceof StepProvider) {
											ResponseHandler[] resHandlers = ((StepProvider) cmd).getSteps();
											if (resHandlers.length == 1) {
												EventBus.fire(new Event(device.getId(), cmd.getKey() + "#" + resHandlers[0].getId(),
														o));
											}
										}
									}
								}

							}

						}

					});
					clone.setContext(Integer.toString(value));
					// Direct sends from setLevel are marked registered; release sends are not.
					if (direct) {
						clone.markRegistered();
					}
				} else {
					if (direct)
						clone.markRegistered();
				}
				clone.perform();
			}
		}

		@Override
		public boolean isPowered() {
			return false;
		}

		@Override
		public void setLevel(float source) {
			applyValue(source, true);
		}

		/**
		 * Runs each state action and maps a numeric reply back to a percent for sink. Example:
		 * range -10..10 and reply 5 gives (5+10)*100/20=75. Device actions go through a
		 * GenericAction; SettingsHolder actions get the sink through setSettings.
		 */
		@Override
		public void readLevel(Sink sink) {
			Action[] actions = getActions("state");

			for (Action action : actions) {

				if (action instanceof GenericDeviceAction) {
					GenericDeviceAction deviceAction = (GenericDeviceAction) action;
					GenericAction clone = new GenericAction(deviceAction.getDevice(), deviceAction.getCommand(), new Sink() {

						@Override
						public void write(Object o) {
							if (o instanceof String) {
								if (StringUtils.isFloat((String) o)) {
									int value = (int) ((Float.parseFloat((String) o) - valueFrom) * 100 / (valueTo - valueFrom));
									if (sink != null) {
										sink.write(value);
									}

								}

							}

						}

					});
					clone.perform();
				} else {
					if (action instanceof SettingsHolder) {
						((SettingsHolder) action).setSettings(new Sink() {

							@Override
							public void write(Object o) {

								if (o instanceof String) {
									if (StringUtils.isFloat((String) o)) {
										int value = (int) ((Float.parseFloat((String) o) - valueFrom) * 100 / (valueTo - valueFrom));
										if (sink != null) {
											sink.write(value);
										}

									}

								}

							}
						});
						action.perform();

					}

				}

			}
		}

		/**
		 * Applies the value unregistered, then runs the state actions again with no sink, so no
		 * level is reported back here.
		 */
		@Override
		public void setLevelUnregistered(float source) {
			applyValue(source, false);
			readLevel(null);
		}

		@Override
		public void setPower(boolean on) {
		}

	}

}
