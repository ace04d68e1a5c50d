/*
 * Checks the gateway editor's IP field. ipField lays the editor out into a form and picks the
 * EditText that carries an IpInputFilter. The test then appends to that field, replaces its text
 * and asks the editor to validate.
 */
package ch.cec.ircontrol.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.text.InputFilter;
import android.widget.EditText;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.gateway.GatewayEditor;
import ch.cec.ircontrol.itach.ItachGateway;
import ch.cec.ircontrol.setup.dialogs.DialogRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Typing a gateway's address in the gateway editor: the IP field takes only what can still become
 * an IPv4 address, and a partial address does not pass.
 */
@RunWith(RobolectricTestRunner.class)
public class IpInputFilterTest {

	/**
	 * The field is found by its filter rather than by its position, so reordering the form does
	 * not break the lookup.
	 */
	private static EditText ipField(GatewayEditor editor) {
		RelativeLayout layout = new RelativeLayout(RuntimeEnvironment.getApplication());
		editor.attach(new FormBuilder(layout, 3));
		for (EditText field : DialogRun.find(layout, EditText.class)) {
			for (InputFilter filter : field.getFilters()) {
				if (filter instanceof IpInputFilter) {
					return field;
				}
			}
		}
		// Fails the test when the editor lays out no field with an IpInputFilter.
		throw new AssertionError("no IP field");
	}

	@Test
	public void ipFieldTakesOnlyWhatCanBecomeAnAddress() {
		GatewayEditor editor = new GatewayEditor(new ItachGateway());
		EditText ip = ipField(editor);

		ip.setText("127.0.0.1");
		ip.getText().append("00");
		assertEquals("127.0.0.100", ip.getText().toString());
		// a fourth digit, a group above 255, a fifth group and letters are refused
		ip.getText().append("0");
		ip.getText().append(".1");
		assertEquals("127.0.0.100", ip.getText().toString());
		ip.setText("127.0.0.256");
		// A whole replacement that cannot become an address is refused in full, leaving the field
		// empty instead of keeping a valid prefix.
		assertEquals("", ip.getText().toString());
		ip.setText("127.0.x");
		assertEquals("", ip.getText().toString());

		ip.setText("127.0.0");
		assertEquals("127.0.0", ip.getText().toString());
		// The filter lets a three-group prefix stand while typing, but validateAddresses still
		// rejects it.
		assertFalse(editor.validateAddresses());
	}
}
