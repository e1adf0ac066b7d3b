/*
 * Keeps one instance per ErrorSensor in a static map; getSensorInstance builds it on first
 * request, and the constructor loads that sensor's parameter table and message map from classpath
 * resources at once. I/O failures are printed and swallowed, leaving the table an empty array and
 * the message map null; a missing messages resource also gives null. The PCA object stays null
 * until setPCAObject reads one from a file.
 */
package cytemex.validation.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Per-sensor holder of the validation data: the standard-sample parameter table and the hard-error
 * messages, read from the classpath folder /cytemex/validation/core/ (files
 * &lt;sensor&gt;StandardParameters.csv and &lt;sensor&gt;HardErrorMessages.properties, sensor in
 * lower case), and the PCA object read from a file.
 */
public class ValidationFileManager {

	private static final String RESOURCE_DIR = "/cytemex/validation/core/";

	/**
	 * Touched only in synchronized getSensorInstance and never cleared, so each sensor's files are
	 * read at most once per process.
	 */
	private static final Map<ErrorSensor, ValidationFileManager> instances_ = new HashMap<ErrorSensor, ValidationFileManager>();

	private final String parameterFilename_;
	private float[][] standardParameters_ = new float[0][];
	private Map<String, String> hardErrorMessages_;
	private PCAObject pcaObject_;

	private ValidationFileManager(ErrorSensor sensor) {
		String prefix = sensor.name().toLowerCase();
		parameterFilename_ = prefix + "StandardParameters.csv";
		try {
			standardParameters_ = readTable(RESOURCE_DIR + parameterFilename_);
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			hardErrorMessages_ = readMessages(RESOURCE_DIR + prefix + "HardErrorMessages.properties");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static synchronized ValidationFileManager getSensorInstance(ErrorSensor sensor) {
		ValidationFileManager instance = instances_.get(sensor);
		if (instance == null) {
			instance = new ValidationFileManager(sensor);
			instances_.put(sensor, instance);
		}
		return instance;
	}

	/**
	 * One row per line, values separated by ','; lines starting with '#' are comments.
	 */
	private static float[][] readTable(String resource) throws IOException {
		InputStream is = ValidationFileManager.class.getResourceAsStream(resource);
		if (is == null) {
			return new float[0][];
		}
		List<float[]> rows = new ArrayList<float[]>();
		BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				// Each row gets as many values as its line has fields, so rows may differ in
				// length; "1, 2.5,3" gives {1.0, 2.5, 3.0}. An empty or non-numeric cell throws
				// NumberFormatException, which is not an IOException and escapes the constructor.
				String[] tok = line.split(",");
				float[] row = new float[tok.length];
				for (int i = 0; i < tok.length; i++) {
					row[i] = Float.parseFloat(tok[i].trim());
				}
				rows.add(row);
			}
		} finally {
			in.close();
		}
		return rows.toArray(new float[rows.size()][]);
	}

	private static Map<String, String> readMessages(String resource) throws IOException {
		InputStream is = ValidationFileManager.class.getResourceAsStream(resource);
		if (is == null) {
			return null;
		}
		Properties p = new Properties();
		try {
			// Loading through a UTF-8 reader reads non-ASCII text as written, not as ISO-8859-1.
			p.load(new InputStreamReader(is, "UTF-8"));
		} finally {
			is.close();
		}
		Map<String, String> map = new HashMap<String, String>();
		for (String key : p.stringPropertyNames()) {
			map.put(key, p.getProperty(key));
		}
		return map;
	}

	/**
	 * Returns the held array itself, so a caller's changes are seen by every later user of this
	 * sensor's instance.
	 */
	public float[][] getStandardParameters() {
		return standardParameters_;
	}

	public Map<String, String> getHardErrorMessageMap() {
		return hardErrorMessages_;
	}

	public String getParameterFilename() {
		return parameterFilename_;
	}

	public PCAObject getPCAObject() {
		return pcaObject_;
	}

	/**
	 * Reads a Java-serialised PCAObject from the file.
	 */
	public void setPCAObject(File file) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
		try {
			// The field is assigned only after readObject succeeds, so a failed read keeps the
			// previous object; a file holding another type fails the cast with ClassCastException.
			pcaObject_ = (PCAObject) in.readObject();
		} finally {
			in.close();
		}
	}
}
