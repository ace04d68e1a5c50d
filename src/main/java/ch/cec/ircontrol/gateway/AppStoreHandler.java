/*
 * Exposes two dynamic properties, keyed "<package>#icon" and "<package>#name", for each installed
 * app that has a launch intent, all under the fixed id "AppStore". getDynamicProperties builds
 * that list by querying the package manager. resolveValue later splits a property's path on '#'
 * and fetches the app's bitmap icon or its label. Failures are logged and give null.
 */
package ch.cec.ircontrol.gateway;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.device.TargetDescriptor;

import java.util.ArrayList;
import java.util.List;

public class AppStoreHandler implements TargetDescriptor {

    /**
     * Returns an icon only when the package manager supplies it as a BitmapDrawable. Any other
     * drawable type, such as a vector or adaptive icon, gives null. Any exception, for example for
     * an unknown package, is logged and also gives null.
     */
    private Bitmap loadAppIcon(String packageName) {
        try {
            PackageManager pm = IRControlApplication.getInstance().getPackageManager();
            Drawable d = pm.getApplicationIcon(packageName);
            if (d instanceof BitmapDrawable) {
                BitmapDrawable bd = (BitmapDrawable) d;
                return bd.getBitmap();
            }
        } catch (Exception e) {
            Log.logWithoutThrowable("Error while loading App icon from " + packageName, LogCategory.CONFIGURATION);
        }
        return null;
    }

    public Object resolveValue(DynamicProperty property) {
        if (property != null) {
            // Splitting "org.example.player#name" gives ["org.example.player", "name"]. A path
            // with no '#' or with more than one has a length other than 2 and resolves to null, as
            // does any suffix other than icon or name.
            String[] path = property.getPath().split("[#]");
            if (path.length == 2) {
                if ("icon".equals(path[1])) {
                    return loadAppIcon(path[0]);
                } else if ("name".equals(path[1])) {
                    try {
                        PackageManager packageManager = IRControlApplication.getInstance().getPackageManager();
                        ApplicationInfo applicationInfo = packageManager.getApplicationInfo(path[0], 0);
                        if (applicationInfo != null) {
                            // The label comes back as a CharSequence, not necessarily a String, so
                            // callers should not cast it.
                            return applicationInfo.loadLabel(packageManager);
                        } else {
                            Log.logWithoutThrowable("App with Id " + path[0] + " does not exist", LogCategory.CONFIGURATION);
                        }
                    } catch (Exception e) {
                        Log.logThrowable("Error while loading AppInfo for App " + path[0], LogCategory.CORE, e);
                    }
                }
            }
        }
        return null;
    }

    @Override
    public DynamicProperty[] getDynamicProperties() {
        ArrayList<DynamicProperty> props = new ArrayList<>();
        PackageManager pm = IRControlApplication.getInstance().getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        ArrayList<ApplicationInfo> matchingPackages = new ArrayList<>();
        // Only packages with a launch intent, meaning apps a user can open from a launcher,
        // produce properties. Each adds two entries, so five launchable apps give ten properties.
        for (ApplicationInfo appInfo : packages) {
            Intent launchIntent = IRControlApplication.getInstance().getPackageManager().getLaunchIntentForPackage(appInfo.packageName);
            if (launchIntent != null) {
                props.add(new DynamicProperty(DynamicProperty.Source.System, getId(), appInfo.packageName+"#icon"));
                props.add(new DynamicProperty(DynamicProperty.Source.System, getId(), appInfo.packageName+"#name"));
            }
        }
        return props.toArray(new DynamicProperty[props.size()]);
    }

    @Override
    public String getTypeName() {
        return "AppStore";
    }

    @Override
    public String getId() {
        // getDynamicProperties stamps this id on every property it creates.
        return "AppStore";
    }

    @Override
    public String getName() {
        return "App Store";
    }
}
