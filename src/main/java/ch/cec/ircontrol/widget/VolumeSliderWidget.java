/*
 * Vertical slider that shows and sets a level, either the volume of a Bluesound system (optionally
 * one device of it, or its selected "WORKINGDEVICE") or the level of a dimmer control. init builds
 * the icon and slider buttons and computes the slider's travel between minTop (100%) and maxTop
 * (0%). It then reads the current level through refreshVolume and, when margins are used, starts a
 * processing loop. Drags arrive through the GestureDetector's onScroll and moveSlider, which store
 * percent and pendingLevel. The loop sends pendingLevel as a dynamic value while touching, and
 * release sends the final value. Device events move the slider through updateLevel, except within
 * 2 s of the user's last drag.
 */
package ch.cec.ircontrol.widget;

import android.graphics.Color;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.browse.Sink;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.LightControl;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.gateway.BluesoundDevice;
import ch.cec.ircontrol.hue.HueGroup;
import ch.cec.ircontrol.openhab.ColorItem;
import ch.cec.ircontrol.openhab.OpenHabGateway;
import ch.cec.ircontrol.openhab.OpenHabThing;
import ch.cec.ircontrol.openhab.OpenhabAction;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.HoldingTask;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;

import java.util.Date;

import org.w3c.dom.Node;

public class VolumeSliderWidget extends Widget implements GestureDetector.OnGestureListener, EventListener, Labeled, Tagged {
	
	private ImageButton iconButton;
	private ImageButton sliderButton;
	private String deviceName = null;
	private String systemName;
	private String dimmerName;
	/**
	 * onScroll ignores drags until this is true, which happens once a current level has been read;
	 * a Bluesound volume of -1 sets it false.
	 */
	private boolean dragging = false;
	/**
	 * Set on ACTION_DOWN after the lock is acquired, and cleared on release only when a drag
	 * produced a percent.
	 */
	private boolean touching = false;
	/**
	 * Last position computed from a drag, in percent (0 at maxTop, 100 at minTop). It is -1
	 * until a drag and again after each release, so a touch without a drag sends nothing on release.
	 */
	private int percent = -1;
	/**
	 * 1 and 2 select their own icon drawables; any other value uses volume3.
	 */
	private int imageStyle = 3;
	private GestureDetector gestureDetector;
	/**
	 * Smaller y value of the travel range, where the slider reads 100 percent.
	 */
	private int minTop;
	/**
	 * Larger y value of the travel range, where the slider reads 0 percent.
	 */
	private int maxTop;
	/**
	 * Lets the processing loop skip re-sending a level it already sent.
	 */
	private int lastSentLevel = -1;
	/**
	 * Cleared by destroy, which ends the processing loop after its current sleep.
	 */
	private boolean running = true;
	/**
	 * Written by the touch thread and read by the processing loop. -1 means nothing is pending
	 * yet, or the drag was released.
	 */
	private int pendingLevel = -1;
	/**
	 * True only inside updateLevel, so a device-driven reposition neither becomes a pending level
	 * nor gets sent.
	 */
	private boolean settingLevel = false;
	private Device2 dimmer;
	private RelativeLayout.LayoutParams sliderLayoutParams;
	/**
	 * Set once a level read from the device has been shown; the 2-second event gate in onEvent
	 * only applies after that.
	 */
	private boolean levelApplied = false;
	private int sliderWidth;
	private ThreadPool.TaskThread processingThread;
	/**
	 * Time in milliseconds of the last scroll, used to ignore device events briefly after a drag.
	 */
	private long lastTouchTime;
	
	public VolumeSliderWidget() {
	}
	
	public VolumeSliderWidget(Widget parent, Node node) {
		super(parent, node);
		if (XmlUtils.isParsableAs(node, "system", String.class))
			systemName = XmlUtils.getChildText(node, "system");
		if (XmlUtils.isParsableAs(node, "device", String.class))
			deviceName = XmlUtils.getChildText(node, "device");
		if (XmlUtils.isParsableAs(node, "dimmer", String.class))
			dimmerName = XmlUtils.getChildText(node, "dimmer");		
		imageStyle = XmlUtils.getIntChild(node, "image", 3);
	}

	/**
	 * Sends a level to the configured target. dynamic marks intermediate values sent during a
	 * drag. The final value on release goes out with dynamic false, and for a LightControl it uses
	 * setLevel instead of setLevelUnregistered.
	 */
	private void applyVolume(int volume, boolean dynamic) {
		// Device selection: a deviceName that resolves to a BluesoundDevice is used directly;
		// otherwise a name other than WORKINGDEVICE targets the system's default gateway with
		// tell_slaves=1, and WORKINGDEVICE targets the selected gateway.
		if (systemName != null && systemName.length() > 0) {
			BaseGateway2 dev = DeviceStore.getInstance().findGateway(deviceName);
			BluesoundSystem gw = (BluesoundSystem)DeviceStore.getInstance().findGateway(systemName);
			BluesoundAction action = new BluesoundAction(systemName, "Volume");
			if (dev instanceof BluesoundDevice)
				action.addAttribute("device", deviceName);
			else if (!"WORKINGDEVICE".equals(deviceName)) {
				action.addAttribute("device", gw.getDefaultGateway().getId());
				action.addAttribute("tell_slaves", "1");
			} else 
				action.addAttribute("device", gw.getSelectedGateway().getId());
			if (dynamic)
				action.setDynamic();
			action.addAttribute("level", Integer.toString(volume));
			action.perform();
		} else if (dimmerName != null && dimmerName.length() > 0) {
			Device2 dev = DeviceStore.getInstance().getControlById(dimmerName);
			// Nothing is sent unless both the control and its gateway are found.
			BaseGateway2 gw = dev == null ? null : DeviceStore.getInstance().findGateway(dev.getGateway());
			if (dev != null && gw != null) {
				if (dev instanceof LightControl) {
					LightControl lc = (LightControl) dev;
					if (dynamic)
						lc.setLevelUnregistered(volume);
					else
						lc.setLevel(volume);
				} else {
					OpenhabAction action = new OpenhabAction(dev.getId(), "Dimmer");
					action.setValue(Integer.toString(volume));
					if (dynamic)
						action.setDynamic();
					action.perform();
				}
			}
		}		
	}

	private void setDragging(boolean dragging) {
		this.dragging = dragging;
	}
	
	private void positionSlider(int percent) {
		// Slider size follows the widget width, with a 128:32 aspect; for sliderWidth 120 it is 92
		// by 23.
		int outerIconWidth = sliderWidth * 23 / 30;
		int outerIconHeight = outerIconWidth * 32 / 128;
		// Linear map from percent to top margin, minus the 20 that init added to maxTop; with
		// maxTop 300, minTop 40 and 50 percent: 300 - 130 - 20 = 150.
		int margin = maxTop + (minTop - maxTop) * percent / 100 - 20;
		sliderLayoutParams = new RelativeLayout.LayoutParams(scaleSize(outerIconWidth), 
				scale(outerIconHeight));		
		if(noMargins){
			sliderLayoutParams.setMargins(scaleSize(0+(sliderWidth - outerIconWidth)/2), 
					scale(margin), 0, 0);
		}else{
			sliderLayoutParams.setMargins(scaleSize(getX()+(sliderWidth - outerIconWidth)/2), 
					scale(margin), 0, 0);
		}
		sliderButton.setLayoutParams(sliderLayoutParams);
	}

	/**
	 * Synchronized with onEvent's block, and settingLevel keeps this reposition from being taken
	 * as user input.
	 */
	private synchronized void updateLevel(int level) {
		try {
			settingLevel = true;
			positionSlider(level);
			levelApplied = true;
		} finally {
			settingLevel = false;
		}
	}

	private void moveSlider(int y) {
		sliderLayoutParams.topMargin = scale(y - 20);
		sliderButton.setLayoutParams(sliderLayoutParams);
		sliderButton.refreshDrawableState();
		// Inverse of positionSlider's map: with maxTop 300, minTop 40 and y 170 it gives
		// 130*100/260 = 50 percent.
		percent = (maxTop - y) * 100 / (maxTop - minTop);
		if (!settingLevel)
			pendingLevel = percent;
	}

	/**
	 * Reads the current level off the UI path. Results are handed back through
	 * ThreadPool.postToUiThread before the buttons are repositioned. Returns quietly when the
	 * system gateway or its volume is unavailable.
	 */
	private void refreshVolume() {
		// Device queries run on a pool thread, and every slider change is posted back to the UI
		// thread.
		ThreadPool.execute(new NoOpTask() {
			public void run() {
				if (systemName != null && systemName.length() > 0) {
					final BluesoundSystem gw = (BluesoundSystem)DeviceStore.getInstance().findGateway(systemName);
					if (gw == null)
						return;
					BaseGateway2 dev;
					if ("WORKINGDEVICE".equals(deviceName))
						dev = gw.getSelectedGateway();
					else
						dev = DeviceStore.getInstance().findGateway(deviceName);
					// Falls back to the system gateway itself when no device gateway is found.
					if (dev == null)
						dev = gw;
					final Integer volume = gw.getVolume(dev);
					if (volume == null)
						return;
					ThreadPool.postToUiThread(new NoOpTask() {
						public void run() {
							if (sliderButton != null) {
								// A -1 volume parks the slider at 0 and disables dragging.
								if (volume == null || volume == -1) {
									setDragging(false);
									positionSlider(0);
								} else {
									setDragging(true);
									positionSlider(volume);
								}
							}
							levelApplied = true;
						}
					});
				} else if (dimmerName != null && dimmerName.length() > 0) {
					final Device2 dev = DeviceStore.getInstance().getControlById(dimmerName);
					if (dev instanceof LightControl)
						((LightControl)dev).readLevel(new Sink() {
							@Override
							public void write(final Object value) {
								if (value instanceof Integer) {
									ThreadPool.postToUiThread(new NoOpTask() {
										public void run() {
											if (sliderButton == null)
												return;
											positionSlider(((Integer) value).intValue());
											setDragging(true);
											levelApplied = true;
										}
									});
								}
							}
						});
					// Queried only when bit 4 of getPropertyCount is set; the ColorItem request
					// runs synchronously on this pool thread.
					if (dev instanceof OpenHabThing &&
							(dev.getPropertyCount() & 4) != 0) {
						BaseGateway2 gw = DeviceStore.getInstance().
								findGateway(dev.getGateway());						
						String state = ((OpenHabThing)dev).getChannelValue("Dimmer");
						ColorItem s = new ColorItem((OpenHabGateway)gw, (OpenHabThing)dev, state);
						((OpenHabGateway)gw).sendRequest(s);
						if (s.getError() != null)
							return;
						final String level = (String) s.getState();
						if (level == null)
							return;
						ThreadPool.postToUiThread(new NoOpTask() {
							public void run() {
								setDragging(true);
								// Dragging is enabled even when the returned state is not an
								// integer, but the slider stays where it was.
								if (StringUtils.isInteger(level)) {
									positionSlider(Integer.parseInt(level));
									levelApplied = true;
								}
							}
						});
					}
				}
			}					
		}, "Volume Slider Update");
	}
	
	@Override
	public String getTypeName() {
		return "Dimmer";
	}

	@Override
	public void onEvent(final Event event) {
		// Cheap early return before scheduling; it is checked again under the lock because destroy
		// may run in between.
		if (isDestroyed())
			return;
		ThreadPool.execute(new HoldingTask<Event>(event) {
			@Override
			public void run() {
				// Holding the widget's monitor serializes event handling with updateLevel and
				// destroy.
				synchronized(VolumeSliderWidget.this) {
					Event ev = getValue();
					if (isDestroyed())
						return;					
					// ignore incoming levels shortly after the user moved the slider
					if (new Date().getTime() - lastTouchTime < 2000 && levelApplied)
						return;
					if (dimmerName != null && dimmerName.length() > 0) {
						// Dimmer events are decoded by the LightControl itself, which reports the
						// level through the Sink.
						Device2 dev = DeviceStore.getInstance().getControl(dimmerName, Device2.class);
						if (dev instanceof LightControl)
							((LightControl)dev).readLevelFromEvent(ev, new Sink() {
								@Override
								public void write(final Object value) {
									if (value instanceof Integer) {
										ThreadPool.postToUiThread(new NoOpTask() {
											public void run() {
												updateLevel((int)value);
												setDragging(true);
											}
										});
									}
								}
								
							});
					} else {
						BluesoundSystem gw = DeviceStore.getInstance().getGateway(systemName, BluesoundSystem.class);
						// Accepted when the sender is the system and no device is configured, or
						// the sender is the configured device.
						if ((systemName != null && systemName.equals(ev.getSender()) && deviceName == null) || (deviceName != null && deviceName.equals(ev.getSender())))
							if ("state#volume".equals(ev.getProperty())) {
								final int volume = (int) ev.getValue();
								ThreadPool.postToUiThread(new NoOpTask() {
									public void run() {
										updateLevel(volume);
									}
								});
							}
						// For WORKINGDEVICE, the sender must match the system's currently selected
						// gateway.
						if (gw != null && "WORKINGDEVICE".equals(deviceName) && gw.getSelectedGateway() != null && 
								gw.getSelectedGateway().getId().equals(ev.getSender()) && "state#volume".equals(ev.getProperty())) {
							final int volume = (int) ev.getValue();
							ThreadPool.postToUiThread(new NoOpTask() {
								public void run() {
									updateLevel(volume);
								}
							});
						}
						if ("refresh".equals(ev.getProperty()))
							refreshVolume();
					}
				}
			}					
		}, "Volume Slider event");
	}
	
	@Override
	public void init(ScreenLayout layout, Loader loader, final RelativeLayout rl) {
		super.init(layout, loader, rl);
		int height = getHeight();
		// Icon aspect ratio 134:282, taken from the raw height before the -1 replacement; height
		// 282 gives width 134.
		sliderWidth = height * 134 / 282;
		if (height == -1)
			height = -2;
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(scaleSize(sliderWidth), 
				scale(height));		
		if(noMargins){
			layoutParams.setMargins(0, 0, 0, 0);
		}else{
			layoutParams.setMargins(scaleSize(getX()), scale(getY()), 0, 0);
		}
		iconButton = new ImageButton(rl.getContext());
		iconButton.setLayoutParams(layoutParams);
		iconButton.setImageResource(imageStyle == 1 ? R.drawable.volume1 : imageStyle == 2 ? R.drawable.volume2 : R.drawable.volume3);
		iconButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iconButton.setPadding(0, 0, 0, 0);
		iconButton.setBackgroundColor(Color.TRANSPARENT);
		rl.addView(iconButton);
		
		// With height 282 this is 89*32/128 = 22, so offset 7, maxTop 0+282-7-22+20 = 273 and
		// minTop 22*17/30 = 12 at y 0.
		int sliderButtonHeight = (sliderWidth * 2 / 3) * 32 / 128;
		int offset = getHeight() / 40;
		if(noMargins){
			// The +20 offsets the -20 applied in positionSlider and moveSlider.
			maxTop = height + 0 - offset - sliderButtonHeight + 20;
		}else{
			maxTop = getY() + height - offset - sliderButtonHeight + 20;
		}
		int btnthingy = sliderButtonHeight * 17 / 30;
		if(noMargins){
			minTop = btnthingy + 0;
		}else{
			minTop = getY() + btnthingy;
		}
		sliderButton = new ImageButton(rl.getContext());
		// Middle position until refreshVolume reports the real level.
		positionSlider(50);
		sliderButton.setImageResource(imageStyle == 2 ? R.drawable.volume_slider2 : R.drawable.volume_slider);
		sliderButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		sliderButton.setPadding(0, 0, 0, 0);
		sliderButton.setBackgroundColor(Color.TRANSPARENT);
		rl.addView(sliderButton);
		sliderButton.setOnTouchListener(new View.OnTouchListener() {				
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// The lock key is the device name, or the system name without one; if another
					// holder has it, the touch is refused.
					if (!IRControlApplication.getCurrentMainActivity().
							acquire("VolumeSlider_" + (deviceName == null ? systemName : deviceName)))
						return false;
					touching = true;					
				}
				// The lock is released on every ACTION_UP, but a final non-dynamic level goes out
				// only after a drag.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					IRControlApplication.getCurrentMainActivity().
							release("VolumeSlider_" + (deviceName == null ? systemName : deviceName));
					if (percent != -1) {
						touching = false;
						applyVolume(percent, false);
						percent = -1;
						pendingLevel = -1;
					}
				}
				// Forwarding to the detector is what turns moves into onScroll calls.
				return gestureDetector.onTouchEvent(event);
			}				
		});
		gestureDetector = new GestureDetector(iconButton.getContext(), this);
		dimmer = DeviceStore.getInstance().getControl(dimmerName, Device2.class);
		refreshVolume();
		if(!noMargins){
			// Only widgets laid out with margins get the live-update loop; others send only on
			// release.
			processingThread = ThreadPool.newNamedTaskThread("Volume Slider Processing Thread");	    	    	
			processingThread.execute(new Runnable() {
				@Override
				public void run() {
					while(running) {
						// Sends only a new, user-made level during an active touch.
						if (pendingLevel >= 0 && lastSentLevel != pendingLevel && !settingLevel && touching) {
							applyVolume(pendingLevel, true);
							lastSentLevel = pendingLevel;
						}
						int delay = 150;
						// Hue groups are polled far less often: 1100 ms instead of 150 ms.
						if (dimmer instanceof HueGroup)
							delay = 1100;
						try{Thread.sleep(delay);}catch(Exception ex){};
					}
				}
			});
		}
	}
	@Override
	public void	copyFrom(Widget original){
		super.copyFrom(original);
		VolumeSliderWidget orig = (VolumeSliderWidget)original;
		systemName = orig.systemName;
		deviceName = orig.deviceName;				
		dimmerName = orig.dimmerName;
		imageStyle = orig.imageStyle;
	}
	@Override
	public void	setLabel(String label){
		// A label only replaces the dimmer name when a dimmer is configured.
		if (dimmerName != null)
			dimmerName = label;
	}
	@Override
	public void	setTag(String deviceName){
		// The tag replaces the device name if one is set, otherwise the system name.
		if (this.deviceName != null)
			this.deviceName = deviceName;
		else if (systemName != null)
			systemName = deviceName;
	}
	@Override
	public	VolumeSliderWidget	clone(){
		VolumeSliderWidget newObj = new VolumeSliderWidget();
		newObj.copyFrom(this);
		return newObj;
	}

	@Override
	public String getLabel() {
		return dimmerName;
	}

	@Override
	public String getTag() {
		// WORKINGDEVICE is not reported as a tag; the system name is used instead.
		if (deviceName != null && !"WORKINGDEVICE".equals(deviceName))
			return deviceName;
		else if (systemName != null)
			return systemName;
		else
			return null;
	}
	@Override
	public void buildLayout(){		
		RelativeLayout parent=null;
		if(sliderButton!=null && iconButton!=null){
			parent = (RelativeLayout)sliderButton.getParent();
			parent.removeView(sliderButton);
			sliderButton = null;
			parent.removeView(iconButton);
			iconButton = null;
		}
		if(parent!=null){
			init(getScaler(),getEnvironment(), parent);
		}
	}
	@Override
	public String toXml(String prefix) {
		String result = super.toXml(prefix);
		result += prefix + "<system>" + systemName + "</system>\r\n";
		result += prefix + "<device>" + deviceName + "</device>\r\n";	
		result += prefix + "<dimmer>" + dimmerName + "</dimmer>\r\n";
		result += prefix + "<image>" + imageStyle + "</image>\r\n";
		return result;
	}
	
	@Override
	public String toXmlElement(String prefix){
		String result = "";
		result += prefix + "<Slider>\r\n";
		result += toXml(prefix + "\t");
		result += getActionValues(prefix + "\t");		
		result += getEventValue(prefix + "\t");
		result += prefix + "</Slider>\r\n";
		return result;
	}

	public void setImageStyle(int imageStyle) {
		this.imageStyle = imageStyle;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getDimmerName() {
		return dimmerName;
	}

	@Override
	public synchronized void destroy() {
		super.destroy();
		running = false;
		iconButton = null;
		sliderButton = null;
	}

	public int getImageStyle() {
		return imageStyle;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true keeps the gesture alive so later moves reach onScroll.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		if (!dragging)
			return true;
		// Converts the touch y inside the slider button into layout coordinates by adding its
		// current top margin.
		int y = (int)e2.getY() - 10 + sliderLayoutParams.topMargin;
		if(scale(y)!=0){
			// Divides y by the ratio scale(y)/y, which undoes a linear scaling back to unscaled
			// layout units.
			y = y * y / scale(y);
		}
		// Clamped into the travel range, so percent stays between 0 and 100.
		if (y < minTop)
			y = minTop;
		if (y > maxTop)
			y = maxTop;
		moveSlider(y);
		lastTouchTime = new java.util.Date().getTime();
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return true;
	}

	public void setDeviceName(String name) {
		deviceName = name;
	}

	public void setDimmerName(String name) {
		dimmerName = name;
	}

	public void setSystemName(String name) {
		systemName = name;
	}

	@Override
	public String getSuffix() {
		// Returns the first non-empty of device, system and dimmer name, else an empty string.
		if (!StringUtils.isEmpty(deviceName))
			return deviceName;
		if (!StringUtils.isEmpty(systemName))
			return systemName;
		if (!StringUtils.isEmpty(dimmerName))
			return dimmerName;
		else
			return "";
	}
	

	public String getSystemName() {
		return systemName;
	}
	
}
