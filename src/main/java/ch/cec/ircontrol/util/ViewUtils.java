/*
 * Android view helpers: convert dp to pixels with the application's display metrics, compute the
 * bounding box of a rotated rectangle, and add menu items with scaled bitmap icons.
 */
package ch.cec.ircontrol.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.gateway.ImageCache;
import ch.cec.ircontrol.widget.ScreenLayout;

public class ViewUtils {

    public static int dpToPx(float dp) {
        // The cast truncates toward zero; at a density of 1.5, 11 dp gives 16.5 and returns 16.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, IRControlApplication.getInstance().getResources().getDisplayMetrics());
    }

    public static Point getRotatedSize(int width, int height, int rotationDegree) {
        // fold the angle so that angles above 90 degrees are mirrored
        double drawingAngle = rotationDegree % 180;
        // 120 degrees folds to 60, giving the same box as 60 degrees.
        if (drawingAngle > 90) {
            drawingAngle = 180 - drawingAngle;
        }
        // size of the bounding box of the rotated rectangle
        int newX = Math.abs((int) (height * Math.sin(Math.toRadians(drawingAngle)) + width
                * Math.cos(Math.toRadians(drawingAngle))));
        // Example: 100 x 50 at 30 degrees gives newX 111 (25 + 86.6) and newY 93 (43.3 + 50), with
        // fractions cut off.
        int newY = Math.abs((int) (height * Math.cos(Math.toRadians(drawingAngle)) + width
                * Math.sin(Math.toRadians(drawingAngle))));

        return new Point(newX, newY);
    }

    public static MenuItem addMenuItemWithIcon(Menu menu, String title, int iconId) {
        MenuItem menuItem = menu.add(title);
        // Icons are set only above API level 21; on older levels the item has just a title. Large
        // screens use a base size of 40, others 55, before ScreenLayout scaling.
        if (android.os.Build.VERSION.SDK_INT > 21) {
            boolean largeScreen = ScreenLayout.isLargeScreen();
            int iconSize = ScreenLayout.applyScale(largeScreen ? 40: 55);
            Bitmap bitmap = BitmapFactory.decodeResource(IRControlApplication.getInstance().getResources(), iconId);
            bitmap = ImageCache.scaleBitmap(bitmap,iconSize,iconSize,false);
            menuItem.setIcon(new BitmapDrawable(IRControlApplication.getInstance().getResources(),bitmap));
        }
        return menuItem;
    }
}
