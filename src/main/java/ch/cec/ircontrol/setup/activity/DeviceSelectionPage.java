/*
 * Runs a setup page that discovers devices on the network and lets the user add one, either from
 * the discovered list or by hand. Building the page starts a set of broadcast services, each on a
 * pool thread, with this page as their listener. Each result arrives through write, becomes a
 * device model and is posted to the main thread, which inserts it into a sorted list. Choosing an
 * entry that is not already configured opens its editor in a scroll panel, and the layout animates
 * on the first choice. A controller task ends the scan after 60 seconds, and onOk commits the
 * chosen device.
 */
package ch.cec.ircontrol.setup.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.trial.R;

import java.util.ArrayList;

import ch.cec.ircontrol.broadcast.BroadcastData;
import ch.cec.ircontrol.broadcast.BroadcastService;
import ch.cec.ircontrol.broadcast.BroadcastServiceManager;
import ch.cec.ircontrol.broadcast.BluesoundBroadcastService;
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
import ch.cec.ircontrol.browse.Sink;
import ch.cec.ircontrol.ccc.CccReporter;
import ch.cec.ircontrol.editor.CheckBox;
import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.LockableScrollView;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.editor.Validator;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.gateway.BluesoundDevice;
import ch.cec.ircontrol.gateway.DeviceRegistry;
import ch.cec.ircontrol.gateway.GatewayDevice;
import ch.cec.ircontrol.gateway.GatewayEditor;
import ch.cec.ircontrol.irblaster.IRBlasterGatewayFactory;
import ch.cec.ircontrol.irdroid.IRDroidDiscovery;
import ch.cec.ircontrol.net.NetworkManager;
import ch.cec.ircontrol.setup.EditMode;
import ch.cec.ircontrol.setup.ListPanel;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.util.ContextualTask;
import ch.cec.ircontrol.util.NamedColors;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.ScreenLayout;

public class DeviceSelectionPage extends SetupPageBase implements Sink {

	/**
	 * List panel that shows the discovered devices; its onItemSelected builds the editor for the
	 * chosen entry.
	 */
	private ListPanel scanTask;
	/**
	 * Broadcast services currently running. Stopping replaces this with an empty array, so later
	 * lookups in findService find nothing.
	 */
	private BroadcastService[] gateways;
	/**
	 * Sorted list behind the panel. It is touched from main-thread tasks and is also read by
	 * generateDeviceId and isListed.
	 */
	private SelectableArrayAdapter<BaseGateway2> deviceAdapter;
	/**
	 * Configured gateways of each class that has been discovered. It can hold repeats, which do no
	 * harm because isScanned only looks for any match.
	 */
	private ArrayList<BaseGateway2> scannedDevices = new ArrayList<BaseGateway2>();
	/**
	 * Holds the intro panel or the editor form, inside listScroll.
	 */
	private RelativeLayout editorContainer;
	/**
	 * Device that onOk commits. It is set by a list choice or by the manual dialog, and cleared
	 * when the selection becomes empty.
	 */
	private BaseGateway2 selectedDevice;
	private LockableScrollView listScroll;
	/**
	 * Current form. Each new choice replaces it, after its state listener has been detached.
	 */
	private FormBuilder optionsPanel;
	/**
	 * Created only for GatewayEditor editors, default checked; onOk reads it to decide which
	 * address to drop.
	 */
	private CheckBox macCheckBox;
	/**
	 * Together with hasTabletSize, this picks the scanner set; with both false the full set is
	 * started.
	 */
	private boolean hasPhoneSize = false;
	private boolean hasTabletSize = false;
	/**
	 * Edit item of the selected model, committed in onOk.
	 */
	private EditItem editor;
	/**
	 * Makes the layout animation run only for the first selection.
	 */
	private boolean listAnimated = false;
	/**
	 * Unconfigured device being previewed; getHelpUrl uses it to point at that device's manual.
	 */
	private BaseGateway2 previewDevice = null;

	/**
	 * Builds the starting one-column form with a two-line hint and an "Add manually" button. The
	 * button opens a device dialog whose onOk hands the edited gateway to this page and then
	 * commits it through the page's own onOk.
	 */
	private void buildIntroPanel() {
		optionsPanel = new FormBuilder(editorContainer, 1);
		optionsPanel.setDarkTheme();
		// Both branches use the same column width; only the text size differs.
		if (ScreenLayout.isLargeScreen()) {
			optionsPanel.setColumnWidths(new int[] { ScreenLayout.applyScale(700) });
			optionsPanel.setTextSize(ScreenLayout.textSize(20));
		} else {
			optionsPanel.setColumnWidths(new int[] { ScreenLayout.applyScale(700) });
			optionsPanel.setTextSize(ScreenLayout.textSize(30));
		}
		TextView text = optionsPanel.addSimpleLabel("Select Device from list or add it manually.");
		text.setMaxLines(2);
		// Height is doubled so the hint can wrap onto its second line.
		text.getLayoutParams().height = optionsPanel.getItemHeight() * 2;
		optionsPanel.nextRow();
		optionsPanel.nextRow();
		clearButtons();
		Button button = null;
		if (ScreenLayout.isLargeScreen()) {
			button = addButton("Add manually", R.drawable.add);
		} else {
			// Smaller screens pass a fixed scaled button width of 220.
			button = addButton("Add manually", R.drawable.add, ScreenLayout.applyScale(220));
		}
		alignSpacer();
		button.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				DeviceEditActivity dialog = new DeviceEditActivity() {
					@Override
					public void onOk() {
						super.onOk();
						// selectedDevice must be assigned before the page's onOk runs, because
						// that method dereferences it.
						selectedDevice = getGateway();
						((DeviceSelectionPage) DeviceSelectionPage.this).onOk();
					}
				};
				dialog.openDataPage();
			}
		});
	}

	/**
	 * Chooses which discovery services to run, mixing shared instances from the manager with
	 * freshly built ones. Each service is started on a pool thread with this page as its Sink, so
	 * write is called from those threads. A separate controller task sleeps 60 seconds, posts
	 * setBusy(false) to the main thread and then stops every scanner.
	 */
	private void startBroadcastScanners() {
		BroadcastServiceManager mgr = BroadcastServiceManager.getInstance();
		if (hasPhoneSize) {
			gateways = new BroadcastService[] { mgr.getService(IRTransBroadcastService.class), mgr.getService(HttpBroadcastService.class), new HarmonyBroadcastService(),
					new SonyBroadcast(), new IRDroidDiscovery(),
					new IRBlasterGatewayFactory(), new ItachBroadcast() };
		} else if (hasTabletSize) {
			gateways = new BroadcastService[] { mgr.getService(IRTransBroadcastService.class), mgr.getService(HttpBroadcastService.class),
					new IRDroidDiscovery(),
					new IRBlasterGatewayFactory(), new ItachBroadcast() };
		} else {
			gateways = new BroadcastService[] { mgr.getService(IRTransBroadcastService.class), mgr.getService(HttpBroadcastService.class), mgr.getService(UpnpBroadcast.class),
					mgr.getService(MyStromBulbBroadcast.class), new BluesoundBroadcastService(), new HarmonyBroadcastService(), new IntertechnoBroadcast(), new OpenHabBroadcast(), new SonyBroadcast(),
					new IRDroidDiscovery(),
					new ChromecastBroadcastService(), new IRBlasterGatewayFactory(), new ItachBroadcast(), new MyStromBroadcast() };
		}
		for (final BroadcastService gw : gateways) {
			// The service travels as the task's target and is cast back inside run.
			ThreadPool.execute(new ContextualTask(gw) {

				@Override
				public void run() {
					BroadcastService bcaster = (BroadcastService) getTarget();
					// The listener is set before start so that no early result is lost.
					bcaster.setListener((Sink) DeviceSelectionPage.this);
					bcaster.start();
				}

			}, "Broadcast Starter");
		}
		ThreadPool.execute(new NoOpTask() {

			@Override
			public void run() throws InterruptedException {
				Thread.sleep(60000); // Discover for 60 Seconds.

				new Handler(Looper.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						setBusy(false);
					}

				});

				// Runs on the pool thread. If the page was already released, gateways is already
				// empty and nothing is stopped twice.
				stopBroadcastScanners();
			}

		}, "GatewayWizard controller");
	}

	/**
	 * Stops each running service. The null check covers a call before scanning started, and the
	 * empty array makes repeated calls do nothing.
	 */
	private void stopBroadcastScanners() {
		if (gateways != null) {
			for (BroadcastService gw : gateways) {
				gw.stop();
			}
		}
		gateways = new BroadcastService[0];
	}

	/**
	 * Returns the first running service, in array order, whose supportsType accepts the class, or
	 * null when none does or scanning has stopped.
	 */
	private BroadcastService findService(Class<? extends BaseGateway2> cls) {
		for (BroadcastService s : gateways) {
			if (s.supportsType(cls)) {
				return s;
			}
		}
		return null;
	}

	/**
	 * Posts all of its work to the main thread, because it is reached from the broadcast threads
	 * while the adapter and list views belong to the UI. The steps are: assign an id, drop the
	 * device if a matching entry is already listed, record configured gateways of the same class
	 * in scannedDevices, then insert the device in sorted order. The unchecked cast to the
	 * device's class is why the warning is suppressed.
	 */
	@SuppressWarnings("unchecked")
	private void addDiscoveredDevice(final BaseGateway2 device) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// The id is made here, on the main thread, so it sees every device listed before.
				device.setId(generateDeviceId(device));
				if (isListed(device)) {
					return;
				}
				BaseGateway2[] deviceModels = SetupDataManager.getInstance().getGatewaysByClass(null, (Class<BaseGateway2>) device.getClass());
				for (BaseGateway2 model : deviceModels) {
					boolean found = false;
					for (BaseGateway2 l : deviceModels) {
						if (isSameDevice(l, model)) {
							found = true;
							break;
						}
					}
					if (found) {
						scannedDevices.add(model);
					}
					isSameDevice(device, model);
				}
				synchronized (deviceAdapter) {
					int pos = -1;
					boolean inserted = false;
					for (int i = 0; !inserted && i < deviceAdapter.getCount(); i++) {
						BaseGateway2 model = deviceAdapter.getItem(i);
						// Devices with same type:
						// Sort by IP
						if (model.getTypeName().toLowerCase().compareTo(device.getTypeName().toLowerCase()) == 0 && model instanceof GatewayDevice && device instanceof GatewayDevice
								&& ((GatewayDevice) model).getIp().toLowerCase().compareTo(((GatewayDevice) device).getIp().toLowerCase()) > 0) {
							pos = i;
							deviceAdapter.insert(device, i);
							inserted = true;
							break;
						}
						// Devices with different types
						if (model.getTypeName().toLowerCase().compareTo(device.getTypeName().toLowerCase()) > 0) {
							pos = i;
							deviceAdapter.insert(device, i);
							inserted = true;
							break;
						}
					}
					// pos stays -1 when no entry sorts after the device, which includes an empty
					// list, so it is appended.
					if (pos == -1) {
						deviceAdapter.add(device);
					}
				}
				deviceAdapter.notifyDataSetChanged();
			}

		});

	}

	/**
	 * Two GatewayDevices of exactly the same class are matched by MAC when both have one. Failing
	 * that they are matched by configured IP when both have one. Every other pair falls back to
	 * equals. Example: same class, different MACs and the same IP gives false, because the MAC
	 * comparison decides first.
	 */
	private boolean isSameDevice(BaseGateway2 d1, BaseGateway2 d2) {
		if (d1 instanceof GatewayDevice && d2 instanceof GatewayDevice) {
			GatewayDevice g1 = (GatewayDevice) d1;
			GatewayDevice g2 = (GatewayDevice) d2;
			if (g1.getClass().equals(g2.getClass())) {
				if (g1.getMac() != null && g2.getMac() != null) {
					return g1.getMac().equals(g2.getMac());
				}
				if (g1.getConfiguredIp() != null && g2.getConfiguredIp() != null) {
					return g1.getConfiguredIp().equals(g2.getConfiguredIp());
				}
			}
		}
		return d1.equals(d2);
	}

	/**
	 * Counts up from 1 to build ids of the form lowercased type id, a dash and a counter of at
	 * least two digits, such as "abc-01" and then "abc-02". It skips any id already stored in
	 * setup data or already held by a listed device. Past 99 the counter simply grows to three
	 * digits.
	 */
	private String generateDeviceId(BaseGateway2 device) {
		int cnt = 0;
		while (true) {
			cnt++;
			String id = device.getTypeId().toLowerCase() + "-" + String.format("%02d", cnt);
			Object existing = SetupDataManager.getInstance().getGateway(id, BaseGateway2.class);
			if (existing != null) {
				continue;
			}
			boolean found = false;
			for (int i = 0; i < deviceAdapter.getCount(); i++) {
				BaseGateway2 g = deviceAdapter.getItem(i);
				if (g.getId() != null) {
					if (g.getId().equals(id)) {
						found = true;
						break;
					}
				}
			}
			if (!found) {
				return id;
			}
		}
	}

	/**
	 * True if any listed entry matches the device according to isSameDevice.
	 */
	private boolean isListed(BaseGateway2 device) {
		if (device instanceof GatewayDevice) {
			((GatewayDevice) device).getIp();
		}
		for (int i = 0; i < deviceAdapter.getCount(); i++) {
			BaseGateway2 g = deviceAdapter.getItem(i);
			if (isSameDevice(device, g)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True if the device matches a configured gateway recorded in scannedDevices. Such entries are
	 * drawn in the item text colour and cannot be opened for editing.
	 */
	private boolean isScanned(BaseGateway2 d) {
		for (BaseGateway2 m : scannedDevices) {
			if (isSameDevice(m, d)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Null until a list choice or a manual add sets it.
	 */
	public BaseGateway2 getSelectedDevice() {
		return selectedDevice;
	}

	/**
	 * Returns the previewed device's manual while one is shown; otherwise the general page, German
	 * for locale "de" and English for any other locale.
	 */
	@Override
	public String getHelpUrl(String locale) {
		if (previewDevice != null) {
			return DeviceRegistry.getManualUrl(previewDevice, locale);
		}
		if ("de".equals(locale)) {
			return "http://docs.example/handbuch/devices-targets";
		} else {
			return "http://docs.example/manual/devices-targets";
		}
	}

	/**
	 * Builds the list panel over deviceAdapter, plus a scroll view holding editorContainer. The
	 * scroll view sits below the list in portrait and to its right in landscape. editorContainer
	 * must exist before buildIntroPanel, and the adapter before scanning starts, because results
	 * are posted straight into it.
	 */
	@Override
	public void buildContent(RelativeLayout container) {
		setTitle("Add Device");
		addOkButton();
		deviceAdapter = new SelectableArrayAdapter<BaseGateway2>(container.getContext(), R.layout.listitem) {
			@Override
			public View createItemView(int position, ViewGroup parent) {
				int iconS = 45;
				int ts = 20;
				int ts2 = 18;
				int il = 60;
				int cl = 350;
				ScreenLayout.isPortrait();
				int h = 65;
				int y = 32;
				if (!ScreenLayout.isLargeScreen()) {
					iconS = 68;
					ts = 30;
					ts2 = 26;
					il = 84;
					cl = 450;
					h = 85;
					y = 42;
				}
				if (!ScreenLayout.isLargeScreen()) {
					ScreenLayout.isPortrait();
				}

				final BaseGateway2 model = (BaseGateway2) getItem(position);
				boolean scanned = isScanned(model);
				RelativeLayout parentView = new RelativeLayout(parent.getContext());
				AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, ScreenLayout.applyScale(h));
				parentView.setLayoutParams(layoutParams);

				ImageView img = new ImageView(parentView.getContext());
				RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(iconS), ScreenLayout.applyScale(iconS));
				params3.setMargins(ScreenLayout.applyScale(6), ScreenLayout.applyScale(6), ScreenLayout.applyScale(0), 0);
				img.setLayoutParams(params3);

				img.setImageResource(model.getIconResource());
				parentView.addView(img);

				TextView tv = new TextView(parentView.getContext());
				tv.setText(model.getTypeName());
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ts));
				tv.setTextColor(scanned ? getItemTextColor() : NamedColors.defaultColor);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(ScreenLayout.applyScale(il), ScreenLayout.applyScale(6), 0, 0);
				tv.setLayoutParams(params);
				parentView.addView(tv);

				TextView tv3 = new TextView(parentView.getContext());
				// Bluesound devices always show their address. Other GatewayDevices show their net
				// name unless it is empty. Every other model shows its address.
				String name = null;
				if (model instanceof BluesoundDevice) {
					name = model.getAddress();
				} else if (model instanceof GatewayDevice) {
					GatewayDevice g = (GatewayDevice) model;
					if (StringUtils.isEmpty(g.getNetName())) {
						name = model.getAddress();
					} else {
						name = g.getNetName();
					}
				} else {
					name = model.getAddress();
				}
				tv3.setText(name);
				tv3.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ts));
				tv3.setMaxLines(1);
				// Ellipsizing at the start keeps the end of a long name or address visible.
				tv3.setEllipsize(TextUtils.TruncateAt.START);
				tv3.setTextColor(scanned ? getItemTextColor() : NamedColors.defaultColor);
				params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(ScreenLayout.applyScale(cl), ScreenLayout.applyScale(6), 10, 0);
				tv3.setLayoutParams(params);
				parentView.addView(tv3);

				if (model instanceof GatewayDevice) {
					GatewayDevice d = (GatewayDevice) model;
					tv = new TextView(parentView.getContext());
					tv.setText(d.getMac());
					tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ts2));
					tv.setTextColor(scanned ? getItemTextColor() : NamedColors.defaultColor);
					params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.setMargins(ScreenLayout.applyScale(il), ScreenLayout.applyScale(y), 0, 0);
					tv.setLayoutParams(params);
					parentView.addView(tv);

					tv = new TextView(parentView.getContext());
					tv.setText(d.getConfiguredIp());
					tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ts2));
					// Unconfigured entries show their IP in silver; all other text uses the
					// default colour.
					tv.setTextColor(scanned ? getItemTextColor() : Color.parseColor("silver"));
					params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.setMargins(ScreenLayout.applyScale(cl), ScreenLayout.applyScale(y), 0, 0);
					tv.setLayoutParams(params);
					parentView.addView(tv);

				}

				return parentView;
			}
		};
		scanTask = new ListPanel("Scanning Devices ...") {
			@Override
			public void onItemSelected(Object item) {
				super.onItemSelected(item);
				// Cleared first so that getHelpUrl falls back to the general manual when the
				// selection is empty or already configured.
				previewDevice = null;
				final BaseGateway2 model = (BaseGateway2) item;
				if (model != null) {
					// An already configured entry returns here, so the previous form and
					// selectedDevice stay as they were.
					if (isScanned(model)) {
						return;
					}
				}
				previewDevice = model;
				if (model != null && !isScanned(model)) {
					editorContainer.removeAllViews();
					// The view scrolls back to the top so the new form starts in view.
					listScroll.scrollTo(0, 0);
					// Animation:
					if (!listAnimated && ScreenLayout.isPortrait() == true) {
						// On small portrait screens, the first choice also ends scanning and the
						// busy state.
						if (!ScreenLayout.isLargeScreen()) {
							stopBroadcastScanners();
							setBusy(false);
						}
						// Make it shorter
						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
								ScreenLayout.applyScale(800));
						// The scroll view starts low, at 1280 scaled, and the animator pulls it
						// up.
						layoutParams.setMargins(ScreenLayout.applyScale(0), ScreenLayout.applyScale(1280), 0, 0);
						listScroll.setLayoutParams(layoutParams);
						listScroll.setVerticalScrollBarEnabled(false);

						// Over one second the value runs from 1080 scaled down to 0, and the
						// scroll view's top margin follows it plus 30. The list height is only set
						// once the value drops below 540. At the end the list is hidden.
						ValueAnimator animator = ValueAnimator.ofInt(ScreenLayout.applyScale(1080), 0);
						animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
							@Override
							public void onAnimationUpdate(ValueAnimator animation) {
								int value = (Integer) animation.getAnimatedValue();
								ViewGroup.LayoutParams layoutParams = scanTask.getContainer().getLayoutParams();
								if (value < 540) {
									layoutParams.height = value + ScreenLayout.applyScale(0);
								}
								scanTask.getContainer().setLayoutParams(layoutParams);
								RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
										ScreenLayout.applyScale(800));
								layoutParams2.setMargins(ScreenLayout.applyScale(0), value + ScreenLayout.applyScale(30), 0, 0);
								listScroll.setLayoutParams(layoutParams2);
							}
						});
						animator.setDuration(1000);
						AnimatorListenerAdapter aa = new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								super.onAnimationEnd(animation);
								// In portrait, focus was blocked at build time; it is released
								// here so the editor fields can take focus.
								listScroll.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
								scanTask.getContainer().setVisibility(View.INVISIBLE);
							}
						};
						animator.addListener(aa);
						animator.start();
						listAnimated = true;
					} else if (!listAnimated && ScreenLayout.isLargeScreen() && !ScreenLayout.isPortrait()) {
						// On large landscape screens the scroll view slides in from 800 below over
						// 700 ms, and the layout itself is left unchanged.
						TranslateAnimation animate = new TranslateAnimation(ScreenLayout.applyScale(0), ScreenLayout.applyScale(0), ScreenLayout.applyScale(800), ScreenLayout.applyScale(0));
						animate.setDuration(700);
						listScroll.setAnimation(animate);
						listScroll.animate();
						listAnimated = true;
					} else if (!listAnimated && !ScreenLayout.isLargeScreen() && !ScreenLayout.isPortrait()) {
						// Make it skinnier:
						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
								ScreenLayout.applyScale(800));
						layoutParams.setMargins(ScreenLayout.applyScale(1700), ScreenLayout.applyScale(30), 0, 0);
						listScroll.setLayoutParams(layoutParams);
						listScroll.setVerticalScrollBarEnabled(false);

						// On small landscape screens the value runs from 800 scaled to 0. The
						// scroll view's left margin is 480 scaled plus the value, and the list
						// width becomes 420 scaled plus the value once the value drops below 380.
						ValueAnimator animator = ValueAnimator.ofInt(ScreenLayout.applyScale(800), 0);
						animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
							@Override
							public void onAnimationUpdate(ValueAnimator animation) {
								int value = (Integer) animation.getAnimatedValue();
								RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) scanTask.getContainer().getLayoutParams();
								if (value < 380) {
									layoutParams.width = value + ScreenLayout.applyScale(420);
								}
								scanTask.getContainer().setLayoutParams(layoutParams);
								RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
										ScreenLayout.applyScale(800));
								layoutParams2.setMargins(ScreenLayout.applyScale(480) + value, ScreenLayout.applyScale(30),
										0, 0);
								listScroll.setLayoutParams(layoutParams2);
							}
						});
						animator.setDuration(700);
						AnimatorListenerAdapter aa = new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								super.onAnimationEnd(animation);
								listScroll.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
							}
						};
						animator.addListener(aa);
						animator.start();
						listAnimated = true;
					}
				}

				if (optionsPanel != null) {
					// The old form's listener is detached so that a discarded form can no longer
					// toggle the OK button.
					optionsPanel.setStateListener(null);
				}
				if (model != null && !isScanned(model)) {
					clearButtons();
					// Three columns are used, for label, field and a narrow trailing cell.
					optionsPanel = new FormBuilder(editorContainer, 3);
					optionsPanel.setDarkTheme();
					optionsPanel.setStateListener(new FormBuilder.StateChangeListener() {
						@Override
						public void onStateChanged(Validator v, boolean ok) {
							getOkButton().setEnabled(ok);
						}
					});
					if (ScreenLayout.isLargeScreen()) {
						optionsPanel.setColumnWidths(new int[] { ScreenLayout.applyScale(175), ScreenLayout.applyScale(350), ScreenLayout.applyScale(45 + 1) });
						optionsPanel.setTextSize(ScreenLayout.textSize(20));
					} else {
						optionsPanel.setColumnWidths(new int[] { ScreenLayout.applyScale(175 + 85), ScreenLayout.applyScale(350 + 110), ScreenLayout.applyScale(45 + 1) });
						optionsPanel.setTextSize(ScreenLayout.textSize(28));
					}
					// Adopt data:
					editor = model.getEditItem();
					// The order matters: create mode is set, the editor is attached to the form,
					// the extra rows are added, and only then is the editor reset.
					editor.setEditState(EditMode.create);
					editor.attach(optionsPanel);
					if (editor instanceof GatewayEditor) {
						optionsPanel.nextRow();
						if (ScreenLayout.isLargeScreen()) {
							optionsPanel.setColumnWidths(new int[] { ScreenLayout.applyScale(175), ScreenLayout.applyScale(50), ScreenLayout.applyScale(350) });
						} else {
							optionsPanel.setColumnWidths(new int[] { ScreenLayout.applyScale(175 + 85), ScreenLayout.applyScale(50 + 10), ScreenLayout.applyScale(350 + 350) });
						}
						optionsPanel.skipColumn();
						macCheckBox = optionsPanel.addCheckBoxInline();
						macCheckBox.setChecked(true);
						TextView t = optionsPanel.addSimpleLabel("Store with Mac address (recommended)");
						// The label names the stored identity: MAC when the device has one,
						// otherwise a uuid when it can sync, otherwise a virtual device.
						GatewayDevice gwd = (GatewayDevice) model;
						if (!gwd.hasMacAddress()) {
							t.setText(gwd.canSync() ? "Store with uuid (recommended)" : "Create virutal device (recommended)");
						}
						t.setMaxLines(2);
						t.setGravity(Gravity.TOP);
						t.getLayoutParams().height = optionsPanel.getItemHeight() * 2;
						optionsPanel.nextRow();
						optionsPanel.nextRow();
						optionsPanel.nextRow();
						optionsPanel.addSimpleLabel("");
					}
					editor.reset();
					// Editors that take a button builder are given this page, so they can add
					// their own buttons.
					if (editor instanceof ButtonBuilderAware) {
						((ButtonBuilderAware) editor).setButtonBuilder(DeviceSelectionPage.this);
					}
					alignSpacer();
					// With the editor as validator, its state reaches the listener above, which
					// enables or disables OK.
					optionsPanel.setValidator(editor);
					optionsPanel.refresh();
					selectedDevice = model;
				} else {
					// An empty selection leaves nothing to commit, so OK is disabled.
					getOkButton().setEnabled(false);
					editorContainer.removeAllViews();
					selectedDevice = null;
				}
			}
		};
		if (ScreenLayout.isLargeScreen()) {
			// In landscape the list is 700 or 800 scaled wide, and the scroll view margin of 730
			// or 830 below puts the editor 30 to its right.
			scanTask.build(container, ScreenLayout.applyScale(0), ScreenLayout.applyScale(10), ScreenLayout.isPortrait() ? RelativeLayout.LayoutParams.MATCH_PARENT : ScreenLayout.applyScale(700),
					RelativeLayout.LayoutParams.MATCH_PARENT, true);
		} else {
			scanTask.build(container, ScreenLayout.applyScale(0), ScreenLayout.applyScale(10), ScreenLayout.isPortrait() ? RelativeLayout.LayoutParams.MATCH_PARENT : ScreenLayout.applyScale(800),
					RelativeLayout.LayoutParams.MATCH_PARENT, true);
		}
		scanTask.hideButtons();
		// The page stays busy until the controller task clears it after 60 seconds.
		this.setBusy(true);
		scanTask.setClearOnChange(false);
		RelativeLayout.LayoutParams bp = (RelativeLayout.LayoutParams) scanTask.getContainer().getLayoutParams();
		// In portrait the bottom margin of 80 or 120 equals the height of the scroll strip aligned
		// to the bottom, so the two do not overlap.
		bp.bottomMargin = ScreenLayout.isPortrait() ? (ScreenLayout.isLargeScreen() ? ScreenLayout.applyScale(80) : ScreenLayout.applyScale(120)) : ScreenLayout.applyScale(20);
		scanTask.setDataAdapter(deviceAdapter);
		listScroll = new LockableScrollView(container.getContext());
		if (ScreenLayout.isPortrait()) {
			// Portrait blocks focus inside the editor until the first-choice animation ends.
			listScroll.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		}
		RelativeLayout.LayoutParams layoutParams;
		if (ScreenLayout.isPortrait()) {
			layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ScreenLayout.isLargeScreen() ? ScreenLayout.applyScale(80) : ScreenLayout.applyScale(120));
			layoutParams.setMargins(ScreenLayout.applyScale(0), 0, 0, 0);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		} else {
			layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			int offset;
			if (ScreenLayout.isLargeScreen()) {
				offset = 730;
			} else {
				offset = 830;
			}
			layoutParams.setMargins(ScreenLayout.applyScale(offset), ScreenLayout.applyScale(20), 0, 0);
		}
		listScroll.setLayoutParams(layoutParams);
		container.addView(listScroll);
		editorContainer = new RelativeLayout(container.getContext());
		RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		editorContainer.setLayoutParams(layoutParams2);
		listScroll.addView(editorContainer);
		buildIntroPanel();
		startBroadcastScanners();
	}

	/**
	 * Sink callback, called from the broadcast threads. A MAC and IP pair is recorded when both
	 * are present. A device is created only when the service class is a BaseGateway2 subtype that
	 * some running service supports. Other data, and any data arriving after scanning stops, adds
	 * nothing.
	 */
	@Override
	public void write(Object data) {
		BroadcastData bd = null;
		BaseGateway2 model = null;
		if (data instanceof BroadcastData) {
			bd = (BroadcastData) data;
			if (!StringUtils.isEmpty(bd.getMac()) && !StringUtils.isEmpty(bd.getIp())) {
				NetworkManager.getInstance().putMac(bd.getMac(), bd.getIp());
			}
			Class cls = bd.getServiceClass();
			if (cls != null && BaseGateway2.class.isAssignableFrom(cls)) {
				BroadcastService bs = findService(cls);
				if (bs != null) {
					model = (BaseGateway2) bs.createDevice(bd);
				}
			}
		}
		if (model != null) {
			addDiscoveredDevice(model);
		}
	}

	@Override
	public void releasePage() {
		// Scanning stops and the discovered list is emptied when the page is released.
		super.releasePage();
		stopBroadcastScanners();
		deviceAdapter.clear();
	}

	@Override
	public void onCancelled() {
		super.onCancelled();
	}

	/**
	 * Expects selectedDevice to be set. The editor's values are committed first. For
	 * GatewayDevices, a checked box drops the configured IP, so the device is kept by MAC, and an
	 * unchecked box drops the configured MAC. The device is then reported before the base class
	 * finishes.
	 */
	@Override
	public void onOk() {
		selectedDevice.requestRefresh();
		if (editor != null) {
			editor.commit();
			if (selectedDevice instanceof GatewayDevice) {
				if (macCheckBox.isChecked()) {
					((GatewayDevice) selectedDevice).setConfiguredIp(null);
				} else {
					((GatewayDevice) selectedDevice).setConfiguredMac(null);
				}
			}
			CccReporter.reportDevice(selectedDevice);
		}
		super.onOk();
	}

}
