package cytemex.validation.spectrum;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A spectrum: points in ascending wave number plus a report map of metadata. Equality is identity,
 * as spectra serve as map keys.
 */
public class Spectrum implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Neither equals nor hashCode is overridden, so two spectra are equal only if they are the
	 * same object.
	 */
	private String id_;
	private List<SpectrumPoint> points_ = new ArrayList<SpectrumPoint>();
	private Map<String, Object> report_ = new HashMap<String, Object>();

	public void add(SpectrumPoint point) {
		points_.add(point);
	}

	public SpectrumPoint get(int index) {
		return points_.get(index);
	}

	public int size() {
		return points_.size();
	}

	/**
	 * SpectrumPoint keeps Object equality, so this removes only that very object, at its first
	 * occurrence.
	 */
	public void remove(SpectrumPoint point) {
		points_.remove(point);
	}

	/**
	 * The point with exactly this wave number, or null.
	 */
	public SpectrumPoint getAmplitude(float waveNumber) {
		for (SpectrumPoint p : points_) {
			// This is exact float equality, so a computed wave number must match bit for bit. A
			// NaN never matches.
			if (p.getWaveNumber() == waveNumber) {
				return p;
			}
		}
		return null;
	}

	/**
	 * The live report map; changes show in this spectrum.
	 */
	public Map<String, Object> getReport() {
		return report_;
	}

	public String getID() {
		return id_;
	}

	public List<SpectrumPoint> toList() {
		// Changes to the returned list do not alter this spectrum.
		return new ArrayList<SpectrumPoint>(points_);
	}

	/**
	 * A copy of the id and report with no points.
	 */
	public Spectrum getHeader() {
		Spectrum s = new Spectrum();
		s.id_ = id_;
		// The report copy is shallow: keys added later stay separate, but the value objects are
		// shared.
		s.report_.putAll(report_);
		return s;
	}

	/**
	 * A copy of the id, report and points (the points themselves are shared, being immutable).
	 */
	public Spectrum getClone() {
		Spectrum s = getHeader();
		s.points_.addAll(points_);
		return s;
	}

	/**
	 * Reads a spectrum file: lines "key=value" go into the report, lines "waveNumber amplitude"
	 * are points. The id is the file name without its extension.
	 */
	public static Spectrum readModern(String path) throws IOException {
		Spectrum s = new Spectrum();
		String name = new File(path).getName();
		// Only the last extension is cut, so "scan.01.txt" gives "scan.01".
		s.id_ = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
		// FileReader decodes with the platform default charset.
		BufferedReader in = new BufferedReader(new FileReader(path));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty()) {
					continue;
				}
				int eq = line.indexOf('=');
				// A line starting with '=' is not a report entry. It is parsed as a point, and the
				// parse fails. Report values stay strings.
				if (eq > 0) {
					s.report_.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
				} else {
					String[] tok = line.split("\\s+");
					// Points keep file order and are not sorted. Extra tokens are ignored. A
					// single token throws ArrayIndexOutOfBoundsException, and a non-number throws
					// NumberFormatException.
					s.add(new SpectrumPoint(Float.parseFloat(tok[0]), Float.parseFloat(tok[1])));
				}
			}
		} finally {
			// The reader is closed even when parsing throws.
			in.close();
		}
		return s;
	}

	public String toString() {
		return "Spectrum " + id_ + " " + report_ + " " + points_;
	}
}
