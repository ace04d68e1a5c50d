/*
 * Edits the controls of a saved page through their forms and checks what reaches the page file or
 * the template store. Each test saves a page with one control, opens the editor on it and builds
 * the control's three form pages. It then changes fields, or picks values in the dialogs that the
 * form's lupes open, and commits. The saved page or the template list is read back and compared,
 * and pickColour holds the colour-picker steps the tests share.
 */
package ch.cec.ircontrol.setup.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.AppRun;
import ch.cec.ircontrol.setup.BaseDialog;
import ch.cec.ircontrol.setup.DialogActivity;
import ch.cec.ircontrol.setup.ScreenEditorActivity;
import ch.cec.ircontrol.setup.SetupRun;
import ch.cec.ircontrol.setup.dialogs.DialogRun;
import ch.cec.ircontrol.widget.TextButtonWidget;
import ch.cec.ircontrol.widget.VideoWidget;
import ch.cec.ircontrol.widget.Widget;
import ch.cec.ircontrol.widget.shift.ShiftImageButton;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The control-editing part of the screen editor: a control's form (ScreenControl attach, reset,
 * commit) edits text, colours and action of the page's button, and the editor's OK saves the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ScreenControlTest {

	/**
	 * One text button with a single Page action, so the first test finds exactly one action to
	 * remove.
	 */
	private static final String BUTTON = "<TextButton><x>40</x><y>200</y><width>300</width><height>80</height>"
			+ "<text>Power</text><size>28</size><Action type=\"Page\"><file>Main.xml</file></Action></TextButton>\n";

	/**
	 * Opens the colour picker of the appearance page's n-th lupe, picks the named swatch and,
	 * when given, types a text into the hex field that shows the picked colour.
	 */
	private static void pickColour(RelativeLayout appearance, int lupe, String swatch, String hexTyped) {
		// Lupes are counted in tree order on the appearance page: index 0 is the text colour and 1
		// the background, as the saved getColor and getBgColor show.
		List<ShiftImageButton> lupes = DialogRun.find(appearance, ShiftImageButton.class);
		lupes.get(lupe).performClick();
		// The lupe's click asks the current activity to start the picker, and open starts it.
		DialogActivity picker = DialogRun.open();
		BaseDialog dialog = DialogRun.find(picker.getWindow().getDecorView(), BaseDialog.class).get(0);
		DialogRun.swatch(dialog, swatch).performClick();
		if (hexTyped != null) {
			EditText hex = null;
			// The loop keeps the last field whose text starts with #, which after the swatch click
			// is the hex field showing the picked colour.
			for (EditText field : DialogRun.find(dialog, EditText.class)) {
				if (field.getText().toString().startsWith("#")) {
					hex = field;
				}
			}
			assertNotNull(hex);
			hex.setText(hexTyped);
		}
		// OK is pressed after any hex text is typed, so a mistyped value is what OK sees; the
		// first test expects the swatch colour to win.
		dialog.getOkButton().performClick();
		assertTrue(picker.isFinishing());
	}

	@Test
	public void editedTextColoursAndActionAreSavedWithThePage() throws Exception {
		EditorRun.savePage(BUTTON);
		ScreenEditorActivity editor = EditorRun.openEditor(TextButtonEditor.class);
		TextButtonEditor control = EditorRun.control(editor, TextButtonEditor.class);
		RelativeLayout[] pages = EditorRun.formPages(control);

		DialogRun.find(pages[0], EditText.class).get(0).setText("Power On");
		// a mistyped colour in the picker's hex field leaves the swatch chosen
		pickColour(pages[1], 0, "red", "#12zz");
		// Navy is picked with no hex text typed, so the background is set by the swatch alone.
		pickColour(pages[1], 1, "navy", null);
		List<EditText> appearance = DialogRun.find(pages[1], EditText.class);
		// Red gives #FF0000 and navy #000080, even though #12zz was typed for the text colour.
		assertEquals("#FF0000", appearance.get(0).getText().toString());
		assertEquals("#000080", appearance.get(1).getText().toString());
		assertEquals(1, control.getActions().length);
		// Removing the only action leaves the button with none, which the saved widget's empty
		// action array confirms.
		control.removeAction(control.getActions()[0]);
		EditorRun.commitAndSave(editor, control);
		// Polls the file for up to 5000 ms until it holds one widget with the new text, and only
		// then checks the colours and the actions.
		AppRun.waitFor(() -> EditorRun.savedWidgets().length == 1
				&& "Power On".equals(((TextButtonWidget) EditorRun.savedWidgets()[0]).getText()), 5000);
		TextButtonWidget saved = (TextButtonWidget) EditorRun.savedWidgets()[0];
		assertEquals("#FF0000", saved.getColor());
		assertEquals("#000080", saved.getBgColor());
		assertEquals(0, saved.getActionArray().length);
	}

	@Test
	public void channelTypedAfterAPartlyTypedHexColourRewritesTheHexField() throws Exception {
		EditorRun.savePage(BUTTON);
		ScreenEditorActivity editor = EditorRun.openEditor(TextButtonEditor.class);
		TextButtonEditor control = EditorRun.control(editor, TextButtonEditor.class);
		RelativeLayout[] pages = EditorRun.formPages(control);
		// Unlike pickColour, this leaves the picker open and checks the hex field while values are
		// typed.
		DialogRun.find(pages[1], ShiftImageButton.class).get(0).performClick();
		DialogActivity picker = DialogRun.open();
		BaseDialog dialog = DialogRun.find(picker.getWindow().getDecorView(), BaseDialog.class).get(0);
		DialogRun.swatch(dialog, "red").performClick();
		List<EditText> fields = DialogRun.find(dialog, EditText.class);
		// The hex field is the dialog's last EditText.
		EditText hex = fields.get(fields.size() - 1);
		hex.setText("#12");
		// the number fields are alpha, blue, red and green
		fields.get(fields.size() - 4).setText("128");
		// With four channel fields before the hex field, size minus 4 is blue. The red swatch
		// gives ff0000, the partial #12 is replaced, and blue 128 is 0x80, so the field is
		// rewritten as #ff0080 in lower case.
		assertEquals("#ff0080", hex.getText().toString());
	}

	@Test
	public void cameraUrlWithTwoQueryParametersIsSavedWithThePage() throws Exception {
		EditorRun.savePage("<VideoView><x>40</x><y>200</y><width>320</width><height>240</height>"
				+ "<enabled>false</enabled></VideoView>\n");
		ScreenEditorActivity editor = EditorRun.openEditor(VideoControl.class);
		VideoControl control = EditorRun.control(editor, VideoControl.class);
		RelativeLayout[] pages = EditorRun.formPages(control);

		// The field is found by its URL label. The URL holds an ampersand, which has to survive
		// both writing and reading the page XML.
		SetupRun.fieldAfter(pages[0], "URL").setText("http://127.0.0.1:9/video.cgi?user=cam&res=2");
		EditorRun.commitAndSave(editor, control);
		AppRun.waitFor(() -> EditorRun.savedWidgets().length == 1, 5000);
		assertEquals("http://127.0.0.1:9/video.cgi?user=cam&res=2", ((VideoWidget) EditorRun.savedWidgets()[0]).getVideoUrl());
	}

	@Test
	public void controlSavedAsTemplateIsReadBackWithItsSettings() throws Exception {
		EditorRun.savePage(BUTTON);
		ScreenEditorActivity editor = EditorRun.openEditor(TextButtonEditor.class);
		TextButtonEditor control = EditorRun.control(editor, TextButtonEditor.class);
		RelativeLayout[] pages = EditorRun.formPages(control);
		ControlRepository templates = ControlRepository.getInstance();
		// reload runs before the first count and again after addControl, so both counts come from
		// the stored templates.
		templates.reload();
		int before = templates.listByClass(TextButtonWidget.class).length;

		DialogRun.find(pages[0], EditText.class).get(0).setText("Template Button");
		// commit comes first, so the widget added as a template carries the typed text.
		control.commit();
		// as the control editor's "Add as Template" does
		templates.addControl(control);
		// Reloads so the new template is read back from the store.
		templates.reload();

		Widget[] saved = templates.listByClass(TextButtonWidget.class);
		assertEquals(before + 1, saved.length);
		// The new template is expected last in the list for its class.
		assertEquals("Template Button", ((TextButtonWidget) saved[saved.length - 1]).getText());
	}
}
