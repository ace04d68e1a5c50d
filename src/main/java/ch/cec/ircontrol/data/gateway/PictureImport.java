/*
 * An install step that imports one picture entry from an archive's content list. A "dir" entry
 * registers a picture category and creates its folders; any other entry copies a single file out
 * of the archive. The constructor resolves the category, or reads the dir and file attributes, and
 * logs any that are missing. save later works from those fields and refuses paths with a ".."
 * segment before writing under the files directory.
 */
package ch.cec.ircontrol.data.gateway;

import android.content.Context;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.data.ArchiveManager;
import ch.cec.ircontrol.setup.FileEntry;
import ch.cec.ircontrol.setup.SetupDataManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class PictureImport extends InstallStep {
    private String directory;

    private String fileName;

    private FileEntry category;

    public PictureImport(Context context, ZipImport.Item config) {
	super(context, config);

	ZipImport.Item conf = config;
	if ("dir".equals(conf.getType())) {
	    // A null category here makes save return at once for this entry.
	    category = ArchiveManager.getInstance().findPictureCategory(conf.getAttribute("name"));
	    if (category == null) {
		Log.logWithoutThrowable("Picture Category " + conf.getAttribute("name") + " not found",
			LogCategory.WIDGET);
	    }
	} else {
	    directory = conf.getAttribute("dir");
	    if (directory == null) {
		Log.logWithoutThrowable("Directory property (dir) not found", LogCategory.WIDGET);
	    }
	    fileName = conf.getAttribute("file");
	    if (fileName == null) {
		Log.logWithoutThrowable("File property (file) not found", LogCategory.WIDGET);
	    }

	}

    }

    @Override
    public void attachContent(RelativeLayout root) {
    }

    @Override
    public boolean isSkipped() {
	return true;
    }

    /**
     * For a category, any setup entry with the same name is removed before the new one is added
     * and saved, so a re-import replaces it instead of duplicating it.
     */
    @Override
    public void save() {
	if ("dir".equals(getConfig().getType())) {
	    if (category == null) {
		return;
	    }

	    // check for existing category
	    FileEntry setupUnit = SetupDataManager.getInstance().findPictureCategory(getConfig().getAttribute("name"));
	    if (setupUnit != null) {
		SetupDataManager.getInstance().removePictureCategory(setupUnit);
	    }

	    SetupDataManager.getInstance().addPictureCategory(category);
	    SetupDataManager.getInstance().savePictureCategories();

	    // From here on, directory holds the category's path, which is used to build the folders
	    // below.
	    directory = category.getPath();

	    if (hasParentSegment(directory)) {
		Log.logWithoutThrowable("Directory " + directory + " is not within the files directory.",
			LogCategory.FILESYSTEM);
		return;
	    }

	    // Check if the directory exists. if not, create it.
	    if (category.isInternal()) {
		// An internal category under pic/ or int/pic/ gets two folders, the path itself and the
		// same path under int/; for pic/x that means <files>/pic/x and <files>/int/pic/x.
		if (directory.startsWith("pic/")
			|| directory.startsWith("int/pic/")) {
		    String fullPath = IRControlApplication.getFilesDirPath() + "/" + directory;
		    File fileDir = new File(fullPath);
		    boolean isCreated = false;
		    if (!fileDir.exists()) {
			isCreated = fileDir.mkdirs();
			if (!isCreated) {
			    Log.logWithoutThrowable(
				    "Directory " + directory + " could not been created.", LogCategory.FILESYSTEM);
			    return;
			}

		    }
		    // Create secondary directory
		    fullPath = IRControlApplication.getFilesDirPath() + "/int/" + directory;
		    fileDir = new File(fullPath);
		    if (!fileDir.exists()) {
			isCreated = fileDir.mkdirs();
			if (!isCreated) {
			    Log.logWithoutThrowable(
				    "Directory " + directory + " could not been created.", LogCategory.FILESYSTEM);
			    return;
			}

		    }
		}
	    }
	    // Repository categories join the files directory and the path with a "/". Other categories
	    // concatenate the two directly, with no separator in between.
	    if (category.isRepository()) {
		String fullPath = IRControlApplication.getFilesDirPath() + "/" + directory;
		File fileDir = new File(fullPath);
		boolean isCreated = false;
		if (!fileDir.exists()) {
		    isCreated = fileDir.mkdirs();
		    if (!isCreated) {
			Log.logWithoutThrowable("Directory " + directory + " could not been created.",
				LogCategory.FILESYSTEM);
			return;
		    }

		}
	    } else {
		File fileDir = new File(IRControlApplication.getFilesDirPath() + directory);
		boolean isCreated = false;
		if (!fileDir.exists()) {
		    isCreated = fileDir.mkdirs();
		    if (!isCreated) {
			Log.logWithoutThrowable("Directory " + directory + " could not been created.",
				LogCategory.FILESYSTEM);
			return;
		    }

		}
	    }

	    Log.log("Picutre Category imported: " + category.getPath(), LogCategory.CONFIGURATION);
	    return;
	}
	// A file entry goes to the same relative path under the files directory that it has in the
	// archive. Directory and file name are concatenated without a separator, so a dir of pic/ and
	// a file of a.png give pic/a.png.
	if (hasParentSegment(directory + fileName)) {
	    Log.logWithoutThrowable("File " + directory + fileName + " is not within the files directory.",
		    LogCategory.CONFIGURATION);
	    return;
	}

	InputStream in = getConfig().openStream(directory + fileName);

	String fileString = directory + fileName;
	String dirPath = IRControlApplication.getFilesDirPath() + directory;
	String pathString = IRControlApplication.getFilesDirPath() + directory + fileName;

	Log.log("Copy File / Source:" + fileString, LogCategory.CONFIGURATION);
	Log.log("Copy File / Target:" + pathString, LogCategory.WIDGET);

	File dir = new File(dirPath);

	// Create directory if it not exists
	boolean isCreated = false;
	// A failed mkdirs stops this file's import before any output file is opened.
	if (!dir.exists()) {
	    isCreated = dir.mkdirs();

	    // If not created, dont import file.
	    if (!isCreated) {
		Log.logWithoutThrowable("Directory " + dir.getName() + " could not been created",
			LogCategory.CONFIGURATION);
		return;
	    }
	}

	try {
	    FileOutputStream out = new FileOutputStream(pathString);

	    byte[] buf = new byte[1024];
	    int len;
	    // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
	    while ((len = in.read(buf)) != -1) {
		out.write(buf, 0, len);
	    }

	    in.close();
	    out.flush();
	    out.close();
	    Log.log("File imported: " + pathString, LogCategory.CONFIGURATION);
	} catch (Exception ex) {
	    Log.logThrowable("Error while processing File " + dir + fileName, LogCategory.CORE, ex);
	}

    }

    /**
     * Splits on both / and \ so a ".." segment is caught whichever separator is used; "a/../b" is
     * refused, while "a..b" is not.
     */
    private static boolean hasParentSegment(String path) {
	for (String part : path.split("[/\\\\]")) {
	    if ("..".equals(part)) {
		return true;
	    }
	}
	return false;
    }

}
