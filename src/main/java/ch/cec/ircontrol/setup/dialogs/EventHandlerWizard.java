/*
 * Runs a dialog in which the user picks an event to handle. The user chooses a scope (property
 * owner), then a sender, one of its properties, and one of that property's allowed values. A scope
 * change fills the sender list on a worker thread through loadDescriptors; for the Control scope
 * the senders come from a setup page's commands, collected by loadPageEvents. Selecting a sender
 * runs loadProperties, selecting a property runs setValues, and selecting a value enables OK. On
 * OK the value goes to propertyValue, unless it is the "[select]" marker, in which case the nested
 * ValueEditor asks for free text and then closes the wizard. Callers read the result through
 * getEventDescriptor and getPropertyValue.
 */
package ch.cec.ircontrol.setup.dialogs;

import static ch.cec.ircontrol.widget.ScreenLayout.applyScale;
import static ch.cec.ircontrol.widget.ScreenLayout.isLargeScreen;
import static ch.cec.ircontrol.widget.ScreenLayout.isPortrait;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.bluesound.DeviceInfo;
import ch.cec.ircontrol.browse.Repository;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.ComboBox;
import ch.cec.ircontrol.editor.ComboBox.SelectionListener;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.FormBuilder.InputKind;
import ch.cec.ircontrol.editor.FormBuilder.StateChangeListener;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.editor.Validator;
import ch.cec.ircontrol.event.Property;
import ch.cec.ircontrol.event.Property.PropertyOwner;
import ch.cec.ircontrol.event.Property.PropertyType;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.macro.ScheduleManager;
import ch.cec.ircontrol.net.NetworkManager;
import ch.cec.ircontrol.setup.BaseDialog;
import ch.cec.ircontrol.setup.DialogActivity;
import ch.cec.ircontrol.setup.ListPanel;
import ch.cec.ircontrol.setup.PageType2;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.SetupDialog;
import ch.cec.ircontrol.setup.SetupPage;
import ch.cec.ircontrol.setup.SetupPage2;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.ScreenLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * UI callbacks and worker tasks started by the loaders both read and write the fields below.
 */
public class EventHandlerWizard extends SetupDialog {
	
	private ListPanel senderPanel;
	private ListPanel propertiesPanel;
	private ListPanel valuesPanel;
	private ComboBox scopeSelector;
	private EditText pageField;
	private ImageButton pageButton;
	
	/**
	 * Holds one representative Property per sender for the sender panel; loadDescriptors clears
	 * and rebuilds it.
	 */
	private ArrayList<Property> descriptors = new ArrayList<>(); 
	private SelectableArrayAdapter<Property> senderAdapter; 
	/**
	 * Holds the properties of the selected sender; loadProperties clears it and addProperties
	 * fills it.
	 */
	private ArrayList<Property> properties = new ArrayList<>(); 
	private SelectableArrayAdapter<Property> propertyAdapter; 
	/**
	 * Holds the merged control commands of the last analyzed page; loadProperties uses them as the
	 * source when the scope is Control.
	 */
	private ArrayList<Property> controls = new ArrayList<>();
	private SelectableArrayAdapter<String> valueAdapter;
	/**
	 * Holds the wizard's result; OK or the ValueEditor sets it and onDismiss resets it to null.
	 */
	private String propertyValue;
	/**
	 * Returned by isValid; it turns false when OK meets "[select]" or when the ValueEditor is
	 * cancelled.
	 */
	private boolean valid = true;
	/**
	 * Optional repository override; getDeviceStore falls back to SetupDataManager while this is
	 * null.
	 */
	private Repository deviceStore;
	
	public EventHandlerWizard(Activity activity, String name) {
		// Width is 680 on large screens, else 720; height is 720 on large or landscape screens,
		// else 800; applyScale scales both.
		super(activity, applyScale(isLargeScreen() ? 680 : 720), applyScale(isLargeScreen() || !isPortrait() ? 720 : 800));
		setTitle(name);
		
		// A sender row shows the sender type on the left, cut with an ellipsis at a fixed width,
		// followed by the sender's label.
		senderAdapter = new SelectableArrayAdapter<Property>(activity, R.layout.listitem) {

			@Override
			public View createItemView(int position, ViewGroup parent) {
				Property property = getItem(position);
				RelativeLayout layout = new RelativeLayout(parent.getContext());
				AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 
						applyScale(isLargeScreen() ? 46 : 54));
				layout.setLayoutParams(layoutParams);
				TextView text = addText(layout, property.getSenderType(), applyScale(6), applyScale(3));
				((RelativeLayout.LayoutParams)text.getLayoutParams()).width = applyScale(isLargeScreen() ? 290 : 340);
				text.setEllipsize(TextUtils.TruncateAt.END);
				// Uses the sender id when the sender name is blank.
				addText(layout, StringUtils.isBlank(property.getSenderName()) ? property.getSenderId() : property.getSenderName(), isLargeScreen() ? 300 : 350, applyScale(3));
				return layout;
			}
		};
		
		// A property row shows only the property name.
		propertyAdapter = new SelectableArrayAdapter<Property>(activity, R.layout.listitem) {

			@Override
			public View createItemView(int position, ViewGroup parent) {
				Property property = getItem(position);
				RelativeLayout layout = new RelativeLayout(parent.getContext());
				AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 
						applyScale(isLargeScreen() ? 46 : 54));
				layout.setLayoutParams(layoutParams);
				addText(layout, property.getPropertyName(), applyScale(6), applyScale(3));
				return layout;
			}
		};
		
		// A value row shows the raw string, including the "#null" and "[select]" markers added by
		// setValues.
		valueAdapter = new SelectableArrayAdapter<String>(activity, R.layout.listitem) {

			@Override
			public View createItemView(int position, ViewGroup parent) {
				String value = getItem(position);
				RelativeLayout layout = new RelativeLayout(parent.getContext());
				AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 
						applyScale(isLargeScreen() ? 46 : 54));
				layout.setLayoutParams(layoutParams);
				addText(layout, value, applyScale(6), applyScale(3));
				return layout;
			}
		};
		
	}

	@Override
	public String resolveHelpUrl(String language) {
		// Only "de" gets the German manual; any other language, including null, gets the English
		// one.
		if ("de".equals(language)) {
			return "http://docs.example/handbuch/layout-editor/events/eventhandler-wizard/";
		} else {
			return "http://docs.example/manual/layout-editor/events/event-handler-wizard/";
		}
	}

	@Override
	public void fillContent(RelativeLayout layout, Object context) {
		
		layout.setBackgroundColor(Color.BLACK);
		
		FormBuilder form = new FormBuilder(layout, 3);
		form.setDarkTheme();
		form.setTextSize(ScreenLayout.textSize(isLargeScreen() ? 20 : 30));
		form.setMarginLeft(applyScale(16));
		form.setCurrentY(applyScale(16));
		if (isLargeScreen()) {
			// Six column widths; large screens use a narrower first column and a wider fourth
			// column than other screens.
			form.setColumnWidths(new int[] { applyScale(70), applyScale(160), applyScale(10), applyScale(130), applyScale(200), applyScale(40) });
		} else {
			form.setColumnWidths(new int[] { applyScale(100), applyScale(200), applyScale(10), applyScale(100), applyScale(200), applyScale(50) });
		}
		
		form.addSimpleLabel("Scope");
		scopeSelector = form.addComboBoxInline();
		// The owners are sorted by enum name, ignoring case, so the combo box does not follow
		// declaration order.
		PropertyOwner[] owners = PropertyOwner.values();
		Arrays.sort(owners, new Comparator<PropertyOwner>() {
			
			@Override
			public int compare(PropertyOwner lhs, PropertyOwner rhs) {
				return lhs.name().compareToIgnoreCase(rhs.name());
			}
		});
		scopeSelector.setInput(owners);
		form.addSimpleLabel("");
		// Both branches clear the property and value lists, because those belong to the sender of
		// the old scope.
		scopeSelector.addSelectionListener(new SelectionListener() {
			
			@Override
			public void onSelectionChanged(Object item, int index) {
				PropertyOwner owner = (PropertyOwner)item;
				// The Control scope enables page picking and, when the current activity is a
				// DialogActivity with an editor screen, loads that page's events right away.
				if (PropertyOwner.Control.equals(owner)) {
					pageField.setEnabled(true);
					pageButton.setVisibility(View.VISIBLE);
					Activity activity = IRControlApplication.getCurrentActivity();
					if (activity instanceof DialogActivity) {
						DialogActivity dialogActivity = (DialogActivity)activity;
						SetupPage2 page = dialogActivity.getEditorScreen();
						if (page != null) {
							loadPageEvents(page);
						}
					}
				} else {
					// Other scopes disable page picking and load their senders directly, with no
					// page items.
					pageField.setEnabled(false);
					pageButton.setVisibility(View.INVISIBLE);
					loadDescriptors(owner, null);
				}
				propertyAdapter.clear();
				valueAdapter.clear();
			}
		});
		
		form.addSimpleLabel(isLargeScreen() ? "Page Context" : "Page");
		pageField = form.addEditText(InputKind.text);
		// Stays disabled until the Control scope is chosen.
		pageField.setEnabled(false);
		pageButton = form.addLupeInline();
		pageButton.setOnClickListener(new ThrottledClickListener() {
			
			@Override
			public void onThrottledClick(View view) {
				Activity activity = IRControlApplication.getCurrentActivity();
				// Confirming a page in the picker reloads the control senders from that page.
				PagePickerDialog pageDialog = new PagePickerDialog(activity) {

					@SuppressWarnings("deprecation")
					@Override
					public void onOkClicked() {
						super.onOkClicked();
						SetupPage2 page = getSelectedPage();
						loadPageEvents(page);
					}
				};
				pageDialog.show();
				// The picker offers pages of every PageType2.
				pageDialog.loadPages(PageType2.values());
			}
		});
		
		senderPanel = new ListPanel("Sender System") {
		
			@Override
			public void onItemSelected(Object item) {
				super.onItemSelected(item);
				Property property = (Property)item;
				if (property != null) {
					loadProperties(property.getOwner(), property.getSenderName());
					valueAdapter.clear();
				}
			}
		};
		senderPanel.build(layout, applyScale(16), applyScale(isLargeScreen() ? 70 : 90), RelativeLayout.LayoutParams.MATCH_PARENT, applyScale(isLargeScreen() ? 300 : 280), true);
		senderPanel.resetListTopMargin();
		senderPanel.hideButtons();
		senderPanel.setDataAdapter(senderAdapter);
		
		propertiesPanel = new ListPanel("Properties") {
		
			@Override
			public void onItemSelected(Object item) {
				super.onItemSelected(item);
				Property property = (Property)item;
				if (property != null) {
					// Fills the value list from the chosen property's allowed values.
					setValues(property);
				}
			}
		};
		propertiesPanel.build(layout, applyScale(16), applyScale(isLargeScreen() ? 390 : 400), applyScale(isLargeScreen() ? 320 : 320), RelativeLayout.LayoutParams.MATCH_PARENT, true);
		propertiesPanel.resetListTopMargin();
		propertiesPanel.hideButtons();
		propertiesPanel.setDataAdapter(propertyAdapter);
		
		
		valuesPanel = new ListPanel("Values") {
		
			@Override
			public void onItemSelected(Object item) {
				super.onItemSelected(item);
				// OK is enabled only while a value is selected; a null selection disables it
				// again.
				EventHandlerWizard.this.getOk().setEnabled(item != null);
			}
		};
		valuesPanel.build(layout, applyScale(isLargeScreen() ? 340 : 340), applyScale(isLargeScreen() ? 390 : 400), RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT, true);
		valuesPanel.resetListTopMargin();
		valuesPanel.hideButtons();
		valuesPanel.setDataAdapter(valueAdapter);
	}

	@Override
	public void onDismiss() {
		super.onDismiss();
		// Clears the result after the base dismissal handling.
		propertyValue = null;
	}

	public Repository getDeviceStore() {
		// Falls back to the SetupDataManager singleton when no store has been set.
		return this.deviceStore != null ? deviceStore : SetupDataManager.getInstance();
	}
	
	public Property getEventDescriptor() {
		// The chosen event is whatever is selected in the Properties panel.
		return (Property)propertiesPanel.getSelectedItem();
	}
	
	public String getPropertyValue() {
		return propertyValue;
	}

	@Override
	public void onOkClicked() {
		// valid is reset before the base OK handling, so isValid reflects only this click.
		valid = true;
		String value = (String)valuesPanel.getSelectedItem();
		// The "[select]" marker means the value must be typed in, so the wizard is marked invalid
		// and a ValueEditor opens for the selected property. Any other selection, including
		// "#null", is stored as it stands.
		if ("[select]".equals(value)) {
			valid = false;
			Property property = (Property)propertiesPanel.getSelectedItem();
			Activity activity = IRControlApplication.getCurrentActivity();
			BaseDialog dialog = new ValueEditor(activity, applyScale(470), applyScale(300), applyScale(450), applyScale(300), property);
			dialog.setTitle("Individual Value");
			dialog.show();
		} else {
			propertyValue = value;
		}
		super.onOkClicked();
	}
	
	public void setDeviceStore(Repository deviceStore) {
		this.deviceStore = deviceStore;
	}

	@Override
	public boolean isValid() {
		return valid;
	}
	
	/**
	 * Adds only entries whose sender id equals the selected sender's id, and with no sender
	 * selected it adds nothing. After each batch the whole list is re-sorted by property name,
	 * ignoring case.
	 */
	public void addProperties(Property[] properties) {
		Property descriptor = (Property)senderPanel.getSelectedItem();
		if (descriptor != null) {
			for (Property property : properties) {
				if (property.getSenderId().equals(descriptor.getSenderId())) {
					this.properties.add(property);
				}
			}
		}
		Collections.sort(this.properties, new Comparator<Property>() {

			@Override
			public int compare(Property lhs, Property rhs) {
				return lhs.getPropertyName().compareToIgnoreCase(rhs.getPropertyName());
			}
		});
	}
	
	/**
	 * Clears the list and shows progress, then gathers properties on a worker thread from the same
	 * sources that loadDescriptors uses for the scope. It then sorts them and posts a UI task that
	 * refills the adapter and hides progress. The Control scope reads the controls left by the
	 * last loadDescriptors run.
	 */
	private void loadProperties(final PropertyOwner owner, final String system) {
		
		properties.clear();
		showProgress();
		
		ThreadPool.execute(new NoOpTask() {

			@Override
			public void run() {
				
				if (PropertyOwner.System.equals(owner)) {
					addProperties(IRControlApplication.getInstance().getProperties());
					addProperties(NetworkManager.getInstance().getProperties());
					addProperties(ScheduleManager.getServiceMethods());
			 		addProperties(DeviceInfo.getInstance().getProperties());
				} else if (PropertyOwner.Device.equals(owner)) {
					for (BaseGateway2 gateway : getDeviceStore().getGateways()) {
						addProperties(gateway.getProperties());
					}
				} else if (PropertyOwner.Target.equals(owner)) {
					for (Device2 device : getDeviceStore().getControls()) {
						addProperties(device.getProperties());
					}
				} else if (PropertyOwner.Control.equals(owner)) {
					// Control properties come from the merged page commands, not from the device
					// store.
					addProperties(controls.toArray(new Property [controls.size()]));
				}
				// The comparator compares sender names when both entries have the same sender
				// type, and sender types otherwise. Example: types "Net" and "App" order by type,
				// so App comes first; two "App" entries order by name.
				Collections.sort(properties, new Comparator<Property>() {

					@Override
					public int compare(Property p1, Property p2) {
						String v1 = p1.getSenderType().equals(p2.getSenderType()) ? p1.getSenderName() : p1.getSenderType();
						String v2 = p1.getSenderType().equals(p2.getSenderType()) ? p2.getSenderName() : p2.getSenderType();
						return v1.compareToIgnoreCase(v2);
					}
				});
				
				// The adapter is touched only on the UI thread.
				ThreadPool.postToUiThread(new NoOpTask() {

					@Override
					public void run() {
						propertyAdapter.clear();
						propertyAdapter.addAll(properties);
						hideProgress();
					}
				});

			}
		}, "Event Property Loader");
	}

	/**
	 * The first property of each array stands for its whole sender; null and empty arrays add
	 * nothing.
	 */
	public void addDescriptor(Property[] properties) {
		if (properties != null && properties.length > 0) {
			descriptors.add(properties[0]);
		}
	}

	/**
	 * Shows progress and rebuilds descriptors on a worker thread, then posts a UI task that
	 * refills the sender adapter and hides progress. For the Control scope, items holds the page
	 * commands to merge.
	 */
	private void loadDescriptors(final PropertyOwner owner, final Property[] items) {
		
		showProgress();
		
		ThreadPool.execute(new NoOpTask() {

			@Override
			public void run() {
				
				descriptors.clear();
				
				if (PropertyOwner.System.equals(owner)) {
					addDescriptor(IRControlApplication.getInstance().getProperties());
					addDescriptor(NetworkManager.getInstance().getProperties());
					addDescriptor(ScheduleManager.getServiceMethods());
			 		addDescriptor(DeviceInfo.getInstance().getProperties());
				} else if (PropertyOwner.Device.equals(owner)) {
					for (BaseGateway2 gateway : getDeviceStore().getGateways()) {
						addDescriptor(gateway.getProperties());
					}
				} else if (PropertyOwner.Target.equals(owner)) {
					for (Device2 device : getDeviceStore().getControls()) {
						addDescriptor(device.getProperties());
					}
				} else if (PropertyOwner.Control.equals(owner)) {
					// controls is reset only for the Control scope; other scopes leave the last
					// page's controls in place.
					controls.clear();
					
					if (items != null) {
						// merge the allowed values of controls with the same value and group
						for (Property property : items) {
							Property known = null;
							for (Property candidate : controls) {
								if (property.getSenderId().equals(candidate.getSenderId())) {
									if (property.getPropertyName().equals(candidate.getPropertyName())) {
										known = candidate;
										break;
									}
								}
							}
							if (known == null) {
								controls.add(property);
							} else {
								for (String value : property.getAllowedValues()) {
									known.addAllowedValue(value);
								}
							}
						}
	
						// descriptors is empty at this point because it was cleared above, so the
						// first merged control with a given sender id becomes that sender's
						// representative.
						for (Property candidate : controls) {
							boolean found = false;
							for (Property descriptor : descriptors) {
								if (candidate.getSenderId().equals(descriptor.getSenderId())) {
									found = true;
									break;
								}
							}
							if (!found) {
								descriptors.add(candidate);
							}
						}
					}
				}
				
				// Uses the same type-then-name order as loadProperties.
				Collections.sort(descriptors, new Comparator<Property>() {

					@Override
					public int compare(Property p1, Property p2) {
						String v1 = p1.getSenderType().equals(p2.getSenderType()) ? p1.getSenderName() : p1.getSenderType();
						String v2 = p1.getSenderType().equals(p2.getSenderType()) ? p2.getSenderName() : p2.getSenderType();
						return v1.compareToIgnoreCase(v2);
					}
				});
				
				ThreadPool.postToUiThread(new NoOpTask() {

					@Override
					public void run() {
						senderAdapter.clear();
						senderAdapter.addAll(descriptors);
						hideProgress();
					}
				});

			}
		}, "Event Descriptor Loader");
	}
	
	/**
	 * Clears the property and value lists and shows the page's base name in the page field. On a
	 * worker thread it collects every section's commands, then hands them to loadDescriptors on
	 * the UI thread.
	 */
	private void loadPageEvents(final SetupPage2 page) {
		propertyAdapter.clear();
		valueAdapter.clear();
		pageField.setText(page.getBaseName());
		showProgress();
		ThreadPool.execute(new NoOpTask() {

			@Override
			public void run() {
				
				boolean initialized = false;
				// A page with null or empty sections is initialized here, and released again after
				// its commands are collected.
				if (page.getSections() == null || page.getSections().length == 0) {
					page.initialize(2);
					initialized = true;
				}
				
				
				final ArrayList<Property> topics = new ArrayList<>();
				for (SetupPage section : page.getSections()) {
					// Commands from all sections go into one list; duplicates are merged later in
					// loadDescriptors.
					topics.addAll(Arrays.asList(section.collectAllCommands()));
				}
				
				ThreadPool.postToUiThread(new NoOpTask() {

					@Override
					public void run() {
						// loadDescriptors runs on the UI thread because it shows progress before
						// it starts its own worker.
						loadDescriptors(PropertyOwner.Control, topics.toArray(new Property[topics.size()]));
					}
				});
				
				if (initialized) {
					page.release();
				}
				
			}
		}, "Page Events Analyzer");
	}
	
	/**
	 * The allowed values are sorted ignoring case and listed after a leading "#null" entry. Each
	 * "#value" entry is left out, and if nothing else remains "[select]" is appended. Example:
	 * allowed ["on", "#value", "Off"] gives "#null", "Off", "on"; allowed ["#value"] alone gives
	 * "#null", "[select]".
	 */
	private void setValues(Property property) {
		String[] values = property.getAllowedValues();
		Arrays.sort(values, new Comparator<String>() {
			
			@Override
			public int compare(String lhs, String rhs) {
				return lhs.compareToIgnoreCase(rhs);
			}
		});
		valueAdapter.clear();
		valueAdapter.add("#null");
		for (String value : values) {
			if (!"#value".equals(value)) {
				valueAdapter.add(value);
			}
		}
		if (valueAdapter.getCount() == 1) {
			valueAdapter.add("[select]");
		}
	}
	
	/**
	 * Dialog for typing an individual value for the property being edited; the wizard's
	 * onOkClicked opens it when "[select]" is chosen.
	 */
	class ValueEditor extends BaseDialog {
		
		private final Property property;
		
		ValueEditor(Activity activity, int width, int height, int clientWidth, int clientHeight, Property property) {
			super(activity, width, height, clientWidth, clientHeight);
			this.property = property;
		}
		
		TextView valueField;
		private ImageButton valueButton;

		@Override
		public void fillContent(RelativeLayout layout, Object context) {
			FormBuilder form = new FormBuilder(layout, 3);
			form.setColumnWidths(new int[] { applyScale(120), applyScale(200), applyScale(40) });
			form.setMarginLeft(applyScale(30));
			form.setCurrentY(applyScale(80));
			form.addSimpleLabel("Value");
			valueField = form.addEditText(InputKind.text);
			valueButton = form.addLupeInline();
			// The browse button is shown only for Color and Picture properties, the only types
			// that have a picker.
			if (PropertyType.Color.equals(property.getType()) || PropertyType.Picture.equals(property.getType())) {
				valueButton.setVisibility(View.VISIBLE);
			} else {
				valueButton.setVisibility(View.INVISIBLE);
			}
			valueButton.setOnClickListener(new ValueBrowseListener());
			// The validator's state drives the wizard's OK button through ValidityListener, not
			// this editor's own button.
			form.setValidator(new ValueValidator());
			form.setStateListener(new ValidityListener());
		}
		
		class ValidityListener implements StateChangeListener {

			@Override
			public void onStateChanged(Validator validator, boolean valid) {
				// Enables or disables the outer wizard's OK button to match the validator's state.
				EventHandlerWizard.this.getOk().setEnabled(valid);
			}
			
		};
		
		class ValueValidator implements Validator {

			@Override
			public boolean isValid() {
				if (valueField.getText().length() == 0) {
					return false;
				}
				if (PropertyType.Color.equals(property.getType())) {
					if (!StringUtils.isValidColor(valueField.getText().toString())) {
						return false;
					}
				}
				if (PropertyType.Picture.equals(property.getType())) {
					String value = valueField.getText().toString();
					// For pictures "NONE" passes; any other text needs a dot and a slash. Example:
					// "img/a.png" passes, while "a.png" fails because it has no slash, and
					// "dir/a." fails because split drops the trailing empty part after the dot.
					if ("NONE".equals(value)) {
						return true;
					}
					String file = value;
					String[] parts1 = file.split("[.]");
					if (parts1.length <= 1) {
						return false;
					}  
					String path = value;
					String[] parts2 = path.split("/");
					if (parts2.length <= 1) {
						return false;
					}
				}
				if (PropertyType.Int.equals(property.getType())) {
					if (!StringUtils.isValidInt(valueField.getText().toString())) {
						return false;
					}
				}
				return true;
			}
		}
		
	
		@Override
		public void onCancel() {
			super.onCancel();
			// Cancelling the editor leaves the wizard invalid, so no typed value is reported.
			valid = false;
		}

		@Override
		public void onOkClicked() {
			super.onOkClicked();
			// The typed text becomes the wizard's result; closing the wizard is posted to the UI
			// thread so it runs after this dialog's own OK handling.
			propertyValue = valueField.getText().toString();
			ThreadPool.postToUiThread(new ValueRefresh());
		}
		
		class ValueRefresh extends NoOpTask {

			@Override
			public void run() {
				EventHandlerWizard.this.close();
			}
		}
		
		class ValueBrowseListener extends ThrottledClickListener {

			@SuppressWarnings("deprecation")
			@Override
			public void onThrottledClick(View view) {
				// Color properties open a color dialog and Picture properties open a picture
				// picker; any other type returns without opening a dialog.
				SetupDialog dialog = null;
				if (PropertyType.Color.equals(property.getType())) {
					Activity activity = IRControlApplication.getCurrentActivity();
					dialog = new ValueColorDialog(activity, applyScale(300), applyScale(200));
				} else if (PropertyType.Picture.equals(property.getType())) {
					Activity activity = IRControlApplication.getCurrentActivity();
					dialog = new FileDialog(activity);
				} else {
					return;
				}
				dialog.show();
			}
			
			class FileDialog extends PictureSelectDialog {

				FileDialog(Activity activity) {
					super(activity);
				}

				@Override
				public void onOkClicked() {
					super.onOkClicked();
					// The selected file goes into the value field, where the validator checks it
					// like typed text.
					valueField.setText(getSelectedFile());
				}
			}
			
			class ValueColorDialog extends ColorDialog {
	
				ValueColorDialog(Activity activity, int width, int height) {
					super(activity, width, height);
				}
	
				@SuppressWarnings("deprecation")
				@Override
				public void onOkClicked() {
					super.onOkClicked();
					// The selected color goes into the value field, where it must still pass
					// isValidColor.
					valueField.setText(getSelectedColor());
				}
			};
		}
	}
}
