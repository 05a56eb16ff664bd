/*
 * Reads and writes java.util.Properties through one shared instance. Local files use the standard
 * Properties format. Remote files are fetched from a URL and parsed line by line with a simpler
 * key=value rule.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.Properties;

public class PropertiesLoader {

	private static final PropertiesLoader instance = new PropertiesLoader();
	
	private PropertiesLoader() {
	}
	
	public static PropertiesLoader getInstance() { return instance; }
	
	/**
	 * The path is opened relative to the working directory. A missing file surfaces as an
	 * IOException from the stream constructor.
	 */
	public Properties loadProperties(String propertiesFile) throws IOException {
        Properties properties = new Properties();
        
        FileInputStream file = new FileInputStream(propertiesFile);
        
        try {
            properties.load(file);
        } finally {
            file.close();
        }
        
        return properties;	
    }
	
	/**
	 * Only lines containing '=' are kept, and each is split at the first '='. For example, " a.zip
	 * = 3 " gives key a.zip with value 3, and x=y=z gives key x with value y=z. Escapes and
	 * continuation lines are not interpreted.
	 */
	public Properties loadProperties(URL propertiesURL) throws IOException {
		InputStream is = propertiesURL.openStream();
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String line;
		Properties props = new Properties();
		try {
			while ((line = br.readLine()) != null) {
				if (line.contains("=")) {
					String[] parts = line.split("=", 2);
					props.put(parts[0].trim(), parts[1].trim());
				}
			}
		} finally {
			is.close();
			br.close();
		}
		return props;
	}
	
	/**
	 * The file is overwritten with the store header comment. An IOException is printed rather than
	 * thrown, so the caller cannot tell that saving failed.
	 */
	public void saveProperties(Properties p, String fileName) {
		try {
			File propsFile = new File(fileName);
			if (!propsFile.exists()) {
				propsFile.createNewFile();
			}
			OutputStream outPropFile = new FileOutputStream(fileName);
			p.store(outPropFile, "Updated version number");
			outPropFile.close();
		} catch(IOException ioe) {
			ioe.printStackTrace();
		}
	}
}
