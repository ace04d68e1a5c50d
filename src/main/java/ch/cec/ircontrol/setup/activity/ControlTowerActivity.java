/*
 * Builds a setup page where the user picks a brand, then a type, then a model from three lists,
 * each filled by a request run through the ControlTowerClient session. Each fetch runs blocking on
 * a ThreadPool worker, and its result is handed to ThreadPool.post to update the adapters and
 * clear the busy state. Picking a brand loads its types, and picking a type loads models for the
 * selected brand and type. The host decides between direct mode and a login dialog, and Ok fetches
 * the selected model's code set. The ready flag, set by the login dialog, by cancelling and by a
 * successful fetch, decides whether canClose allows closing and whether showBar closes the page.
 */
package ch.cec.ircontrol.setup.activity;

import android.app.Activity;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils.TruncateAt;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.api.BrandListRequest;
import ch.cec.ircontrol.api.CodeEntry;
import ch.cec.ircontrol.api.CodeSetRequest;
import ch.cec.ircontrol.api.ControlTowerClient;
import ch.cec.ircontrol.api.DeviceEntry;
import ch.cec.ircontrol.api.ModelListRequest;
import ch.cec.ircontrol.api.TypeListRequest;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.FormBuilder.InputKind;
import ch.cec.ircontrol.itach.GcItachTarget;
import ch.cec.ircontrol.setup.ListPanel;
import ch.cec.ircontrol.setup.MessageDialog;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.setup.dialogs.LoginDialog;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.NamedColors;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.ScreenLayout;

import java.util.Arrays;

public class ControlTowerActivity extends SetupPageBase {

	/**
	 * Read only at the end of buildContent to choose direct mode, so setHost must be called before
	 * buildContent for its value to count.
	 */
	private Device2 host;
	/**
	 * Taken from the singleton in the constructor; every list request and the code set request
	 * built here run through this one session.
	 */
	private ControlTowerClient session;

	private ListPanel brandPicker, typePicker, modelPicker;
	private SelectableArrayAdapter<String> brandAdapter, typeAdapter;
	private SelectableArrayAdapter<DeviceEntry> modelAdapter;

	private TextView errorView;
	/**
	 * Starts false and is forced false again just before the login dialog opens; canClose returns
	 * it and showBar closes the page only when it is true.
	 */
	private boolean ready = false;
	/**
	 * Set true from the login dialog's onLoggedIn callback.
	 */
	private boolean finished;
	/**
	 * Counts loadTypes calls so a type list that arrives late can be recognised as stale and
	 * dropped.
	 */
	private int typeRequestId;

	public ControlTowerActivity() {
		session = ControlTowerClient.getInstance();
	}

	/**
	 * Runs BrandListRequest on a worker, where runOperation blocks until the request finishes.
	 * Only when getError is null is a task posted that appends the brand names and clears the busy
	 * state; otherwise nothing is posted.
	 */
	public void loadBrands() {
		setBusy(true);
		ThreadPool.execute(new NoOpTask() {

			@Override
			public void run() {
				final BrandListRequest request = new BrandListRequest(session);
				session.runOperation(request);
				if (request.getError() == null) {
					ThreadPool.post(new NoOpTask() {

						@Override
						public void run() {
							// addAll appends to whatever the adapter already holds; buildContent
							// calls loadBrands once, after brandAdapter has been assigned.
							brandAdapter.addAll(Arrays.asList(request.getBrandNames()));
							setBusy(false);
						}
					});
				}
			}
		}, "Control Tower Load");

	}

	/**
	 * Returns the German manual page when the language is exactly "de", and the English one for
	 * any other value, including null.
	 */
	@Override
	public String getHelpUrl(String language) {
		return "de".equals(language) ? "http://manual.example/handbuch/spezialkonfigurationen/control-tower/"
				: "http://manual.example/manual/specialconfiguration/control-tower/";
	}

	@Override
	public void buildContent(final RelativeLayout container) {
		setTitle("Control Tower");
		addOkButton();

		// dy is the left margin of the two heading lines and dy2 is the logo's width and height,
		// both in units passed through ScreenLayout.scaleValue; small screens get the larger
		// values 110 and 95, large screens 83 and 66.
		int dy = 0, dy2 = 0;
		boolean isLarge = ScreenLayout.isLargeScreen();
		if (!isLarge) {
			dy = 110;
			dy2 = 95;
		} else {
			dy = 83;
			dy2 = 66;
		}
		ImageView logo = new ImageView(container.getContext());
		logo.setImageResource(R.drawable.globalcache_logo);
		logo.setScaleType(ScaleType.FIT_CENTER);
		LayoutParams lp = new LayoutParams(ScreenLayout.scaleValue(dy2), ScreenLayout.scaleValue(dy2));
		lp.setMargins(ScreenLayout.scaleValue(10), ScreenLayout.scaleValue(13), 0, 0);
		logo.setLayoutParams(lp);
		container.addView(logo);
		// setTextSize is called with unit 0, the raw-pixel unit, so the value from
		// ScreenLayout.textSize is used as pixels without further scaling.
		int textSize = isLarge ? 32 : 45;
		TextView tx = new TextView(container.getContext());
		tx.setTextSize(0, ScreenLayout.textSize(textSize));
		tx.setTextColor(NamedColors.defaultColor);
		tx.setText("Global Caché");
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.setMargins(ScreenLayout.scaleValue(dy), ScreenLayout.scaleValue(10), 0, 0);
		tx.setLayoutParams(lp);
		container.addView(tx);
		textSize = isLarge ? 20 : 30;
		TextView tx2 = new TextView(container.getContext());
		tx2.setTextSize(0, ScreenLayout.textSize(textSize));
		tx2.setTextColor(NamedColors.defaultColor);
		tx2.setText("Control Tower Infrared Database");
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.setMargins(ScreenLayout.scaleValue(dy), ScreenLayout.scaleValue(isLarge ? 50 : 70), 0, 0);
		tx2.setLayoutParams(lp);
		container.addView(tx2);
		// Holds the error text of a failed code set fetch in onOk and is placed at scaled offsets
		// 300 and 110.
		errorView = new TextView(container.getContext());
		errorView.setTextSize(0, ScreenLayout.textSize(16));
		errorView.setTextColor(Color.BLACK);
		errorView.setTextColor(Color.RED);
		lp = new LayoutParams(ScreenLayout.scaleValue(380), LayoutParams.WRAP_CONTENT);
		lp.setMargins(ScreenLayout.scaleValue(300), ScreenLayout.scaleValue(110), 0, 0);
		errorView.setLayoutParams(lp);
		container.addView(errorView);

		// Two columns hold the "Filter" label and its edit field; the four branches below choose
		// column widths, start position and left margin for each combination of screen size and
		// orientation.
		FormBuilder form = new FormBuilder(container, 2);
		form.setTextSize(ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 20 : 30));
		form.newTable();

		// filter

		if (ScreenLayout.isLargeScreen()) {
			if (ScreenLayout.isPortrait()) {
				form.setColumnWidths(new int[] { ScreenLayout.scaleValue(100), ScreenLayout.scaleValue(210) });
				form.setCurrentY(ScreenLayout.scaleValue(120));
				form.setMarginLeft(ScreenLayout.scaleValue(20));
			} else {
				form.setColumnWidths(new int[] { ScreenLayout.scaleValue(80), ScreenLayout.scaleValue(150) });
				form.setCurrentY(ScreenLayout.scaleValue(90));
				form.setMarginLeft(ScreenLayout.scaleValue(176));
			}
		} else {
			if (ScreenLayout.isPortrait()) {
				form.setColumnWidths(new int[] { ScreenLayout.scaleValue(100), ScreenLayout.scaleValue(200) });
				form.setCurrentY(ScreenLayout.scaleValue(130));
				form.setMarginLeft(ScreenLayout.scaleValue(20));
			} else {
				form.setColumnWidths(new int[] { ScreenLayout.scaleValue(100), ScreenLayout.scaleValue(150) });
				form.setCurrentY(ScreenLayout.scaleValue(140));
				form.setMarginLeft(ScreenLayout.scaleValue(190));
			}
		}
		if (!ScreenLayout.isLargeScreen()) {
			// On small screens the filter row is moved up by 14 scaled units.
			form.addVerticalSpace(-ScreenLayout.scaleValue(14));
		}
		form.addSimpleLabel("Filter");
		final EditText filterField = form.addEditText(InputKind.text);
		form.nextRow();
		// Each edit reruns the brand adapter's filter with the full field text; the type and model
		// lists are not filtered.
		filterField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Android's Filter.filter works asynchronously, so the brand list refreshes after
				// the filtering finishes, not inside this callback.
				Filter f = brandAdapter.getFilter();
				f.filter(filterField.getText());
			}
		});

		// list

		brandPicker = new ListPanel("Brand") {

			@Override
			public void onItemSelected(Object item) {
				super.onItemSelected(item);
				if (item != null) {
					String brand = (String) item;
					loadTypes(brand);
				}
			}
		};
		// Each row is a RelativeLayout with a fixed scaled height of 44 on large or 60 on small
		// screens, holding one line of text cut with an ellipsis at the end; the type and model
		// adapters build their rows the same way.
		brandAdapter = new SelectableArrayAdapter<String>(container.getContext(), R.layout.listitem) {

			@Override
			public View createItemView(int position, ViewGroup parent) {
				int h = ScreenLayout.isLargeScreen() ? 44 : 60;
				String category = getItem(position);
				RelativeLayout item = new RelativeLayout(parent.getContext());
				item.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, ScreenLayout.scaleValue(h)));
				TextView text = new TextView(item.getContext());
				text.setText(category);
				int textSize = ScreenLayout.isLargeScreen() ? 20 : 30;
				text.setTextSize(0, ScreenLayout.textSize(textSize));
				text.setLines(1);
				text.setEllipsize(TruncateAt.END);
				text.setTextColor(NamedColors.defaultColor);
				LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp.setMargins(ScreenLayout.scaleValue(10), ScreenLayout.scaleValue(6), 0, 0);
				text.setLayoutParams(lp);
				item.addView(text);
				return item;
			}
		};
		// In landscape the panels get increasing second arguments (10, 420 or 470, 850 or 870) and
		// a shared third argument of 90 or 120; in portrait the model panel gets 520 or 560 as its
		// third argument while brand and type get 180.
		if (ScreenLayout.isLargeScreen()) {
			if (ScreenLayout.isPortrait()) {
				brandPicker.build(container, ScreenLayout.scaleValue(10), ScreenLayout.scaleValue(180), ScreenLayout.scaleValue(350), -1, true);
			} else {
				brandPicker.build(container, ScreenLayout.scaleValue(10), ScreenLayout.scaleValue(90), ScreenLayout.scaleValue(400), -1, true);
			}
		} else {
			if (ScreenLayout.isPortrait()) {
				brandPicker.build(container, ScreenLayout.scaleValue(10), ScreenLayout.scaleValue(180), ScreenLayout.scaleValue(330), -1, true);
			} else {
				brandPicker.build(container, ScreenLayout.scaleValue(10), ScreenLayout.scaleValue(120), ScreenLayout.scaleValue(440),
						-1, true);
			}
		}
		brandPicker.resetListTopMargin();
		brandPicker.hideButtons();
		brandPicker.setDataAdapter(brandAdapter);

		// A type selection takes the brand still selected in brandPicker and loads the models for
		// that pair.
		typePicker = new ListPanel("Type") {

			@Override
			public void onItemSelected(Object item) {
				super.onItemSelected(item);
				if (item != null) {
					String type = (String) item;
					String brand = (String) brandPicker.getSelectedItem();
					loadModels(brand, type);
				}
			}

		};
		typeAdapter = new SelectableArrayAdapter<String>(container.getContext(), R.layout.listitem) {

			@Override
			public View createItemView(int position, ViewGroup parent) {
				int h = ScreenLayout.isLargeScreen() ? 44 : 60;
				String category = getItem(position);
				RelativeLayout item = new RelativeLayout(parent.getContext());
				item.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, ScreenLayout.scaleValue(h)));
				TextView text = new TextView(item.getContext());
				text.setText(category);
				int textSize = ScreenLayout.isLargeScreen() ? 20 : 30;
				text.setTextSize(0, ScreenLayout.textSize(textSize));
				text.setLines(1);
				text.setEllipsize(TruncateAt.END);
				text.setTextColor(NamedColors.defaultColor);
				LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp.setMargins(ScreenLayout.scaleValue(10), ScreenLayout.scaleValue(6), 0, 0);
				text.setLayoutParams(lp);
				item.addView(text);
				return item;
			}
		};
		if (ScreenLayout.isLargeScreen()) {
			if (ScreenLayout.isPortrait()) {
				typePicker.build(container, ScreenLayout.scaleValue(370), ScreenLayout.scaleValue(180), ScreenLayout.scaleValue(350),
						ScreenLayout.scaleValue(300), true);
			} else {
				typePicker.build(container, ScreenLayout.scaleValue(420), ScreenLayout.scaleValue(90), ScreenLayout.scaleValue(400), -1,
						true);
			}
		} else {
			if (ScreenLayout.isPortrait()) {
				typePicker.build(container, ScreenLayout.scaleValue(350), ScreenLayout.scaleValue(180), ScreenLayout.scaleValue(370),
						ScreenLayout.scaleValue(400), true);
			} else {
				typePicker.build(container, ScreenLayout.scaleValue(470), ScreenLayout.scaleValue(120), ScreenLayout.scaleValue(380), -1,
						true);
			}
		}
		typePicker.resetListTopMargin();
		typePicker.hideButtons();
		typePicker.setDataAdapter(typeAdapter);
		// Ok is enabled exactly while a model is selected, because onOk reads the selected
		// DeviceEntry and requests its code set by id.
		modelPicker = new ListPanel("Model") {

			@Override
			public void onItemSelected(Object item) {
				super.onItemSelected(item);
				getOkButton().setEnabled(item != null);
			}
		};
		modelAdapter = new SelectableArrayAdapter<DeviceEntry>(container.getContext(), R.layout.listitem) {

			@Override
			public View createItemView(int position, ViewGroup parent) {
				int h = ScreenLayout.isLargeScreen() ? 44 : 60;
				DeviceEntry category = getItem(position);
				RelativeLayout item = new RelativeLayout(parent.getContext());
				item.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, ScreenLayout.scaleValue(h)));
				TextView text = new TextView(item.getContext());
				text.setText(category.getName());
				int textSize = ScreenLayout.isLargeScreen() ? 20 : 30;
				text.setTextSize(0, ScreenLayout.textSize(textSize));
				text.setLines(1);
				text.setEllipsize(TruncateAt.END);
				text.setTextColor(NamedColors.defaultColor);
				LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp.setMargins(ScreenLayout.scaleValue(10), ScreenLayout.scaleValue(6), 0, 0);
				text.setLayoutParams(lp);
				item.addView(text);
				return item;
			}
		};
		if (ScreenLayout.isLargeScreen()) {
			if (!ScreenLayout.isPortrait()) {
				modelPicker.build(container, ScreenLayout.scaleValue(850), ScreenLayout.scaleValue(90), ScreenLayout.scaleValue(400),
						-1, true);
			} else {
				modelPicker.build(container, ScreenLayout.scaleValue(370), ScreenLayout.scaleValue(520), ScreenLayout.scaleValue(370),
						-1, true);

			}
		} else {
			if (!ScreenLayout.isPortrait()) {
				modelPicker.build(container, ScreenLayout.scaleValue(870), ScreenLayout.scaleValue(120), ScreenLayout.scaleValue(400),
						-1, true);
			} else {
				modelPicker.build(container, ScreenLayout.scaleValue(350), ScreenLayout.scaleValue(560), ScreenLayout.scaleValue(370),
						-1, true);
			}
		}
		modelPicker.resetListTopMargin();
		modelPicker.hideButtons();
		modelPicker.setDataAdapter(modelAdapter);
		// Started after brandAdapter exists, since the posted task appends to it.
		loadBrands();
		// A GcItachTarget host switches to direct mode and never sees the login dialog. Any other
		// host, including a null one because instanceof is false for null, turns direct mode off
		// and needs a login when the session is not logged in.
		if (!(host instanceof GcItachTarget)) {
			ControlTowerClient.getInstance().setDirectMode(false);
			if (!ControlTowerClient.getInstance().isLoggedIn()) {
				// Waiting for a global layout shows the dialog only after the page has been laid
				// out; the listener removes itself first so the dialog opens once.
				container.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						// ready stays false while the login dialog is pending, so canClose
						// reports false until the dialog has been shown or the page is cancelled.
						ready = false;
						// The dialog is built on the application's current activity rather than on
						// the container's context.
						new LoginDialog(IRControlApplication.getCurrentActivity()) {

							@Override
							public void onShown() {
								super.onShown();
								ready = true;
							}

							@Override
							public void onLoggedIn() {
								super.onLoggedIn();
								finished = true;
							}
						}.show();
					}
				});
			}
		} else {
			ControlTowerClient.getInstance().setDirectMode(true);
		}
	}

	public void setHost(Device2 host) {
		this.host = host;
	}

	/**
	 * Empties the model list at once, then runs ModelListRequest on a worker and appends its
	 * models in a posted task only when getError is null.
	 */
	public void loadModels(final String brand, final String type) {
		setBusy(true);
		modelAdapter.clear();
		ThreadPool.execute(new NoOpTask() {
			@Override
			public void run() {
				final ModelListRequest request = new ModelListRequest(session, brand, type);
				session.runOperation(request);
				if (request.getError() == null) {
					ThreadPool.post(new NoOpTask() {

						@Override
						public void run() {
							modelAdapter.addAll(Arrays.asList(request.getModels()));
							setBusy(false);
						}
					});
				}
			}
		}, "Control Tower Load");
	}

	/**
	 * Called on the worker thread inside onOk with the fetched entries, before ready is set; it
	 * does nothing here, so an override must not touch views directly.
	 */
	public void onDevicesLoaded(CodeEntry[] entries) {
	}

	/**
	 * Empties the type and model lists, then fetches the types for the brand on a worker and
	 * appends them in a posted task.
	 */
	public void loadTypes(final String brand) {
		setBusy(true);
		// Captured before the fetch starts so the posted task can compare it with the latest id.
		final int requestId = ++typeRequestId;
		typeAdapter.clear();
		modelAdapter.clear();
		ThreadPool.execute(new NoOpTask() {

			@Override
			public void run() {
				final TypeListRequest request = new TypeListRequest(session, brand);
				session.runOperation(request);
				if (request.getError() == null) {
					ThreadPool.post(new NoOpTask() {

						@Override
						public void run() {
							// Example: selecting brand A gives id 1 and brand B gives id 2; if A's
							// response is posted last, 1 differs from 2 and A's types are dropped,
							// so the list shows only B's types.
							if (requestId != typeRequestId) {
								return;
							}
							typeAdapter.addAll(Arrays.asList(request.getTypes()));
							setBusy(false);
						}
					});
				}
			}
		}, "Control Tower Load");
	}

	/**
	 * Reports whether Ok may close the page: true after the login dialog is shown, after cancel, or
	 * after a code set has loaded.
	 */
	@Override
	public boolean canClose() {
		return ready;
	}

	/**
	 * Cancelling marks the page ready so a pending login does not block canClose.
	 */
	@Override
	public void onCancelled() {
		ready = true;
		super.onCancelled();

	}

	@Override
	public void onOk() {
		// Ok stays disabled while the fetch runs, and both posted outcomes enable it again.
		setBusy(true);
		getOkButton().setEnabled(false);
		ThreadPool.execute(new NoOpTask() {

			@Override
			public void run() {
				// Read on the worker; the model panel enables Ok only while a model is selected.
				final DeviceEntry device = (DeviceEntry) modelPicker.getSelectedItem();
				final CodeSetRequest request = new CodeSetRequest(session, device.getId());
				request.fetchCodeSet();
				setBusy(true);
				NoOpTask uiTask;
				if (request.getError() == null) {
					onDevicesLoaded(request.getEntries());
					// Set before the UI task is posted, so a showBar call that arrives first
					// already closes the page.
					ready = true;
					uiTask = new NoOpTask() {

						@Override
						public void run() {
							// Direct mode, set in buildContent from the host type, closes the page
							// at once; otherwise a MessageDialog tells the user the codes will
							// arrive by mail, and the page stays open.
							if (ControlTowerClient.getInstance().isDirectMode()) {
								closePage();
							} else {
								Activity activity = IRControlApplication.getCurrentActivity();
								new MessageDialog(activity,
										"You will receive a mail with the infrared codes form Control Tower.",
										ScreenLayout.scaleValue(400), ScreenLayout.scaleValue(250)).show();
							}
							setBusy(false);
							getOkButton().setEnabled(true);
						}
					};
				} else {
					uiTask = new NoOpTask() {

						@Override
						public void run() {
							// The request's error text is shown in errorView, ready keeps its
							// value, and the user can press Ok again.
							errorView.setText(request.getError());
							setBusy(false);
							getOkButton().setEnabled(true);
						}
					};
				}
				ThreadPool.post(uiTask);
			}
		}, "ControlTowerLoader");
	}

	/**
	 * Closes the page only once ready is set, so it stays open while a login is still
	 * pending.
	 */
	@Override
	public void showBar() {
		// When ready is still false the page stays open, and only a later showBar call made after
		// ready turns true closes it.
		super.showBar();
		if (ready)
			closePage();
	}

}
