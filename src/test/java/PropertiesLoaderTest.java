/*
 * Checks PropertiesLoader against files in a JUnit temporary folder. The checks cover loading from
 * a URL with trimming and splitting, a save followed by a load from a path returning equal
 * Properties, and an IOException when the path does not exist.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PropertiesLoaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final PropertiesLoader loader = PropertiesLoader.getInstance();

	@Test
	public void remotePropertiesAreTrimmedAndSplitAtFirstEquals() throws Exception {
		File remote = tmp.newFile("remote.update.properties");
		Files.writeString(remote.toPath(), " name = Demo Server \nno separator here\nurl=http://host/?a=b\n");

		Properties props = loader.loadProperties(remote.toURI().toURL());

		// Three lines go in, but the line without an equals sign is dropped, so two keys remain;
		// url keeps "?a=b" because only the first equals splits key from value.
		assertEquals(2, props.size());
		assertEquals("Demo Server", props.getProperty("name"));
		assertEquals("http://host/?a=b", props.getProperty("url"));
	}

	@Test
	public void savedVersionsLoadBack() throws Exception {
		Properties versions = new Properties();
		versions.put("data.zip", "2");
		versions.put("maps/start.map", "1.5");
		String file = new File(tmp.getRoot(), "local.versions").getPath();

		loader.saveProperties(versions, file);

		assertEquals(versions, loader.loadProperties(file));
	}

	@Test(expected = IOException.class)
	public void missingLocalFileThrows() throws Exception {
		loader.loadProperties(new File(tmp.getRoot(), "local.versions").getPath());
	}
}
