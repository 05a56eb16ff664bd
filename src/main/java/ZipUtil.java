/*
 * Unpacks every entry of a zip archive into a destination folder, recreating its folder layout,
 * through one shared instance that getInstance hands out.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class ZipUtil {

	private static final ZipUtil instance = new ZipUtil();
	
	private ZipUtil() {
	}
	
	public static ZipUtil getInstance() { return instance; }
	
	public void extractFolder(String zipFile, String extractFolder) throws ZipException, IOException {
		ZipFile zip = new ZipFile(zipFile);
		try {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File destFile = new File(extractFolder, entry.getName());
				if (entry.isDirectory()) {
					destFile.mkdirs();
					continue;
				}
				// Archives may hold a file without a separate entry for its folder, as the test's
				// sub/inner.txt does, so the parent folders are created before the output file is
				// opened.
				destFile.getParentFile().mkdirs();
				InputStream in = zip.getInputStream(entry);
				OutputStream out = new FileOutputStream(destFile);
				try {
					in.transferTo(out);
				} finally {
					in.close();
					out.close();
				}
			}
		} finally {
			zip.close();
		}
	}
}
