/*
 * Writes backup and export zip archives of the app's files directory, and loads export archives
 * back for a selective import. For an import, loadArchive opens a zip and runs the inherited
 * parseStream and build on each known XML entry. It then reads back the per-kind maps that this
 * class's Repository add methods fill, and wraps each entity in a TransferItem kept in items.
 * enableItem and disableItem move entities between the active maps and their disabled twins, and
 * lookups by name go through resolveName, which checks each item's import mode. applyImport pushes
 * the active maps into SetupDataManager, copies picture entries out of the zip and stores widget
 * templates; reset must run before another archive is loaded, because every map and the item list
 * only grow.
 */
package ch.cec.ircontrol.data;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.PageBuilder;
import ch.cec.ircontrol.browse.Repository;
import ch.cec.ircontrol.data.gateway.ZipImport;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.ProtocolDefinition;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.macro.Macro;
import ch.cec.ircontrol.macro.MacroTask;
import ch.cec.ircontrol.setup.ExportType;
import ch.cec.ircontrol.setup.FileEntry;
import ch.cec.ircontrol.setup.PageType;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.SetupPage2;
import ch.cec.ircontrol.setup.controls.ControlRepository;
import ch.cec.ircontrol.setup.controls.FileReference;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.Marker;
import ch.cec.ircontrol.util.XmlUtils;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.Widget;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.w3c.dom.Node;

public class ArchiveManager extends PageBuilder implements Marker, Repository {
	
	public static final String[] ARCHIVE_EXTENSIONS = {".zip", ".ipac"};
	/**
	 * Top-level directory names that destroyStore leaves in place; "log" is kept here even though
	 * backups include it.
	 */
	public static final String[] PRESERVED_DIRS = {"cache", "instant-run", "int", "log"};
	/**
	 * Subdirectories of the files directory that extractArchive and updateInternalStorage create,
	 * so restored files find their folders already present.
	 */
	public static final String[] STORAGE_DIRS = {"device", "int/pic/channels", "pic/channels", "log"};
	/**
	 * Directory names left out of a backup. They are matched by name at every depth, so a nested
	 * folder called "int" is skipped too, not only the top-level one.
	 */
	private static String[] BACKUP_SKIP_DIRS = {"cache", "instant-run", "int"};
	/**
	 * Header entry written last into every backup and export. readBackupInfo uses its presence to
	 * recognise a described archive, and restoreFromStream never writes it to disk.
	 */
	private static String CONTENT_XML_NAME = "IRControl.content.xml";
	/**
	 * Created on the first getInstance call, with no locking; restoreFromStream also reaches the
	 * instance through this field.
	 */
	private static ArchiveManager instance = null;
	
	/**
	 * Archive opened by loadArchive. openZipEntry, createWidget and loadBitmap read from it, and
	 * reset closes it.
	 */
	private ZipFile zipFile;
	private boolean followDependencies = false;

	/**
	 * Active entities of the loaded archive. Pages are keyed by file name, devices, gateways and
	 * macros by id, and picture categories by path; applyImport only reads these maps.
	 */
	private HashMap<String, SetupPage2> pages = new HashMap<String, SetupPage2>();
	private HashMap<String, Device2> devices = new HashMap<String, Device2>();
	private HashMap<String, BaseGateway2> gateways = new HashMap<String, BaseGateway2>();
	private HashMap<String, Macro> macros = new HashMap<String, Macro>();
	private ArrayList<MacroTask> macroTasks = new ArrayList<MacroTask>();
	/**
	 * Picture entry paths found in the archive, each stored with itself as the value.
	 */
	private HashMap<String, String> importedFiles = new HashMap<String, String>();
	private HashMap<String, FileEntry> pictureCategories = new HashMap<String, FileEntry>();
	
	private String mainPageName;
	
	/**
	 * Entities taken out by disableItem, keyed the same way as the active maps, so that enableItem
	 * can put them back unchanged.
	 */
	private HashMap<String, SetupPage2> disabledPages = new HashMap<String, SetupPage2>();
	private HashMap<String, Device2> disabledDevices = new HashMap<String, Device2>();
	private HashMap<String, BaseGateway2> disabledGateways = new HashMap<String, BaseGateway2>();
	private HashMap<String, Macro> disabledMacros = new HashMap<String, Macro>();
	private ArrayList<MacroTask> disabledMacroTasks = new ArrayList<MacroTask>();
	private HashMap<String, String> disabledImportedFiles = new HashMap<String, String>();
	private HashMap<String, FileEntry> disabledPictureCategories = new HashMap<String, FileEntry>();
	
	/**
	 * Items in the order loadArchive adds them: pages, gateways, devices, macros, macro tasks,
	 * picture categories, pictures, widget templates. Each group is sorted except pictures, and
	 * every search below returns the first match in this order.
	 */
	private ArrayList<TransferItem> items = new ArrayList<TransferItem>();
	
	/**
	 * The builder gets no context; getManager hands this instance back as its repository.
	 */
	private ArchiveManager() {
		super(null);
	}

	public static ArchiveManager getInstance() {
		if (instance == null) {
			instance = new ArchiveManager();
		}
		return instance;
	}
	
	/**
	 * Builds the content XML with the export type, the description and the app version, with lines
	 * ending in CRLF. For example, EXPORT with "My setup" gives a Header holding
	 * <Type>EXPORT</Type> and <Description>My setup</Description>.
	 */
	private String buildXmlHeader(ExportType type, String description) {
		String str = "<?xml version='1.0' encoding='UTF-8'?>\r\n";
		str += "<Items>\r\n";
		str += "\t<Header>\r\n";
		str += "\t\t<Type>" + type.name() + "</Type>\r\n";
		str += "\t\t<Description>" + description + "</Description>\r\n";
		str += "\t\t<Version>" + IRControlApplication.getVersion() + "</Version>\r\n";
		str += "\t</Header>\r\n";
		str += "</Items>";
		
		return str;
	}
	
	/**
	 * Maps a name read from the archive to the name used for it after the import choices. Items of
	 * the given class are scanned in list order. A RENAME item whose label equals the name yields
	 * its display name, and RENAME items with other labels are passed over. Any other item whose
	 * default name equals the name yields that same name, and with no match the name comes back
	 * unchanged. Example: a PageItem in RENAME mode with label "Main" and display name "Main_1"
	 * turns "Main" into "Main_1". A null name gives "".
	 */
	private String resolveName(Class<?> itemClass, String original) {
		if (original == null) {
			return "";
		}
		
		for (TransferItem item : items) {
			if (itemClass.isInstance(item)) {
				if (TransferItem.ConflictAction.RENAME.equals(item.getImportMode()) 
						&& original.equals(item.getLabel())) {
					return item.getDisplayName();
				} else if (TransferItem.ConflictAction.RENAME.equals(item.getImportMode())) {
					if (!original.equals(item.getLabel())) {
						continue;
					} else {
						return "";
					}
				}
				if (original.equals(item.getDefaultName())) {
					return item.getDefaultName();
				}
			}
		}
		return original;
	}
	
	public boolean isFollowDependencies() {
		return followDependencies;
	}
	
	public void setFollowDependencies(boolean followDependencies) {
		this.followDependencies = followDependencies;
	}
	
	/**
	 * Recursively adds every file under dir as one entry. The entry name is the file path minus
	 * the first baseDir.length() characters, so baseDir must be a string prefix of the listed
	 * paths. Example: baseDir "/data/files/" and "/data/files/pic/a.png" give "pic/a.png"; without
	 * the trailing separator the name would start with "/". No entries are written for directories
	 * themselves, and a failing file is logged while the walk goes on.
	 */
	private void addDirectoryToZip(ZipOutputStream zos, String baseDir, File dir) {
		File[] files = dir.listFiles();
		String relativeFileName;
		for (int i = 0; i < files.length; i++) {
			boolean skipDirectory = false;
			if (files[i].isDirectory()) {
				for (String skipDir : BACKUP_SKIP_DIRS) {
					if (skipDir.equals(files[i].getName())) {
						skipDirectory = true;
						break;
					}
				}
				if (!skipDirectory) {
					addDirectoryToZip(zos, baseDir, files[i]);
				}
			} else {
				try {
					relativeFileName = files[i].getPath().substring(baseDir.length());
					addFileToZip(zos, files[i].getPath(), relativeFileName);
				} catch (Exception e) {
					Log.logThrowable("Error while creating Backup Zip", LogCategory.CORE, e);
				}
			}
		}
	}
	
	/**
	 * Despite its name, the first argument is the zip file to read, and the second is where it is
	 * unpacked. The storage folders are created under the app files directory, not under the
	 * target. Every entry except log/ entries and the content XML is written. Errors are logged
	 * and then passed on to the caller.
	 */
	public void extractArchive(File baseDirectory, File extractionTargetDirectory) throws IOException {
		try {
			String filesDirPath = IRControlApplication.getFilesDirPath();
			for (String storageLocation: STORAGE_DIRS) {
				File storageDir = new File(filesDirPath, storageLocation);
				storageDir.mkdirs();
			}
			
			FileInputStream in = new java.io.FileInputStream(baseDirectory);
			// Closing the ZipInputStream inside restoreFromStream also closes this file stream.
			restoreFromStream(in, extractionTargetDirectory, false);
		} catch (Exception e) {
			Log.logThrowable("Error while unzipping file " + baseDirectory.getName(), LogCategory.CORE, e);
			throw e;
		}
	}
	
	/**
	 * Unpacks a zip stream below baseDirectory and closes the stream when done, even on failure.
	 * With onlyIntAllowed set, only entries under int/ are written, plus the templates repository
	 * file when it is not on disk yet. Entries under log/ are never written.
	 */
	public void restoreFromStream(InputStream in, File baseDirectory, boolean onlyIntAllowed) throws IOException {
		final int BUFFER = 8192;
		
		ZipInputStream zin = new ZipInputStream(new BufferedInputStream(in));
		try {
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				File unzipFile = new File(baseDirectory, entry.getName());
				// Canonical paths resolve ".." and links, so an entry such as "../x" lands outside
				// the target and stops the whole restore with an IOException. Files written before
				// that point stay on disk.
				if (!isInsideDirectory(unzipFile, baseDirectory)) {
					throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
				}
				if ((!onlyIntAllowed
						|| entry.getName().startsWith("int/") || isTemplatesRepositoryMissing(entry, baseDirectory)) && !entry.getName().startsWith("log/") ) {
					File ensureDirPath;
					if (entry.isDirectory()) {
						ensureDirPath = unzipFile;
					} else {
						// entry is file
						ensureDirPath = unzipFile.getParentFile();
					}
					// Parent folders are created on demand for file entries too, since a zip need
					// not contain separate directory entries.
					if (!ensureDirPath.isDirectory() && !ensureDirPath.mkdirs())
							throw new FileNotFoundException(
									"Failed to ensure directory: "
											+ ensureDirPath.getAbsolutePath());

					if (entry.isDirectory()) {
						// Reaching the "int/" directory entry deletes the whole existing int
						// directory, including the folder itself. Files under int/ that appear
						// earlier in the stream would be removed as well; later ones recreate
						// their folders through the mkdirs above.
						if (entry.getName().equals("int/")) {
							// clear the existing int/ directory
							instance.deleteDirectory(new File(baseDirectory, entry.getName()));
						}
						continue;
					}

					if (!CONTENT_XML_NAME.equals(entry.getName())) {
						Log.log("Restore file " + unzipFile.getPath(), LogCategory.CORE);
						FileOutputStream out = new FileOutputStream(unzipFile);
						try {
							int count;
							byte data[] = new byte[BUFFER];
							// ZipInputStream.read returns -1 at the end of the current entry, so
							// this loop copies exactly one file.
							while ((count = zin.read(data)) != -1) {
								out.write(data, 0, count);
							}
						} finally {
							out.close();
						}
						long entryTime = entry.getTime();
						// getTime returns -1 when the entry has no time, so only real timestamps
						// are copied to the restored file.
						if (entryTime > 0) {
							unzipFile.setLastModified(entryTime);
						} 
					}
				}
			}
		} finally {
			zin.close();
		}
	}

	/**
	 * The separator is added before the prefix test so that "/data/files2/x" does not count as
	 * inside "/data/files". The directory itself also counts as inside.
	 */
	private static boolean isInsideDirectory(File file, File directory) throws IOException {
		String dirPath = directory.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
		return filePath.equals(dirPath) || filePath.startsWith(prefix);
	}

	private boolean isTemplatesRepositoryMissing(ZipEntry entry, File baseDirectory) {
		// True only for this exact entry name, and only while the file is absent below the target.
		return "int/data/ControlTemplatesRepository.xml".equals(entry.getName()) && !new File(baseDirectory, entry.getName()).exists();
	}

	/**
	 * Adds every file under baseDir, then the BACKUP header, and finishes the zip. Closing the
	 * ZipOutputStream also closes out. An IOException is only logged, so the caller is not told
	 * that the output may be incomplete.
	 */
	public void writeBackup(OutputStream out, String baseDir, String description) {
		try {
			ZipOutputStream backupZip = new ZipOutputStream(out);
			addDirectoryToZip(backupZip, baseDir, new File(baseDir));
			writeTextEntry(backupZip, buildXmlHeader(ExportType.BACKUP, description), CONTENT_XML_NAME);
			backupZip.close();
		} catch (IOException e) {
			Log.logThrowable("Error creating zip file: ", LogCategory.CORE, e);
		}
	}
	
	/**
	 * Exports the selected items. Files that items point to are copied into the zip as they are
	 * met, and the entities are gathered by kind. One XML entry is written per non-empty kind, and
	 * the EXPORT header comes last. The local lists hide the fields of the same names, so the
	 * archive's own maps are neither read nor changed here. Gateways, macros, macro tasks,
	 * categories and widget templates add XML only, with no extra files.
	 */
	public void writeExport(OutputStream out, TransferItem[] selectedItems, String description) {
		try {
			String filePath;
			
			ZipOutputStream exportZip = new ZipOutputStream(out);
			ArrayList<SetupPage2> pages = new ArrayList<SetupPage2>();
			ArrayList<Device2> devices = new ArrayList<Device2>();
			ArrayList<BaseGateway2> gateways = new ArrayList<BaseGateway2>();
			ArrayList<Macro> macros = new ArrayList<Macro>();
			ArrayList<MacroTask> macroTasks = new ArrayList<MacroTask>();
			ArrayList<FileEntry> pictureCategories = new ArrayList<FileEntry>();
			ArrayList<Widget> widgets = new ArrayList<Widget>();
			
			for (int i = 0; i < selectedItems.length; i++) {
				TransferItem item = selectedItems[i];
				if (item instanceof PageItem) {
					SetupPage2 page = ((PageItem) item).getPage();
					filePath = page.getFileName();
					String entityName = filePath;
					
					// Only matches after setMainPageName has been called. The main page then goes
					// into the zip and into Pages.xml as "Main.xml", through a fresh page that
					// copies its name, type and base size.
					if (page.getFileName().equals(mainPageName)) {
						// Main-Page is always exported with name "Main.xml"
						entityName = "Main.xml";
						SetupPage2 mainPage = new SetupPage2();
						mainPage.setFileName("Main.xml");
						mainPage.setPageName(page.getPageName());
						mainPage.setPageType(page.getPageType());
						mainPage.setBasePageHeight(page.getBasePageHeight());
						mainPage.setBasePageWidth(page.getBasePageWidth());
						pages.add(mainPage);
					} else {
						pages.add(page);
					}
					
					addFileToZip(exportZip, IRControlApplication.getFilePath(page.getFileName()), entityName);
					
					String[] subPages = ((PageItem) item).getPageFiles();
					int pageCounter = 1;
					int pageType = 0;
					PageType currentPageType = null;
					// Sub-page files are numbered in array order: the first three get SUBPAGE1 to
					// SUBPAGE3 and any later one gets null. Only for the main page are their entry
					// names rebuilt from "Main.xml" through tabFileName; other pages keep their
					// stored paths.
					for (String pagePath : subPages) {
						pageType = pageCounter;
						currentPageType = null;
						if (pageType == 1) {
							currentPageType = PageType.SUBPAGE1;
						} else if (pageType == 2) {
							currentPageType = PageType.SUBPAGE2;
						} else if (pageType == 3) {
							currentPageType = PageType.SUBPAGE3;
						}
						pageCounter++;
	 
						String entryPath = pagePath;
						if (page.getFileName().equals(mainPageName)) {
							entryPath = page.tabFileName(entityName, currentPageType);
						} 
						addFileToZip(exportZip, IRControlApplication.getFilePath(pagePath), entryPath);
					}
				} else if (item instanceof DeviceItem) {
					Device2 control = ((DeviceItem) item).getDevice();
					devices.add(control);
					filePath = SetupDataManager.getInstance().getDeviceFileName(control);
					addFileToZip(exportZip, IRControlApplication.getFilePath(filePath), filePath);
				}  else if (item instanceof GatewayItem) {
					gateways.add(((GatewayItem) item).getGateway());
				} else if (item instanceof MacroItem) {
					macros.add(((MacroItem) item).getMacro());
				} else if (item instanceof MacroTaskItem) {
					macroTasks.add(((MacroTaskItem) item).getMacroTask());
				} else if (item instanceof SetupItem) {
					FileEntry category = ((SetupItem) item).getCategory();
					if (category != null) {
						pictureCategories.add(category);
					}
				} else if (item instanceof PictureItem) {
					PictureItem picture = (PictureItem) item;
					// The picture path is folder plus "/" plus sort key. If it lies under the
					// files directory, the entry name is the remaining part. For example, with the
					// files directory "F/" the path "F/pic/a.png" becomes the entry "pic/a.png".
					// Otherwise the path is used as the entry name and resolved against the files
					// directory for reading.
					filePath = picture.getFolder() + "/" + picture.getSortKey();
					String entityPath = filePath;
					if (!filePath.startsWith(IRControlApplication.getFilesDirPath())) {
						entityPath = filePath;
						filePath = IRControlApplication.getFilePath(filePath);
					} else {
						entityPath = filePath.substring(IRControlApplication.getFilesDirPath().length());
					}
					addFileToZip(exportZip, filePath, entityPath);
				} else if (item instanceof WidgetTemplate) {
					widgets.add(((WidgetTemplate) item).getWidget());
				}
			}
			if (pages.size() > 0) {
				writeTextEntry(exportZip, SetupDataManager.getInstance().pagesToXml(pages.toArray(new SetupPage2[pages.size()])), "Pages.xml");
			}
			if (devices.size() > 0) {
				writeTextEntry(exportZip, SetupDataManager.getInstance().devicesToXml(devices.toArray(new Device2[devices.size()])), "device/Devices.xml");
			}
			if (gateways.size() > 0) {
				writeTextEntry(exportZip, SetupDataManager.getInstance().gatewaysToXml(gateways.toArray(new BaseGateway2[gateways.size()])), "device/Gateways.xml");
			}
			if (macros.size() > 0) {
				writeTextEntry(exportZip, SetupDataManager.getInstance().macrosToXml(macros.toArray(new Macro[macros.size()])), "Macros.xml");
			}
			if (macroTasks.size() > 0) {
				writeTextEntry(exportZip, SetupDataManager.getInstance().macroTasksToXml(macroTasks.toArray(new MacroTask[macroTasks.size()])), "MacroTasks.xml");
			}
			if (pictureCategories.size() > 0) {
				writeTextEntry(exportZip, SetupDataManager.getInstance().pictureCategoriesToXml(pictureCategories.toArray(new FileEntry[pictureCategories.size()])), "PictureCategory.xml");
			}
			if (widgets.size() > 0) {
				writeTextEntry(exportZip, SetupDataManager.getInstance().widgetsToXml(widgets.toArray(new Widget[widgets.size()])), "device/ControlTemplates.xml");
			}
			writeTextEntry(exportZip, buildXmlHeader(ExportType.EXPORT, description), CONTENT_XML_NAME);
			exportZip.close();
		} catch (IOException e) {
			Log.logThrowable("Error creating zip file: ", LogCategory.CORE, e);
		}
	}
	
	/**
	 * Copies a file in 1 KB blocks. If the target's parent directory is missing, it only logs and
	 * returns without creating it; any other error is logged and not passed on.
	 */
	public void copyFile(String srcPath, String targetPath) {
		try {
			File targetFile = new File(targetPath);
			if (!targetFile.getParentFile().exists()) {
				Log.logWithoutThrowable("FileCopy: Path of target file does not existis (" + targetPath + ")", LogCategory.CORE);
				return;
			}
			InputStream in = new java.io.FileInputStream(srcPath);
			OutputStream out = new FileOutputStream(targetPath);
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			in.close();
			out.flush();
			out.close();
		} catch (Exception e) {
			Log.logThrowable("Error while copying file ", LogCategory.FILESYSTEM, e);
		}
	}

	public void setZipFile(ZipFile zipFile) {
		this.zipFile = zipFile;
	}

	/**
	 * Opens the source before starting the entry, so a missing file adds no entry. Any failure is
	 * logged and skipped, including the ZipException that ZipOutputStream raises for a second
	 * entry with the same name. The export then goes on without that file.
	 */
	public void addFileToZip(ZipOutputStream zipOut, String fileName, String fileNameInZip) {
		try {
			byte[] buf = new byte[1024];
			FileInputStream in = new FileInputStream(fileName);
			zipOut.putNextEntry(new ZipEntry(fileNameInZip));
			int len;
			while ((len = in.read(buf)) > 0) {
				zipOut.write(buf, 0, len);
			}
			zipOut.closeEntry();
			in.close();
		} catch (Exception e) {
			Log.logThrowable("Error while creating Backup Zip", LogCategory.CORE, e);
		}
	}

	/**
	 * String.getBytes uses the platform default charset, which on Android is UTF-8, the encoding
	 * the header declares.
	 */
	public void writeTextEntry(ZipOutputStream zipOut, String content, String entryName) {
		try {
			new BufferedReader(new StringReader(content));
			zipOut.putNextEntry(new ZipEntry(entryName));
			byte[] contentField = content.getBytes();
			zipOut.write(contentField, 0, contentField.length);
			zipOut.closeEntry();
		} catch (Exception e) {
			Log.logThrowable("Error while creating Backup Zip", LogCategory.CORE, e);
		}
	}
	
	/**
	 * The name is first passed through resolveName for gateway items, so a renamed gateway is
	 * looked up under its display name.
	 */
	@Override
	public BaseGateway2 findGateway(String gatewayName) {
		return gateways.get(resolveName(GatewayItem.class, gatewayName));
	}
	
	@Override
	public Device2[] getControlsByGateway(String gatewayName) {
		ArrayList<Device2> deviceList = new ArrayList<Device2>();
		for (Device2 device : getControls()) {
			if (device.getGateway().equals(gatewayName)) {
				deviceList.add(device);
			}
		}
		return deviceList.toArray(new Device2[deviceList.size()]);
	}
	
	@Override
	public SetupPage2[] getSetups() {
		return pages.values().toArray(new SetupPage2[pages.size()]);
	}
	
	public SetupPage2[] getPages() {
		return pages.values().toArray(new SetupPage2[pages.size()]);
	}

	@Override
	public FileEntry findPictureCategory(String filePath) {
		if (filePath != null) {
			if (filePath.startsWith(IRControlApplication.getFilesDirPath())) {
				filePath = filePath.substring(IRControlApplication.getFilesDirPath().length());
			}
			for (FileEntry picture : pictureCategories.values()) {
				resolveName(SetupItem.class, filePath);
				if (picture.getPath().equals(filePath)) {
					return picture;
				} else if (picture.resolvePath() != null && picture.resolvePath().equals(filePath)) {
					return picture;
				}
			}
		}
		return null;
	}
	
	@Override
	public FileEntry[] getPictureCategories() {
		return pictureCategories.values().toArray(new FileEntry[pictureCategories.size()]);
	}
	
	@Override
	public void addPage(SetupPage2 page) {
		pages.put(page.getFileName(), page);
	}
	
	@Override
	public SetupPage2 getSetup(String pageName) {
		return pages.get(resolveName(PageItem.class, pageName));
	}
	
	@Override
	public Device2[] getControls() {
		return devices.values().toArray(new Device2[devices.size()]);
	}
	
	@Override
	public Device2 getControlById(String id) {
		return devices.get(resolveName(DeviceItem.class, id));
	}
	
	
	@SuppressWarnings("unchecked")
	@Override
	public <T extends BaseGateway2> T getGateway(String gatewayId, Class<T> gatewayClass) {
		BaseGateway2 gateway = findGateway(gatewayId);
		if (gatewayClass.isInstance(gateway)) {
			return (T) gateway;
		} 
		return null;
	}
	
	@Override
	public BaseGateway2[] getGateways() {
		return getGateways2();
	}
	
	public BaseGateway2[] getGateways2() {
		return gateways.values().toArray(new BaseGateway2[gateways.size()]);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <T extends Device2> T getControl(String deviceId, Class<T> controlTemplateClass) {
		Device2 device = getControlById(deviceId);
		if (controlTemplateClass.isInstance(device)) {
			return (T) device;
		} 
		return null;
	}
	
	@Override
	public BaseGateway2[] getGatewaysForControlType(Class<? extends Device2> controlType) {
		Class<? extends BaseGateway2> gatewayType = SetupDataManager.deviceToGatewayClasses.get(controlType);
		ArrayList<BaseGateway2> gateways2 = new ArrayList<BaseGateway2>();
		for (BaseGateway2 gateway : gateways.values()) {
			if (gatewayType.isInstance(gateway)) {
				gateways2.add(gateway);
			}
		}
		return gateways2.toArray(new BaseGateway2[gateways2.size()]);
	}
	
	@Override
	public void addControl(Device2 control) {
		devices.put(control.getId(), control);
	}
	
	@Override
	public void addGateway(BaseGateway2 gateway) {
		BaseGateway2 existingGateway = gateways.get(gateway.getId());
		if (existingGateway != null) {
			existingGateway.stopWorkerLoop();
		}
		gateways.put(gateway.getId(), gateway);
	}
	
	@Override
	public void addProtocol(ProtocolDefinition eventSource) {	
	}

	@Override
	public boolean isValidPictureCategory(FileEntry unit) {
		return true;
	}
	
	@Override
	public void addMacro(Macro macro) {
		macros.put(macro.getId(), macro);
	}
	
	@Override
	public Macro[] getMacros() {
		return macros.values().toArray(new Macro[macros.size()]);
	}
	
	@Override
	public Macro getMacro(String macroName) {
		return macros.get(resolveName(MacroItem.class, macroName));
	}
	
	/**
	 * Unlike the maps, the task list keeps insertion order and duplicates.
	 */
	public MacroTask[] getMacroTasks() {
		return macroTasks.toArray(new MacroTask[macroTasks.size()]);
	}
	
	@Override
	public void addMacroTask(MacroTask macroTask) {
		macroTasks.add(macroTask);
	}
	
	public void addImportedFile(String filePath) {
		importedFiles.put(filePath, filePath);
	}

	@Override
	public boolean addPictureCategory(FileEntry pictureCategory) {
		pictureCategories.put(pictureCategory.getPath(), pictureCategory);
		return true;
	}
	
	/**
	 * Opens the zip only to identify it; the ZipFile is not kept in the field. With the content
	 * XML present, ZipImport loads the header. Without it, a "Main.xml" entry marks a BACKUP and
	 * anything else UNKNOWN, both with version "0.00".
	 */
	public ZipImport readBackupInfo(String path) throws IOException {
		ZipFile zipFile = new ZipFile(path);
		if (zipFile.getEntry(CONTENT_XML_NAME) != null) {
			ZipImport backupInfo = new ZipImport(zipFile);
			backupInfo.loadContent();
			return backupInfo;
		} else {
			ExportType exportType = ExportType.UNKNOWN;
			if (zipFile.getEntry("Main.xml") != null) {
				exportType = ExportType.BACKUP;
			}
			return new ZipImport(exportType, "0.00");
		}
	}
	
	/**
	 * Returns a new stream for each call, which the caller must close. It gives null when no
	 * archive is loaded, the entry is absent, or opening it fails.
	 */
	public InputStream openZipEntry(String path) {
		if (zipFile != null) {
			ZipEntry entry = zipFile.getEntry(path);
			if (entry != null) {
				try {
					return zipFile.getInputStream(entry);
				} catch (Exception e) {
					Log.logWithoutThrowable("Error while reading Zip Entry " + path, LogCategory.FILESYSTEM);
					return null;
				}
			}
		} 
		return null;
	}
	
	@Override
	protected Repository getManager() {
		return this;
	}
	
	@Override
	protected Widget createWidget(Widget parentControl, RelativeLayout parent, Node childNode) {
		if (childNode.getNodeName().equals("Include")) {
			String name = XmlUtils.getChildText(childNode, "file");
			PageBuilder pb = new PageBuilder(null) {
				@Override
				protected Repository getManager() {
					return ArchiveManager.this;
				}
			};
			if (openZipEntry(name) != null) {
				pb.parseStream(openZipEntry(name));
				pb.build((ScreenLayout)null, (RelativeLayout)null);
			} else {
				Log.logWithoutThrowable("File " + name + " not found in Zip-File " + zipFile.getName(), LogCategory.CORE);
			}
			return null;
		} else {
			return super.createWidget(parentControl, parent, childNode);
		}
	}
	
	/**
	 * Reads the archive's XML entries in a fixed order: pages, gateways, devices, macros, macro
	 * tasks, categories, picture files, widget templates. After each parse the whole map of that
	 * kind is wrapped into items. Since maps and items are not cleared here, loading a second
	 * archive without reset would list earlier entities again. The previous zip is replaced
	 * without being closed. The first exception stops the rest, and the items added up to then
	 * remain.
	 */
	public void loadArchive(File file) {
		try {
			ZipFile zipFile = new ZipFile(file);
			setZipFile(zipFile);
			ZipEntry entry = zipFile.getEntry("Pages.xml");
			if (entry != null) {
				parseStream(zipFile.getInputStream(entry));
				// A zero-sized layout and no parent view let the builder create entities without
				// real screen space.
				build(new ScreenLayout(0, 0, 0), null);
				ArrayList<PageItem> list = new ArrayList<PageItem>();
				for (SetupPage2 page : getPages()) {
					PageItem pageItem = new PageItem(null, page);
					pageItem.enableDependencies();
					pageItem.markConflicting();
					pageItem.getWidgets();
					list.add(pageItem);
				}
				Collections.sort(list);
				items.addAll(list);
			}
			entry = zipFile.getEntry("device/Gateways.xml");
			if (entry != null) {
				parseStream(zipFile.getInputStream(entry));
				build(new ScreenLayout(0, 0, 0), null);
				ArrayList<GatewayItem> list = new ArrayList<GatewayItem>();
				for (BaseGateway2 item : getGateways2()) {
					GatewayItem gatewayItem = new GatewayItem(null, item);
					gatewayItem.enableDependencies();
					gatewayItem.markConflicting();
					list.add(gatewayItem);
				}
				Collections.sort(list);
				items.addAll(list);
			}
			entry = zipFile.getEntry("device/Devices.xml");
			if (entry != null) {
				parseStream(zipFile.getInputStream(entry));
				build(new ScreenLayout(0, 0, 0), null);
				ArrayList<DeviceItem> list = new ArrayList<DeviceItem>();
				for (Device2 item : getControls()) {
					DeviceItem deviceItem = new DeviceItem(null, item);
					deviceItem.enableDependencies();
					deviceItem.markConflicting();
					list.add(deviceItem);
				}
				Collections.sort(list);
				items.addAll(list);
			}
			entry = zipFile.getEntry("Macros.xml");
			if (entry != null) {
				parseStream(zipFile.getInputStream(entry));
				build(new ScreenLayout(0, 0, 0), null);
				ArrayList<MacroItem> list = new ArrayList<MacroItem>();
				for (Macro item : getMacros()) {
					MacroItem macroItem = new MacroItem(null, item);
					macroItem.enableDependencies();
					macroItem.markConflicting();
					list.add(macroItem);
				}
				Collections.sort(list);
				items.addAll(list);
			}
			entry = zipFile.getEntry("MacroTasks.xml");
			if (entry != null) {
				parseStream(zipFile.getInputStream(entry));
				build(new ScreenLayout(0, 0, 0), null);
				ArrayList<MacroTaskItem> list = new ArrayList<MacroTaskItem>();
				for (MacroTask item : getMacroTasks()) {
					MacroTaskItem macroItem = new MacroTaskItem(null, item);
					macroItem.enableDependencies();
					macroItem.markConflicting();
					list.add(macroItem);
				}
				Collections.sort(list);
				items.addAll(list);
			}
			entry = zipFile.getEntry("PictureCategory.xml");
			if (entry != null) {
				parseStream(zipFile.getInputStream(entry));
				build(new ScreenLayout(0, 0, 0), null);
				ArrayList<SetupItem> list = new ArrayList<SetupItem>();
				for (FileEntry pictureCategory : getPictureCategories()) {
					SetupItem pictureCategoryItem = new SetupItem(null, pictureCategory);
					pictureCategoryItem.enableDependencies();
					pictureCategoryItem.markConflicting();
					list.add(pictureCategoryItem);
				}
				Collections.sort(list);
				items.addAll(list);
			}
			// Picture entries are found by path prefix rather than from XML. Each becomes a
			// PictureItem, unsorted, and is recorded in importedFiles.
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				entry = entries.nextElement();
				if (entry.getName().startsWith("int/pic/") 
						 || entry.getName().startsWith("pic/")
						 || entry.getName().startsWith("/storage")) {
					PictureItem picture = new PictureItem(null, entry.getName());
					picture.enableDependencies();
					picture.markConflicting();
					items.add(picture);
					addImportedFile(entry.getName());
				}
			}
			entry = zipFile.getEntry("device/ControlTemplates.xml");
			if (entry != null) {
				parseStream(zipFile.getInputStream(entry));
				build(new ScreenLayout(0, 0, 0), null);
				ArrayList<WidgetTemplate> list = new ArrayList<WidgetTemplate>();
				for (Widget item : getWidgets()) {
					WidgetTemplate widgetTemplate = new WidgetTemplate(null, item);
					widgetTemplate.enableDependencies();
					widgetTemplate.markConflicting();
					list.add(widgetTemplate);
				}
				Collections.sort(list);
				items.addAll(list);
			}
		} catch (Exception e) {
			Log.logThrowable("Error while load Import Zip", LogCategory.CORE, e);
		}	
	}
	
	@SuppressWarnings("unchecked")
	public <T extends TransferItem> T findItem(String fileName, Class<T> itemClass) {
		for (TransferItem item : items) {
			if (itemClass.isInstance(item)) {
				if (item.getDefaultName().equals(fileName)) {
					return (T) item;
				}
			}
		}
		return null;
	}
	
	/**
	 * True only for a picture item with that exact default name whose import mode is not IGNORE.
	 */
	public boolean hasFileItem(String fileName) {
		for (TransferItem item : items) {
			if (item instanceof PictureItem) {
				if (item.getDefaultName().equals(fileName) && !TransferItem.ConflictAction.IGNORE.equals(item.getImportMode())) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Must be called before writeExport for the main page to be renamed to "Main.xml".
	 */
	public void setMainPageName(String mainPageName) {
		this.mainPageName = mainPageName;
	}

	public void addItem(TransferItem item) {
		items.add(item);
	}
	
	/**
	 * Moves an entity back from its disabled map to its active map, using the item's default name
	 * as the key. The lookup only succeeds when that name equals the map key, for example the id
	 * for devices. Example: a PageItem named "Living" looks for "Living.xml". An item that was
	 * never disabled changes nothing. Macro task items are not handled; applyImport picks tasks by
	 * their import mode instead.
	 */
	public void enableItem(TransferItem item) {
		if (item instanceof PageItem) {
			// Pages are kept by file name, while a page item's name is the base name.
			String cdata = item.getDefaultName() + ".xml";
			SetupPage2 disabledPage = disabledPages.get(cdata);
			if (disabledPage != null) {
				disabledPages.remove(cdata);
				pages.put(cdata, disabledPage);
			}
		}
		if (item instanceof DeviceItem) {
			String cdata = item.getDefaultName();
			Device2 disabledDevice = disabledDevices.get(cdata);
			if (disabledDevice != null) {
				disabledDevices.remove(cdata);
				devices.put(cdata, disabledDevice);
			}
		}
		if (item instanceof GatewayItem) {
			String cdata = item.getDefaultName();
			BaseGateway2 disabledGateway = disabledGateways.get(cdata);
			if (disabledGateway != null) {
				disabledGateways.remove(cdata);
				gateways.put(cdata, disabledGateway);
			}
		}
		if (item instanceof MacroItem) {
			String cdata = item.getDefaultName();
			Macro disabledMacro = disabledMacros.get(cdata);
			if (disabledMacro != null) {
				disabledMacros.remove(cdata);
				macros.put(cdata, disabledMacro);
			}
		}
		if (item instanceof PictureItem) {
			String cdata = item.getDefaultName();
			String disabledImportedFile = disabledImportedFiles.get(cdata);
			if (disabledImportedFile != null) {
				disabledImportedFiles.remove(cdata);
				importedFiles.put(cdata, disabledImportedFile);
			}
		}
		if (item instanceof SetupItem) {
			String cdata = item.getDefaultName();
			FileEntry disabledPictureCategory = disabledPictureCategories.get(cdata);
			if (disabledPictureCategory != null) {
				disabledPictureCategories.remove(cdata);
				pictureCategories.put(cdata, disabledPictureCategory);
			}
		}
	}
	
	/**
	 * Mirror of enableItem: moves the entity with the item's key out of the active map, so
	 * applyImport leaves it alone. If the key is not active, nothing happens.
	 */
	public void disableItem(TransferItem item) {
		if (item instanceof PageItem) {
			// Pages are kept by file name, while a page item's name is the base name.
			String cdata = item.getDefaultName() + ".xml";
			SetupPage2 page = pages.get(cdata);
			if (page != null) {
				pages.remove(cdata);
				disabledPages.put(cdata, page);
			}
		}
		if (item instanceof DeviceItem) {
			String cdata = item.getDefaultName();
			Device2 device = devices.get(cdata);
			if (device != null) {
				devices.remove(cdata);
				disabledDevices.put(cdata, device);
			}
		}
		if (item instanceof GatewayItem) {
			String cdata = item.getDefaultName();
			BaseGateway2 gateway = gateways.get(cdata);
			if (gateway != null) {
				gateways.remove(cdata);
				disabledGateways.put(cdata, gateway);
			}
		}
		if (item instanceof MacroItem) {
			String cdata = item.getDefaultName();
			Macro macro = macros.get(cdata);
			if (macro != null) {
				macros.remove(cdata);
				disabledMacros.put(cdata, macro);
			}
		}
		if (item instanceof PictureItem) {
			String cdata = item.getDefaultName();
			String importedFile = importedFiles.get(cdata);
			if (importedFile != null) {
				importedFiles.remove(cdata);
				disabledImportedFiles.put(cdata, importedFile);
			}
		}
		if (item instanceof SetupItem) {
			String cdata = item.getDefaultName();
			FileEntry pictureCategory = pictureCategories.get(cdata);
			if (pictureCategory != null) {
				pictureCategories.remove(cdata);
				disabledPictureCategories.put(cdata, pictureCategory);
			}
		}
	}
	
	/**
	 * Writes the import into the live setup. Each active page, gateway, device, macro and category
	 * is removed from SetupDataManager and added again, so an entity with the same identity is
	 * replaced, and a pending flag is recorded per kind. Macro tasks and widget templates are
	 * taken only in IMPORT mode. Categories and their folders are prepared and saved before
	 * picture files are copied, so the target folders exist.
	 */
	public void applyImport() {
		SetupDataManager manager = SetupDataManager.getInstance();
		
		/* Import Pages */
		
		for (SetupPage2 page: pages.values()) {
			manager.removePage(page);
			manager.addPage(page);
			page.finishLoad();
			manager.addPendingFlag(4);
		}
		
		/* Import Gateways */
		
		for (BaseGateway2 gateway: gateways.values()) {
			manager.removeGateway(gateway);
			manager.addGateway(gateway);
			gateway.requestRefresh();
			manager.addPendingFlag(1);
		}
		
		/* Import Devices */
		
		for (Device2 device: devices.values()) {
			manager.removeDevice(device);
			manager.addControl(device);
			device.markDirty();
			manager.addPendingFlag(2);
		}
		
		/* Import Macros */
		
		for (Macro macro: macros.values()) {
			manager.removeMacro(macro);
			manager.addMacro(macro);
			manager.addPendingFlag(8);
		}
		
		/* Import MacroTasks */
		
		for (TransferItem item : items) {
			if (item instanceof MacroTaskItem) {
				if (TransferItem.ConflictAction.IMPORT.equals(item.getImportMode())) {
					manager.addMacroTask(((MacroTaskItem) item).getMacroTask());
					manager.addPendingFlag(16);
				}
			}
		}
		
		/* Import PictureCategories */
		
		for (FileEntry pictureCategory: pictureCategories.values()) {
			manager.removePictureCategory(pictureCategory);
			manager.addPictureCategory(pictureCategory);
			
			String path = pictureCategory.getPath();
			// For internal categories under pic/ or int/pic/ both a plain copy and an int/ copy of
			// the folder are made. Example: "pic/channels" gives "F/pic/channels" and
			// "F/int/pic/channels", with F the files directory path. Repository paths are resolved
			// against the files directory; any other path is used as an absolute path. A failed
			// mkdirs is only logged.
			if (pictureCategory.isInternal() && (path.startsWith("pic/") || path.startsWith("int/pic/"))) {
				File intPictureDir = new File(IRControlApplication.getFilesDirPath() + "/" + path);
				if (!intPictureDir.exists()) {
					if (!intPictureDir.mkdirs()) {
						Log.logWithoutThrowable("Directory " + path + " could not been created.", LogCategory.FILESYSTEM);
					}
				}
				File intSplashPictureDir = new File(IRControlApplication.getFilesDirPath() + "/int/" + path);
				if (!intSplashPictureDir.exists()) {
					if (!intSplashPictureDir.mkdirs()) {
						Log.logWithoutThrowable("Directory " + path + " could not been created.", LogCategory.FILESYSTEM);
					}
				}
			} else if (pictureCategory.isRepository()) {
				File repositoryDir = new File(IRControlApplication.getFilesDirPath() + "/" + path);
				if (!repositoryDir.exists()) {
					if (!repositoryDir.mkdirs()) {
						Log.logWithoutThrowable("Directory " + path + " could not been created.", LogCategory.FILESYSTEM);
					}
				}
			} else {
				File extPictureDir = new File(path);
				if (!extPictureDir.exists()) {
					if (!extPictureDir.mkdirs()) {
						Log.logWithoutThrowable("Directory " + path + " could not been created.", LogCategory.FILESYSTEM);
					}
				}
			}
		}
		
		if (pictureCategories.size() > 0) {
			manager.savePictureCategories();
		}
		
		manager.saveIfNeeded();

		/* Import Pictures from zipFile */
		boolean repositoryUpdateNeeded = false;
		for (TransferItem item : items) {
			if (item instanceof PictureItem) {
				// Pictures in IGNORE mode, or any mode other than these three, are not copied.
				if (TransferItem.ConflictAction.IMPORT.equals(item.getImportMode())
						|| TransferItem.ConflictAction.OVERWRITE.equals(item.getImportMode())
						|| TransferItem.ConflictAction.RENAME.equals(item.getImportMode())
							) {
					PictureItem pictureItem = (PictureItem) item;
					try {
						File file = new File(pictureItem.getFullPath());
						// An existing target file is kept unless the mode is OVERWRITE, in which
						// case it is deleted first.
						if (file.exists() && !TransferItem.ConflictAction.OVERWRITE.equals(item.getImportMode())) {
							// file already exists and must not be overwritten
							continue;
						} else if (file.exists() && TransferItem.ConflictAction.OVERWRITE.equals(item.getImportMode())) {
							// delete file for overwrite
							file.delete();
						}
						String importPath;
						if (pictureItem.getFallbackCategory().isInternal()) {
							importPath = pictureItem.getFallbackCategory().resolvePath();
						} else {
							importPath = resolveName(SetupItem.class, pictureItem.getFallbackCategory().getPath());
						}
						String sortKey = pictureItem.getDisplayName();
						int separatorIndex = sortKey.lastIndexOf("/");
						if (separatorIndex >= 0) {
							importPath += sortKey.substring(separatorIndex);
						} 
						
						// The zip entry is opened by the item's display name. The target path
						// depends on the category. An internal category read from an entry outside
						// int/ uses files directory plus category path plus the file name of the
						// full path. A non-repository category writes straight to the full path,
						// and a repository category is handled like the first case. Example:
						// category path "pic/channels" and full path ".../a.png" give F +
						// "/pic/channels" + "/a.png".
						InputStream in = openZipEntry(sortKey);
						if (in != null) {
							if (pictureItem.getCategory().isInternal() && !sortKey.startsWith("int/")) {
								importPath = IRControlApplication.getFilesDirPath() + "/" + pictureItem.getCategory().resolvePath();
								
								separatorIndex = pictureItem.getFullPath().lastIndexOf("/");
								if (separatorIndex >= 0) {
									importPath += pictureItem.getFullPath().substring(separatorIndex);
								} 
							} else if (!pictureItem.getCategory().isRepository()) {
								importPath = pictureItem.getFullPath();
							} else {
								importPath = IRControlApplication.getFilesDirPath() + "/" + pictureItem.getCategory().resolvePath();
								
								separatorIndex = pictureItem.getFullPath().lastIndexOf("/");
								if (separatorIndex >= 0) {
									importPath += pictureItem.getFullPath().substring(separatorIndex);
								} 
							}
							
							OutputStream out = new FileOutputStream(importPath);
							byte[] buf = new byte[1024];
							int len;
							while ((len = in.read(buf)) != -1) {
								out.write(buf, 0, len);
							}
							in.close();
							out.flush();
							out.close();
							
							FileEntry category = pictureItem.getCategory();
							// Pictures written to an external category are announced to the media
							// scanner; this needs a current activity to send the broadcast.
							if (category != null && !category.isInternal()) {
								Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
								File fileToScan = new File(pictureItem.getFullPath());
								Uri contentUri = Uri.fromFile(fileToScan);
								mediaScanIntent.setData(contentUri);
								IRControlApplication.getCurrentActivity().sendBroadcast(mediaScanIntent);
							}
						} else {
							Log.logWithoutThrowable("File not found in zip archive: " + pictureItem.getDefaultName(), LogCategory.CORE);
						}
					} catch (Exception e) {
						Log.logThrowable("Error while copying file ", LogCategory.FILESYSTEM, e);
					}
				}
			}
		}
		
		/* Import WidgetTemplates */
		
		for (TransferItem item : items) {
			if (item instanceof WidgetTemplate) {
				if (TransferItem.ConflictAction.IMPORT.equals(item.getImportMode())) {
					Widget template = ((WidgetTemplate) item).getWidget();
					ControlRepository.getInstance().addWidget(template);
					repositoryUpdateNeeded = true;
				}
			}
		}
		// The repository is saved once, and only when at least one template was added.
		if (repositoryUpdateNeeded) {
			ControlRepository.getInstance().save();
		}
	}

	@Override
	public FileReference[] getPictureFiles(FileEntry pictureCategory) {
		ArrayList<FileReference> fileReferences = new ArrayList<FileReference>();
		for (TransferItem item : items) {
			if (item instanceof PictureItem) {
				if (!TransferItem.ConflictAction.IGNORE.equals(item.getImportMode())) {
					PictureItem pictureItem = (PictureItem) item;
					if (pictureCategory.equals(pictureItem.getCategory())) {
						FileReference fileReference = new FileReference(item.getSortKey(), 
								pictureItem.getFolder(), pictureItem.getFullPath());
						fileReferences.add(fileReference);
					}
				}
			}
		}
		return fileReferences.toArray(new FileReference[fileReferences.size()]);
	}

	/**
	 * Releases every item, closes the archive while ignoring close errors, and empties every map
	 * and list. This must run before another loadArchive.
	 */
	public void reset() { 
		for (TransferItem item : items) {
			item.release();
		}
		try {
			if (zipFile != null) {
				zipFile.close();
			}
		} catch (IOException e) {
			// ignore
		}
		zipFile = null;
		pages.clear();
		devices.clear();
		gateways.clear();
		macros.clear();
		macroTasks.clear();
		importedFiles.clear();
		pictureCategories.clear();
		disabledPages.clear();
		disabledDevices.clear();
		disabledGateways.clear();
		disabledMacros.clear();
		disabledMacroTasks.clear();
		disabledImportedFiles.clear();
		disabledPictureCategories.clear();
		items.clear();
	}

	/**
	 * Deletes everything in the files directory, the preserved directories included. A file that
	 * cannot be deleted stays without any log entry.
	 */
	public void clearStore() {
		String filesDirPath = IRControlApplication.getFilesDirPath();
		File filesDir = new File(filesDirPath);
		for (File file : filesDir.listFiles()) {
			if (file.isDirectory()) {
				deleteDirectory(file);
			} else {
				if (file.delete()) {
					Log.log("File " + file.getPath() + " deleted", LogCategory.CORE);
				}
			}
		}
	}
	
	/**
	 * Like clearStore, but top-level directories named in PRESERVED_DIRS are kept; only names at
	 * the top level are checked.
	 */
	public void destroyStore() {
		String filesDirPath = IRControlApplication.getFilesDirPath();
		File filesDir = new File(filesDirPath);
		for (File file : filesDir.listFiles()) {
			if (file.isDirectory()) {
				boolean deletable = true;
				for (String preservedName : PRESERVED_DIRS) {
					if (file.getName().equals(preservedName)) {
						deletable = false;
						Log.log("Directory " + file.getPath() + " skipped while destroy Store", LogCategory.CORE);
						break;
					}
				}
				if (deletable) {
					deleteDirectory(file);
				}
			} else {
				if (file.delete()) {
					Log.log("File " + file.getPath() + " deleted", LogCategory.CORE);
				}
			}
		}
	}
	
	/**
	 * Deletes depth-first and removes the directory itself last. A path that is not a readable
	 * directory makes listFiles return null, and the call then does nothing. If a child cannot be
	 * deleted, the directory delete fails silently.
	 */
	public void deleteDirectory(File directory) {
		File[] files = directory.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				deleteDirectory(file);
			} else {
				if (file.delete()) {
					Log.log("File " + file.getPath() + " deleted", LogCategory.CORE);
				}
			}
		}
		if (directory.delete()) {
			Log.log("Directory " + directory.getPath() + " deleted", LogCategory.CORE);
		}
	}
	
	/**
	 * Rebuilds the int area from the bundled base configuration. The int/ folder is deleted first,
	 * which relies on getFilesDirPath ending with a separator. The storage folders,
	 * int/pic/channels among them, are then recreated, and the raw resource is restored with
	 * onlyIntAllowed set, so only int/ entries are written. A restore error is ignored.
	 */
	public void updateInternalStorage() { 
		Log.logVerbose("Update Application internal storage", LogCategory.APPLICATION);
		String filesDirPath = IRControlApplication.getFilesDirPath();
		deleteDirectory(new File(filesDirPath + "int/"));
		for (String storageLocation: STORAGE_DIRS) {
			File storageDir = new File(filesDirPath, storageLocation);
			if (!storageDir.exists()) {
				storageDir.mkdirs();
			}
		}
		Resources res = IRControlApplication.getInstance().getResources();
		InputStream in = res.openRawResource(R.raw.baseconfiguration);
		try {
			restoreFromStream(in, IRControlApplication.getInstance().getFilesDir(), true);
			Log.logVerbose("Baseconfiguration updated", LogCategory.APPLICATION);
		} catch (IOException e) {
			// ignore
		}
	}

	@Override
	public Bitmap loadBitmap(String fileName) {
		String relativeName = fileName;
		if (fileName.startsWith(IRControlApplication.getFilesDirPath())) {
			relativeName = fileName.substring(IRControlApplication.getFilesDirPath().length());
		}
		Bitmap bitmap = null;
		try {  
			for (TransferItem item : items) {
				if (item instanceof PictureItem) {
					if (item.getDefaultName().equals(relativeName)) {
						String importPath = resolveName(SetupItem.class, ((PictureItem) item).getFallbackCategory().getPath());
						String displayPath = resolveName(PictureItem.class, item.getDisplayName());
						int separatorIndex = displayPath.lastIndexOf("/");
						if (separatorIndex >= 0) {
							importPath += displayPath.substring(separatorIndex);
						} 
						ZipEntry zipEntry = zipFile.getEntry(importPath);
						ZipFile loadZipFile = null;
						if (zipEntry != null) {
							loadZipFile = zipFile;
						} else {
							if (importPath.startsWith("/int")) {
								importPath = importPath.substring(4);
								zipEntry = zipFile.getEntry(importPath);
								if (zipEntry != null) {
									loadZipFile = zipFile;
								} else {
									continue;
								}
							} else {
								continue;
							}
						}
						InputStream in = loadZipFile.getInputStream(zipEntry);
						bitmap = BitmapFactory.decodeStream(in);
					}
				}
			}
		} catch (Exception e) {
			Log.logWithoutThrowable("Error while decoding Zip Bitmap " + fileName, LogCategory.CORE);
		}
		return bitmap;
	}
}
