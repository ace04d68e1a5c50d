/*
 * Runs a setup dialog that finds gateways on the network, lists them, and returns the ones the
 * user accepts. Discovery services are started on pool threads with this dialog as their listener.
 * Each report reaches write, is turned into a device by the matching service, and is added to the
 * shared adapter on the main thread, after duplicates, stored gateways and removed entries are
 * filtered out. A timer stops discovery after 60 seconds, and cancel or OK stops it sooner.
 * onOkClicked then copies the new or forced devices into results, which getResult returns. The
 * mode flags must be set before show() builds the content.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.chromecast.ChromecastGateway;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.gateway.BluesoundDevice;
import ch.cec.ircontrol.gateway.GatewayDevice;
import ch.cec.ircontrol.gateway.IntertechnoGateway;
import ch.cec.ircontrol.gateway.MyStromGateway;
import ch.cec.ircontrol.broadcast.BluesoundBroadcastService;
import ch.cec.ircontrol.broadcast.BroadcastData;
import ch.cec.ircontrol.broadcast.BroadcastService;
import ch.cec.ircontrol.broadcast.BroadcastServiceManager;
import ch.cec.ircontrol.broadcast.ChromecastBroadcastService;
import ch.cec.ircontrol.broadcast.HarmonyBroadcastService;
import ch.cec.ircontrol.broadcast.HttpBroadcastService;
import ch.cec.ircontrol.broadcast.IRTransBroadcastService;
import ch.cec.ircontrol.broadcast.IntertechnoBroadcast;
import ch.cec.ircontrol.broadcast.ItachBroadcast;
import ch.cec.ircontrol.broadcast.MyStromBroadcast;
import ch.cec.ircontrol.broadcast.MyStromBulbBroadcast;
import ch.cec.ircontrol.broadcast.OpenHabBroadcast;
import ch.cec.ircontrol.broadcast.SonyBroadcast;
import ch.cec.ircontrol.broadcast.UpnpBroadcast;
import ch.cec.ircontrol.hue.HueGateway;
import ch.cec.ircontrol.browse.Sink;
import ch.cec.ircontrol.irblaster.IRBlasterGatewayFactory;
import ch.cec.ircontrol.irdroid.IRDroidDiscovery;
import ch.cec.ircontrol.openhab.OpenHabGateway;
import ch.cec.ircontrol.setup.BaseDialog;
import ch.cec.ircontrol.setup.EditMode;
import ch.cec.ircontrol.setup.ListPanel;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.SetupDialog;
import ch.cec.ircontrol.setup.YesNoDialog;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.ContextualTask;
import ch.cec.ircontrol.util.NamedColors;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.shift.ShiftButton;

import java.util.ArrayList;

public abstract class GatewayWizard extends SetupDialog implements Sink {

	/**
	 * Picks one of three layouts. A set gatewayType, or either the broadcast-only or IR-only flag,
	 * leads to an intro text that starts detection at once. With none set, it builds the full list
	 * with a Start button, and OK stays disabled until a new device appears.
	 */
	@Override
	public void fillContent(RelativeLayout parent, Object values) {
		if (gatewayType != null) {
			showBroadcastIntro(parent, values);
		} else {
			if (broadcastOnly) {
				showIrIntro(parent, values);
			} 
			else if (irOnly) {
				showIrIntro(parent, values);
			} else {

				TextView tv = new TextView(parent.getContext());
				tv.setTransformationMethod(null);
				tv.setText("This Wizards detects and configures all known gateways (for example infrared transmitter) automatically. To use this option you have to enable broadcasting on your Network. If broadcasting feature is not available, you have to configure your gateways manually, by entering mac address or ip.");
				tv.setTextColor(Color.BLACK);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 20 : 30));
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.setMargins(ScreenLayout.applyScale(20),
						ScreenLayout.applyScale(20),
						ScreenLayout.applyScale(10),
						ScreenLayout.applyScale(10));
				tv.setLayoutParams(lp);
				parent.addView(tv);

				// Edit is enabled only for a selected device that is not already stored, unless
				// forceAdd is set. Delete is enabled for any selection.
				gatewayList = new ListPanel("Detected Devices") {
					@Override
					public void onItemSelected(Object obj) {
						super.onItemSelected(obj);
						this.getDeleteButton().setEnabled(obj != null);
						this.getEditButton()
								.setEnabled(
										obj != null
												&& (!isExisting((BaseGateway2) obj) || forceAdd));
					}
				};

				gatewayList.build(
						parent,
						ScreenLayout.applyScale(10),
						ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 150
								: 200), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
				((RelativeLayout.LayoutParams) gatewayList.getContainer()
						.getLayoutParams()).bottomMargin = ScreenLayout
						.applyScale(70);
				// The adapter is created in the constructor and shared with the other layouts.
				// setClearOnChange(false) keeps rows already found in the list while more
				// detections arrive.
				gatewayList.setDataAdapter(adapter);
				gatewayList.setClearOnChange(false);
				gatewayList.getAddButton().setVisibility(View.INVISIBLE);
				final ShiftButton startButton = new ShiftButton(
						parent.getContext());
				startButton.setLabel("Start", Gravity.CENTER_VERTICAL);
				startButton.setBackgroundResource(R.drawable.setupbutton);
				lp = new RelativeLayout.LayoutParams(
						ScreenLayout.applyScale(120),
						ScreenLayout.applyScale(50));
				lp.setMargins(ScreenLayout.applyScale(0),
						ScreenLayout.applyScale(0),
						ScreenLayout.applyScale(13),
						ScreenLayout.applyScale(13));
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				startButton.setLayoutParams(lp);

				// Detection starts only on a click in this layout. The button is disabled so a
				// second click cannot start a second set of detectors over the first.
				startButton.setOnClickListener(new ThrottledClickListener() {

					@Override
					public void onThrottledClick(View view) {
						showProgress();
						startButton.setEnabled(false);
						startDetectors();
					}
				});
				parent.addView(startButton);
				getOk().setEnabled(false);

				gatewayList.getEditButton().setOnClickListener(
						new ThrottledClickListener() {

							@Override
							public void onThrottledClick(View view) {
								// Opens the selected device in create mode. When editing finishes,
								// the adapter is refreshed so the rows show any changed name, mac
								// or ip.
								GatewayEditLauncher editor = new GatewayEditLauncher() {
									@Override
									public void onFinished() {
										super.onFinished();
										adapter.notifyDataSetChanged();
									}

								};
								BaseGateway2 existing = (BaseGateway2) gatewayList
										.getSelectedItem();
								editor.open(getActivity(), existing, EditMode.create);

							}
						});
				gatewayList.getDeleteButton().setOnClickListener(
						new ThrottledClickListener() {

							@Override
							public void onThrottledClick(View view) {
								// After the confirm dialog is shown, OK is recomputed from what
								// the adapter currently holds.
								confirmRemove((BaseGateway2) gatewayList
										.getSelectedItem());
								updateOkButton();
							}
						});

			}
		}

	}

	private ListPanel gatewayList;

	
	/**
	 * Narrows detection to one gateway class. Reports of any other class are dropped in
	 * addDetectedGateway, and startDetectors runs a single matching service.
	 */
	private Class<? extends BaseGateway2> gatewayType;

	private BaseGateway2 selectedGateway;

	/**
	 * Devices the user removed in this session. They are kept so that containsGateway rejects
	 * later reports of the same device. Access is synchronized on the list itself.
	 */
	private ArrayList<BaseGateway2> removedGateways = new ArrayList<BaseGateway2>();
	
	/**
	 * When true, devices matching stored gateways are treated as new. They can then be edited,
	 * enable OK and go into results.
	 */
	private boolean forceAdd = false;

	private boolean broadcastOnly = false;
	
	private boolean irOnly = false;
	
	/**
	 * Stored gateways that detected devices were matched against. isExisting compares entries here
	 * with isSameGateway, not with identity.
	 */
	private ArrayList<BaseGateway2> existingGateways = new ArrayList<BaseGateway2>();

	/**
	 * Filled only by onOkClicked, so it stays empty until the user confirms.
	 */
	private ArrayList<BaseGateway2> results = new ArrayList<BaseGateway2>();

	private Activity activity;

	public GatewayWizard(Activity activity, String title) {
		super(activity, ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 640 : 720), 
				ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 580 : 720));
		setTitle(title);
		this.activity = activity;
		// Draws each row with an icon, the type name and a description. For GatewayDevice rows, a
		// second line shows the configured mac and ip. textColor is set during each row build and
		// read back by getSelectedTextColor.
		adapter = new SelectableArrayAdapter<BaseGateway2>(activity,
				R.layout.listitem) {

			private int textColor = 0;

			@Override
			public View createItemView(int position, ViewGroup parent) {
				BaseGateway2 device = getItem(position);

				// Stored rows are shown dark gray, or black when selected, to set them apart from
				// new ones. New rows use the default color. With forceAdd, every row counts as
				// new.
				boolean current = isExisting(device) && !forceAdd;
				textColor = NamedColors.defaultColor;
				if (current) {
					if (gatewayList.getSelectedPosition() == position) {
						textColor = Color.BLACK;
					} else {
						textColor = Color.DKGRAY;
					}
				}
				
				int imageWidth = ScreenLayout.isLargeScreen() ? 45 : 56 ;
				// Text starts right of the icon, for example 45 + 15 = 60 on a large screen. The
				// type name then gets 350 - 60 - 10 = 280 scaled pixels before the second column
				// at WIDTH.
				int left = ScreenLayout.isLargeScreen() ?  (imageWidth + 15 ): (imageWidth + 15);
				int top = ScreenLayout.isLargeScreen() ? 3 : 3;
				final int WIDTH = 350;
				
				RelativeLayout lay = new RelativeLayout(parent.getContext());
				lay.setLayoutParams(new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 65
								: 85)));

				ImageView img = new ImageView(lay.getContext());
				RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
						
						ScreenLayout
								.applyScale(imageWidth),
						ScreenLayout
								.applyScale(imageWidth));
				rp.setMargins(ScreenLayout.applyScale(6),
						ScreenLayout.applyScale(6),
						ScreenLayout.applyScale(0), 0);
				img.setLayoutParams(rp);
				img.setImageResource(device.getIconResource());
				lay.addView(img);

				addTextWithWidth(lay, device.getTypeName(),
						left, top, WIDTH - left - 10);
				String description = null;
				// The network name is shown when one is set, except for Bluesound devices. Those,
				// and devices with an empty name, show their address instead.
				if (!(device instanceof BluesoundDevice)
						&& device instanceof GatewayDevice
						&& !StringUtils.isEmpty(((GatewayDevice) device)
								.getNetName())) {
					description = ((GatewayDevice) device).getNetName();
				} else {
					description = device.getAddress();
				}

				addText(lay, description,
						WIDTH, top);

				if (device instanceof GatewayDevice) {
					GatewayDevice gateway = (GatewayDevice) device;
					// The mac/ip line sits 29 scaled pixels below the top on large screens and 35
					// otherwise, matching the taller rows there (65 versus 85).
					addText(lay, gateway.getConfiguredMac(), left, ScreenLayout.isLargeScreen() ?  top + 29  : top + 35);
					addText(lay, gateway.getConfiguredIp(), WIDTH, !ScreenLayout.isLargeScreen() ?  top + 35  : top + 29);
				}

				return lay;
			}

			@Override
			public int getSelectedTextColor() {
				return textColor;
			}
		};
	}

	/**
	 * May be called from a detector thread. The type filter runs there, but the id, the duplicate
	 * checks and the adapter change all happen on the main thread, so they never run at the same
	 * time as row drawing or other additions.
	 */
	private void addDetectedGateway(final BaseGateway2 device) {
		if (gatewayType != null && !gatewayType.isInstance(device)){
			return;
		}
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			public void run() {
				// The id is made here, on the main thread, so it sees every device added before.
				device.setId(createUniqueId(device));
				if (!containsGateway(device)) {
					boolean existing = false;
					// Loads the stored gateways of the device's exact class. The inner scan also
					// compares each one with itself, so every stored gateway it finds is added to
					// existingGateways. existing marks whether this device matches any of them.
					BaseGateway2[] all = SetupDataManager.getInstance()
							.getGatewaysByClass(null, device.getClass());

					for (BaseGateway2 gw : all) {
						boolean same = false;
						for (BaseGateway2 g : all) {
							if (isSameGateway(g, gw)) {
								same = true;
								break;
							}
						}

						if (same) {
							GatewayWizard.this.existingGateways.add(gw);
						}
						if (isSameGateway(device, gw)) {
							existing = true;
						}
					}
					// Only a device that matches no stored gateway enables OK. A known device is
					// still listed, but grayed out.
					if (!existing) {
						getOk().setEnabled(true);
					}
					synchronized (this) {
						adapter.add(device);						
					}
				}
			}
		});
	}

	/**
	 * Two GatewayDevices of the same class are compared by mac when both have one, for example two
	 * macs that are equal match even if their ips differ. Otherwise they are compared by
	 * configured ip when both have one. In every other case it falls back to equals.
	 */
	private boolean isSameGateway(BaseGateway2 gw, BaseGateway2 g) {
		if(gw instanceof GatewayDevice && g instanceof GatewayDevice){
			GatewayDevice d1 = (GatewayDevice) gw;
			GatewayDevice d2 = (GatewayDevice) g;
			if(d1.getClass().equals(d2.getClass())){
				if (d1.getMac() != null && d2.getMac() != null ) {
					return d1.getMac().equals(d2.getMac());
				}
				if (d1.getConfiguredIp() != null  && d2.getConfiguredIp() != null ) {
					return d1.getConfiguredIp().equals(d2.getConfiguredIp());
				}
				
			}
		}
		
		return gw.equals(g);
	}

	/**
	 * A GatewayDevice reporting the fixed ip literal is always treated as already listed, so it is
	 * never added. Otherwise the device is checked against the current rows and then the removed
	 * list.
	 */
	private boolean containsGateway(BaseGateway2 device) {
		if(device instanceof GatewayDevice){
			if("192.168.1.1".equals(((GatewayDevice)device).getIp())){
				return true;
			}
		}
		for (int i = 0; i < adapter.getCount(); i++) {
			if (isSameGateway(device, adapter.getItem(i))) {
				return true;
			}
		}
		synchronized (removedGateways) {
			for (BaseGateway2 g : removedGateways) {
				if (g != null && isSameGateway(g, device)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * A linear scan, called for every row draw and selection change, so its cost grows with
	 * existingGateways.
	 */
	private boolean isExisting(BaseGateway2 device) {
		for (BaseGateway2 d : existingGateways) {
			if (isSameGateway(d, device)) {
				return true;
			}
		}
		return false;
	}

	private void confirmRemove(final BaseGateway2 device) {
		BaseDialog dlg = new YesNoDialog(activity,
				ScreenLayout.applyScale(600),
				ScreenLayout.applyScale(145),
				ScreenLayout.applyScale(400),
				ScreenLayout.applyScale(270)) {
			@Override
			public void fillContent(RelativeLayout parent, Object values) {
				super.fillContent(parent, values);
				TextView tv = new TextView(parent.getContext());
				tv.setText("Remove "+device.getTypeName() + " "+device.getId() + "?");
				tv.setTextColor(Color.BLACK);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						ScreenLayout.textSize(18));
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.setMargins(ScreenLayout.applyScale(13),
						ScreenLayout.applyScale(27),
						ScreenLayout.applyScale(13),0);
				tv.setLayoutParams(lp);
				tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
				parent.addView(tv);
			}

			@Override
			public void onYesClicked() {
				// Removes the currently selected row, not the device passed in. The row is
				// recorded in removedGateways so that a later report of the same device does not
				// list it again.
				BaseGateway2 existing =  (BaseGateway2) gatewayList.getSelectedItem();
				adapter.remove(existing);
				synchronized (removedGateways) {
					removedGateways.add(existing);	
				}
				super.onYesClicked();
			}
		};
		dlg.show();
		dlg.setTitle("Remove Gateway");
		
	}

	/**
	 * OK is enabled as soon as one row is new, or any row at all when forceAdd is set. An empty
	 * adapter disables it.
	 */
	private void updateOkButton() {
		
		for (int i = 0; i < adapter.getCount(); i++) {
			BaseGateway2 device = adapter.getItem(i);
			if (!isExisting(device) || forceAdd) {
				getOk().setEnabled(true);
				return;
			}
		}
		getOk().setEnabled(false);
	}

	/**
	 * Chooses the services and starts them. A gatewayType that is a subtype of one of the listed
	 * classes gets only its own service. Otherwise broadcast-only, IR-only or the full set is
	 * used. Some services come from the shared manager and others are created fresh. The array is
	 * kept for findDetector and stopDetectors.
	 */
	private void startDetectors() {

		BroadcastServiceManager services = BroadcastServiceManager.getInstance();
		if (gatewayType != null && BluesoundDevice.class.isAssignableFrom(gatewayType)) {
			detectors = new BroadcastService[] {
					new BluesoundBroadcastService(),};
		} else 
		if (gatewayType != null && HueGateway.class.isAssignableFrom(gatewayType)) {
			detectors = new BroadcastService[] {
					services.getService(UpnpBroadcast.class),};
		} else if (gatewayType != null
				&& ChromecastGateway.class.isAssignableFrom(gatewayType)) {
			detectors = new BroadcastService[] {
					services.getService(ChromecastBroadcastService.class),};
		} else if (gatewayType != null
				&& MyStromGateway.class.isAssignableFrom(gatewayType)) {
			detectors = new BroadcastService[] {
					services.getService(MyStromBulbBroadcast.class), };
		} else if (gatewayType != null
				&& OpenHabGateway.class.isAssignableFrom(gatewayType)) {
			detectors = new BroadcastService[] {
					services.getService(OpenHabBroadcast.class), };
		} else if (gatewayType != null
				&& IntertechnoGateway.class.isAssignableFrom(gatewayType)) {
			detectors = new BroadcastService[] {
					services.getService(IntertechnoBroadcast.class), };
		} else {
			if(broadcastOnly){
				detectors = new BroadcastService[] {

					services.getService(IRTransBroadcastService.class),
					services.getService(HttpBroadcastService.class),
					new HarmonyBroadcastService(),
					new SonyBroadcast(),
					new IRDroidDiscovery(),
					new IRBlasterGatewayFactory(),
					new ItachBroadcast(),

				};
			} else if(irOnly) {
				detectors = new BroadcastService[] {

						services.getService(IRTransBroadcastService.class),
						services.getService(HttpBroadcastService.class),
						new IRDroidDiscovery(),
						new IRBlasterGatewayFactory(),
						new ItachBroadcast(),

					};
				
			}
			else {
				detectors = new BroadcastService[] {

						services.getService(IRTransBroadcastService.class),
						services.getService(HttpBroadcastService.class),
						services.getService(UpnpBroadcast.class),
						services.getService(MyStromBulbBroadcast.class),
						new BluesoundBroadcastService(),
						new HarmonyBroadcastService(),
						new IntertechnoBroadcast(),
						new OpenHabBroadcast(),
						new SonyBroadcast(),
						new IRDroidDiscovery(),
						new ChromecastBroadcastService(),
						new IRBlasterGatewayFactory(),
						new ItachBroadcast(),
						new MyStromBroadcast(),
				};
			}
		}
		
		// Each service is started in its own pool task with this dialog as its Sink, so a slow
		// start does not block the UI or the other services.
		for(BroadcastService s : detectors){
			ThreadPool.execute(new ContextualTask(s){
				@Override
				public void run() {
					BroadcastService service = (BroadcastService) this.getTarget();
					service.setListener(GatewayWizard.this);
					service.start();
				}
			}, "Broadcast Starter");
		}

		// Discovery lasts a fixed 60000 ms, that is 60 seconds. Then the progress indicator is
		// hidden on the main thread and the services are stopped. Devices reported before the stop
		// still arrive through write.
		ThreadPool.execute(new NoOpTask() {

			@Override
			public void run() throws InterruptedException {
				Thread.sleep(60000);
				Handler mainHandler = new Handler(Looper.getMainLooper());
				mainHandler.post(new Runnable() {
					public void run() {
						GatewayWizard.this.hideProgress();
					}
				});
				stopDetectors();
			}
		}, "GatewayWizard controller");
	}

	

	/**
	 * stop() is called on a pool thread, so neither cancel nor OK waits on a service shutting
	 * down. If no detection was started, detectors is null and nothing happens.
	 */
	private void stopDetectors() {
		ThreadPool.execute(new NoOpTask() {

			@Override
			public void run() {
				if(detectors != null){
					for(BroadcastService s : detectors){
						s.stop();
					}
				}
			}
		}, "Stop Broadcast Service Process");
	}

	private BroadcastService[] detectors;
	
	private SelectableArrayAdapter<BaseGateway2> adapter;

	/**
	 * Builds the list for the single-type, broadcast-only and IR-only modes and starts detection
	 * right away, with no Start button. Here selection drives OK directly, and it records
	 * selectedGateway for getSelectedGateway.
	 */
	private void setupDetection(RelativeLayout parent) {

		gatewayList = new ListPanel("Detected Gateways") {
			@Override
			public void onItemSelected(Object obj) {
				super.onItemSelected(obj);
				getOk().setEnabled(obj != null && (!isExisting((BaseGateway2)obj) || forceAdd));
				selectedGateway = (BaseGateway2)obj;				
			}
		};
		gatewayList.build(
				parent,
				ScreenLayout.applyScale(10),
				ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 150
						: 210), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
		gatewayList.setClearOnChange(false);
		((RelativeLayout.LayoutParams) gatewayList.getContainer()
				.getLayoutParams()).bottomMargin = ScreenLayout
				.applyScale(10);
		
		gatewayList.setDataAdapter(adapter);
		
		startDetectors();
		showProgress();
	}

	/**
	 * Sets the filter, then shows the dialog, so fillContent sees the type and takes the intro
	 * path.
	 */
	public void setGatewayType(Class<? extends BaseGateway2> gatewayType) {
		this.gatewayType = gatewayType;
		show();
	}

	/**
	 * Receives reports from all running services. Only BroadcastData whose service class is a
	 * BaseGateway2 subtype is handled. Any other data, or a class that no detector supports, is
	 * ignored.
	 */
	@Override
	public void write(Object data) {
		BaseGateway2 device = null;
		if (data instanceof BroadcastData) {
			BroadcastData bd = (BroadcastData) data;
			Class serviceClass = bd.getServiceClass();
			if (serviceClass != null
					&& BaseGateway2.class.isAssignableFrom(serviceClass)) {
				BroadcastService service = findDetector(serviceClass);
				if (service != null) {
					device = service.createDevice(bd);
				}
			}
		}
		if (device != null) {
			addDetectedGateway(device);
		}

	}

	/**
	 * Scans the array built by the last startDetectors call and returns the first service that
	 * supports the class, so the order of services in that array decides which one wins.
	 */
	private BroadcastService findDetector(
			Class<? extends BaseGateway2> serviceClass) {
		for(BroadcastService service : detectors){
			if(service.supportsType(serviceClass)){
				return service;
			}
		}
		return null;
	}

	/**
	 * Counts up until an id is used neither by a stored gateway nor by a listed row. For example,
	 * a type id of "Hue" gives "gw.hue-01", then "gw.hue-02" if that is taken. The number is
	 * padded to two digits, so 100 gives "gw.hue-100".
	 */
	private String createUniqueId(BaseGateway2 gateway) {
		int i = 0;
		while (true) {
			i++;
			String next = "gw." + gateway.getTypeId().toLowerCase() + "-"
					+ String.format("%02d", i);
			BaseGateway2 existing = SetupDataManager.getInstance().getGateway(
					next, BaseGateway2.class);
			if (existing == null) {

				boolean inList = false;
				for (int idx = 0; idx < adapter.getCount(); idx++) {
					BaseGateway2 d = adapter.getItem(idx);
					if (d.getId() != null && d.getId().equals(next)) {
						inList = true;
						break;
					}
				}
				if (!inList) {
					return next;
				}
			}
		}
	}

	/**
	 * Intro for single-type detection. It starts detection as soon as it is added.
	 */
	public void showBroadcastIntro(RelativeLayout parent, Object values) {
		TextView tv = new TextView(parent.getContext());
		tv.setTransformationMethod(null);
		tv.setText("This Wizards will detect your Device on the network."
				+ "To use this option you have to enable broadcasting on your network. "
				+ "If broadcasting feature is not available, you have to configure your device manually first.");
		tv.setTextColor(NamedColors.defaultColor);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 20 : 30));
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.setMargins(ScreenLayout.applyScale(10),
				ScreenLayout.applyScale(20),
				ScreenLayout.applyScale(10),
				ScreenLayout.applyScale(10));
		tv.setLayoutParams(lp);
		parent.addView(tv);
		setupDetection(parent);
	}

	/**
	 * Intro for the broadcast-only and IR-only modes. Like the other intro, it starts detection at
	 * once.
	 */
	public void showIrIntro(RelativeLayout parent, Object values) {
		TextView tv = new TextView(parent.getContext());
		tv.setTransformationMethod(null);
		tv.setText("This Wizards will detect your IR Transmitter on network."
				+ "To use this option you have to enable broadcasting on your network. "
				+ "If broadcasting feature is not available, you have to configure your device manually first.");
		tv.setTextColor(NamedColors.defaultColor);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 20 : 30));
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.setMargins(ScreenLayout.applyScale(10),
				ScreenLayout.applyScale(20),
				ScreenLayout.applyScale(10),
				ScreenLayout.applyScale(10));
		tv.setLayoutParams(lp);
		parent.addView(tv);
		setupDetection(parent);
	}

	/**
	 * Stops the services but leaves results empty, so getResult returns no gateways after a
	 * cancel.
	 */
	@Override
	public void onCancel() {
		super.onCancel();
		stopDetectors();
	}

	
	/**
	 * Returns a fresh array on each call. It is empty until onOkClicked has run.
	 */
	public BaseGateway2[] getResult() {
		return results.toArray(new BaseGateway2[results.size()]);		
	}
	
	public BaseGateway2 getSelectedGateway(){
		return selectedGateway;
	}
	
	/**
	 * Stops detection, then collects every new row, or every row with forceAdd, in adapter order.
	 * Each accepted device is asked to refresh. For example, rows [hue, bs1, bs2] with all new
	 * give results [hue, system, bs1, bs2].
	 */
	@Override
	public void onOkClicked() {
		super.onOkClicked();
		stopDetectors();
		BluesoundSystem bluesoundSystem = null;
		for(int i=0; i < adapter.getCount(); i++){
			BaseGateway2 device = adapter.getItem(i);
			if(!isExisting(device) || forceAdd){
				if(device instanceof GatewayDevice){
					GatewayDevice g = (GatewayDevice) device;
					if(g.getMac() != null && g.getMac().length() > 0){
						if(g.getConfiguredIp() != null && g.getConfiguredIp().length() > 0){
						}
					}
				}
				device.requestRefresh();
				// All new Bluesound devices accepted together go into one BluesoundSystem. The
				// system is placed in results ahead of them and holds their ids, which were
				// assigned when they were listed.
				if(device instanceof BluesoundDevice){
					if(bluesoundSystem == null){
						bluesoundSystem = new BluesoundSystem();
						bluesoundSystem.setId(createUniqueId(bluesoundSystem));
						results.add(bluesoundSystem);
					}
					results.add(device);
					bluesoundSystem.addDevice(device.getId());
				} else {
					results.add(device);
				}
			}			
		}
	}
	
	
	
	/**
	 * Only sets the flag and does not show the dialog. Rows and buttons read it when they are next
	 * drawn or selected.
	 */
	public void enableForceAdd(){
		this.forceAdd = true;
	}
	
	/**
	 * Sets the flag, then shows the dialog, so fillContent takes the IR intro path and
	 * startDetectors uses the reduced IR set.
	 */
	public void enableIrOnly(){
		this.irOnly = true;
		show();
	}

	/**
	 * Sets the flag, then shows the dialog. This mode shares the IR intro text, but startDetectors
	 * adds the Harmony and Sony services to it.
	 */
	public void enableBroadcastOnly() {
		this.broadcastOnly = true;
		show();
	}
	

}
