/*
 * Shows either the devices of a Bluesound system or the lights of a Philips Hue gateway in a
 * selectable list panel, configured from XML child elements and written back by toXml and
 * toXmlElement. init looks the gateway up in DeviceStore, starts a background sync-state load and
 * builds the matching list, with a non-empty system id taking precedence over the Hue gateway id.
 * A list selection hands its work to ThreadPool: for Bluesound it switches the working gateway and
 * fires a refresh, and for Hue it sends a "select" command. Incoming events update the per-device
 * sync-state map and reload or redraw the list on the UI thread, while restoringSelection stops a
 * programmatic reselection from switching the gateway again.
 */
package ch.cec.ircontrol.widget;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

import org.w3c.dom.Node;

import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.editor.IconButton;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventBus;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.event.OnEvent.EventAttribute;
import ch.cec.ircontrol.gateway.BluesoundDevice;
import ch.cec.ircontrol.gateway.BluesoundDevice.SyncType;
import ch.cec.ircontrol.hue.HueGateway;
import ch.cec.ircontrol.hue.HueGroup;
import ch.cec.ircontrol.hue.HueLight;
import ch.cec.ircontrol.hue.HueLightAction;
import ch.cec.ircontrol.hue.HueLightActionWrapper;
import ch.cec.ircontrol.hue.HueResource;
import ch.cec.ircontrol.setup.SelectableListPanel;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;
import ch.cec.ircontrol.widget.shift.ShiftLayout;

public class DeviceListWidget extends Widget implements EventListener, Tagged {

	/**
	 * In init and toXml a non-empty systemId wins over hueGatewayId, whereas getTag and getSuffix
	 * check the Hue id first.
	 */
	private String systemId;
	private String hueGatewayId;
	private SelectableListPanel deviceSelector;
	private SelectableArrayAdapter<BluesoundDevice> bluesoundAdapter;
	private SelectableArrayAdapter<HueResource> hueAdapter;
	/**
	 * Holds the latest SyncType per device id, keyed by the sender of "SyncType" events and read
	 * by the Bluesound rows to pick status text and bulb image; entries are never removed, so a
	 * device keeps its last reported state.
	 */
	private HashMap<String, SyncType> syncStates = new HashMap<String, SyncType>();
	/**
	 * The three colors are written by toXml only when non-empty, so an emptied color is not
	 * persisted.
	 */
	private String titleBgColor = "#7090f0";
	private String titleColor = "#FFFFFF";
	private String highlightColor = "#b0c0d0";
	/**
	 * True only while loadSyncStates reselects the previous item after rebuilding the adapter, so
	 * the Bluesound onItemSelected skips switching the working gateway and firing another
	 * "refresh".
	 */
	private boolean restoringSelection = false;
	private BluesoundSystem bluesoundSystem;
	private RelativeLayout parentLayout;
	
	@Override
	public String getTag() {
		// Only null is checked, so an empty Hue gateway id is still returned instead of the system
		// id.
		if (getHueGateway() != null) return getHueGateway();
		return systemId;
	}
	
	@Override
	public void setTag(String tag) {
		// Writes to the id getTag reports: the Hue gateway id when it is non-null, otherwise the
		// Bluesound system id.
		if (getHueGateway() != null) {
			this.hueGatewayId = tag;
		} else {
			this.systemId = tag;
		}
	}
	
	/**
	 * Created in setupBluesoundList and enabled only while a Bluesound device is selected.
	 */
	IconButton groupButton;
	/**
	 * Set by showPlaceholder; when present, buildLayout only reapplies layout to it instead of
	 * rebuilding the list.
	 */
	private RelativeLayout placeholderView;
	private HueGateway hueGateway;

	/**
	 * Used by clone; sets a light gray background and black text before copyFrom overwrites the
	 * configuration.
	 */
	public DeviceListWidget() {
		super();
		setBgColor("#e0e0e0");
		setTextColor("#000000");
	}
	
	/**
	 * Each optional child element replaces its field only when present and parsable as a string;
	 * system and huegateway may both be read, and init decides which one is used.
	 */
	public DeviceListWidget(Widget parent, Node node) {
		super(parent, node);
		if (XmlUtils.isParsableAs(node, "system", String.class)) {
			this.systemId = XmlUtils.getChildText(node, "system");
		}
		if (XmlUtils.isParsableAs(node, "huegateway", String.class)) {
			this.hueGatewayId = XmlUtils.getChildText(node, "huegateway");
		}
		if (XmlUtils.isParsableAs(node, "titlecolor", String.class)) {
			this.titleColor = XmlUtils.getChildText(node, "titlecolor");
		}
		if (XmlUtils.isParsableAs(node, "titlebgcolor", String.class)) {
			this.titleBgColor = XmlUtils.getChildText(node, "titlebgcolor");
		}
		if (XmlUtils.isParsableAs(node, "highlightcolor", String.class)) {
			this.highlightColor = XmlUtils.getChildText(node, "highlightcolor");
		}
	}
	
	@Override
	public void destroy() {
		// After the base teardown the list references are dropped; loadSyncStates and the SyncType
		// handler in onEvent check deviceSelector for null, so late callbacks skip the list
		// update.
		super.destroy();
		deviceSelector = null;
		bluesoundAdapter = null;
		groupButton = null;
	}
	
	/**
	 * Builds the Bluesound adapter and list panel inside panel, adds the group button to the
	 * panel's container, fills the list with the system's gateways and later selects one; it needs
	 * bluesoundSystem to be non-null, which init ensures by returning early otherwise.
	 */
	private void setupBluesoundList(RelativeLayout panel) {
		
		bluesoundAdapter = new SelectableArrayAdapter<BluesoundDevice>(panel.getContext(), R.layout.listitem) {
			
			/**
			 * Erstellt ein Listenelement für ein Bluesound-Gerät.
			 * 
			 * @param position Position des Elements in der Liste
			 * @param parent Parent-View für das neue Element
			 * @return Neue View für das Element
			 */
			@Override
			public View createItemView(int position, ViewGroup parent) {			
				RelativeLayout llLayout = new RelativeLayout(parent.getContext());
				// Each row has a fixed height of 80 scaled units on large screens and 100
				// otherwise.
				int height = scale(ScreenLayout.isLargeScreen() ? 80 : 100);
				llLayout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
				
				// set value into textview
				BluesoundDevice item = getItem(position);
				if (item != null) {
					// Null when no "SyncType" event has arrived for this device yet.
					SyncType syncType = syncStates.get(item.getId());
					
					TextView tv1 = new TextView(llLayout.getContext());
					String title = item.getAddress();
					// Falls back to the device id when the address is null or empty.
					if (title == null || title.length() == 0) title = item.getId();
					tv1.setText(title);
					tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(ScreenLayout.isLargeScreen() ? 18 : 26));
			    	if (StringUtils.isEmpty(getTextColor())) {
			    		tv1.setTextColor(Color.BLACK);
			    	} else {
			    		tv1.setTextColor(getTextColorInt());
			    	}
					RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					param1.setMargins(scaleSize(6), scale(6), scaleSize(30), scale(3));
					tv1.setLayoutParams(param1);
					tv1.setLines(1);
					tv1.setEllipsize(TextUtils.TruncateAt.END);

					llLayout.addView(tv1);
					
					TextView tv2 = new TextView(llLayout.getContext());
					// An offline device always shows "Offline"; a connected one with INDEPENDENT
					// keeps "Connected", and any other state, null included, gives empty text,
					// e.g. connected with no event yet yields "".
					String status = "Connected";
					if (!item.isConnected()) {
						status = "Offline";
					} else if (SyncType.MASTER.equals(syncType)) {
						status = "Master";					
					} else if (SyncType.CONNECTED.equals(syncType)) {
						status = "Connected";					
					} else if (SyncType.SLAVE.equals(syncType)) {
						status = "Slave";
					} else if (!SyncType.INDEPENDENT.equals(syncType)) {
						status = "";
					}
					
					tv2.setText(status);
					tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(ScreenLayout.isLargeScreen() ? 15 : 22));
					tv2.setTextColor(StringUtils.isEmpty(getTextColor()) ? Color.BLACK : getTextColorInt());

					RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					// The second line sits below the first only through its larger top margin of
					// 40 or 48 scaled units, not through a layout rule.
					param2.setMargins(scaleSize(8), scale(ScreenLayout.isLargeScreen() ? 40 : 48), scaleSize(30), scale(3));
					tv2.setLayoutParams(param2);
					tv2.setLines(1);
					tv2.setEllipsize(TextUtils.TruncateAt.END);

					llLayout.addView(tv2);
					ImageView iv = new ImageView(llLayout.getContext());

					RelativeLayout.LayoutParams param3;
					if (ScreenLayout.isLargeScreen()) {
						param3 = new RelativeLayout.LayoutParams(scaleSize(32), scale(32));
					} else {
						param3 = new RelativeLayout.LayoutParams(scaleSize(46), scale(46));
					}
					param3.setMargins(scaleSize(0), scale(20), scaleSize(13), scale(6));
					param3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

					iv.setLayoutParams(param3);
					// Bulb: green for MASTER or CONNECTED, yellow for SLAVE, red for INDEPENDENT,
					// gray for UNKNOWN, null or an offline device; any other SyncType value leaves
					// the image without a background.
					if (item.isConnected()) {
						if (SyncType.MASTER.equals(syncType) || SyncType.CONNECTED.equals(syncType)) {
							iv.setBackgroundResource(R.drawable.greenbulp);
						} else if (SyncType.SLAVE.equals(syncType)) {
							iv.setBackgroundResource(R.drawable.yellowbulp);
						} else if (SyncType.INDEPENDENT.equals(syncType)) {
							iv.setBackgroundResource(R.drawable.redbulp);
						} else if (SyncType.UNKNOWN.equals(syncType) || syncType == null) {
							iv.setBackgroundResource(R.drawable.graybulp);
						}
					} else {
						iv.setBackgroundResource(R.drawable.graybulp);
					}	
					llLayout.addView(iv);
				}

				return llLayout;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Lets the base class build the row, then recolors its background with
				// highlightColor when that is a valid color.
				View v = super.getView(position, convertView, parent);

				Drawable background = v.getBackground();
				if (highlightColor != null && StringUtils.isValidColor(highlightColor)) {
					if (background instanceof LayerDrawable) {
						// mutate detaches this view's drawable state, so recoloring does not
						// change other views built from the same drawable; for a LayerDrawable
						// only a GradientDrawable in the first layer is recolored.
						background.mutate();
						Drawable inner = ((LayerDrawable)background).getDrawable(0);
						if (inner instanceof GradientDrawable) {
							((GradientDrawable)inner).setColor(Color.parseColor(highlightColor));
						}
					} else if (background instanceof ColorDrawable) {
						background.mutate();
						((ColorDrawable)background).setColor(Color.parseColor(highlightColor));
					}
				}
				return v;
			}
			
		};

		deviceSelector = new SelectableListPanel("Bluesound Devices", getScaler()) {
			@Override
			public void onItemSelected(final Object selected) {
				final BluesoundDevice device = (BluesoundDevice)selected;
				// The group button follows the selection, so its click handler only runs with a
				// device selected.
				groupButton.setEnabled(selected != null);
				if (!restoringSelection) {
					// The switch happens only when the selection differs from the system's
					// selected gateway or was cleared; the fired "refresh" comes back through
					// onEvent and runs loadSyncStates.
					if (selected == null || !selected.equals(bluesoundSystem.getSelectedGateway())) {
						ThreadPool.execute(new NoOpTask() {
							@Override
							public void run() {
								bluesoundSystem.setWorkingGateway(device);
								EventBus.fire(new Event(null, "refresh", null));
							}
						}, "Set working Bluesound System");
					}
				}
			}
		};
		
		// Narrow widgets on screens that are not large get a list text size of 24.
		if (!ScreenLayout.isLargeScreen() && this.getWidth() < 500) {
			deviceSelector.setTextSize(24);
			deviceSelector.setTextSize(24);				
		}
		
		deviceSelector.setBackgroundColor(titleBgColor);
		deviceSelector.setTextColor(titleColor);
		deviceSelector.setListBackgroundColor(getBgColor());
		deviceSelector.setHighlightColor(highlightColor);
		// With noMargins the list fills panel from its origin; otherwise it is placed at the
		// widget's own scaled position and offsets.
		if (noMargins) {
			deviceSelector.build(panel, 0, 0, 0, 0, scaleSize(getWidth()), scale(getHeight()), true);	
		} else {
			deviceSelector.build(panel, scaleSize(getX()), scale(getY()), scale(getRight()), scaleSize(getBottom()), scaleSize(getWidth()), scale(getHeight()), true);	
		}
		
		deviceSelector.hideButtons();
		deviceSelector.setClearOnChange(false);
		deviceSelector.setDataAdapter(bluesoundAdapter);
		
		// The group button is added to the list panel's container, right-aligned, and starts
		// disabled until a device is selected.
		groupButton = new IconButton(deviceSelector.getContainer().getContext());
		groupButton.setBackgroundResource(R.drawable.greenbulp);
		RelativeLayout.LayoutParams gParam;
		if (ScreenLayout.isLargeScreen()) {
			gParam = new RelativeLayout.LayoutParams(scaleSize(40), scale(40));
		} else {
			gParam = new RelativeLayout.LayoutParams(scaleSize(52), scale(52));
		}
		gParam.setMargins(0, scale(10), scaleSize(10), 0);
		gParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		groupButton.setLayoutParams(gParam);
		groupButton.setEnabled(false);
		deviceSelector.getContainer().addView(groupButton);
		
		groupButton.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				// The "buildGroup" action runs on a worker thread for the currently selected
				// device.
				ThreadPool.execute(new NoOpTask() {
					@Override
					public void run() {
						BluesoundDevice device = (BluesoundDevice)deviceSelector.getSelectedItem();
						BluesoundAction action = new BluesoundAction(bluesoundSystem.getId(), "buildGroup");
						action.addAttribute("device", device.getId());
						action.execute();
					}
				}, "Process Bluesound group change");
			}
		});
		
		// This is only the first fill; loadSyncStates later clears and refills the adapter.
		final BluesoundDevice[] devices = bluesoundSystem.getGateways();
		bluesoundAdapter.addAll(devices);
		
		// Posted so it runs after the current UI pass; if the system has no selected gateway the
		// default one is selected, which differs from the (null) selected gateway and so triggers
		// a working-gateway switch and a refresh.
		panel.post(new Runnable() {
			@Override
			public void run() {
				BluesoundDevice selectable = bluesoundSystem.getSelectedGateway();
				if (selectable == null) {
					selectable = bluesoundSystem.getDefaultGateway();
				}
				if (selectable != null) {
					deviceSelector.selectItem(selectable);
				}
			}
		});
	} // setup
	
	/**
	 * Builds the Hue list like the Bluesound one but without a group button; if the gateway was
	 * not found the list stays empty until an "initialized" event reloads it.
	 */
	private void setupHueList(RelativeLayout panel) {
		
		hueAdapter = new SelectableArrayAdapter<HueResource>(panel.getContext(), R.layout.listitem) {
			
			/**
			 * Erstellt ein Listenelement für eine Hue-Ressource.
			 * 
			 * @param position Position des Elements in der Liste
			 * @param parent Parent-View für das neue Element
			 * @return Neue View für das Element
			 */
			@Override
			public View createItemView(int position, ViewGroup parent) {			
				RelativeLayout llLayout = new RelativeLayout(parent.getContext());
				int height = scale(ScreenLayout.isLargeScreen() ? 80 : 100);
				llLayout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
				
				// set value into textview
				HueResource item = getItem(position);
				TextView tv1 = new TextView(llLayout.getContext());
				
				String title = item.getName();
				boolean isGroup = item instanceof HueGroup;
				// Group titles are prefixed with the resource's type name and a space.
				if (isGroup) {
					title = item.getTypeName() + " " + item.getName();
				}
				tv1.setText(title);
				tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(ScreenLayout.isLargeScreen() ? 18 : 26));
		    	if (StringUtils.isEmpty(getTextColor())) {
		    		tv1.setTextColor(Color.BLACK);
		    	} else {
		    		tv1.setTextColor(getTextColorInt());
		    	}
				RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				param1.setMargins(scaleSize(6), scale(4), scaleSize(30), scale(3));
				tv1.setLayoutParams(param1);
				tv1.setLines(1);
				tv1.setEllipsize(TextUtils.TruncateAt.END);

				llLayout.addView(tv1);
				
				// Second Line
				
				TextView tv2 = new TextView(llLayout.getContext());
				
				boolean isLight = item instanceof HueLight;
				// The second line shows the light type for lights, the group type for groups and
				// nothing for any other resource.
				String status = isLight ? ((HueLight)item).getLightType() : (isGroup ? ((HueGroup)item).getGroupType() : "");
					
				tv2.setText(status);
				tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(ScreenLayout.isLargeScreen() ? 15 : 22));
				if (StringUtils.isEmpty(getTextColor())) {
		    		tv2.setTextColor(Color.BLACK);
		    	} else {
		    		tv2.setTextColor(getTextColorInt());
		    	}
				RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				param2.setMargins(scaleSize(6), scale(ScreenLayout.isLargeScreen() ? 42 : 48), scaleSize(30), scale(3));
				tv2.setLayoutParams(param2);
				tv2.setLines(1);
				tv2.setEllipsize(TextUtils.TruncateAt.END);

				llLayout.addView(tv2);
				
				// Third Line
				TextView tv3 = new TextView(llLayout.getContext());
				// The third line shows the model id for lights, the group class only for groups of
				// type "Room", and is otherwise empty.
				String ty = "";
				if (isLight) {
					ty = ((HueLight)item).getModelId(); 
				} else if (isGroup) {
					HueGroup g = (HueGroup)item;
					if ("Room".equals(g.getGroupType())) {
						ty = g.getGroupClass();
					}
				}
				tv3.setText(ty);
				tv3.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(ScreenLayout.isLargeScreen() ? 15 : 22));
				if (StringUtils.isEmpty(getTextColor())) {
		    		tv3.setTextColor(Color.BLACK);
		    	} else {
		    		tv3.setTextColor(getTextColorInt());
		    	}
				RelativeLayout.LayoutParams param3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				// Shares the second line's top margin but starts 250 or 320 scaled units from the
				// left, so both texts appear on one row.
				param3.setMargins(scaleSize(ScreenLayout.isLargeScreen() ? 250 : 320), scale(ScreenLayout.isLargeScreen() ? 42 : 48), scaleSize(30), scale(3));
				tv3.setLayoutParams(param3);
				tv3.setLines(1);
				tv3.setEllipsize(TextUtils.TruncateAt.END);

				llLayout.addView(tv3);
				
				return llLayout;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);

				Drawable background = v.getBackground();
				if (highlightColor != null && StringUtils.isValidColor(highlightColor)) {
					if (background instanceof LayerDrawable) {
						background.mutate();
						Drawable inner = ((LayerDrawable)background).getDrawable(0);
						if (inner instanceof GradientDrawable) {
							((GradientDrawable)inner).setColor(Color.parseColor(highlightColor));
						}
					} else if (background instanceof ColorDrawable) {
						background.mutate();
						((ColorDrawable)background).setColor(Color.parseColor(highlightColor));
					}
				}
				return v;
			}
			
		};

		deviceSelector = new SelectableListPanel("Philips Hue Device", getScaler()) {
			@Override
			public void onItemSelected(final Object selected) {
				// Every selection, including reselecting the same item, sends a "select" command
				// for that resource on a worker thread; there is no restoringSelection check here.
				ThreadPool.execute(new NoOpTask() {
					@Override
					public void run() {
						HueResource hueResource = (HueResource)selected;
						HueLightActionWrapper action = new HueLightActionWrapper(hueResource);
						HueLightAction a = new HueLightAction();
						a.setCommand("select");
						action.setAction(a);
						hueGateway.executeCommand(hueResource, action);
					}
				}, "Select HUE Device");
			}
		};
		deviceSelector.setBackgroundColor(titleBgColor);
		deviceSelector.setTextColor(titleColor);
		deviceSelector.setListBackgroundColor(getBgColor());
		deviceSelector.setHighlightColor(highlightColor);
		if (noMargins) {
			deviceSelector.build(panel, 0, 0, 0, 0, scaleSize(getWidth()), scale(getHeight()), true);	
		} else {
			deviceSelector.build(panel, scaleSize(getX()), scale(getY()), scale(getRight()), scaleSize(getBottom()), scaleSize(getWidth()), scale(getHeight()), true);	
		}
		
		deviceSelector.hideButtons();
		deviceSelector.setClearOnChange(false);
		deviceSelector.setDataAdapter(hueAdapter);
		
		if (hueGateway != null) {
			final HueResource[] devices = hueGateway.getLights();
			hueAdapter.addAll(devices);
		}
	} // setup

	/**
	 * Only works for Bluesound. On a worker thread it looks up the system, posts a UI rebuild of
	 * the adapter that keeps the current selection, calls accept for each device and fetches the
	 * status of the selected device; the posted rebuild may run before or after those calls, and
	 * new states arrive later as "SyncType" events.
	 */
	private void loadSyncStates() {
		if (this.systemId != null) {
			ThreadPool.execute(new NoOpTask() {
				@Override
				public void run() {
					BluesoundSystem system = (BluesoundSystem)DeviceStore.getInstance().findGateway(systemId);
					if (system != null) {
						
						if (deviceSelector != null) {
							ThreadPool.postToUiThread(new NoOpTask() {
								@Override
								public void run() {
									Object selected = deviceSelector.getSelectedItem();
									bluesoundAdapter.clear();
									bluesoundAdapter.addAll(system.getGateways());
									bluesoundAdapter.notifyDataSetChanged();
									
									if (selected != null) {
										// The flag only covers an onItemSelected callback made
										// during this selectItem call.
										restoringSelection = true;
										deviceSelector.selectItem(selected);
										restoringSelection = false;
									}
								}
							});
						}
						
						BluesoundDevice[] devices = system.getGateways();
						for (BluesoundDevice device : devices) {
							system.accept(device);
						}
						
						if (deviceSelector != null) {
							BluesoundDevice device = (BluesoundDevice)deviceSelector.getSelectedItem();
							if (device != null) {
								system.fetchStatus(device, true);
							}
						}
					}
				}
			}, "Load Bluesound SyncState");
		}
	} // loadSyncStates
	
	@Override
	protected void onAttributeChanged(EventAttribute eventAttribute) {
		
	}

	@Override
	public void onEvent(Event event) {
		// The blocks below are independent, so one event can match several of them, e.g.
		// "initialized" is checked against both the system id and the Hue gateway id.
		super.onEvent(event);
		
		if ("SyncType".equals(event.getProperty())) {	
			// The value is cast to SyncType for any event with this property; the row redraw then
			// runs on the UI thread.
			syncStates.put(event.getSender(), (SyncType) event.getValue());
			ThreadPool.postToUiThread(new NoOpTask() {
				@Override
				public void run() {
					
					if (deviceSelector != null && bluesoundAdapter != null) {
						// Invalidating rebuilds the rows, so the saved position is reselected to
						// restore the highlight; -1 means nothing was selected and is skipped.
						int position = deviceSelector.getSelectedPosition();
						bluesoundAdapter.notifyDataSetInvalidated();
						if (position >= 0) deviceSelector.select(position);						
					}
				}
			});
		}
		
		if ("connected".equals(event.getProperty())) {
			// schau welcher Bluesound gemeint ist
			if (this.bluesoundSystem != null) {
				// A "connected" event from any device of this system reloads the sync states.
				for (String deviceId : this.bluesoundSystem.getDeviceIds()) {
					if (event.getSender() != null && event.getSender().equals(deviceId)) {
						this.loadSyncStates();
					}
				}
			}
		}

		if ("initialized".equals(event.getProperty())) {
			if (event.getSender() != null && event.getSender().equals(this.systemId)) {
				this.loadSyncStates();
			}
		}
		
		// "refresh" is also fired by the Bluesound onItemSelected; loadSyncStates does nothing for
		// a Hue widget because systemId is null.
		if ("refresh".equals(event.getProperty()) || "Refresh-30".equals(event.getProperty())) {
			this.loadSyncStates();
		}

		if (event.getSender() != null && event.getSender().equals(this.hueGatewayId)) {
			if ("initialized".equals(event.getProperty())) {
				// The Hue list is reloaded only when the configured gateway reports initialized
				// with Boolean.TRUE, replacing its contents with the current lights on the UI
				// thread.
				if (Boolean.TRUE.equals(event.getValue())) {
					ThreadPool.postToUiThread(new NoOpTask() {
						@Override
						public void run() {
							hueAdapter.clear();
							HueResource[] devices = hueGateway.getLights();
							hueAdapter.addAll(devices);
						}
					});
				}				
			}
		}
		
	}
	
	@Override
	public String getTypeName() {
		return "DeviceList";
	}
	
	@Override
	public void init(ScreenLayout scaler, Loader loader, RelativeLayout panel) {
		// The panel is kept so buildLayout can remove the old list from it and rebuild.
		super.init(scaler, loader, panel);
		parentLayout = panel;
		if (!StringUtils.isEmpty(this.systemId)) {
			bluesoundSystem = DeviceStore.getInstance().<BluesoundSystem>getGateway(this.systemId, BluesoundSystem.class);
			// A missing Bluesound system is logged and ends init before any list is built.
			if (bluesoundSystem == null) {
				Log.logToFile("BluesoundSystem " + this.systemId + " not found", LogCategory.CONFIGURATION, null);
				return;
			}
		} else {
			if (!StringUtils.isEmpty(this.hueGatewayId)) {
				hueGateway = DeviceStore.getInstance().<HueGateway>getGateway(this.hueGatewayId, HueGateway.class);
				// A missing Hue gateway is only logged; the Hue list is still built, empty.
				if (hueGateway == null) {
					Log.logToFile("Philips Hue Gateway " + hueGatewayId + " not found", LogCategory.CONFIGURATION, null);
				}			
			}
		}
		
		// Started before the list exists; its worker skips the UI rebuild when deviceSelector is
		// still null at the moment it checks.
		this.loadSyncStates();
		if (!StringUtils.isEmpty(this.systemId)) {
			this.setupBluesoundList(panel);
		} else if (!StringUtils.isEmpty(this.hueGatewayId)) {
			this.setupHueList(panel);
		}
	}
	
	@Override
	public String toXml(String indent) {
		// At most one of system or huegateway is written, system first; each element line ends
		// with CRLF.
		String xml = super.toXml(indent);

		if (this.systemId != null && this.systemId.length() > 0) {
			xml += indent + "<system>" + systemId + "</system>\r\n";
		} else if (this.hueGatewayId != null && this.hueGatewayId.length() > 0) {
			xml += indent + "<huegateway>" + hueGatewayId + "</huegateway>\r\n";
		}
		
		if (!StringUtils.isEmpty(this.titleBgColor)) xml += indent + "<titlebgcolor>" + this.titleBgColor + "</titlebgcolor>\r\n";
		if (!StringUtils.isEmpty(this.titleColor)) xml += indent + "<titlecolor>" + this.titleColor + "</titlecolor>\r\n";
		if (!StringUtils.isEmpty(this.highlightColor)) xml += indent + "<highlightcolor>" + this.highlightColor + "</highlightcolor>\r\n";
		
		return xml;
	}
	
	@Override
	public String toXmlElement(String indent) {
		// The id attribute is added only when the widget id is non-empty, and the children are
		// indented one extra tab.
		String xml = indent + "<DeviceList";
		if (getWidgetId() != null && getWidgetId().length() > 0) {
			xml += " id=\"" + getWidgetId() + "\"";
		}
		xml += ">\r\n";
	
		xml += toXml(indent + "\t");

		xml += getActionValues(indent + "\t");
		xml += getEventValue(indent + "\t");
		xml += indent + "</DeviceList>\r\n";

		return xml;
	}
	
	public String getSystem() {
		return systemId;
	}

	public String getHighlightColor() {
		return highlightColor;
	}
	
	public String getHueGateway() {
		return hueGatewayId;
	}

	public String getTitleBgColor() {
		return titleBgColor;
	}

	public String getTitleColor() {
		return titleColor;
	}

	public void setSystem(String value) {
		this.systemId = value;
	}

	public void setHighlightColor(String highlightColor) {
		this.highlightColor = highlightColor;
	}

	/**
	 * Changing an id only takes effect at the next init or buildLayout; no list is rebuilt here.
	 */
	public void setHueGateway(String hueGatewayId) {
		this.hueGatewayId = hueGatewayId;
	}

	public void setTitleBgColor(String titleBgColor) {
		this.titleBgColor = titleBgColor;
	}

	public void setTitleColor(String titleColor) {
		this.titleColor = titleColor;
	}
	
	@Override
	public void copyFrom(Widget source) {
		// Only configuration is copied; views, adapters, gateways and sync states are not, so the
		// copy must be initialized before it shows anything.
		super.copyFrom(source);
		if (source instanceof DeviceListWidget) {
			DeviceListWidget device = (DeviceListWidget)source;
			this.systemId = device.systemId;
			this.hueGatewayId = device.hueGatewayId;
			this.titleBgColor = device.titleBgColor;
			this.titleColor = device.titleColor;
			this.highlightColor = device.highlightColor;
		}
	}
	
	@Override
	public DeviceListWidget clone() {
		// Builds a fresh instance and fills it through copyFrom, so it carries configuration but
		// no built views.
		DeviceListWidget widget = new DeviceListWidget();
		widget.copyFrom(this);
		return widget;		
	}
	
	@Override
	public void buildLayout() {
		// Handle Shift Devices
		if (placeholderView != null) { 
			// With a placeholder, only its layout is reapplied; otherwise the old list container
			// is removed and init rebuilds everything, which needs an earlier init to have set
			// parentLayout.
			applyLayout(placeholderView);
		} else {
			if (deviceSelector != null) {
				parentLayout.removeView(deviceSelector.getContainer());
			}
			init(this.getScaler(), this.getEnvironment(), parentLayout);
		}
	}

	/**
	 * Adds a ShiftLayout for this widget to panel and remembers it, so later buildLayout calls
	 * only restyle the placeholder.
	 */
	public void showPlaceholder(ScreenLayout scaler, Loader environment, RelativeLayout panel) {
		placeholderView = new ShiftLayout(this, panel.getContext());
		applyLayout(placeholderView);
		panel.addView(placeholderView);
	}

	@Override
	public String getSuffix() {
		// The Hue gateway id is preferred here, and "" is returned when neither id is set.
		if (!StringUtils.isEmpty(this.hueGatewayId)) return this.hueGatewayId;
		if (!StringUtils.isEmpty(this.systemId)) return this.systemId;
		return "";
	}
}
