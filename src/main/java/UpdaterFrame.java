/*
 * Shows a small progress window while files are downloaded into the ody folder. downloadUpdates
 * runs on the caller's worker thread. It streams one file from the update URL, reports bytes and
 * megabytes through the private setters, and hands .zip files to ZipUtil for extraction. Those
 * setters post each widget change to the Swing event thread, so the window stays consistent while
 * the worker blocks on I/O.
 */
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.zip.ZipException;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class UpdaterFrame extends JFrame {

	private static final long serialVersionUID = 1L;
	
	private JProgressBar progressBar;
	private JLabel topStatusText;
	private JLabel statusText;
	
	/**
	 * Every download is written under this folder, which is relative to the working directory and
	 * is also the launcher's folder.
	 */
	private final String DIST_FOLDER = "ody";

	public UpdaterFrame(String title) {
		
		progressBar = new JProgressBar(); 
		topStatusText = new JLabel("Downloading...");
		statusText = new JLabel("0.0 MB/ 0.0 MB");
		
		setTitle(title);
		// Closing the window ends the whole program, including any download in progress.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setupGUI();
		pack();
		setLocationRelativeTo(null);
	}

	private void setupGUI() {
		setPreferredSize(new Dimension(400, 200));
		GridBagConstraints c = new GridBagConstraints();
		progressBar.setPreferredSize(new Dimension(250, 20));
		progressBar.setStringPainted(true);
		setLayout(new GridBagLayout());
		
		c.insets = new Insets(5, 5, 5, 5);
		c.gridy = 0;
		add(progressBar, c);
		
		c.gridy = 1;
		c.insets = new Insets(5, 5, 1, 5);
		add(topStatusText, c);
		
		c.insets = new Insets(1, 5, 5, 5);
		c.gridy = 2;
		add(statusText, c);
	}
	
	/**
	 * This and the next three setters queue their change with invokeLater because they are called
	 * from the download thread, not the event thread.
	 */
	private void setMaxProgress(final int progress) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				progressBar.setMaximum(progress);
			}
		});
	}
	
	private void setProgress(final int progress) {
	    SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				progressBar.setValue(progress);
			}
		});
	}
	
	private void setStatus(final String status) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				statusText.setText(status);
			}
		});
	}
	
	private void setTopStatus(final String status) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				topStatusText.setText(status);
			}
		});
	}
	
	/**
	 * Returns true only if the download and any extraction finished without an IOException. Errors
	 * are shown in a dialog and the method returns false.
	 */
	public boolean downloadUpdates(String updateURL, String updateFile) {
		
		boolean success = false;
        
        // The folder must exist before the output stream is opened.
        new File(DIST_FOLDER).mkdir();
		
		setTopStatus("Downloading " + updateFile + "...");
		
		try {
            File distDir = new File(DIST_FOLDER).getCanonicalFile();
            File targetFile = new File(distDir, updateFile).getCanonicalFile();
            // The canonical paths must place the target strictly inside the folder. For example,
            // ../x resolves outside it and . resolves to the folder itself, so both are rejected.
            if (!targetFile.toPath().startsWith(distDir.toPath()) || targetFile.equals(distDir)) {
                throw new IOException("Invalid update file name: " + updateFile);
            }
            
            URL fileURL = new URL(updateURL + updateFile);
            
            BufferedInputStream in = null;
            FileOutputStream fout = null;
            
            try {
            	// The size is read over a separate connection and is -1 when the server sends no
            	// length.
            	int downloadSize = fileURL.openConnection().getContentLength();
            	
            	setMaxProgress(downloadSize);
            	
            	in = new BufferedInputStream(fileURL.openStream());
	            // Any existing copy of the file is overwritten in place.
	            fout = new FileOutputStream(targetFile);
	
	            final byte data[] = new byte[1024];
	            int bytesRead = 0;
	            int count;
	            while ((count = in.read(data, 0, data.length)) != -1) {
	            	
	            	// The value is rounded to one decimal place. For example, 1,600,000 bytes /
	            	// 1,048,576 = 1.526, times 10 is 15.26, which rounds to 15 and gives 1.5 MB.
	            	// The figure shows the bytes received before this chunk.
	            	float mbRead = Math.round(bytesRead / (float)(1024*1024) * 10) / 10.0f;
	            	float mbTotal = Math.round(downloadSize / (float)(1024*1024) * 10) / 10.0f;
	            	
	            	setProgress(bytesRead);
	            	setStatus(mbRead + " MB / " + mbTotal + " MB");
	            	
	                fout.write(data, 0, count);
	                bytesRead += count; 
	                
	                // This keeps the progress value from exceeding the maximum when the server
	                // sends more than it announced. No cap is applied when the size is unknown.
	                if (downloadSize >= 0 && bytesRead > downloadSize) {
	                	bytesRead = downloadSize;
	                }
	            }
            }
            finally {
                if (in != null)
                    in.close();
                if (fout != null)
                    fout.close();
            }
            
            if (updateFile.endsWith(".zip")) {
        		setTopStatus("Extracting " + updateFile + "...");
        		// The archive path is built from the folder and the file name checked above.
        		// Extraction targets the same folder.
        		ZipUtil.getInstance().extractFolder(DIST_FOLDER + "/" + updateFile, DIST_FOLDER);
        	}
            success = true;
            
		} catch (ZipException ex) {
			JOptionPane.showMessageDialog(null, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			ex.printStackTrace();
		} catch (IOException ex) {
			JOptionPane.showMessageDialog(null, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			ex.printStackTrace();
		}
		
		return success;
	}
	
}
