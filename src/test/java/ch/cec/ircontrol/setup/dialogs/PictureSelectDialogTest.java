/*
 * Drives the picture dialog that an image button's picture lupe opens in the screen editor. One
 * test stores a picture under pic, picks it from the Stored Pictures category and checks that its
 * path reaches the form and the saved page. The other adds a category through its add dialog and
 * checks the list, PictureCategory.xml and the new folder. Both tests start from a page holding
 * one image button.
 */
package ch.cec.ircontrol.setup.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.AppRun;
import ch.cec.ircontrol.editor.IconButton;
import ch.cec.ircontrol.setup.BaseDialog;
import ch.cec.ircontrol.setup.DialogActivity;
import ch.cec.ircontrol.setup.FileEntry;
import ch.cec.ircontrol.setup.ScreenEditorActivity;
import ch.cec.ircontrol.setup.controls.EditorRun;
import ch.cec.ircontrol.setup.controls.FileReference;
import ch.cec.ircontrol.setup.controls.ImageButtonEditor;
import ch.cec.ircontrol.widget.ImageButtonWidget;
import ch.cec.ircontrol.widget.shift.ShiftImageButton;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Picking a picture for an image button in the screen editor, and adding a picture category, both
 * through the picture dialog the button's picture lupe opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class PictureSelectDialogTest {

	/**
	 * One image button whose bitmap path differs from the picture picked later, so a saved
	 * pic/tv.png shows that the pick was written.
	 */
	private static final String IMAGE_BUTTON = "<ImageButton><x>40</x><y>200</y><width>200</width><height>200</height>"
			+ "<bitmap>pic/old.png</bitmap></ImageButton>\n";

	private static void savePicture(String path) throws Exception {
		// Paths are relative to the app's files folder, and parent folders are created so that pic
		// exists.
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), path);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// An 8 by 8 ARGB bitmap, compressed to PNG at quality 100.
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Opens the picture dialog with the image button's picture lupe. */
	private static BaseDialog openPictureDialog(RelativeLayout[] pages) {
		// The first lupe on the first form page is the picture lupe.
		DialogRun.find(pages[0], ShiftImageButton.class).get(0).performClick();
		DialogActivity activity = DialogRun.open();
		return DialogRun.find(activity.getWindow().getDecorView(), PictureSelectDialog.class).get(0);
	}

	private static int row(ListView list, String name) {
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			// The lists hold FileReference or FileEntry items, and both kinds are matched by name;
			// an item of any other kind fails the cast.
			String itemName = item instanceof FileReference ? ((FileReference) item).getName() : ((FileEntry) item).getName();
			if (name.equals(itemName)) {
				return i;
			}
		}
		throw new AssertionError(name + " not listed");
	}

	@Test
	public void pickedPictureIsSavedAsTheButtonsBitmap() throws Exception {
		// The picture is written before savePage and the editor start, so the Stored Pictures
		// category lists it.
		savePicture("pic/tv.png");
		EditorRun.savePage(IMAGE_BUTTON);
		ScreenEditorActivity editor = EditorRun.openEditor(ImageButtonEditor.class);
		ImageButtonEditor control = EditorRun.control(editor, ImageButtonEditor.class);
		RelativeLayout[] pages = EditorRun.formPages(control);

		BaseDialog dialog = openPictureDialog(pages);
		ListView categories = DialogRun.find(dialog, ListView.class).get(0);
		ListView pictures = DialogRun.find(dialog, ListView.class).get(1);
		// The category is tapped first, because the picture list fills from it.
		DialogRun.tapRow(categories, row(categories, "Stored Pictures"));
		DialogRun.tapRow(pictures, row(pictures, "tv.png"));
		dialog.getOkButton().performClick();

		// The form's first field shows the picked path, relative to the files folder.
		assertEquals("pic/tv.png", DialogRun.find(pages[0], EditText.class).get(0).getText().toString());
		EditorRun.commitAndSave(editor, control);
		// Polls up to 5000 ms for the saved page to carry the new bitmap path.
		AppRun.waitFor(() -> "pic/tv.png".equals(((ImageButtonWidget) EditorRun.savedWidgets()[0]).getBitmapPath()), 5000);
	}

	@Test
	public void addedCategoryIsListedAndSavedAndAnEmptyNameIsRefused() throws Exception {
		EditorRun.savePage(IMAGE_BUTTON);
		ScreenEditorActivity editor = EditorRun.openEditor(ImageButtonEditor.class);
		BaseDialog dialog = openPictureDialog(EditorRun.formPages(EditorRun.control(editor, ImageButtonEditor.class)));
		ListView categories = DialogRun.find(dialog, ListView.class).get(0);
		// The new category is expected at index before, the end of the list.
		int before = categories.getCount();

		// the category list's add button: the first shown and enabled button of the lists (delete
		// waits for a selection, the picture list's add is hidden, upload waits for a category)
		for (IconButton button : DialogRun.find(dialog, IconButton.class)) {
			// Only the first visible and enabled button is clicked; the loop stops there.
			if (button.getVisibility() == View.VISIBLE && button.isEnabled()) {
				button.performClick();
				break;
			}
		}
		DialogActivity addActivity = DialogRun.open();
		BaseDialog add = DialogRun.find(addActivity.getWindow().getDecorView(), AddCategoryDialog.class).get(0);
		EditText name = DialogRun.find(add, EditText.class).get(0);
		// An empty name keeps OK disabled, and typed text enables it.
		name.setText("");
		assertFalse(add.getOkButton().isEnabled());
		name.setText("Living Room");
		assertTrue(add.getOkButton().isEnabled());
		add.getOkButton().performClick();

		// After OK the list grows by one without the dialog being reopened.
		assertEquals(before + 1, categories.getCount());
		assertEquals("Living Room", ((FileEntry) categories.getItemAtPosition(before)).getName());
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		String saved = new String(Files.readAllBytes(new File(files, "PictureCategory.xml").toPath()), "UTF-8");
		// The saved file must hold the name and a repository flag of true; on failure, the message
		// shows the file's text.
		assertTrue(saved, saved.contains("<name>Living Room</name>") && saved.contains("<repository>true</repository>"));
		// The entry's path is relative to the files folder, and a folder must exist there.
		assertTrue(new File(files, ((FileEntry) categories.getItemAtPosition(before)).getPath()).isDirectory());
	}
}
