/*
 * Exercises ArchiveManager on its own, with no activity running. Backups and exports are written
 * to temporary zip files and inspected with ZipFile. They are then read back through
 * readBackupInfo, extractArchive, restoreFromStream and loadArchive. Setup files live in the
 * Robolectric application's files folder, which setUp looks up before each test and write fills.
 * The zip, node and macro helpers build archives and setup objects from inline strings, so each
 * test holds all its own data. ArchiveManager is one shared instance for every test, which is why
 * the import test calls reset before it loads.
 */
package ch.cec.ircontrol.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Node;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.action.PageAction;
import ch.cec.ircontrol.device.UdpDevice;
import ch.cec.ircontrol.macro.Macro;
import ch.cec.ircontrol.setup.ExportType;
import ch.cec.ircontrol.setup.SetupPage2;

@RunWith(RobolectricTestRunner.class)
public class ArchiveManagerTest {

	/**
	 * Files folder of the Robolectric application; backups are taken from it and restored into it.
	 */
	private File filesDir;

	@Before
	public void setUp() {
		filesDir = RuntimeEnvironment.getApplication().getFilesDir();
	}

	/**
	 * Writes UTF-8 text under the files folder and overwrites any existing file; parent folders
	 * are made first so names such as device/Gateways.xml work.
	 */
	private void write(String name, String content) throws IOException {
		File f = new File(filesDir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Builds a zip from alternating entry names and contents: zip("Main.xml", "<Items/>") gives
	 * one entry. An odd count fails with ArrayIndexOutOfBoundsException on the missing content.
	 * The stream is closed before returning, so the finished archive is on disk when ZipFile or
	 * readBackupInfo opens it.
	 */
	private static File zip(String... namesAndContents) throws IOException {
		File f = File.createTempFile("archive", ".zip");
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
			for (int i = 0; i < namesAndContents.length; i += 2) {
				z.putNextEntry(new ZipEntry(namesAndContents[i]));
				z.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return f;
	}

	/**
	 * Parses the string and returns its root element, the form that the Macro and SetupPage2
	 * constructors take.
	 */
	private static Node node(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}

	private static Macro macro(String xml) throws Exception {
		return new Macro(node(xml));
	}

	@Test
	public void backupHoldsTheFilesAndRestoreBringsThemBack() throws Exception {
		String pages = "<Items><Page><file>Main.xml</file></Page></Items>";
		write("Pages.xml", pages);
		write("device/Gateways.xml", "<Items/>");
		write("log/IRControl.powerlog", "log");
		File backup = File.createTempFile("backup", ".zip");
		try (OutputStream out = new FileOutputStream(backup)) {
			// writeBackup is given the files folder path and a description; the output stream is
			// closed before ZipFile opens the backup.
			ArchiveManager.getInstance().writeBackup(out, IRControlApplication.getFilesDirPath(), "nightly");
		}
		try (ZipFile z = new ZipFile(backup)) {
			assertNotNull(z.getEntry("Pages.xml"));
			assertNotNull(z.getEntry("device/Gateways.xml"));
			// IRControl.content.xml is the header entry that readBackupInfo takes the content type
			// from below.
			assertNotNull(z.getEntry("IRControl.content.xml"));
		}
		assertEquals(ExportType.BACKUP, ArchiveManager.getInstance().readBackupInfo(backup.getPath()).getContentType());

		// Deleting these files before extractArchive shows that Pages.xml comes back from the
		// archive rather than surviving from before.
		new File(filesDir, "Pages.xml").delete();
		new File(filesDir, "log/IRControl.powerlog").delete();
		ArchiveManager.getInstance().extractArchive(backup, filesDir);

		assertEquals(pages, new String(Files.readAllBytes(new File(filesDir, "Pages.xml").toPath()), StandardCharsets.UTF_8));
		// the log is part of the backup but is never restored
		assertFalse(new File(filesDir, "log/IRControl.powerlog").exists());
	}

	@Test
	public void archivesWithoutHeaderAndEntriesOutsideTheTargetAreReported() throws Exception {
		// no content header: an old backup is known by its Main.xml, anything else is unknown
		assertEquals(ExportType.BACKUP, ArchiveManager.getInstance().readBackupInfo(zip("Main.xml", "<Items/>").getPath()).getContentType());
		// With no header and no Main.xml, nothing marks the archive as a backup, so the type falls
		// back to UNKNOWN.
		assertEquals(ExportType.UNKNOWN, ArchiveManager.getInstance().readBackupInfo(zip("notes.txt", "x").getPath()).getContentType());

		// An entry name starting with ../ resolves to the parent of filesDir, not to a place
		// inside it.
		File evil = zip("../escaped.txt", "x");
		try (FileInputStream in = new FileInputStream(evil)) {
			// restoreFromStream must throw an IOException; fail is reached only if it returns
			// normally.
			ArchiveManager.getInstance().restoreFromStream(in, filesDir, false);
			fail("an entry outside the target directory must be refused");
		} catch (IOException expected) {
			assertTrue(expected.getMessage().contains("outside of the target directory"));
		}
		// Looking in the parent folder confirms that the refused entry left no file behind.
		assertFalse(new File(filesDir.getParentFile(), "escaped.txt").exists());
	}

	@Test
	public void exportedMacroIsImportedAndARenameChangesItsReferences() throws Exception {
		// A macro with nothing but its id, Evening, which is also the name findItem looks up after
		// the load.
		Macro evening = macro("<Macro><id>Evening</id></Macro>");
		File export = File.createTempFile("export", ".zip");
		try (OutputStream out = new FileOutputStream(export)) {
			ArchiveManager.getInstance().writeExport(out, new TransferItem[] {new MacroItem(null, evening)}, "macros");
		}
		assertEquals(ExportType.EXPORT, ArchiveManager.getInstance().readBackupInfo(export.getPath()).getContentType());

		ArchiveManager.getInstance().reset();
		ArchiveManager.getInstance().loadArchive(export);
		MacroItem item = ArchiveManager.getInstance().findItem("Evening", MacroItem.class);
		assertNotNull(item);
		assertTrue(item.isConflicting());

		// renamed on import: a reference to the new name finds the imported macro
		item.setImportMode(TransferItem.ConflictAction.RENAME);
		item.setLabel("Night");
		// The imported macro keeps its id Evening, yet getMacro finds it under its new label
		// Night.
		assertEquals("Evening", ArchiveManager.getInstance().getMacro("Night").getId());
	}

	@Test
	public void chosenPageDeviceAndMacroAreExportedAndAPageRenameIsFollowedByItsReferences() throws Exception {
		// Living.xml is written to the files folder because the export below is expected to hold
		// it as an entry.
		write("Living.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n<basePageWidth>1280</basePageWidth>"
				+ "<basePageHeight>800</basePageHeight><type>Normal</type>\n</Items>\n");
		SetupPage2 living = new SetupPage2(node("<Page><name>Living</name><file>Living.xml</file><type>Normal</type></Page>"));
		// The device is built in code with only an id and a gateway name; the export is expected
		// to put it into device/Devices.xml.
		UdpDevice amp = new UdpDevice();
		amp.setId("amp");
		amp.setGateway("udp");
		Macro goLiving = macro("<Macro><id>GoLiving</id><Action type=\"Page\"><file>Living.xml</file></Action></Macro>");
		File export = File.createTempFile("export", ".zip");
		try (OutputStream out = new FileOutputStream(export)) {
			ArchiveManager.getInstance().writeExport(out, new TransferItem[] {new PageItem(null, living), new DeviceItem(null, amp),
					new MacroItem(null, goLiving)}, "living room");
		}
		// Each kind of item has its own entry: the page file plus its Pages.xml listing, devices
		// under device/, and macros in Macros.xml.
		try (ZipFile z = new ZipFile(export)) {
			assertNotNull(z.getEntry("Living.xml"));
			assertNotNull(z.getEntry("Pages.xml"));
			assertNotNull(z.getEntry("device/Devices.xml"));
			assertNotNull(z.getEntry("Macros.xml"));
		}

		// the page is renamed on import (by its base name, as Change ID gives it): the macro's page
		// action follows the new name
		assertTrue(new MacroItem(null, goLiving).renameReferences(new PageItem(null, living), "Living", "Lounge"));
		// The new MacroItem wraps the same goLiving object, so the rename shows on goLiving: the
		// base names Living and Lounge turn the action's Living.xml into Lounge.xml.
		assertEquals("Lounge.xml", ((PageAction) goLiving.getActions()[0]).getFile());
	}

	@Test
	public void dependencyCheckReportsAMissingPage() throws Exception {
		// Missing.xml is neither written nor listed, so the page action has nothing to resolve to.
		Macro macro = macro("<Macro><id>GoTo</id><Action type=\"Page\"><file>Missing.xml</file></Action></Macro>");
		MacroItem item = new MacroItem(null, macro);
		// refreshState runs the dependency check whose outcome the assertions below read.
		item.refreshState();
		assertFalse(item.isEnabled());
		ControlBinding[] refs = item.getReferences();
		// The macro has a single page action, so there is exactly one reference, and it cannot be
		// resolved.
		assertEquals(1, refs.length);
		assertFalse(refs[0].isResolvable());
	}
}
