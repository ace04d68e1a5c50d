/*
 * Loads, scales, caches and resolves images and dynamic values for the UI. loadImage looks up a
 * name in a fixed order (a gateway icon for service references, external storage, then the app
 * files directory, its int/ folder and its cache folder), and storeBitmap writes PNGs into that
 * cache folder under the same slash-to-underscore naming. The two scaling methods resize bitmaps
 * relative to ScreenLayout.applyScale. A static in-memory map holds request values that expire
 * after a per-entry time to live. Service references of the form service:gateway/name, bare or
 * inside square brackets, are split here and resolved through DeviceStore gateways.
 */
package ch.cec.ircontrol.gateway;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.widget.ScreenLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

public class ImageCache {

	/**
	 * Paths are built by plain string concatenation, so cacheSubdir keeps its trailing slash to
	 * separate the folder from file names.
	 */
	private static String baseDir = IRControlApplication.getInstance().getFilesDirPath();
	private static String cacheSubdir = "cache/";

	/**
	 * Shared by every caller of the static request methods; expired entries stay here until
	 * overwritten or cleared by clearRequests.
	 */
	private static HashMap<String, CacheEntry> entries = new HashMap<String, CacheEntry>();

	public static Bitmap scaleBitmap(Bitmap a_bitmap, int width, int height) {
		return scaleBitmap(a_bitmap, width, height, true);
	}

	/**
	 * Uses the larger of the two factors, so the result covers the target in both dimensions.
	 * Example without calcResolution: 200 x 100 to 100 x 40 gives 0.5 and 0.4, so 0.5 and a 100 x
	 * 50 result. A null input returns null.
	 */
	public static Bitmap scaleBitmap(Bitmap a_bitmap, int width, int height, boolean calcResolution) {
		if (a_bitmap == null) {
			return null;
		}
		String dim = a_bitmap.getWidth() + " x " + a_bitmap.getHeight();
		String bt = a_bitmap.getByteCount() + " Bytes";
		int scaleXpx = width;
		int scaleYpx = height;

		Matrix matrix = new Matrix();
		float scalex = (float) scaleXpx / a_bitmap.getWidth();
		float scaley = (float) scaleYpx / a_bitmap.getHeight();

		// The factors then use the screen-adjusted target, while the fit check below still
		// compares the unadjusted width and height.
		if (calcResolution) {
			// Calculate the real scale
			scalex = (float) ScreenLayout.applyScale(scaleXpx) / a_bitmap.getWidth();
			scaley = (float) ScreenLayout.applyScale(scaleYpx) / a_bitmap.getHeight();
		}

		// Only scale when the target fits into the bitmap; otherwise the original is returned
		if (scaleXpx <= a_bitmap.getWidth() && scaleYpx <= a_bitmap.getHeight() && scaleXpx >= 0 && scaleYpx >= 0) {
			matrix.postScale(Math.max(scalex, scaley), Math.max(scalex, scaley));
			if (a_bitmap.getWidth() > 0 && a_bitmap.getHeight() > 0) {
				try {
					// On failure the catch logs and the unscaled bitmap is returned.
					a_bitmap = Bitmap.createBitmap(a_bitmap, 0, 0, a_bitmap.getWidth(), a_bitmap.getHeight(), matrix, true);
				} catch (Exception e) {
					Log.logThrowable("Error while scaling image", LogCategory.CORE, e);
					Log.logWithoutThrowable("Bitmap: " + a_bitmap.getWidth() + " x " + a_bitmap.getHeight(), LogCategory.CORE);
					Log.logWithoutThrowable("Widget: " + scalex + " x " + scaley, LogCategory.CORE);
				}
			}
		}
		return a_bitmap;
	}

	public static Bitmap loadImage(final String a_fileName) {
		if (a_fileName == null) {
			return null;
		}
		// Example: "[service:gw/icon.png]" gives gateway "gw" and, after the text past the first
		// slash loses its closing bracket, file "icon.png". A gateway without GatewayResources
		// falls through to the file lookups with the full name.
		if (a_fileName.startsWith("service:") || a_fileName.startsWith("[service:")) {
			String gateWayName = extractServiceName(a_fileName);
			String fileName = a_fileName.substring(a_fileName.indexOf("/") + 1);
			if (a_fileName.startsWith("[") && a_fileName.endsWith("]")) {
				fileName = fileName.substring(0, fileName.length() - 1);
			}
			BaseGateway2 gateway = DeviceStore.getInstance().findGateway(gateWayName);
			if (gateway instanceof GatewayResources) {
				return ((GatewayResources) gateway).loadIcon(fileName);
			}
		}
		// Absolute paths on external storage are decoded as they are; all other names are searched
		// relative to baseDir.
		if (a_fileName.startsWith(Environment.getExternalStorageDirectory().getPath())) {
			final File file = new File(a_fileName);
			if (file.exists()) {
				return BitmapFactory.decodeFile(file.getAbsolutePath());
			}
		} else {
			// The flattened name matches the cache naming, for example "icons/tv.png" becomes
			// "icons_tv.png".
			String flatName = a_fileName;
			if (a_fileName.startsWith("/")) {
				flatName = a_fileName.substring(1);
				flatName = "/" + flatName.replaceAll("[/]", "_");
			} else {
				flatName = flatName.replaceAll("[/]", "_");
			}
			{
				// Lookup order is baseDir, baseDir/int/, the cache with the raw name, then the
				// cache with the flattened name; the first existing file wins.
				String cnStrPicture = baseDir + a_fileName;
				File fPicture = new File(cnStrPicture);
				if (fPicture.exists()) {
					return BitmapFactory.decodeFile(fPicture.getAbsolutePath());
				}
			}

			{
				String cnStrPicture = baseDir + "int/" + a_fileName;
				File fPicture = new File(cnStrPicture);
				if (fPicture.exists()) {
					return BitmapFactory.decodeFile(fPicture.getAbsolutePath());
				}
			}

			{
				String cnStrPicture = baseDir + cacheSubdir + a_fileName;
				File fPicture = new File(cnStrPicture);
				if (fPicture.exists()) {
					Log.logWithoutThrowable("Load from Cache " + a_fileName, LogCategory.CORE);
					return BitmapFactory.decodeFile(fPicture.getAbsolutePath());
				}
			}
			{
				String cnStrPicture = baseDir + cacheSubdir + flatName;
				File fPicture = new File(cnStrPicture);
				if (fPicture.exists()) {
					Log.logWithoutThrowable("Load from Cache " + a_fileName, LogCategory.CORE);
					return BitmapFactory.decodeFile(fPicture.getAbsolutePath());
				}
			}
			Log.logWithoutThrowable("Not found in Cache: " + a_fileName, LogCategory.CORE);
		}
		return null;
	}

	/**
	 * Unlike scaleBitmap, uses the smaller factor so the image fits inside the target. Example
	 * without calcResolution: 400 x 200 to 100 x 100 gives 0.25 and 0.5, so 0.25 and a 100 x 50
	 * result. Returns null when the file cannot be decoded.
	 */
	public static Bitmap loadScaledBitmap(final String a_fileName, final int a_scaleXpx, final int a_scaleYpx, final boolean calcResolution) {
		Bitmap result = null;
		Bitmap bitmap = BitmapFactory.decodeFile(a_fileName);
		if (bitmap != null) {
			try {
				Matrix matrix = new Matrix();
				float scaleX = (float) a_scaleXpx / bitmap.getWidth();
				float scaleY = (float) a_scaleYpx / bitmap.getHeight();
				if (calcResolution) {
					scaleX = (float) ScreenLayout.applyScale(a_scaleXpx) / bitmap.getWidth();
					scaleY = (float) ScreenLayout.applyScale(a_scaleYpx) / bitmap.getHeight();
				}
				// Without calcResolution, a target larger than the bitmap in either dimension
				// keeps the original.
				if (!calcResolution && (a_scaleXpx > bitmap.getWidth() || a_scaleYpx > bitmap.getHeight())) {
					Log.logWithoutThrowable("Bitmap resizing not necessary for " + new File(a_fileName).getName(), LogCategory.UI);
					result = bitmap;
				} else if (calcResolution && (ScreenLayout.applyScale(a_scaleXpx) > 0.9d * bitmap.getWidth() || ScreenLayout.applyScale(a_scaleYpx) > 0.9d * bitmap.getHeight())) {
					Log.logWithoutThrowable("Bitmap resizing not necessary for " + new File(a_fileName).getName(), LogCategory.UI);
					result = bitmap;
				} else {
					if (a_scaleXpx <= 0 || a_scaleYpx <= 0) {
						Log.logWithoutThrowable("Bitmap resizing not possible for the expected size for " + new File(a_fileName).getName(), LogCategory.UI);
						result = bitmap;
					} else {
						if (bitmap.getHeight() > 0 && bitmap.getWidth() > 0) {
							matrix.postScale(Math.min(scaleX, scaleY), Math.min(scaleX, scaleY));

							try {
								result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
							} catch (Exception e) {
								// A failed resize returns the decoded original rather than null.
								return bitmap;
							}
						}
						Log.logWithoutThrowable("Resize bitmap size for file " + new File(a_fileName).getName() + ": " + bitmap.getWidth() + " x " + bitmap.getHeight() + " new: " + result.getWidth() + " x " + result.getHeight(), LogCategory.UI);
					}
				}
			} catch (Exception e) {
				Log.logThrowable("Error while resizsing Bitmap " + a_fileName, LogCategory.UI, e);
			}
		}
		return result;
	}

	/**
	 * Returns null for unbound properties. For Gateway and Device sources, a target that cannot be
	 * found yields the empty string. Other sources are chosen by target name, and an unknown one
	 * also yields the empty string.
	 */
	public static Object resolveRequest(final DynamicProperty a_property) {
		if (a_property.isUnbound()) {
			return null;
		}
		Object result = "";
		if (DynamicProperty.Source.Gateway == a_property.getSource()) {
			// Load from Gateway
			BaseGateway2 gateway = DeviceStore.getInstance().findGateway(a_property.getTarget());
			if (gateway != null) {
				result = gateway.resolveProperty(a_property);
			}
		} else if (DynamicProperty.Source.Device == a_property.getSource()) {
			// Load from Device
			Device2 device = DeviceStore.getInstance().getControlById(a_property.getTarget());
			if (device != null) {
				result = device.getProperty(a_property);
			}
		} else if ("AppStore".equals(a_property.getTarget())) {
			AppStoreHandler handler = new AppStoreHandler();
			return handler.resolveValue(a_property);
		} else if ("IRControl".equals(a_property.getTarget())) {
			return IRControlApplication.getInstance().resolveSystemValue(a_property);
		} else if ("http:".equals(a_property.getTarget())) {
			HttpGateway gateway = DeviceStore.getInstance().getGateway("http:",HttpGateway.class);
			return gateway.loadResource(a_property);
		} else if ("https:".equals(a_property.getTarget())) {
			HttpGateway gateway = DeviceStore.getInstance().getGateway("https:",HttpGateway.class);
			return gateway.loadResource(a_property);
		}

		return result;
	}

	public static void clearCacheDirectory() {
		String cachePath = baseDir + cacheSubdir;
		File cacheDir = new File(cachePath);
		// Deletes only the entries directly inside the cache folder, and each delete result is
		// ignored.
		if (cacheDir.exists() && cacheDir.isDirectory()) {
			File[] files = cacheDir.listFiles();
			for (File file : files) {
				file.delete();
			}
		}
	}

	public static void storeBitmap(String a_fileName, Bitmap a_bitmap) {
		storeBitmap(a_fileName, a_bitmap, false);
	}

	/**
	 * The leading slash is dropped before flattening, so "/icons/tv.png" is stored as
	 * "icons_tv.png". An existing file is kept unless overwrite is true. PNG is lossless, so the
	 * quality value 100 has no effect on the output.
	 */
	public static void storeBitmap(String a_fileName, Bitmap a_bitmap, boolean overwrite) {
		Log.logWithoutThrowable("Store in Cache " + a_fileName, LogCategory.CORE);
		String flatName = a_fileName;
		if (a_fileName.startsWith("/")) {
			flatName = a_fileName.substring(1);
		}
		flatName = flatName.replaceAll("[/]", "_");
		String completePath = baseDir + cacheSubdir + flatName;
		File file = new File(completePath);
		if (file.exists() && !overwrite) {
			return;
		}
		// Creates the cache folder on first use, since FileOutputStream does not create parent
		// directories.
		file.getParentFile().mkdirs();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			a_bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			Log.logThrowable("Error while saving Bitmap to " + completePath, LogCategory.FILESYSTEM, e);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				// ignore
			}
		}
	}

	/**
	 * The entry gets the default time to live of 2000 ms and replaces any entry with the same id.
	 */
	public static void putRequest(String stringId, Object value) {
		CacheEntry entry = new CacheEntry(stringId, value);
		entries.put(stringId, entry);
	}

	public static void putRequest(String stringId, Object value, int validMillis) {
		CacheEntry entry = new CacheEntry(stringId, value);
		entry.setTtl(validMillis);
		entries.put(stringId, entry);
	}

	/**
	 * A missing entry, an expired entry and a stored null value all return null, so callers cannot
	 * tell them apart.
	 */
	public static Object getRequest(String stringId) {
		CacheEntry entry = entries.get(stringId);
		if (entry == null) {
			return null;
		}
		if (!entry.isValid()) {
			return null;
		}
		return entry.getValue();
	}

	public static void clearRequests() {
		Log.logWithoutThrowable("Clear Requestcache with " + entries.size() + " Elements", LogCategory.CORE);
		entries.clear();
	}

	/**
	 * Returns the gateway name between "service:" and the first slash, taking it from the
	 * bracketed part when the name does not start with the prefix. Returns null when neither form
	 * is present or a bracket is missing.
	 */
	public static String extractServiceName(final String name) {
		String result;
		String handleName = name;
		if (name == null || !name.startsWith("service:")) {
			if (name != null && name.contains("[service:")) {
				int start = name.indexOf("[");
				int end = name.indexOf("]");
				if (start >= 0 && end >= 0) {
					handleName = name.substring(start + 1, end);
				} else {
					return null;
				}

			} else {
				return null;
			}
		}
		// 8 is the length of "service:".
		int startIndex = 8;
		result = handleName.substring(startIndex);
		int endIndex = result.indexOf("/");
		result = result.substring(0, endIndex);
		return result;
	}

	public static boolean hasCachedFiles() {
		String cachePath = baseDir + cacheSubdir;
		boolean result = false;
		File cacheDir = new File(cachePath);
		if (cacheDir.exists() && cacheDir.isDirectory()) {
			String[] fileList = cacheDir.list();
			if (fileList != null && fileList.length > 0) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * A plain reference is replaced as a whole by the gateway's resolved name. A bracketed one is
	 * spliced back into the surrounding text, so "Vol [service:amp/volume] dB" becomes "Vol " +
	 * name + " dB". Any exception is logged, and the text as it stood at that point is returned.
	 */
	public static String resolveServiceCalls(final String textId) {
		String text = textId;
		try {
			if (textId != null && textId.startsWith("service:")) {
				String handleName = textId.substring(8);
				int endIndex = handleName.indexOf("/");
				String functionName = handleName.substring(endIndex + 1);
				String gatewayName = handleName.substring(0, endIndex);

				BaseGateway2 gateway = DeviceStore.getInstance().findGateway(gatewayName);
				if (gateway instanceof GatewayResources && gateway.isReady()) {
					text = ((GatewayResources) gateway).resolveName(functionName);
				} else {
					Log.logWarning("No Gateway found for Service call " + textId, LogCategory.CONFIGURATION);
				}
				// When no ready gateway is found, text still holds the reference, so it is blanked
				// here rather than shown raw.
				if (text != null && text.startsWith("service:")) {
					Log.logError("Problem with text in text id " + textId, LogCategory.WIDGET);
					text = "";
				}
			} else if (textId != null && textId.contains("[service:")) {
				int start = textId.indexOf("[");
				int end = textId.indexOf("]");
				String handleName = textId.substring(start + 1, end);
				handleName = handleName.substring(8);
				int endIndex = handleName.indexOf("/");
				String functionName = handleName.substring(endIndex + 1);
				String gatewayName = handleName.substring(0, endIndex);
				BaseGateway2 gateway = DeviceStore.getInstance().findGateway(gatewayName);
				if (gateway instanceof GatewayResources && gateway.isReady()) {
					String resolvedName = ((GatewayResources) gateway).resolveName(functionName);
					// A null name becomes empty so the splice does not insert "null".
					if (resolvedName == null) {
						resolvedName = "";
					}
					String textStart = textId.substring(0, start);
					String textEnd = textId.substring(end + 1);
					text = textStart + resolvedName + textEnd;
				} else {
					Log.logWarning("No Gateway found for Service call " + textId, LogCategory.CONFIGURATION);
				}
				// Unresolved service references are not shown
				if (text == null || text.contains("[service")) {
					text = "";
				}
			}
		} catch (Exception e) {
			Log.logThrowable("Error while calucalation service call in text " + textId, LogCategory.GATEWAYCOMM, e);
		}
		return text;
	}

	private static class CacheEntry {

		private Object value;
		private long created;
		/**
		 * Default time to live in milliseconds, used unless setTtl is called.
		 */
		private int validMillis = 2000;

		public CacheEntry(String key, Object value) {
			super();
			this.value = value;
			// The creation timestamp is the reference point for isValid.
			this.created = new Date().getTime();
		}

		public Object getValue() {
			return value;
		}

		public void setTtl(int validMillis) {
			this.validMillis = validMillis;
		}

		/**
		 * An entry is valid only while strictly less than validMillis has passed, so a time to
		 * live of zero or less makes it expire at once.
		 */
		public boolean isValid() {
			long now = new Date().getTime();
			// The age is the difference of two Date millisecond values, compared against
			// validMillis as stored.
			if (now - created < validMillis) {
				return true;
			}
			return false;
		}

	}
}
