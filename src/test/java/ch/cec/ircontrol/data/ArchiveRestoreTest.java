package ch.cec.ircontrol.data;

import static ch.cec.ircontrol.data.DataImportTest.items;
import static ch.cec.ircontrol.data.DataImportTest.load;
import static ch.cec.ircontrol.data.DataImportTest.openDataTransfer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ch.cec.ircontrol.AppRun;
import devices.ShadowWifiP2pStandIn;

/**
 * Data Transfer's Process on a full backup or a service file. A class of its own: the restore
 * replaces the files the app has loaded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = ShadowWifiP2pStandIn.class)
public class ArchiveRestoreTest {

	/**
	 * An archive of these stored entries whose last entry's data no longer matches its checksum, as
	 * a backup damaged on the card is.
	 */
	private static File damagedArchive(String... namesAndContents) throws Exception {
		File f = File.createTempFile("backup", ".zip");
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
			for (int i = 0; i < namesAndContents.length; i += 2) {
				byte[] data = namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8);
				ZipEntry entry = new ZipEntry(namesAndContents[i]);
				CRC32 crc = new CRC32();
				crc.update(data);
				entry.setMethod(ZipEntry.STORED);
				entry.setSize(data.length);
				entry.setCrc(crc.getValue());
				z.putNextEntry(entry);
				z.write(data);
			}
		}
		byte[] bytes = Files.readAllBytes(f.toPath());
		String last = namesAndContents[namesAndContents.length - 1];
		int at = new String(bytes, StandardCharsets.ISO_8859_1).indexOf(last);
		bytes[at] = (byte) (bytes[at] + 1);
		Files.write(f.toPath(), bytes);
		return f;
	}

	/** Loads the archive in the import tab, checks its list title and presses Process. */
	private static DataTransferActivity process(File archive, String title) throws Exception {
		DataTransferActivity transfer = openDataTransfer();
		View decor = transfer.getWindow().getDecorView();
		load(transfer, archive);
		AppRun.waitFor(() -> transfer.importAdapter.getCount() > 0 && AppRun.findByText(decor, "Process").isEnabled(), 10000);
		assertEquals(title, transfer.importAdapter.getItem(0).getDefaultName());
		AppRun.findByText(decor, "Process").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return transfer;
	}

	@Test
	public void aBackupThatCannotBeExtractedIsReportedOnTheImportTab() throws Exception {
		File backup = damagedArchive("IRControl.content.xml", items("<Header><Type>BACKUP</Type>"
				+ "<Version>1.0</Version><Description>nightly</Description></Header>"),
				"Main.xml", items("<basePageWidth>1280</basePageWidth><basePageHeight>800</basePageHeight>"));
		try {
			DataTransferActivity transfer = process(backup, "Full Backup");
			// the current setup is gone already: the user is told, and no restart hides it
			assertTrue(AppRun.texts(transfer.getWindow().getDecorView()).contains("Error while restoring the backup"));
			assertFalse(transfer.isFinishing());
		} finally {
			WifiDirectManager.getInstance().stop();
		}
	}

	@Test
	public void aServiceFileThatCannotBeExtractedIsReportedOnTheImportTab() throws Exception {
		File service = damagedArchive("IRControl.content.xml", items("<Header><Type>SERVICEFILE</Type>"
				+ "<Version>1.0</Version><Description>templates</Description></Header>"),
				"int/Templates.xml", items(""));
		try {
			DataTransferActivity transfer = process(service, "Service Update");
			assertTrue(AppRun.texts(transfer.getWindow().getDecorView()).contains("Error while restoring the service files"));
		} finally {
			WifiDirectManager.getInstance().stop();
		}
	}
}
