/*
 * Builds a small zip in a temporary folder and checks two things. extractFolder must restore a
 * top-level file and a file in a subfolder with their contents. Text that is not a zip archive
 * must make it throw ZipException.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void extractsTopFilesAndSubfolders() throws Exception {
		File zip = tmp.newFile("update.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("top.txt"));
		out.write("top".getBytes());
		// No "sub/" folder entry is written, so extraction has to create the folder itself.
		out.putNextEntry(new ZipEntry("sub/inner.txt"));
		out.write("inner".getBytes());
		out.close();
		File dest = tmp.newFolder("ody");

		ZipUtil.getInstance().extractFolder(zip.getPath(), dest.getPath());

		assertEquals("top", Files.readString(new File(dest, "top.txt").toPath()));
		assertEquals("inner", Files.readString(new File(dest, "sub/inner.txt").toPath()));
	}

	@Test(expected = ZipException.class)
	public void rejectsFileThatIsNotAZip() throws Exception {
		File notZip = tmp.newFile("broken.zip");
		Files.writeString(notZip.toPath(), "not a zip");
		ZipUtil.getInstance().extractFolder(notZip.getPath(), tmp.getRoot().getPath());
	}
}
