/*
 * Draws a bar that fills in proportion to how far the configured player is through its current
 * track, either as two nested RelativeLayouts inside the app or as view padding in a RemoteViews
 * home-screen widget. refreshFromPlayer reads the track length and position from the player's task
 * and hands them to startTracking, which resets the timing fields and schedules a TimerTask. On
 * each tick that task adds tickMillis to elapsedMillis and redraws the bar. Player events start,
 * pause or reset the task, and the in-app bar can only be drawn once init has created its views.
 * destroy cancels the widget's Timer for good.
 */
package ch.cec.ircontrol.widget;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Node;

import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.api.request.BluesoundRequest;
import ch.cec.ircontrol.api.request.StatusRequest;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.device.TaskHolder;
import ch.cec.ircontrol.event.OnEvent;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.gateway.BluesoundDevice;
import ch.cec.ircontrol.homewidget.WidgetRemoteView;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;

/**
 * The tag, the suffix and the system name all read or write systemId, so setTag changes which
 * player the bar follows.
 */
public class ProgressBarWidget extends Widget implements EventListener, Tagged {
	
	/**
	 * The gateway id that is looked up in DeviceStore; it is also compared directly with event
	 * senders for Stop and Pause.
	 */
	private String systemId;
	/**
	 * Colour string for the filled part; when it is null or empty, init falls back to #2080FF.
	 */
	private String barColor;
	private RelativeLayout outerLayout;
	private RelativeLayout barLayout;
	/**
	 * When this is zero or less, every width calculation leaves the bar empty.
	 */
	private long durationMillis;
	/**
	 * Both the timer period and the amount added to elapsedMillis per tick, so the estimated
	 * position advances without asking the player again.
	 */
	private long tickMillis;
	private TimerTask progressTask;
	/**
	 * One Timer per widget; after destroy cancels it, no more tasks can be scheduled on it.
	 */
	private Timer progressTimer = new Timer();
	private long elapsedMillis;
	/**
	 * The last bar width sent to the home widget, so an update is only requested when the visible
	 * width changes.
	 */
	private long lastProgress = 0;
	/**
	 * Set by every refreshFromPlayer call; notifyStart skips its refresh when it is true, and the
	 * event handlers clear it before they refresh.
	 */
	private boolean initialised = false;
	
	public ProgressBarWidget() {}
	
	/**
	 * Reads the <system> child and an optional <barcolor> child, the same elements that toXml
	 * writes back.
	 */
	public ProgressBarWidget(Widget parent, Node widgetNode) {
		super(parent, widgetNode);
		
		systemId = XmlUtils.getChildText(widgetNode, "system");
		
		if (XmlUtils.isParsableAs(widgetNode, "barcolor", String.class)) {
			barColor = XmlUtils.getChildText(widgetNode, "barcolor");
		}
		
	}
	
	/**
	 * Cancels any running task first, so only one ticking task exists at a time.
	 */
	private synchronized void startTracking(int totalInSecs, int elapsedInSecs) {

		if (progressTask != null) {
			progressTask.cancel();
			progressTimer.purge();
			progressTask = null;
		}
		
		elapsedMillis = (long) (elapsedInSecs * 1000);
		durationMillis = (long) (totalInSecs * 1000);
		// This sizes each tick so the bar grows by about one unit per tick, e.g. a 240 s track on
		// a 200-wide bar gives 240000 / 200 = 1200 ms.
		tickMillis = durationMillis / getWidth();

		// On the home widget every visible change costs a RemoteViews update, so it ticks at a
		// fixed 1500 ms instead.
		if (getHomeWidget() != null) {
			tickMillis = 1500;
		}
		
		// Draws the new position at once instead of waiting a full tick.
		updateProgressView();
		
		progressTask = new TimerTask() {
			
			@Override
			public void run() {
				elapsedMillis += tickMillis;
				updateProgressView();
			}
		};
		// A zero tick, such as a 0 s track, schedules nothing and leaves no task behind.
		if (tickMillis > 0 && !isDestroyed()) {
			progressTimer.schedule(progressTask, tickMillis, tickMillis);
		} else {
			progressTask = null;
		}
	
	}

	/**
	 * Returns true only when systemId is set, the gateway exists and its id equals the event
	 * sender.
	 */
	private boolean isFromOwnGateway(Event e) {
		
		if (!StringUtils.isEmpty(systemId)) {
			DeviceStore deviceStore = DeviceStore.getInstance();
			BaseGateway2 d = deviceStore.findGateway(systemId);
			if (d instanceof BluesoundSystem) {
				((BluesoundSystem) d).getFirstActiveGateway();
			} else if (d instanceof BluesoundDevice) {
				BluesoundDevice device = (BluesoundDevice) d;
			}
			if (d == null) {
				return false;
			}
			if (d.getId().equals(e.getSender())) {
				return true;
			} else if (d instanceof TaskHolder) {
				if (d.getId().equals(e.getSender())) {
					return true;
				}
			}
			
		}

		return false;

	}
	
	/**
	 * If the player's task is running, tracking restarts from its reported total and progress. If
	 * it is not running, ticking stops but elapsedMillis stays, so the bar freezes where it is.
	 * When there is no TaskHolder or no task, only initialised changes.
	 */
	private void refreshFromPlayer() {
		initialised = true;
		BaseGateway2 b = DeviceStore.getInstance().findGateway(systemId);
		if (b instanceof TaskHolder) {
			// The player is asked outside the lock; only the task swap below is serialised.
			TaskHolder.Task t = ((TaskHolder) b).getTask();
			if (t != null) {
				synchronized (this) {
					if (progressTask != null) {
						progressTask.cancel();
						progressTimer.purge();
						progressTask = null;
					}
					if (t.isRunning()) {
						// startTracking is also synchronized; the lock is already held here and
						// Java locks are reentrant.
						startTracking(t.getTotal(), t.getProgress());
					}
				}
			}
		}
	}
	
	/**
	 * Called from the timer thread as well as from event handlers.
	 */
	private void updateProgressView() {
		
		if (getHomeWidget() != null) {
			
			int progressWidth = 0;
			
			if (durationMillis > 0) {
				// Multiplies as long before dividing so large values don't overflow int, e.g.
				// width 200, elapsed 60000 ms, duration 240000 ms gives 50.
				progressWidth = (int) (((long) getWidth()) * elapsedMillis / durationMillis);
				if (progressWidth > getWidth()) {
					progressWidth = getWidth();
					// Passing the end means the estimate has outrun the track, so the player is
					// asked again; it then restarts tracking for the next track or stops.
					refreshFromPlayer();
				}
			}
			
			if (progressWidth != lastProgress) {
				requestUpdate();
				lastProgress = progressWidth;
			}
			
		} else if (barLayout != null) {
			// The view is resized on the UI thread because the timer thread may not touch views.
			ThreadPool.postToUiThread(new NoOpTask() {
				
				@Override
				public void run() {

					int progressWidth = 0;
					
					if (durationMillis > 0) {
						progressWidth = (int) (((long) getWidth()) * elapsedMillis / durationMillis);
						if (progressWidth > getWidth()) {
							progressWidth = getWidth();
						}
					}
					
					LayoutParams layoutParams = new LayoutParams(scaleSize(progressWidth), scale(getHeight()));
					barLayout.setLayoutParams(layoutParams);
				
				}
			});
		}
		
	}
	
	@Override
	public String getTypeName() {
		return "ProgressBar";
	}
	
	@Override
	public void notifyStart() {
		super.notifyStart();
		
		if (!initialised) {
			
			ThreadPool.execute(new NoOpTask() {
				
				@Override
				public void run() {
					refreshFromPlayer();
				}
				
			}, "Progress Bar initialisation");
			
		}
	
	}
	
	/**
	 * Shows progress as right padding on the progress view: width 200 with progress 50 gives
	 * padding 150.
	 */
	@Override
	public RemoteViews buildRemoteViews(WidgetRemoteView whw, Point size) {
		super.buildRemoteViews(whw, size);
		
		RemoteViews rv = new RemoteViews(whw.getComponent().getPackageName(), R.xml.progress_layout);

		applyRemoteLayout(rv, R.id.progress, size);

		int progressWidth = 0;
		
		if (durationMillis > 0) {
			progressWidth = (int) (((long) getWidth()) * elapsedMillis / durationMillis);
			if (progressWidth > getWidth()) {
				progressWidth = getWidth();
			}
		}
		
		rv.setViewPadding(R.id.progress, 0, 0, getWidth() - progressWidth, 0);
		// Recording the width drawn here stops the next tick from requesting an update until the
		// width actually changes.
		lastProgress = progressWidth;
		
		return rv;
		
	}
	
	@Override
	public void onEvent(final Event e) {
		super.onEvent(e);

		if (isDestroyed()) {
			return;
		}

		// A refresh re-reads the player on the pool, whoever sent it.
		if ("refresh".equals(e.getProperty())) {
			
			ThreadPool.execute(new NoOpTask() {
				
				@Override
				public void run() {
					initialised = false;
					refreshFromPlayer();
				}
				
			}, "Initialize ProgressBar");
			
		} else if ("Refresh-30".equals(e.getProperty())) {
			
			ThreadPool.execute(new NoOpTask() {
				
				@Override
				public void run() {
					initialised = false;
					refreshFromPlayer();
				}
				
			}, "Initialize ProgressBar");
		} else if (systemId != null && systemId.equals(e.getSender()) && "Stop".equals(e.getProperty())) {
			
			if (progressTask != null) {
				progressTask.cancel();
				progressTimer.purge();
				elapsedMillis = 0;
				progressTask = null;
				updateProgressView();
			}
			
		} else if (systemId != null && systemId.equals(e.getSender()) && "Pause".equals(e.getProperty())) {
			
			if (progressTask != null) {
				
				progressTask.cancel();
				progressTimer.purge();
				progressTask = null;
			
			}
			
		} else if ("state".equals(e.getProperty()) && e.getData() instanceof StatusRequest) {
			
			BluesoundRequest sr = (StatusRequest) e.getData();
		
			if (sr != null && isFromOwnGateway(e)) {
				
				if ("play".equals(e.getValue())) {
					setVisible(true);
					// With a task already ticking, the position is taken from the status itself;
					// totlen and secs are in seconds, as startTracking expects.
					if (progressTask != null) {
						startTracking(Integer.parseInt(sr.getValue("totlen")), Integer.parseInt(sr.getValue("secs")));
						updateProgressView();
						return;
					} else {
						
						// Without a ticking task, the player is asked for its current task
						// instead.
						ThreadPool.execute(new NoOpTask() {
							
							@Override
							public void run() {
								initialised = false;
								refreshFromPlayer();
							}
							
						}, "Initialize ProgressBar");
						
					}
						
				} else if ("pause".equals(e.getValue())) {
					setVisible(true);
					if (progressTask == null) {
						return;
					}
					progressTask.cancel();
					progressTimer.purge();
				} else if ("stop".equals(e.getValue())) {
					setVisible(true);
					if (progressTask == null) {
						return;
					}
					progressTask.cancel();
					progressTimer.purge();
					elapsedMillis = 0;
					progressTask = null;
					updateProgressView();
					return;
				} else if ("stream".equals(e.getValue())) {
					setVisible(false);
					if (progressTask == null) {
						return;
					}
					progressTask.cancel();
					progressTimer.purge();
					elapsedMillis = 0;
				} else {
					if (progressTask == null) {
						return;
					}
					progressTask.cancel();
					progressTimer.purge();
				}

				// Reached for pause, stream and any other state value once the task is cancelled.
				progressTask = null;

				
			}
			
		}
	
	}
	
	/**
	 * Applies the change on the UI thread under the widget lock, and only when the bar still
	 * exists and the new value differs from the current one.
	 */
	@Override
	protected synchronized void onAttributeChanged(OnEvent.EventAttribute ea) {
		
		final String attribute = ea.getId();
		final String value = ea.getValue();
		
		ThreadPool.postToUiThread(new NoOpTask() {
			
			@Override
			public void run() {

				synchronized (ProgressBarWidget.this) {
					if (isDestroyed()) {
						return;
					}

					boolean requestUpdate = false;
					
					if ("visible".equals(attribute)) {
						if ("true".equals(value) && !isVisible()) {
							setVisible(true);
							requestUpdate = true;
						}
						if ("false".equals(value) && isVisible()) {
							setVisible(false);
							requestUpdate = true;
						}
						
					} else if ("x".equals(attribute) && getX() != Integer.parseInt(value)) {
						// Geometry changes go to the outer view only; the filled width and
						// tickMillis are recomputed at the next draw and the next startTracking
						// call.
						LayoutParams layoutParams = (LayoutParams) outerLayout.getLayoutParams();
						layoutParams.leftMargin = scaleSize(Integer.parseInt(value));
						setX(Integer.parseInt(value));
						outerLayout.requestLayout();
					} else if ("y".equals(attribute) && getY() != Integer.parseInt(value)) {
						LayoutParams layoutParams = (LayoutParams) outerLayout.getLayoutParams();
						layoutParams.topMargin = scale(Integer.parseInt(value));
						setY(Integer.parseInt(value));
						outerLayout.requestLayout();
						requestUpdate = true;
					} else if ("width".equals(attribute) && getWidth() != Integer.parseInt(value)) {
						LayoutParams layoutParams = (LayoutParams) outerLayout.getLayoutParams();
						layoutParams.width = scaleSize(Integer.parseInt(value));
						setWidth(Integer.parseInt(value));
						outerLayout.requestLayout();
						requestUpdate = true;
						
					} else if ("height".equals(attribute) && getHeight() != Integer.parseInt(value)) {
						LayoutParams layoutParams = (LayoutParams) outerLayout.getLayoutParams();
						layoutParams.height = scale(Integer.parseInt(value));
						setHeight(Integer.parseInt(value));
						outerLayout.requestLayout();
						requestUpdate = true;
						
					}
					
					if (requestUpdate) {
						requestUpdate();
					}
					
					
				}
				
			}
			
		});
		
		super.onAttributeChanged(ea);
		
	}
	
	/**
	 * Builds the outer track and the inner fill, then asks the player for its position on the pool
	 * so the bar starts at the current point.
	 */
	@Override
	public void init(ScreenLayout scaler, Loader environment, RelativeLayout parentLayout) {
		super.init(scaler, environment, parentLayout);
		
		int width = getWidth();
		int height = getHeight();
		
		// A size of -1 means wrap content.
		if (width == -1) {
			width = LayoutParams.WRAP_CONTENT;
		}
		
		if (height == -1) {
			height = LayoutParams.WRAP_CONTENT;
		}
		
		LayoutParams layoutParams = new LayoutParams(scaleSize(width), scale(height));
		
		if (noMargins) {
			layoutParams.setMargins(0, 0, 0, 0);
		} else {
			layoutParams.setMargins(scaleSize(getX()), scale(getY()), scaleSize(getRight()), scale(getBottom()));
		}
		// Any vAlign other than center or bottom adds no rule, which keeps the view at the top.
		if (!"top".equals(getVAlign())) {
			if ("center".equals(getVAlign())) {
				layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			} else if ("bottom".equals(getVAlign())) {
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			}
		}
		
		outerLayout = new RelativeLayout(parentLayout.getContext());

		outerLayout.setBackgroundResource(R.drawable.progressbarbase);

		outerLayout.setLayoutParams(layoutParams);

		// The stroke uses the text colour, or black when none is set; the fill uses the background
		// colour, or #D0D0D0.
		Drawable dr = outerLayout.getBackground();
		if (dr instanceof GradientDrawable) {
			if (StringUtils.isEmpty(getTextColor())) {
				((GradientDrawable) dr).setStroke(ScreenLayout.applyScale(2), Color.BLACK);
			} else {
				((GradientDrawable) dr).setStroke(ScreenLayout.applyScale(2), parseColor(getTextColor()));
			}
			String fillColor = "#D0D0D0";
			if (!StringUtils.isEmpty(getBgColor())) {
				fillColor = getBgColor();
			}			
			((GradientDrawable) dr).setColor(parseColor(fillColor));
		}
		
		parentLayout.addView(outerLayout);
		
		// The fill starts with zero width; updateProgressView widens it later.
		LayoutParams innerLayoutParams = new LayoutParams(0, scale(height));
		
		if (noMargins) {
			innerLayoutParams.setMargins(0, 0, 0, 0);
		} else {
			innerLayoutParams.setMargins(scaleSize(getX()), scale(getY()), scaleSize(getRight()), scale(getBottom()));
		}
		
		barLayout = new RelativeLayout(parentLayout.getContext());
		barLayout.setBackgroundResource(R.drawable.progressbarinnerbar);
		barLayout.setLayoutParams(innerLayoutParams);
		
		Drawable drInner = barLayout.getBackground();
		if (drInner instanceof GradientDrawable) {
			String fillColor = "#2080FF";	
			if (!StringUtils.isEmpty(barColor)) {
				fillColor = barColor;
			}			
			
			((GradientDrawable) drInner).setColor(parseColor(fillColor));
			((GradientDrawable) drInner).setStroke(ScreenLayout.applyScale(2), Color.TRANSPARENT);
		}
		
		outerLayout.addView(barLayout);
		// This refresh runs even when initialised is already true, because new views need a drawn
		// position.
		ThreadPool.execute(new NoOpTask() {
			
			@Override
			public void run() {
				refreshFromPlayer();
			}
			
		}, "Initialize Bluesound Progressbar");
		
	}
	
	@Override
	public void copyFrom(Widget w) {
		super.copyFrom(w);
		if (w instanceof ProgressBarWidget) {
			ProgressBarWidget src = (ProgressBarWidget) w;
			systemId = src.systemId;
			barColor = src.barColor;
		}
	}
	
	@Override
	public void setTag(String value) {
		
		systemId = value;
		
	}
	
	/**
	 * Only the configuration copied by copyFrom carries over; the clone gets its own Timer and no
	 * running task.
	 */
	@Override
	public ProgressBarWidget clone() {
		ProgressBarWidget result = new ProgressBarWidget();
		result.copyFrom(this);
		return result;
	}
	
	@Override
	public String getTag() {
		return systemId;
	}
	
	/**
	 * Removes the current outer view and rebuilds it in the same parent; if init never ran,
	 * nothing happens.
	 */
	@Override
	public void buildLayout() {
		
		RelativeLayout parent = null;
		
		if (outerLayout != null) {
			parent = (RelativeLayout) outerLayout.getParent();
			parent.removeView(outerLayout);
			outerLayout = null;
		}
		
		if (parent != null) {
			init(getScaler(), getEnvironment(), parent);
		}
		
	}

	/**
	 * Acts only when the visibility actually changes, and uses INVISIBLE so the bar keeps its
	 * space in the layout.
	 */
	@Override
	public void setVisible(final boolean visible) {
		if (isVisible() != visible) {
			super.setVisible(visible);
			if (outerLayout != null) {
				ThreadPool.postToUiThread(new NoOpTask() {
					
					@Override
					public void run() {
						outerLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
					}
					
				});
				
			}
			requestUpdate();
		}		
	}
	
	/**
	 * Writes <system> every time and <barcolor> only when it is set, matching what the constructor
	 * reads.
	 */
	@Override
	public String toXml(String tab) {
		
		StringBuilder result = new StringBuilder();
		result.append(super.toXml(tab));
		result.append(tab + "<system>" + systemId + "</system>");
		if (!StringUtils.isEmpty(barColor)) {
			result.append(tab + "<barcolor>" + barColor + "</barcolor>");
		}
		
		return result.toString();
		
	}
	
	@Override
	public String toXmlElement(String tab) {
		
		StringBuilder result = new StringBuilder();
		
		result.append(tab + "<ProgressBar>\r\n");
		result.append(toXml(tab + "\t"));
		result.append(getActionValues(tab + "\t"));
		result.append(getEventValue(tab + "\t"));
		result.append(tab + "</ProgressBar>\r\n");
		
		return result.toString();
		
	}

	
	public String getBarColor() {
		return barColor;
	}
	
	public String getSystemName() {
		return systemId;
	}
	
	/**
	 * The task is cancelled before the Timer itself, and startTracking checks isDestroyed so
	 * nothing is scheduled on the cancelled Timer.
	 */
	@Override
	public void destroy() {
		super.destroy();
		if (progressTask != null) {
			progressTask.cancel();
			progressTimer.purge();
			progressTask = null;
		}
		progressTimer.cancel();
		
	}
	
	/**
	 * Adds the five attributes that onAttributeChanged handles to the base specs.
	 */
	@Override
	public WidgetProperty[] getAttributeSpecs() {
		
		List<WidgetProperty> result = new ArrayList<WidgetProperty>();
		
		List<WidgetProperty> list = Arrays.asList(super.getAttributeSpecs());
		
		result.addAll(list);
		
		result.add(new WidgetProperty("x", WidgetProperty.PropertyType.Int));
		
		result.add(new WidgetProperty("y", WidgetProperty.PropertyType.Int));

		result.add(new WidgetProperty("width", WidgetProperty.PropertyType.Int));
		
		result.add(new WidgetProperty("height", WidgetProperty.PropertyType.Int));

		result.add(new WidgetProperty("visible", WidgetProperty.PropertyType.Boolean));

		return result.toArray(new WidgetProperty[result.size()]);
		
	}

	public void setBarColor(String barColor) {
		this.barColor = barColor;
	}
	
	public void setSystemName(String value) {
		systemId = value;
	}
	
	@Override
	public String getSuffix() {
		return systemId;
	}
	
}
