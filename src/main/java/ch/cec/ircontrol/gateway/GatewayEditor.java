/*
 * Builds the Android form that edits a gateway's MAC address, IP, network name and port. It loads
 * values from the device in reset and writes them back in commit. attach creates the fields, so it
 * must run before reset, commit, isValid, validateAddresses or the getters, because those read the
 * fields. Text watchers on the MAC and IP fields enable or disable each other, and the IP watcher
 * starts a background lookup that fills the read-only name field on the UI thread.
 */
package ch.cec.ircontrol.gateway;

import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.widget.EditText;

import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.FormBuilder.InputKind;
import ch.cec.ircontrol.editor.IpInputFilter;
import ch.cec.ircontrol.editor.MacAddressFilter;
import ch.cec.ircontrol.editor.PortNumberFilter;
import ch.cec.ircontrol.net.NetworkManager;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;

/**
 * Form for the mac, ip, network name and port of a GatewayDevice. At least one valid address and a port
 * from 1 to 65535 are required.
 */
public class GatewayEditor extends DeviceEditForm {

	private EditText macField;
	private EditText ipField;
	private EditText netNameField;
	private EditText portField;
	/**
	 * Kept next to the superclass copy so gateway-specific calls such as isMacPrimary and the
	 * configured MAC and IP accessors are available.
	 */
	private GatewayDevice gateway;

	public GatewayEditor(GatewayDevice gateway) {
		super(gateway);
		this.gateway = gateway;
	}

	/**
	 * The name is looked up for the ip resolved from the typed mac; without one no lookup happens.
	 */
	private void updateNetName() {
		String macAdress = macField.getText().toString();
		final String ipFromMac = NetworkManager.getInstance().lookupIp(macAdress,
				false);
		// When the typed MAC resolves to no IP, no thread starts and the name field keeps its
		// current text.
		if (ipFromMac != null) {
			ThreadPool.execute(new NoOpTask() {
				@Override
				public void run() {
					final String name = NetworkManager.getInstance()
							.reverseLookupName(ipFromMac);
					// The field update is posted to the UI thread after the reverse lookup.
					ThreadPool.postToUiThread(new NoOpTask() {
						@Override
						public void run() {
							netNameField.setText(name);
						}
					});
				}
			}, "Network Name Detector");
		}
	}

	@Override
	public void attach(final FormBuilder form) {

		super.attach(form);
		form.addSimpleLabel("Mac Address");
		macField = form.addTextEdit("");
		macField.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		macField.setFilters(new InputFilter[] { new MacAddressFilter() });
		macField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence c, int k, int l, int m) {
			}

			@Override
			public void beforeTextChanged(CharSequence c, int k, int l, int m) {
			}

			@Override
			public void afterTextChanged(Editable e) {
				// The IP field is disabled only while the MAC has text and the IP is empty. For
				// example, typing into the MAC with an empty IP disables the IP field, and
				// clearing the MAC enables it again.
				if (macField.getText().length() > 0
						&& ipField.getText().length() == 0) {
					ipField.setEnabled(false);
				} else {
					ipField.setEnabled(true);
				}
			}
		});
		if (this.gateway.isMacPrimary()) {
			form.setFocusStyle(macField, true);
		}
		form.nextRow();

		form.addSimpleLabel("IP");
		ipField = form.addTextEdit("");
		ipField.setFilters(new InputFilter[] { new IpInputFilter() });
		ipField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// There are three cases: IP only, where the MAC is disabled and unstyled if MAC is
				// primary; both set, where IP is enabled; or IP empty, where the MAC is enabled
				// and styled again if MAC is primary.
				if (ipField.getText().length() > 0
						&& macField.getText().length() == 0) {
					if (gateway.isMacPrimary()) {
						form.setFocusStyle(macField, false);
						macField.setEnabled(false);
					}
				} else if (ipField.getText().length() > 0
						&& macField.getText().length() > 0) {
					ipField.setEnabled(true);
				} else {
					if (gateway.isMacPrimary()) {
						macField.setEnabled(true);
						form.setFocusStyle(macField, true);
					}
				}
				// The lookup uses the MAC text even though an IP edit triggers it, and each IP
				// keystroke starts another background task.
				updateNetName();
			}
		});

		form.nextRow();
		// Only the primary address field gets the focus style: the MAC field when MAC is primary,
		// otherwise the IP field.
		if (!this.gateway.isMacPrimary()) {
			form.setFocusStyle(ipField, true);
		}

		form.addSimpleLabel("Network name");
		netNameField = form.addEditText(InputKind.noteditable);
		netNameField.setEnabled(false);
		form.nextRow();

		form.addSimpleLabel("Port");
		portField = form.addEditText(InputKind.number);
		form.nextRow();
		portField.setFilters(new InputFilter[] { new PortNumberFilter() });
		portField.setInputType(InputType.TYPE_CLASS_NUMBER);
		// The key listener allows digits only, so the parseInt calls in isValid and commit see
		// only digit strings.
		portField.setKeyListener(DigitsKeyListener
				.getInstance("0123456789"));
		form.setFocusStyle(portField, true);
	}

	@Override
	public boolean isValid() {
		if (portField.getText().length() == 0) {
			return false;
		}
		int port = Integer.parseInt(portField.getText().toString());
		// For example, "0" and "65536" are rejected, while "8080" goes on to the address check.
		if (port == 0 || port > 65535) {
			return false;
		}
		return validateAddresses();
	}

	@Override
	public void reset() {
		super.reset();
		// setText fires the text watchers, so loading the stored values also reapplies the enable
		// and disable rules and can start a name lookup.
		macField.setText(gateway.getConfiguredMac());
		ipField.setText(gateway.getConfiguredIp());

		if (!StringUtils.isEmpty(gateway.getNetName())) {
			netNameField.setText(gateway.getNetName());
		}
		// The lookup runs only when no name is stored, and it may fill the field later, once a
		// lookup on another thread is done.
		if (StringUtils.isEmpty(gateway.getNetName())) {
			// try to update name
			updateNetName();
		}
		// A stored port of 0 counts as unset and leaves the field unchanged.
		if (gateway.getPort() != 0) {
			portField.setText(Integer.toString(gateway.getPort()));
		}		
	}

	@Override
	public void commit() {
		super.commit();
		gateway.setConfiguredIp(this.ipField.getText().toString());
		gateway.setConfiguredMac(this.macField.getText().toString());
		// A stored network name is never overwritten from the form. Only a missing one is filled
		// from the field.
		if (StringUtils.isEmpty(gateway.getNetName())) {
			gateway.setNetName(this.netNameField.getText().toString());
		}
		// An empty port field leaves the device's port unchanged.
		if (this.portField.getText().length() > 0) {
			gateway.setPort(Integer.parseInt(this.portField.getText()
					.toString()));
		}
	}

	/**
	 * @return the ipField
	 */
	public EditText getIpField() {
		return ipField;
	}

	/**
	 * @return the macField
	 */
	public EditText getMacField() {
		return macField;
	}
	/**
	 * @return the portField
	 */
	public EditText getPortField() {
		return portField;
	}

	/**
	 * Not valid if both are empty
	 */
	public boolean validateAddresses() {
		// The IP takes precedence. When it has text, the MAC is not checked at all, so a valid IP
		// with a malformed MAC still passes here.
		if (ipField.getText().length() > 0) {
			if (!NetworkManager.isValidIp(ipField.getText().toString())) {
				return false;
			}
		} else if (macField.getText().length() > 0) {
			if (!MacAddressFilter.isValidMac(macField.getText().toString())) {
				return false;
			}
		} else {
			return false;
		}
		return super.isValid();
	}
}
