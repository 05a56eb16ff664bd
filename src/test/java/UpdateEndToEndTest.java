/*
 * Serves stubs/update-site over HTTP on a loopback port, records each requested path, points a
 * fresh player folder at that server and runs Main twice in a child JVM. The first run must copy
 * the site's files into ody, leave local.versions equal to remote.versions and launch the stub
 * client with host, port and name. The second run, with versions already current, must fetch only
 * the two properties files.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/** Runs Main as a player starts it, against stubs/update-site served on 127.0.0.1. */
public class UpdateEndToEndTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Path site = Path.of("stubs/update-site");
	/**
	 * The server's handler threads add to this list while the test thread reads it, so it is a
	 * thread-safe list.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	private HttpServer server;

	@After
	public void stopServer() {
		// Runs even when the test fails, so the server never outlives it; stop(0) does not wait
		// for exchanges still in progress.
		server.stop(0);
	}

	@Test
	public void updatesThenStartsClientAndSecondStartDownloadsNothing() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().getPath());
			// Dropping the leading slash makes the request path resolve inside the site folder; a
			// missing file gets 404 with no body, signalled by length -1.
			Path file = site.resolve(exchange.getRequestURI().getPath().substring(1));
			if (Files.isRegularFile(file)) {
				byte[] body = Files.readAllBytes(file);
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();

		File player = tmp.getRoot();
		// Port 0 asked the system for a free port, so the port actually bound is read back and
		// written into updateurl.
		Files.writeString(player.toPath().resolve("local.update.properties"),
				"updateurl=http://127.0.0.1:" + server.getAddress().getPort() + "\n");
		Path client = player.toPath().resolve("ody/ody.exe");
		Files.createDirectories(client.getParent());
		Files.copy(Path.of("stubs/client/ody/ody.exe"), client, StandardCopyOption.COPY_ATTRIBUTES);
		Properties remote = PropertiesLoader.getInstance().loadProperties(site.resolve("remote.update.properties").toUri().toURL());
		String expectedArgs = "127.0.0.1 " + remote.getProperty("port") + " " + remote.getProperty("name").replace(" ", "");

		runUpdater(player, expectedArgs);

		assertEquals(Files.readString(site.resolve("readme.txt")), Files.readString(player.toPath().resolve("ody/readme.txt")));
		assertTrue(new File(player, "ody/config.txt").isFile());
		assertTrue(new File(player, "ody/maps/start.map").isFile());
		Properties remoteVersions = PropertiesLoader.getInstance().loadProperties(site.resolve("remote.versions").toUri().toURL());
		assertEquals(remoteVersions, PropertiesLoader.getInstance().loadProperties(new File(player, "local.versions").getPath()));

		requests.clear();
		runUpdater(player, expectedArgs);
		// The second run must fetch exactly these two files in this order and download nothing
		// else.
		assertEquals(List.of("/remote.update.properties", "/remote.versions"), requests);
	}

	private void runUpdater(File player, String expectedArgs) throws Exception {
		Path args = player.toPath().resolve("ody/args.txt");
		// Deleting the old file keeps the first run's output from satisfying the second run's
		// check.
		Files.deleteIfExists(args);
		Process updater = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "Main")
				.directory(player).inheritIO().start();
		boolean finished = updater.waitFor(60, TimeUnit.SECONDS);
		// Kills the child if it is still running after the timeout and has no effect once it has
		// exited.
		updater.destroyForcibly();
		assertTrue("updater did not finish", finished);
		// The file may appear after Main exits, so this polls up to 50 times at 100 ms, about five
		// seconds, until it exists and is not empty.
		for (int i = 0; i < 50 && (!Files.exists(args) || Files.size(args) == 0); i++) {
			Thread.sleep(100);
		}
		assertEquals(expectedArgs, Files.readString(args).trim());
	}
}
