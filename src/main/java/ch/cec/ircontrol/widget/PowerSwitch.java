/*
 * Shows a power-switch bulb button on a screen layout and on a home-screen widget, and keeps its
 * image in step with a device's power state. attachPowerAction wraps the single "State" action in
 * a query action whose sink is this widget. Results arrive in write(), which turns strings, relay
 * JSON, Hue devices or openHAB color items into updateState calls. updateState then redraws on the
 * main looper and fires "power" events. Clicks flip powerOn and run the "On" or "Off" trigger
 * actions through switchPower. onEvent re-queries or redraws when events come from the configured
 * device. The powerState field is shared by all these paths: while it is startup or unknown, a
 * home-screen click re-queries instead of toggling.
 */
package ch.cec.ircontrol.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.JsonReader;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.DeviceCommand;
import ch.cec.ircontrol.action.GenericAction;
import ch.cec.ircontrol.action.GenericDeviceAction;
import ch.cec.ircontrol.action.MyStromAction;
import ch.cec.ircontrol.action.MyStromAction2;
import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.Sink;
import ch.cec.ircontrol.device.Controllable;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventBus;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.event.Property;
import ch.cec.ircontrol.event.Property.PropertyOwner;
import ch.cec.ircontrol.event.Property.PropertyType;
import ch.cec.ircontrol.event.OnEvent.EventAttribute;
import ch.cec.ircontrol.fritzbox.ActionRequest;
import ch.cec.ircontrol.fritzbox.CommandRequest;
import ch.cec.ircontrol.gateway.ImageCache;
import ch.cec.ircontrol.homewidget.WidgetRemoteView;
import ch.cec.ircontrol.hue.HueDevice;
import ch.cec.ircontrol.hue.HueLightAction;
import ch.cec.ircontrol.hue.HueLightAction2;
import ch.cec.ircontrol.mystrom.MyStromSwitch;
import ch.cec.ircontrol.net.MulticastDnsService;
import ch.cec.ircontrol.openhab.ColorItem;
import ch.cec.ircontrol.openhab.OpenHabAction;
import ch.cec.ircontrol.openhab.OpenhabAction;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ResultRunnable;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.widget.shift.ShiftImageButton;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Node;

/**
 * As a Sink this widget receives query results in write(). As an EventListener it gets device and
 * refresh events in onEvent().
 */
public class PowerSwitch extends Widget implements Sink, EventListener, Dismissible {
	/**
	 * Created in init and set to null in destroy, so it is null before init and after destroy;
	 * most callers check for null first.
	 */
	private ShiftImageButton bulbView;

	/**
	 * Image file names are resolved through IRControlApplication.getFilePath. When a name is null
	 * or empty, the built-in green, red or gray bulb drawable is used instead.
	 */
	private String bitmapOn = null;
	private String bitmapOff = null;
	private String bitmapOut = null;
	/**
	 * Read from a <type>button</type> child, copied by copyFrom and written back only by toXml.
	 */
	private boolean button;

	/**
	 * Last reported or last requested power state. Click handlers flip it before switchPower runs,
	 * without waiting for the device to confirm.
	 */
	private boolean powerOn = false;

	/**
	 * Starts as startup so notifyStart runs the first state query only once. Stays startup or
	 * unknown until an "on"/"off" report arrives, and in those states a click in onHomeScreenClick
	 * re-queries instead of toggling.
	 */
	private PowerState powerState = PowerState.startup;

    /**
     * Control id looked up in DeviceStore. It is queried when no usable "State" action exists, and
     * it is switched on or off by switchPower.
     */
    private String powerDevice;

    /**
     * Used by clone(), which fills the new instance through copyFrom.
     */
    public PowerSwitch() {
        super();

    }

    private enum PowerState {
		startup, unknown, on, off
	}
	/**
	 * Reads one JSON object and returns the boolean under "relay". A "power" value is consumed
	 * with nextString and dropped, and other keys are skipped. Without a "relay" key the result is
	 * false. The reader is closed before returning. Example: {"power":"0","relay":true} gives
	 * true.
	 */
	public static boolean parseRelay(JsonReader reader) throws IOException {
		boolean result = false;
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("power")) {
				reader.nextString();
			} else if (name.equals("relay")) {
				result = reader.nextBoolean();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		reader.close();
		return result;
	}
	/**
	 * Each optional child element fills its field only when present, so missing elements leave the
	 * field null. The "button" flag is set only when the type text is exactly "button".
	 */
	public PowerSwitch(Widget parent, Node widgetNode) {
		super(parent, widgetNode);
		if (XmlUtils.isParsableAs(widgetNode, "type", String.class)
				&& "button".equals(XmlUtils.getChildText(widgetNode, "type"))) {
			button = true;
		}
		if (XmlUtils.isParsableAs(widgetNode, "bitmapon", String.class)) {
			bitmapOn = XmlUtils.getChildText(widgetNode, "bitmapon");
		}
		if (XmlUtils.isParsableAs(widgetNode, "bitmapoff", String.class)) {
			bitmapOff = XmlUtils.getChildText(widgetNode, "bitmapoff");
		}
		if (XmlUtils.isParsableAs(widgetNode, "bitmapout", String.class)) {
			bitmapOut = XmlUtils.getChildText(widgetNode, "bitmapout");
		}
        if (XmlUtils.isParsableAs(widgetNode, "powerdevice", String.class)) {
            powerDevice = XmlUtils.getChildText(widgetNode, "powerdevice");
        }

		MulticastDnsService.getInstance();

	}
	/**
	 * Returns early only when the state is already known (on or off) and equals the new value. In
	 * startup or unknown the redraw always happens, so the first report enables and paints the
	 * bulb. The work is posted to the main looper so view changes run on the UI thread, whichever
	 * thread delivered the result.
	 */
	private void updateState(final boolean on) {
		if (powerOn == on && powerState != PowerState.startup && powerState != PowerState.unknown) {
			return;
		}
		Handler mainHandler = new Handler(Looper.getMainLooper());

		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (bulbView != null) {
					// init leaves the view disabled, and the first state report turns it on here.
					bulbView.setEnabled(true);
				}
				// powerOn is set inside the posted task, so the early-return check above compares
				// against the value from before any still-queued update.
				powerOn = on;

				updateImage(powerOn);
				if (powerOn) {
					if (getWidgetId() != null) {
						EventBus.fire(new Event(getWidgetId(), "power", "on"));
					}
					// With exactly one "State" action, the power event is repeated with the device
					// name as sender for Hue, myStrom and openHAB actions. Hue also gets a "state"
					// event.
					Action[] a = getActions("State");
					if (a != null && a.length == 1) {
						if (a[0] instanceof HueLightAction) {
							HueLightAction hueLight = (HueLightAction) a[0];
							EventBus.fire(new Event(hueLight.getDevice(), "power", "on"));
							EventBus.fire(new Event(hueLight.getDevice(), "state", "on"));
						} else if (a[0] instanceof MyStromAction2) {
							MyStromAction2 myStrom = (MyStromAction2) a[0];
							EventBus.fire(new Event(myStrom.getDevice(), "power", "on"));
						} else if (a[0] instanceof OpenhabAction) {
							OpenhabAction oh = (OpenhabAction) a[0];
							EventBus.fire(new Event(oh.getDevice(), "power", "on"));
						}
					}
				} else {
					if (getWidgetId() != null) {
						EventBus.fire(new Event(getWidgetId(), "power", "off"));
					}
					Action[] a = getActions("State");
					if (a != null && a.length == 1) {
						if (a[0] instanceof HueLightAction) {
							HueLightAction hueLight = ((HueLightAction) a[0]);
							EventBus.fire(new Event(hueLight.getDevice(), "power", "off"));
							EventBus.fire(new Event(hueLight.getDevice(), "state", "off"));
						} else if (a[0] instanceof MyStromAction2) {
							MyStromAction2 myStrom = (MyStromAction2) a[0];
							EventBus.fire(new Event(myStrom.getDevice(), "power", "off"));
						} else if (a[0] instanceof OpenhabAction) {
							OpenhabAction oh = ((OpenhabAction) a[0]);
							EventBus.fire(new Event(oh.getDevice(), "power",
									"off"));
						}
					}

				}
			}
		});

	}
	/**
	 * Chooses the image and records powerState to match. When the state actually changes, it calls
	 * requestUpdate. Example: with powerState off, updateImage(true) sets it to on and requests an
	 * update; calling it again with true requests nothing.
	 */
	private void updateImage(final boolean on) {
		// Captured before any branch changes powerState, for the comparison at the end.
		final PowerState oldPowerState = powerState;

		// An invisible widget shows the "out" image or the gray bulb, whatever the on value is.
		if (!isVisible()) {
			if (bitmapOut != null && bitmapOut.length() > 0) {
				loadBitmap(bitmapOut);
			} else {
				if (bulbView != null) {
					bulbView.setImageResource(R.drawable.graybulp);
				}
			}
			powerState = PowerState.on;
		} else {
			if (!on) {
				if (bitmapOff != null && bitmapOff.length() > 0) {
					loadBitmap(bitmapOff);
				} else {
					if (bulbView != null) {
						bulbView.setImageResource(R.drawable.redbulp);
					}
				}
				powerState = PowerState.off;
			} else {
				if (bitmapOn != null && bitmapOn.length() > 0) {
					loadBitmap(bitmapOn);
				} else {
					if (bulbView != null) {
						bulbView.setImageResource(R.drawable.greenbulp);
					}
				}
				powerState = PowerState.on;
			}
		}

		if (!oldPowerState.equals(powerState)) {
			requestUpdate();
		}
	}
	/**
	 * Builds a query action from the single "State" action and runs it. Each supported action type
	 * gets a wrapper that reports back to this sink, and the answer arrives in write(). The method
	 * does nothing while the widget is invisible.
	 */
	private void attachPowerAction() {
		if (!isVisible()) {
			return;
		}
		Log.log("PowerSwitch calc state", LogCategory.WIDGET);
		Action runAction = null;
		Action[] a = getActions("State");
		if (a != null && a.length == 1 && a[0] instanceof MyStromAction2) {
			MyStromAction2 action2 = (MyStromAction2) a[0];
			runAction = new MyStromAction(action2.getDevice(), action2.getCommand(), this);
		} else if (a != null && a.length == 1 && a[0] instanceof HueLightAction) {
			HueLightAction action2 = (HueLightAction) a[0];
			runAction = new HueLightAction2(action2, this);
		} else if (a != null && a.length == 1 && a[0] instanceof OpenhabAction) {
			OpenhabAction action2 = (OpenhabAction) a[0];
			runAction = new OpenHabAction(action2, this);
        } else if (a != null && a.length == 1 && a[0] instanceof GenericDeviceAction) {
            GenericDeviceAction action2 = (GenericDeviceAction) a[0];
            runAction = new GenericAction(action2.getDevice(), action2.getCommand(), this);
        } else if (a != null && a.length == 1 && a[0] instanceof CommandRequest) {
            CommandRequest action2 = (CommandRequest) a[0];
            runAction = new ActionRequest(action2.getDevice(), action2.getCommand(), this);
        } else {
            // This branch is reached when there is no "State" action, when there is more than one,
            // or when its type is not one of the five handled above.
            if (!StringUtils.isEmpty(powerDevice)) {
                // without a state action the linked power device reports back to this sink
                Device2 device = DeviceStore.getInstance().getControlById(powerDevice);
                if (device instanceof Controllable) {
                    ((Controllable)device).readPowerState(this);
                }
                return;
            } else{
				// The configuration warning is logged only before initialization completes, so
				// later refreshes do not repeat it.
				if (!initialized) {
					Log.logWithoutThrowable("Wrong configuration in Power Switch for action with trigger \"State\"", LogCategory.CONFIGURATION);
				}
				return;
			}
		}
		runAction(runAction);
	}
	@Override
	public String[] getTriggerNames() {
		// "On" and "Off" are run by switchPower, and "State" is read by attachPowerAction, onEvent
		// and getProperties.
		return new String[] { "On", "Off", "State", "onstart" };
	}

	@Override
	public String getTypeName() {
		return "Power Switch";
	}

	@Override
	public void notifyStart() {
		// Only the first call leaves startup. The state moves to unknown before the query, so a
		// later notifyStart does not query again.
		if (PowerState.startup.equals(powerState)) {
			powerState = PowerState.unknown;
			try {
				attachPowerAction();
			} catch (Exception e) {
				Log.logThrowable("Error while initializing remote view", LogCategory.WIDGET, e);
			}
		}

	}
	@Override
	public RemoteViews buildRemoteViews(WidgetRemoteView remoteView, Point serverWidgetSize) {
		super.buildRemoteViews(remoteView, serverWidgetSize);

		recycleBitmaps();

		String imageFileName;
		int resourceId;
		if (PowerState.off.equals(powerState)) {
			imageFileName = bitmapOff;
			resourceId = R.drawable.redbulp;
		} else if (PowerState.on.equals(powerState)) {
			imageFileName = bitmapOn;
			resourceId = R.drawable.greenbulp;
		} else {
			imageFileName = bitmapOut;
			resourceId = R.drawable.graybulp;
		}
		File file = null;
		// A null image name leaves file null, so the drawable resource is used below.
		if (imageFileName != null) {
			String fileName = IRControlApplication.getFilePath(imageFileName);
			file = new File(fileName);
		}


		// A styled widget gets no RemoteViews from this method, so null is returned.
		if (getStyle() != null && !getStyle().equals("")) {
			return null;
		}
		RemoteViews buttonView = new RemoteViews(remoteView.getComponent().getPackageName(), R.xml.imagebutton_layout);

		applyRemoteLayout(buttonView, R.id.btnWidget, serverWidgetSize);
		if (getBgColor() != null && getBgColor().length() > 0) {
			int bgColor = parseColor(getBgColor());

			buttonView.setInt(R.id.btnWidget, "setBackgroundColor", bgColor);

		}

		// An image file that does not exist falls back to the bulb resource chosen above. An
		// existing file is scaled to the widget's width and height.
		if (file != null && file.exists()) {


			Bitmap bitmap = ImageCache.loadScaledBitmap(file.getAbsolutePath(), getWidth(), getHeight(), false);
			retainBitmap(bitmap);

			buttonView.setImageViewBitmap(R.id.btnWidget, bitmap);
		} else {
			buttonView.setInt(R.id.btnWidget, "setImageResource", resourceId);
		}
		if (Boolean.TRUE.equals(getNoPadding())) {
			buttonView.setViewPadding(R.id.btnWidget, 0, 0, 0, 0);
		}
		return buttonView;

	}
	@Override
	public String toXmlElement(String tabIdentifier) {
		// The element is named PowerSwitchMyStrom. The style and id attributes are written only
		// when they are non-empty. The body is the toXml children, then the action values, then
		// the event value.
		String result = tabIdentifier + "<PowerSwitchMyStrom";
		if (getStyle() != null && getStyle().length() > 0) {
			result += " style=\"" + getStyle() + "\"";
		}
		if (getWidgetId() != null && getWidgetId().length() > 0) {
			result += " id=\"" + getWidgetId() + "\"";
		}
		result += ">\r\n";
		result += toXml(tabIdentifier + "\t");
        result += getActionValues(tabIdentifier + "\t");
		result += getEventValue(tabIdentifier + "\t");
        result +=tabIdentifier + "</PowerSwitchMyStrom>\r\n";
		return result;
	}
	@Override
	public void onHomeScreenClick() {
		if (!PowerState.unknown.equals(powerState) && !PowerState.startup.equals(powerState)) {
			powerOn = !powerOn;

			updateImage(powerOn);

			switchPower(this, powerOn);
		} else {
			attachPowerAction();
		}

	}

	@Override
	public void onEvent(Event event) {
		super.onEvent(event);
		String deviceName = event.getSender();
		Action[] action = getActions("State");
		// A Hue device reporting "initialized" as TRUE triggers a fresh query, and no other
		// handling follows for that event.
		if (deviceName != null && action != null && action.length >= 1 && action[0] instanceof HueLightAction
				&& deviceName.equals(((HueLightAction) action[0]).getDevice())
				&& "initialized".equals(event.getProperty())
				&& Boolean.TRUE.equals(event.getValue())) {

			attachPowerAction();
			return;
		}
		if (deviceName != null && action != null && action.length >= 1 && action[0] instanceof HueLightAction
				&& deviceName.equals(((HueLightAction) action[0]).getDevice())) {
			if ("state".equals(event.getProperty())
					|| "power".equals(event.getProperty())) {
				Handler mainHandler = new Handler(Looper.getMainLooper());

				mainHandler.post(new ResultRunnable<Event>(event) {
					@Override
					public void run() {
						// Hue values "on"/"true" and "off"/"false" are accepted. Any other value
						// only marks the state unknown, so the next home-screen click re-queries.
						if ("on".equals(getValue().getValue()) || "true".equals(getValue().getValue())) {
							updateImage(true);
							setEnabled(true);
							powerOn = true;
						} else if ("off".equals(getValue().getValue()) || "false".equals(getValue().getValue())) {
							updateImage(false);
							setEnabled(true);
							powerOn = false;
						} else {
							powerState = PowerState.unknown;
							return;
						}
						// An event that is still queued after destroy finds bulbView null.
						if (bulbView != null) {
							bulbView.setEnabled(true);
						}
					}
				});
			}
			// After a Hue reconnect, the state is read again.
			if ("connected".equals(event.getProperty()) && Boolean.TRUE.equals(event.getValue())) {
				this.attachPowerAction();
			}

		}
		// For myStrom, the sender is compared with the switch's gateway in DeviceStore, not with
		// the action's device name.
		if (deviceName != null && action != null && action.length >= 1 && action[0] instanceof MyStromAction2) {
			MyStromAction2 action2 = ((MyStromAction2) action[0]);
			DeviceStore deviceStore = DeviceStore.getInstance();
			MyStromSwitch myStrom = deviceStore.getControl(action2.getDevice(), MyStromSwitch.class);
			if (myStrom != null && myStrom.getGateway() != null && deviceName.equals(myStrom.getGateway())) {
				if ("state".equals(event.getProperty())
						|| "power".equals(event.getProperty())) {
					// A report that matches the current known state returns from onEvent without
					// redrawing. This also skips the "Refresh-30" check at the end.
					if ("on".equals(event.getValue()) && powerState == PowerState.on) {
						return;
					}
					if ("off".equals(event.getValue()) && powerState == PowerState.off) {
						return;
					}
					Handler mainHandler = new Handler(Looper.getMainLooper());

					mainHandler.post(new ResultRunnable<Event>(event) {
						@Override
						public void run() {
							boolean value;
							if ("on".equals(getValue().getValue())) {
								value = true;
							} else if ("off".equals(getValue().getValue())) {
								value = false;
							} else {
								return;
							}
							updateImage(value);
							powerOn = value;
						}

					});

				}
				// Unlike the Hue and command paths, any "initialized" value from the gateway
				// triggers the query here.
				if ("initialized".equals(event.getProperty())) {
					this.attachPowerAction();
					return;
				}
			}
		}
		// For a CommandRequest, the sender must equal the request's device.
		if (deviceName != null && action != null && action.length >= 1 && action[0] instanceof CommandRequest) {
            CommandRequest action2 = ((CommandRequest) action[0]);
            if (deviceName.equals(action2.getDevice())) {
                if ("initialized".equals(event.getProperty()) && Boolean.TRUE.equals(event.getValue())) {
                    this.attachPowerAction();
                    return;
                }
                if ("power".equals(event.getProperty()) && "on".equals(event.getValue())) {
                    // postToUiThread posts these updates to the main looper, like the Hue and myStrom
                    // paths.
                    ThreadPool.postToUiThread(new NoOpTask() {

                        @Override
                        public void run() {

                            updateImage(true);
                            setEnabled(true);
                            powerOn = true;

                            bulbView.setEnabled(true);
                        }
                    });
                }
                if ("power".equals(event.getProperty()) && "off".equals(event.getValue())) {
                    ThreadPool.postToUiThread(new NoOpTask() {

                        @Override
                        public void run() {


                            updateImage(false);

                            setEnabled(true);
                            powerOn = false;

                            bulbView.setEnabled(true);

                        }
                    });
                }
            }
        }

		// Any event with property "Refresh-30" re-queries, whatever its sender.
		if ("Refresh-30".equals(event.getProperty())) {
			this.attachPowerAction();
		}
	}
	@Override
	protected void onAttributeChanged(EventAttribute attribute) {
		super.onAttributeChanged(attribute);
		final String name = attribute.getId();
		final String value = attribute.getValue();
		ThreadPool.postToUiThread(new NoOpTask() {
			@Override
			public void run() {
				boolean update = false;
				if ("enabled".equals(name)) {
					update = false;
					if ("true".equals(value)) {
						setEnabled(true);
						bulbView.setEnabled(true);
						PowerSwitch.this.attachPowerAction();
					} else {
						setEnabled(false);
						bulbView.setEnabled(false);
						PowerSwitch.this.updateImage(false);
					}
				} else if ("x".equals(name) && getX() != Integer.parseInt(value) && bulbView != null) {
					((RelativeLayout.LayoutParams) bulbView.getLayoutParams()).leftMargin = scaleSize(Integer.parseInt(value));

					setX(Integer.parseInt(value));
					bulbView.requestLayout();
				} else if ("y".equals(name) && getY() != Integer.parseInt(value) && bulbView != null) {
					((RelativeLayout.LayoutParams) bulbView.getLayoutParams()).topMargin = scale(Integer.parseInt(value));
					setY(Integer.parseInt(value));
					bulbView.requestLayout();
					update = true;
				} else if ("width".equals(name) && getWidth() != Integer.parseInt(value) && bulbView != null) {
					((RelativeLayout.LayoutParams) bulbView.getLayoutParams()).width = scaleSize(Integer.parseInt(value));
					setWidth(Integer.parseInt(value));
					bulbView.requestLayout();
					update = true;
				} else if ("height".equals(name) && getHeight() != Integer.parseInt(value) && bulbView != null) {
					((RelativeLayout.LayoutParams) bulbView.getLayoutParams()).height = scale(Integer.parseInt(value));
					setHeight(Integer.parseInt(value));
					bulbView.requestLayout();
					update = true;
				}

				if (update) {
					requestUpdate();
				}
			}
		});
	}

	@Override
	public void init(final ScreenLayout screenLayout, Loader loader, final RelativeLayout parentLayout) {
		super.init(screenLayout, loader, parentLayout);
		bulbView = new ShiftImageButton(parentLayout.getContext());
		bulbView.setEnabled(false);
		bulbView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		if (bitmapOut != null && bitmapOut.length() > 0) {
			loadBitmap(bitmapOut);
		} else {
			bulbView.setImageResource(R.drawable.graybulp);
		}
		if (isShift()) {
			bulbView.setPressShift(true);
		}
		applyLayout(bulbView);

		parentLayout.addView(bulbView);
		if (!loader.isIdle())
		{
			Handler mainHandler = new Handler(Looper.getMainLooper());
			Runnable myRunnable = new Runnable() {
				@Override
				public void run() {

					PowerSwitch.this.attachPowerAction();
					PowerSwitch.this.setupClickListener();
					PowerSwitch.this.onStart();
				}
			};
			mainHandler.postDelayed(myRunnable, 200);
		}
	}

	/**
	 * Unlike onHomeScreenClick, this toggle does not look at powerState; it checks only
	 * visibility.
	 */
	private void setupClickListener() {
		if (bulbView != null) {
			bulbView.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {

					if (isVisible()) {
						powerOn = !powerOn;

						updateImage(powerOn);

						switchPower(PowerSwitch.this, powerOn);
					}
				}
			});
		}
	}

	@Override
	public void copyFrom(Widget source) {
		super.copyFrom(source);
		if (source instanceof PowerSwitch) {
			PowerSwitch pw = (PowerSwitch) source;
			bitmapOn = pw.bitmapOn;
			bitmapOff = pw.bitmapOff;
			bitmapOut = pw.bitmapOut;
			button = pw.button;
		}
	}

	/**
	 * Decodes the full file and shows it. A missing file, or no view yet, leaves the current image
	 * unchanged.
	 */
	private void loadBitmap(String image) {
		if (bulbView != null) {
			String fileName = IRControlApplication.getFilePath(image);
			File imgFile = new File(fileName);

			if (imgFile.exists()) {
				Uri myUri = Uri.parse(fileName);
				Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
				bulbView.setImageBitmap(myBitmap);
			}
		}
	}

	@Override
	public void write(Object result) {
		if (result instanceof String) {
			String str = (String) result;
			boolean found = false;
			if ("on".equals(result)) {
				updateState(true);
				found = true;
			} else if ("off".equals(result)) {
				updateState(false);
				found = true;
			}
			if (!found) {
				try {
					Log.log("Power Switch CallBackResult " + result, LogCategory.WIDGET);
					JsonReader reader = new JsonReader(new StringReader(str));
					boolean on = PowerSwitch.parseRelay(reader);
					updateState(on);
				} catch (Exception e) {
					Log.logThrowable("Error while processing Json " + result, LogCategory.CORE, e);
				}

			}
		}

		if (result instanceof HueDevice) {
			HueDevice device = (HueDevice) result;
			if (!ch.cec.ircontrol.hue.PowerState.not_set.equals(device.getState())) {
				this.updateState(ch.cec.ircontrol.hue.PowerState.on.equals(device.getState()));
			}
		}
		if (result instanceof ColorItem) {

			String brightness = ((ColorItem) result).resolveText("bri");
			if (StringUtils.isNumeric(brightness)) {
				if (Integer.parseInt(brightness) == 0) {
					this.updateState(false);
				} else {
					this.updateState(true);
				}
			}
		}
	}

	/**
	 * Runs the "On" or "Off" trigger actions and fires the matching power event only when such
	 * actions exist. It then switches the linked power device, if that device is Controllable. It
	 * is synchronized, so overlapping clicks switch one after another. The result is false in
	 * every path.
	 */
	public synchronized boolean switchPower(Sink target, boolean newPowerState) {

		Action[] action;
		if (newPowerState) {
			action = getActions("On");
			if (action != null && action.length > 0) {
				runActions("On");
				EventBus.fire(new Event(getWidgetId(), "power", "on"));
			}
            // The linked power device gets powerOn() when switching on and powerOff() when
            // switching off.
            if (!StringUtils.isEmpty(powerDevice)) {
                Device2 device = DeviceStore.getInstance().getControlById(powerDevice);
                if (device instanceof Controllable) {
                    ((Controllable)device).powerOn();
                }
            }
		} else {
			action = getActions("Off");
			if (action != null && action.length > 0) {
				runActions("Off");
				EventBus.fire(new Event(getWidgetId(), "power", "off"));
			}

            if (!StringUtils.isEmpty(powerDevice)) {
                Device2 device = DeviceStore.getInstance().getControlById(powerDevice);
                if (device instanceof Controllable) {
                    ((Controllable)device).powerOff();
                }
            }
		}
		return false;
	}

	@Override
	public Property[] getProperties() {
		List<Property> result = new ArrayList<Property>();
		Property property = new Property(PropertyOwner.Control, getTypeName(), getWidgetId(), PropertyType.String,
				"power");
		property.addAllowedValue("on");
		property.addAllowedValue("off");
		result.add(property);
		Action[] action = getActions("State");
		if (action != null && action.length == 1) {
			if (action[0] instanceof HueLightAction) {
				HueLightAction hueAction = (HueLightAction) action[0];
				property = new Property(PropertyOwner.Target, getTypeName(), hueAction.getDevice(), PropertyType.String, "power");
				property.addAllowedValue("on");
				property.addAllowedValue("off");
				result.add(property);
			} else if (action[0] instanceof MyStromAction2) {
				MyStromAction2 myStromAction = (MyStromAction2) action[0];
				property = new Property(PropertyOwner.Target, getTypeName(), myStromAction.getDevice(), PropertyType.String,
						"power");
				property.addAllowedValue("on");
				property.addAllowedValue("off");
				result.add(property);
			} else if (action[0] instanceof OpenhabAction) {
				OpenhabAction openHabAction = (OpenhabAction) action[0];
				property = new Property(PropertyOwner.Target, getTypeName(), openHabAction.getDevice(), PropertyType.String, "power");
				property.addAllowedValue("on");
				property.addAllowedValue("off");
				result.add(property);
			}

		}

		Property[] resultArr = new Property[result.size()];
		resultArr = result.toArray(resultArr);
		return resultArr;

	}

	@Override
	public int getClickViewId() {
		return R.id.btnWidget;
	}

	@Override
	public PowerSwitch clone() {
		PowerSwitch result = new PowerSwitch();
		result.copyFrom(this);
		return result;
	}

	@Override
	public boolean isClickable() {
		return true;
	}

	@Override
	public void buildLayout() {
		// Draws the image of the known power state when the layout is rebuilt.
		updateImage(powerOn);
		// The layout is reapplied only once init has created the view.
		if (bulbView != null) {
			applyLayout(bulbView);
			bulbView.refreshDrawableState();
		}
	}

	@Override
	public Point getDefaultSize() {
		// Measures the view unconstrained, so the default size is the image's natural size.
		// Without a view, it falls back to the base size.
		if (bulbView != null) {
			bulbView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			return new Point(bulbView.getMeasuredWidth(), bulbView.getMeasuredHeight());
		}
		return super.getDefaultSize();
	}

	@Override
	public void setVisible(boolean value) {
		super.setVisible(value);
		if (value) {
			if (bulbView == null) {
				return;
			}
			bulbView.setVisibility(View.VISIBLE);
		} else {
			if (bulbView == null) {
				return;
			}
			// INVISIBLE rather than GONE, so the hidden bulb keeps its space in the
			// RelativeLayout.
			bulbView.setVisibility(View.INVISIBLE);
		}

	}

	@Override
	public String toXml(String tabIdentifier) {
		String result = super.toXml(tabIdentifier);

		// The type is written only for button-type switches. Unset fields are left out.
		if (button) {
			result += tabIdentifier + "<type>button</type>\r\n";
		}
		if (bitmapOn != null) {
			result += tabIdentifier + "<bitmapon>" + bitmapOn + "</bitmapon>\r\n";
		}
		if (bitmapOff != null) {
			result += tabIdentifier + "<bitmapoff>" + bitmapOff + "</bitmapoff>\r\n";
		}
		if (bitmapOut != null) {
			result += tabIdentifier + "<bitmapout>" + bitmapOut + "</bitmapout>\r\n";
		}
		// The linked power device is written after the images, as a <powerdevice> child.
		if (powerDevice != null) {
            result += tabIdentifier + "<powerdevice>" + powerDevice + "</powerdevice>\r\n";
		}
		return result;
	}

	public void setButton(boolean button) {
		this.button = button;
	}
	/**
	 * Needs init to have run; bulbView is null before init and after destroy.
	 */
	public void setBulbImage(int identifyer) {
		bulbView.setImageResource(identifyer);
	}

	public String getBitmapOff() {
		return bitmapOff;
	}

	public String getBitmapOn() {
		return bitmapOn;
	}

	@Override
	public void destroy() {
		super.destroy();
		RelativeLayout parentLayout;

		if (bulbView != null) {
			parentLayout = (RelativeLayout) bulbView.getParent();
			if (parentLayout != null) {
				parentLayout.removeView(bulbView);
			}
		}
		bulbView = null;
	}

	public String getBitmapOut() {
		return bitmapOut;
	}

	public boolean getButton() {
		return button;
	}

    public String getPowerDevice() {
        return powerDevice;
    }

    @Override
	public WidgetProperty[] getAttributeSpecs() {
		List<WidgetProperty> result = new ArrayList<WidgetProperty>();
		result.addAll(Arrays.asList(super.getAttributeSpecs()));
		result.add(new WidgetProperty("enabled", WidgetProperty.PropertyType.Boolean));
		result.add(new WidgetProperty("visible", WidgetProperty.PropertyType.Boolean));
		result.add(new WidgetProperty("x", WidgetProperty.PropertyType.Int));
		result.add(new WidgetProperty("y", WidgetProperty.PropertyType.Int));
		result.add(new WidgetProperty("width", WidgetProperty.PropertyType.Int));
		result.add(new WidgetProperty("height", WidgetProperty.PropertyType.Int));
		WidgetProperty[] resultArr = new WidgetProperty[result.size()];
		resultArr = result.toArray(resultArr);
		return resultArr;
	}

	public void setBitmapOff(String bitmapOff) {
		this.bitmapOff = bitmapOff;
	}

	public void setBitmapOn(String bitmapOn) {
		this.bitmapOn = bitmapOn;
	}

	public void setBitmapOut(String bitmapOut) {
		this.bitmapOut = bitmapOut;
	}

    public void setPowerDevice(String powerDevice) {
        this.powerDevice = powerDevice;
    }

    @Override
    public String getSuffix() {
        Action[] actionArray = getActionArray();
        if (actionArray!=null && actionArray.length>0 && actionArray[0] instanceof DeviceCommand) {
            return ((DeviceCommand)actionArray[0]).getDevice();
        }else {
            return super.getSuffix();
        }
    }


}
