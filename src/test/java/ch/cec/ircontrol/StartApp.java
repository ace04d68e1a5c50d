/*
 * Renders the first page to a PNG and prints its file name and texts, so a run can be inspected
 * without a device.
 */
package ch.cec.ircontrol;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command of the README: starts the real IRControlApplication and the launcher activity
 * under Robolectric, waits for the first page, writes the screen to target/screen.png (or the
 * path in -Dscreen=...) and prints the texts shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		MainActivity activity = AppRun.start();
		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the size of the laid-out decor view, which comes from the 1280x800 mdpi
		// qualifier; drawing real pixels needs the NATIVE graphics mode.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File file = new File(System.getProperty("screen", "target/screen.png"));
		// getAbsoluteFile is needed because a bare relative name such as screen.png has a null
		// parent.
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Page: " + activity.getController().getFileName());
		for (String text : AppRun.texts(activity.getView())) {
			// Multi-line texts are joined with " / " so that each text prints on one line.
			System.out.println("  " + text.replace("\n", " / "));
		}
		System.out.println("Screen written to " + file.getAbsolutePath());
	}
}
