/*
 * Checks a remote update folder for newer files, downloads them, then starts ody/ody.exe with the
 * server details. On the Swing event thread it reads the local settings and the saved local
 * version list, then fetches the remote settings and the remote version list from the folder named
 * by updateurl. Any missing file or required key shows an error dialog and exits. A background
 * thread then compares the two version lists, downloads each differing file through UpdaterFrame,
 * saves the new versions and launches the client. The four Properties fields are shared between
 * those two threads.
 */
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class Main {

	/**
	 * The event-thread task fills these before the download thread starts, and that thread then
	 * reads them. localVersions is also updated there as files arrive.
	 */
	static Properties localProperties, localVersions;
	static Properties remoteProperties, remoteVersions;
	
	private static final String REMOTE_PROPS_NAME = "remote.update.properties";
	private static final String LOCAL_PROPS_NAME = "local.update.properties";
	private static final String LOCAL_VERSIONS_NAME = "local.versions";
	static final String REMOTE_VERSIONS_NAME = "remote.versions";

	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				try {
					UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
				} catch (Exception ex) {
					//do nothing
				}
				
				// The loader is a single shared instance. Local names are read as files relative
				// to the working directory; remote names go through its URL overload.
				PropertiesLoader loader = PropertiesLoader.getInstance();
				
				//Load local properties
				try {
					localProperties = loader.loadProperties(LOCAL_PROPS_NAME);
					try {
						localVersions = loader.loadProperties(LOCAL_VERSIONS_NAME);
					} catch (IOException ex) {
						// A missing or unreadable version file is treated as empty, so every
						// remote entry will count as an update.
						localVersions = new Properties();
					}
				} catch (IOException ex) {
					JOptionPane.showMessageDialog(null, ex.getMessage(), "Failed to load local properties", JOptionPane.ERROR_MESSAGE);
					// Exiting here stops the code below from using a null localProperties.
					System.exit(0);
				}
				
				//Get the updateurl property
				String updateURLtemp = localProperties.getProperty("updateurl", null);
				if (updateURLtemp == null) {
					JOptionPane.showMessageDialog(null, "Error reading local 'updateurl' property, make sure it's in " +
							LOCAL_PROPS_NAME, "Failed to read local properties", JOptionPane.ERROR_MESSAGE);
					System.exit(0);
				}
				if (!updateURLtemp.endsWith("/")) {
					updateURLtemp += "/";
				}
				final String updateURL = updateURLtemp;
				
				//Load remote properties
				try {
					remoteProperties = loader.loadProperties(new URL(updateURL + REMOTE_PROPS_NAME));
					
					try {
						// The keys in this list are file names relative to updateURL, and its
						// values are compared as plain strings. No numeric ordering is involved.
						remoteVersions = loader.loadProperties(new URL(updateURL + REMOTE_VERSIONS_NAME));

						//Get IP property
						final String ip = remoteProperties.getProperty("ip", null);
						if (ip == null) {
							JOptionPane.showMessageDialog(null, "Error reading remote 'ip' property, make sure it's in " +
									updateURL + REMOTE_PROPS_NAME, "Failed to read remote properties", JOptionPane.ERROR_MESSAGE);
							System.exit(0);
						}
						
						//Get the port property
						final String port = remoteProperties.getProperty("port", null);
						if (port == null) {
							JOptionPane.showMessageDialog(null, "Error reading remote 'port' property, make sure it's in " +
									updateURL + REMOTE_PROPS_NAME, "Failed to read remote properties", JOptionPane.ERROR_MESSAGE);
							System.exit(0);
						}
						
						//Get the name property
						final String name = remoteProperties.getProperty("name", null);
						if (name == null) {
							JOptionPane.showMessageDialog(null, "Error reading remote 'name' property, make sure it's in " +
									updateURL + REMOTE_PROPS_NAME, "Failed to read remote properties", JOptionPane.ERROR_MESSAGE);
							System.exit(0);
						}

						// The frame is built here but stays hidden unless something needs
						// downloading.
						final UpdaterFrame updaterFrame = new UpdaterFrame(name + " Updater");
						
						// Downloads run off the event thread so the window can repaint.
						// UpdaterFrame pushes its progress changes back to that thread itself.
						new Thread(new Runnable() {
							@Override
							public void run() {
								
								//See if there are updates available
								ArrayList<String> updatedFiles = new ArrayList<String>();
								for (Object remoteFileObject : remoteVersions.keySet()) {
									String remoteFile = (String)remoteFileObject;
									// A file is selected if it has no local entry or its value
									// differs. For example, remote a.zip=3 against local a.zip=2
									// is selected, while equal values are skipped.
									if (localVersions.get(remoteFile) == null ||
											!localVersions.get(remoteFile).equals(remoteVersions.get(remoteFile))) {
										updatedFiles.add(remoteFile);
									}
								}
								
								//If there are updates, show the frame and download the updates
								if (updatedFiles.size() > 0) {
									updaterFrame.setVisible(true);
									
									for (String updatedFile : updatedFiles) {
										if (updaterFrame.downloadUpdates(updateURL, updatedFile)) {
											// Only successful downloads record the new version, so
											// a failed file is selected again on the next run.
											localVersions.put(updatedFile, remoteVersions.get(updatedFile));
										}
									}
									
									// The list is written even if every download failed.
									// saveProperties reports write errors only to the console.
									loader.saveProperties(localVersions, LOCAL_VERSIONS_NAME);
									
									updaterFrame.setVisible(false);
								}
								
								//Now open ody!
								String[] cmd = {"ody/ody.exe", ip, port, name.replace(" ", "")};
								try {
									Runtime.getRuntime().exec(cmd);
									// The updater exits once the process has been started and does
									// not wait for it. If the launch fails, a message is shown
									// instead.
									System.exit(0);
								} catch (Exception ex) {
									JOptionPane.showMessageDialog(null, ex.getMessage());
								}
							}
						}).start();
						
					} catch (IOException ex) {
						JOptionPane.showMessageDialog(null, ex.getMessage(), "Failed to load remote versions", JOptionPane.ERROR_MESSAGE);
						System.exit(0);
					}
					
				} catch (IOException ex) {
					JOptionPane.showMessageDialog(null, ex.getMessage(), "Failed to load remote properties", JOptionPane.ERROR_MESSAGE);
					System.exit(0);
				}
			}
		});
	}
}
