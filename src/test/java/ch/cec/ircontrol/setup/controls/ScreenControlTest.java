package ch.cec.ircontrol.setup.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.AppRun;
import ch.cec.ircontrol.setup.BaseDialog;
import ch.cec.ircontrol.setup.DialogActivity;
import ch.cec.ircontrol.setup.ScreenEditorActivity;
import ch.cec.ircontrol.setup.dialogs.DialogRun;
import ch.cec.ircontrol.widget.TextButtonWidget;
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

	private static final String BUTTON = "<TextButton><x>40</x><y>200</y><width>300</width><height>80</height>"
			+ "<text>Power</text><size>28</size><Action type=\"Page\"><file>Main.xml</file></Action></TextButton>\n";

	/** Opens the colour picker of the appearance page's n-th lupe and picks the named swatch. */
	private static void pickColour(RelativeLayout appearance, int lupe, String swatch) {
		List<ShiftImageButton> lupes = DialogRun.find(appearance, ShiftImageButton.class);
		lupes.get(lupe).performClick();
		DialogActivity picker = DialogRun.open();
		BaseDialog dialog = DialogRun.find(picker.getWindow().getDecorView(), BaseDialog.class).get(0);
		((View) DialogRun.text(dialog, swatch).getParent()).performClick();
		dialog.getOkButton().performClick();
	}

	@Test
	public void editedTextColoursAndActionAreSavedWithThePage() throws Exception {
		EditorRun.savePage(BUTTON);
		ScreenEditorActivity editor = EditorRun.openEditor(TextButtonEditor.class);
		TextButtonEditor control = EditorRun.control(editor, TextButtonEditor.class);
		RelativeLayout[] pages = EditorRun.formPages(control);

		DialogRun.find(pages[0], EditText.class).get(0).setText("Power On");
		pickColour(pages[1], 0, "red");
		pickColour(pages[1], 1, "navy");
		List<EditText> appearance = DialogRun.find(pages[1], EditText.class);
		assertEquals("#FF0000", appearance.get(0).getText().toString());
		assertEquals("#000080", appearance.get(1).getText().toString());
		assertEquals(1, control.getActions().length);
		control.removeAction(control.getActions()[0]);
		control.commit();

		AppRun.findByText(editor.getWindow().getDecorView(), "Save").performClick();
		AppRun.waitFor(() -> EditorRun.savedWidgets().length == 1
				&& "Power On".equals(((TextButtonWidget) EditorRun.savedWidgets()[0]).getText()), 5000);
		TextButtonWidget saved = (TextButtonWidget) EditorRun.savedWidgets()[0];
		assertEquals("#FF0000", saved.getColor());
		assertEquals("#000080", saved.getBgColor());
		assertEquals(0, saved.getActionArray().length);
	}

	@Test
	public void aMistypedColourInThePickerLeavesTheSwatchChoice() throws Exception {
		EditorRun.savePage(BUTTON);
		ScreenEditorActivity editor = EditorRun.openEditor(TextButtonEditor.class);
		RelativeLayout[] pages = EditorRun.formPages(EditorRun.control(editor, TextButtonEditor.class));

		DialogRun.find(pages[1], ShiftImageButton.class).get(0).performClick();
		DialogActivity picker = DialogRun.open();
		BaseDialog dialog = DialogRun.find(picker.getWindow().getDecorView(), BaseDialog.class).get(0);
		((View) DialogRun.text(dialog, "green").getParent()).performClick();
		// the hex field of the free colours tab is the one holding the picked colour
		EditText hex = null;
		for (EditText field : DialogRun.find(dialog, EditText.class)) {
			if ("#00FF00".equals(field.getText().toString())) {
				hex = field;
			}
		}
		assertNotNull(hex);
		hex.setText("#12zz");
		dialog.getOkButton().performClick();

		assertEquals("#00FF00", DialogRun.find(pages[1], EditText.class).get(0).getText().toString());
		assertTrue(picker.isFinishing());
	}
}
