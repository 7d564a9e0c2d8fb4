package app.common;

import android.app.Activity;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Backup archives. createZip writes dir/zipName holding an info.dat entry (the backup format
 * version) and the named files and folders of dir, under their paths relative to dir. extract
 * unpacks an archive into a folder: EXTRACT_INFO takes out info.dat only, EXTRACT_DATA every
 * other entry, so the data file, photos and reports land where createZip took them from.
 */
public class ZipArchive {

	public static final int EXTRACT_INFO = 1;
	public static final int EXTRACT_DATA = 2;

	private static final String INFO_ENTRY = "info.dat";

	/**
	 * Names that do not exist in dir are skipped. Failures are only printed.
	 */
	public static void createZip(String dir, String zipName, String[] names) {
		ZipOutputStream zos = null;
		try {
			zos = new ZipOutputStream(new FileOutputStream(new File(dir, zipName)));
			zos.putNextEntry(new ZipEntry(INFO_ENTRY));
			zos.write(("" + BackupManager.formatVersion).getBytes());
			zos.closeEntry();
			for (String name : names) {
				addEntry(zos, new File(dir, name), name);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (zos != null) zos.close();
		} catch (Exception e) {}
	}

	private static void addEntry(ZipOutputStream zos, File file, String entryName) throws Exception {
		if (!file.exists()) return;
		if (file.isDirectory()) {
			for (File f : file.listFiles()) {
				addEntry(zos, f, entryName + "/" + f.getName());
			}
			return;
		}
		zos.putNextEntry(new ZipEntry(entryName));
		FileInputStream in = new FileInputStream(file);
		try {
			copy(in, zos);
		} finally {
			in.close();
		}
		zos.closeEntry();
	}

	/**
	 * Returns false when the archive cannot be opened or read to its end.
	 */
	public static boolean extract(Activity activity, Uri zipUri, String dir, int mode) {
		ZipInputStream zis = null;
		boolean done = false;
		try {
			zis = new ZipInputStream(activity.getContentResolver().openInputStream(zipUri));
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				if (entry.isDirectory()) continue;
				if (entry.getName().equals(INFO_ENTRY) != (mode == EXTRACT_INFO)) continue;
				File out = new File(dir, entry.getName());
				if (!out.getCanonicalPath().startsWith(new File(dir).getCanonicalPath() + File.separator)) continue;
				out.getParentFile().mkdirs();
				FileOutputStream fos = new FileOutputStream(out);
				try {
					copy(zis, fos);
				} finally {
					fos.close();
				}
			}
			done = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (zis != null) zis.close();
		} catch (Exception e) {}
		return done;
	}

	private static void copy(InputStream in, OutputStream out) throws Exception {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
	}
}
