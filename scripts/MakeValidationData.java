/*
 * Builds synthetic spectra on a fixed 251-point wavelength grid and uses them to write raw count
 * files, a serialised three-component PCA model, a standard-parameter table and two serialised
 * random forests. The grid W, the parsed standard absorbance stdAbs and the one seeded generator R
 * are shared by every generator method, so main must fill W and stdAbs before anything else runs.
 * Spectra flow from the band and lamp models through counts() and absorbance() into standardised()
 * or spectrum(), and then into the project's validation and classifier classes. The table is
 * written twice: first with open ranges, then with ranges taken from validating generated
 * standards.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cytemex.validation.classifiers.RandomForest;
import cytemex.validation.core.ErrorSensor;
import cytemex.validation.core.PCAObject;
import cytemex.validation.core.StandardSampleValidation;
import cytemex.validation.core.ValidationFileManager;
import cytemex.validation.filter.StandardiseByCurveFitToWindow;
import cytemex.validation.spectrum.Spectrum;
import cytemex.validation.spectrum.SpectrumPoint;
import cytemex.validation.util.Matrix;

/**
 * Makes the mock raw spectra (src/main/res/raw) and the validation models and tables
 * (src/main/resources/cytemex/validation/...) with the project's own classes. Synthetic spectra:
 * a smooth lamp curve for white references, the standard's absorbance from the average standard
 * spectrum in HardBobValidator, and band models for soil, feed, barley and wet references.
 *
 * Run from the repository root after compiling:
 *   mvn -B -q compile && java -cp src/main/resources:target/classes scripts/MakeValidationData.java
 */
public class MakeValidationData {

	static final int N = 251; // 1300..2550 nm in 5 nm steps
	/**
	 * Filled by main as 1300 + 5i, so W[0] is 1300 and W[250] is 2550; every generator reads it,
	 * so none may run before main fills it.
	 */
	static final double[] W = new double[N];
	/**
	 * One value per grid point, parsed from a source file in main; standard() reads up to
	 * stdAbs[N-1], so the parsed array needs at least N values.
	 */
	static double[] stdAbs;
	/**
	 * All noise and parameter draws come from this one generator, so a run repeats exactly only
	 * while the order of calls stays the same.
	 */
	static final Random R = new Random(49);

	static final String RAW = "src/main/res/raw/";
	static final String CORE = "src/main/resources/cytemex/validation/core/";
	static final String CLASSIFIERS = "src/main/resources/cytemex/validation/classifiers/";

	/** Standard peak rows: peak, search window, resolution window (from the average standard's maxima and minima). */
	static final double[][] PEAKS = {
		{1420, 1400, 1440, 1340, 1460},
		{1525, 1505, 1545, 1460, 1595},
		{1665, 1650, 1685, 1595, 1700},
		{1915, 1895, 1935, 1845, 1960},
		{2050, 2030, 2070, 1960, 2090},
		{2165, 2145, 2185, 2090, 2215},
	};

	/**
	 * Gaussian band with its peak height at the centre; one width away it falls to about 0.61 of
	 * the height. Example: band(1430, 1415, 25, 0.12) has x = 0.6 and gives 0.12 * exp(-0.18),
	 * about 0.100.
	 */
	static double band(double w, double centre, double width, double height) {
		double x = (w - centre) / width;
		return height * Math.exp(-0.5 * x * x);
	}

	/** White reference counts: lamp times detector response, with a level, a tilt and relative noise. */
	static double[] white(double level, double tilt, double noise) {
		double[] c = new double[N];
		for (int i = 0; i < N; i++) {
			// Gaussian lamp centred at 1800 nm, width 420 nm, on a floor of 6000; at 1800 nm it is
			// 36000 before level, tilt and noise are applied.
			double lamp = 30000 * Math.exp(-0.5 * Math.pow((W[i] - 1800) / 420, 2)) + 6000;
			// Tilt is zero at 1900 nm and scales linearly with distance from it: with tilt 0.01
			// the factor runs from 0.99 at 1300 nm to 1.01 at 2500 nm. Noise is relative to each
			// point's value.
			c[i] = level * lamp * (1 + tilt * (W[i] - 1900) / 600) * (1 + noise * R.nextGaussian());
		}
		return c;
	}

	static double[] soil(double scale, double offset) {
		double[] a = new double[N];
		for (int i = 0; i < N; i++) {
			double w = W[i];
			// A baseline that rises 0.00012 per nm plus five bands, all multiplied by scale and
			// then shifted by offset.
			a[i] = offset + scale * (0.35 + 0.00012 * (w - 1300) + band(w, 1415, 25, 0.12) + band(w, 1915, 35, 0.25)
					+ band(w, 2205, 20, 0.06) + band(w, 2265, 25, 0.03) + band(w, 2350, 30, 0.05));
		}
		return a;
	}

	static double[] feed(double scale, double offset, boolean barley) {
		double[] a = new double[N];
		// The only difference between the two feed models: barley raises the 2100 nm band from
		// 0.35 to 0.42.
		double starch = barley ? 0.42 : 0.35;
		for (int i = 0; i < N; i++) {
			double w = W[i];
			a[i] = offset + scale * (0.22 + 0.0001 * (w - 1300) + band(w, 1450, 45, 0.22) + band(w, 1940, 45, 0.28)
					+ band(w, 2100, 55, starch) + band(w, 2300, 35, 0.30) + band(w, 1730, 25, 0.06));
		}
		return a;
	}

	static double[] water(double height) {
		double[] a = new double[N];
		for (int i = 0; i < N; i++) {
			// Two bands with no baseline; the 1450 nm band is 0.6 of the 1940 nm height.
			a[i] = band(W[i], 1450, 50, height * 0.6) + band(W[i], 1940, 60, height);
		}
		return a;
	}

	/** The standard's absorbance, scaled, offset, tilted and shifted by a few nm. */
	static double[] standard(double scale, double offset, double tilt, double shift) {
		double[] a = new double[N];
		for (int i = 0; i < N; i++) {
			// Fractional source index: a shift of s nm moves the curve right by s/5 grid steps.
			// The clamp to [0, N-1.0001] keeps j+1 inside stdAbs. Example: i = 10 with shift 2.5
			// gives x = 9.5, so the value lies halfway between stdAbs[9] and stdAbs[10].
			double x = Math.max(0, Math.min(N - 1.0001, i - shift / 5));
			int j = (int) x;
			double v = stdAbs[j] + (x - j) * (stdAbs[j + 1] - stdAbs[j]);
			// Tilt adds nothing at 1900 nm and plus or minus tilt at 2500 nm and 1300 nm.
			a[i] = offset + scale * v + tilt * (W[i] - 1900) / 600;
		}
		return a;
	}

	static double[] counts(double[] white, double[] abs, double noise) {
		double[] c = new double[N];
		for (int i = 0; i < N; i++) {
			// Counts are white / 10^abs, so an absorbance of 1 leaves a tenth of the white counts.
			// Noise is relative, as in white().
			c[i] = white[i] / Math.pow(10, abs[i]) * (1 + noise * R.nextGaussian());
		}
		return c;
	}

	static double[] absorbance(double[] white, double[] sample) {
		double[] a = new double[N];
		for (int i = 0; i < N; i++) {
			// Inverse of counts(): gives the absorbance back, plus the noise of both inputs. A
			// zero sample count gives positive infinity.
			a[i] = Math.log10(white[i] / sample[i]);
		}
		return a;
	}

	static double u(double lo, double hi) {
		// Uniform draw in [lo, hi) from the shared generator.
		return lo + (hi - lo) * R.nextDouble();
	}

	static Spectrum spectrum(double[] values, String yUnit, boolean isStandard) {
		Spectrum s = new Spectrum();
		for (int i = 0; i < N; i++) {
			// Wavelength and value are narrowed to float for SpectrumPoint.
			s.add(new SpectrumPoint((float) W[i], (float) values[i]));
		}
		// YUnit separates absorbance from count spectra, and IsStandard is the text "true" or
		// "false". MaterialType is "soil" for every spectrum built here, including feed and
		// standard ones.
		s.getReport().put("Format", "RALLARO");
		s.getReport().put("BarcodeId", "-");
		s.getReport().put("Sample Type", "A");
		s.getReport().put("SourceSampleState", "labdry");
		s.getReport().put("YUnit", yUnit);
		s.getReport().put("ScanMaterial", "Sample");
		s.getReport().put("IsStandard", "" + isStandard);
		s.getReport().put("MaterialType", "soil");
		return s;
	}

	/** As AbstractValidation.standardise does for RALLARO absorbance. */
	static Spectrum standardised(double[] abs) {
		StandardiseByCurveFitToWindow f = new StandardiseByCurveFitToWindow();
		// First, last and step give 246 output points from 1300 to 2525 nm, five fewer than the
		// raw grid.
		f.setFirst(1300);
		f.setLast(2525);
		f.setStep(5);
		f.setNMEachSide(30);
		f.setMaxPolynomial(5);
		Spectrum s = f.filter(spectrum(abs, "Absorbance", false));
		// Added after filtering, so it is set on the returned spectrum.
		s.getReport().put("IsStandardised", "true");
		return s;
	}

	static void writeRaw(String name, double[] counts) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < N; i++) {
			// One "wavelength count" line per point with one decimal. Locale.ROOT keeps the
			// decimal separator a dot under any default locale, and %n writes the platform line
			// separator.
			sb.append(String.format(Locale.ROOT, "%d %.1f%n", (int) W[i], counts[i]));
		}
		Files.write(Paths.get(RAW + name + ".txt"), sb.toString().getBytes(StandardCharsets.US_ASCII));
	}

	/** One training row: id, features, class. */
	static String row(String id, double[] features, int cls) {
		StringBuilder sb = new StringBuilder(id);
		for (double d : features) {
			// Features are appended in Double's default text form, with no rounding.
			sb.append(',').append(d);
		}
		return sb.append(',').append(cls).toString();
	}

	/** Trains a forest with RandomForest.buildClassifier on the rows and serialises it. */
	static void forest(List<String> rows, List<Integer> classes, String target) throws Exception {
		// buildClassifier takes a file, so the rows are first written to a CSV in a new temporary
		// directory.
		File dir = Files.createTempDirectory("rf").toFile();
		File csv = new File(dir, "train.csv");
		Files.write(csv.toPath(), rows, StandardCharsets.US_ASCII);
		RandomForest rf = new RandomForest();
		rf.buildClassifier(csv, classes, RandomForest.FOREST_SIZE);
		// Java serialisation of the trained forest; any existing file at the target path is
		// overwritten.
		try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(target))) {
			oos.writeObject(rf);
		}
	}

	/**
	 * Fills W and stdAbs first, then runs the five steps in order; step 3 needs the PCA file from
	 * step 2 and the feed white and standard from step 1.
	 */
	public static void main(String[] args) throws Exception {
		for (int i = 0; i < N; i++) {
			W[i] = 1300 + 5 * i;
		}
		String src = new String(Files.readAllBytes(Paths.get(
				"src/main/java/com/sydedex/hh/handhelddriver/HardBobValidator.java")), StandardCharsets.UTF_8);
		// Captures everything between the braces of the array literal named absorbance, then
		// splits it on commas. Double.parseDouble trims surrounding whitespace, so spaces after
		// the commas parse.
		Matcher m = Pattern.compile("double\\[\\] absorbance = new double\\[\\]\\{([^}]*)\\}").matcher(src);
		m.find();
		stdAbs = Arrays.stream(m.group(1).split(",")).mapToDouble(Double::parseDouble).toArray();
		new File(RAW).mkdirs();
		new File(CORE).mkdirs();
		new File(CLASSIFIERS).mkdirs();

		// 1. The mock raw spectra (counts).
		double[] feedWhite = white(1, 0, 0.0005);
		// Barley and soil get their own white references, differing in level and tilt, and each
		// sample is made against its own white.
		double[] barleyWhite = white(0.97, 0.01, 0.0005);
		double[] soilWhite = white(1.08, -0.02, 0.0005);
		// Kept in a variable because step 3 converts this measurement back to absorbance to fix
		// the reference peak positions.
		double[] feedStd = counts(feedWhite, standard(1, 0, 0, 0), 0.0005);
		writeRaw("feed_back", feedWhite);
		writeRaw("feed_std", feedStd);
		writeRaw("feed_sample", counts(feedWhite, feed(1, 0, false), 0.0005));
		writeRaw("feed_back_barley", barleyWhite);
		writeRaw("feed_sample_barley", counts(barleyWhite, feed(1, 0, true), 0.0005));
		writeRaw("soil_back", soilWhite);
		writeRaw("soil_sample", counts(soilWhite, soil(1, 0), 0.0005));

		// 2. PCA of the standard: PC1-3 of the downsampled derivative of standardised standards.
		int nPca = 60;
		Spectrum[] standards = new Spectrum[nPca];
		for (int i = 0; i < nPca; i++) {
			// Sixty standards with random scale within 8%, offset within 0.02, tilt within 0.01
			// and shift within 1 nm, each standardised.
			standards[i] = standardised(standard(u(0.92, 1.08), u(-0.02, 0.02), u(-0.01, 0.01), u(-1, 1)));
		}
		PCAObject pca = new PCAObject();
		// Rows are spectra and columns the features PCAObject extracts, so the covariance matrix
		// is cols by cols.
		double[][] table = pca.spectrumToDoubles(standards, ErrorSensor.RALLARO);
		Matrix cov = new Matrix(table).covarianceMatrix();
		int cols = table[0].length;
		double[][] loadings = new double[3][];
		// Power iteration: starting from all ones, 500 rounds of multiplying by the covariance and
		// normalising converge to the dominant eigenvector still left after deflation.
		for (int k = 0; k < 3; k++) {
			double[] v = new double[cols];
			Arrays.fill(v, 1);
			for (int it = 0; it < 500; it++) {
				double[] nv = cov.operate(v);
				for (int j = 0; j < k; j++) { // deflate earlier components
					double dot = 0;
					// Subtracting the projection on each earlier unit loading keeps component k
					// orthogonal to components 0 to k-1, so it converges to the next eigenvector
					// rather than the first.
					for (int c = 0; c < cols; c++) dot += nv[c] * loadings[j][c];
					for (int c = 0; c < cols; c++) nv[c] -= dot * loadings[j][c];
				}
				double norm = 0;
				for (double d : nv) norm += d * d;
				norm = Math.sqrt(norm);
				for (int c = 0; c < cols; c++) v[c] = nv[c] / norm;
			}
			loadings[k] = v;
		}
		// Three loadings, each of length cols, become the model's matrix.
		pca.setPCAMatrix(loadings);
		// The PCA file must be written here because setPCAObject loads it before step 3 runs any
		// validation.
		File pcaFile = new File(CORE + "rallaroPCA.ser");
		try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(pcaFile))) {
			oos.writeObject(pca);
		}

		// 3. Standard-parameter table: windows first with open ranges, then ranges from measurements.
		double[] stdPeaks = new double[PEAKS.length];
		float[][] params = new float[PEAKS.length][];
		for (int u = 0; u < PEAKS.length; u++) {
			// Row 0 has 21 columns: the 9 that every row has plus the 12 fields listed on the
			// third header line. Columns 5 to 8 start as ranges (0 to 1e6, and minus to plus 1e6)
			// far wider than any measured value.
			params[u] = new float[u == 0 ? 21 : 9];
			for (int c = 0; c < 5; c++) params[u][c] = (float) PEAKS[u][c];
			params[u][5] = 0; params[u][6] = 1e6f; params[u][7] = -1e6f; params[u][8] = 1e6f;
		}
		// The table is written before any validate call, and written again once the measured
		// ranges are known.
		writeTable(params);
		ValidationFileManager vfm = ValidationFileManager.getSensorInstance(ErrorSensor.RALLARO);
		vfm.setPCAObject(pcaFile);

		int n = PEAKS.length;
		// Validation value indices, as used below: 0 to n-1 are peak positions, n to 2n-1
		// resolutions, and 2n and 2n+1 feed row 0's photometric linearity and PCA_static ranges.
		double[] min = new double[2 * n + 2];
		double[] max = new double[2 * n + 2];
		// Extremes start at the opposite limits, so the first measurement sets both min and max.
		Arrays.fill(min, Double.MAX_VALUE);
		Arrays.fill(max, -Double.MAX_VALUE);
		StandardSampleValidation ssv = new StandardSampleValidation();
		// The step-1 feed standard alone sets the reference peak positions.
		ssv.validate(standardised(absorbance(feedWhite, feedStd)), ErrorSensor.RALLARO);
		for (int u = 0; u < n; u++) stdPeaks[u] = Double.parseDouble(ssv.getValidationValue(u));
		for (int i = 0; i < 40; i++) {
			// Forty further standards, with white level from 0.5 to 2, white tilt within 0.1 and
			// no wavelength shift, supply the min and max ranges.
			double[] white = white(u(0.5, 2), u(-0.1, 0.1), 0.0005);
			double[] abs = absorbance(white, counts(white, standard(u(0.95, 1.05), u(-0.02, 0.02), u(-0.01, 0.01), 0), 0.0005));
			ssv.validate(standardised(abs), ErrorSensor.RALLARO);
			for (int k = 0; k < 2 * n + 2; k++) {
				double v = Double.parseDouble(ssv.getValidationValue(k));
				min[k] = Math.min(min[k], v);
				max[k] = Math.max(max[k], v);
			}
		}
		for (int u = 0; u < n; u++) {
			// Peak rounded to 0.1 nm, so 1419.96 becomes 1420.0, and accepted within 3 nm each
			// side.
			params[u][0] = Math.round(stdPeaks[u] * 10) / 10f;
			params[u][5] = params[u][0] - 3;
			params[u][6] = params[u][0] + 3;
			// Resolution range widened by 20% each way and rounded outwards: a min of 12.3 gives
			// floor(9.84) = 9, and a max of 15.1 gives ceil(18.12) = 19.
			params[u][7] = (float) Math.floor(min[n + u] * 0.8);
			params[u][8] = (float) Math.ceil(max[n + u] * 1.2);
		}
		// Both row-0 ranges are extended by their own spread on each side: a measured 0.98 to 1.02
		// becomes 0.94 to 1.06.
		double spread = max[2 * n] - min[2 * n];
		params[0][9] = (float) (min[2 * n] - spread);
		params[0][10] = (float) (max[2 * n] + spread);
		spread = max[2 * n + 1] - min[2 * n + 1];
		params[0][11] = (float) (min[2 * n + 1] - spread);
		params[0][12] = (float) (max[2 * n + 1] + spread);
		params[0][13] = -1; params[0][14] = 1;     // SpotSize (placeholder model gives 0)
		// [15..18] open-beam SNR minima: 0, no data to set them from
		params[0][19] = -10; params[0][20] = 10;   // PeakIntercept, nm
		// Overwrites the open-range table with the measured one.
		writeTable(params);

		// 4. Count classifier: 0 bad, 1 white, 2 standard, 3 wet white, 4 soil, 5 feed.
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < 50; i++) {
			// White level drawn log-uniform between 0.3 and 3, tilt within 0.2 and relative noise
			// from 0.02% to 0.3%.
			double[] w = white(Math.exp(u(Math.log(0.3), Math.log(3))), u(-0.2, 0.2), u(0.0002, 0.003));
			// Each white yields one row for each of the six classes, all made from that white, so
			// each class gets 50 rows, 300 in all.
			rows.add(row("w" + i, countFeatures(w), 1));
			rows.add(row("b" + i, countFeatures(counts(w, standard(u(0.85, 1.15), u(-0.03, 0.05), u(-0.02, 0.02), u(-2, 2)), 0.0005)), 2));
			rows.add(row("x" + i, countFeatures(counts(w, water(u(0.03, 0.3)), 0.0005)), 3));
			rows.add(row("s" + i, countFeatures(counts(w, soil(u(0.7, 1.4), u(-0.1, 0.2)), 0.0005)), 4));
			// Even i gives barley feed and odd i plain feed.
			rows.add(row("f" + i, countFeatures(counts(w, feed(u(0.8, 1.2), u(-0.05, 0.1), i % 2 == 0), 0.0005)), 5));
			double[] bad = new double[N];
			// Bad spectra have a level log-uniform from 10 to 60000; even i is perfectly flat and
			// odd i scatters by 30% per point.
			double level = Math.exp(u(Math.log(10), Math.log(60000)));
			for (int k = 0; k < N; k++) {
				bad[k] = (i % 2 == 0) ? level : level * (1 + 0.3 * R.nextGaussian());
			}
			rows.add(row("z" + i, countFeatures(bad), 0));
		}
		// The label list must cover every class number used in the rows.
		forest(rows, Arrays.asList(0, 1, 2, 3, 4, 5), CLASSIFIERS + "CountRandomForest.ser");

		// 5. Non-soil classifier on standardised absorbance: 0 soil, 1 not soil (feed, standard).
		rows.clear();
		for (int i = 0; i < 60; i++) {
			// 60 soil rows and 60 others; among the others, i % 3 == 0 gives a standard, 1 a
			// barley feed and 2 a plain feed, 20 of each.
			rows.add(row("s" + i, absFeatures(noisy(soil(u(0.6, 1.5), u(-0.1, 0.3)))), 0));
			double[] other = (i % 3 == 0) ? standard(u(0.85, 1.15), u(-0.03, 0.05), u(-0.02, 0.02), u(-2, 2))
					: feed(u(0.8, 1.2), u(-0.05, 0.1), i % 3 == 1);
			rows.add(row("n" + i, absFeatures(noisy(other)), 1));
		}
		// Two labels: 0 for soil and 1 for everything else.
		forest(rows, Arrays.asList(0, 1), CLASSIFIERS + "NonSoilRandomForest.ser");
	}

	static double[] noisy(double[] abs) {
		// Changes the given array in place and returns it, adding one random tilt per call plus
		// independent noise per point.
		double tilt = u(-0.03, 0.03);
		for (int i = 0; i < N; i++) {
			abs[i] += tilt * (W[i] - 1900) / 600 + 0.0005 * R.nextGaussian();
		}
		return abs;
	}

	static double[] countFeatures(double[] counts) {
		Spectrum s = spectrum(counts, "Count", false);
		// Count features come from the raw count spectrum without standardisation; absFeatures
		// standardises first.
		return RandomForest.preProcessSpectrum(s);
	}

	static double[] absFeatures(double[] abs) {
		return RandomForest.preProcessSpectrum(standardised(abs));
	}

	static void writeTable(float[][] params) throws IOException {
		StringBuilder sb = new StringBuilder();
		// Header lines start with '#'; data rows follow, one per entry of params.
		sb.append("# RALLARO standard sample: one row per reference peak (made by scripts/MakeValidationData.java)\n");
		sb.append("# peak nm, search from, to, resolution window from, to, peak accepted from, to, resolution accepted from, to\n");
		sb.append("# row 1 goes on: photometric linearity from, to, PCA_static from, to, SpotSize from, to, open-beam SNR minima x4, PeakIntercept from, to\n");
		for (float[] row : params) {
			for (int c = 0; c < row.length; c++) {
				// Comma-separated floats in Float.toString form; row 0 is longer than the rest.
				sb.append(c == 0 ? "" : ",").append(row[c]);
			}
			sb.append('\n');
		}
		// Each call replaces the whole file.
		Files.write(Paths.get(CORE + "rallaroStandardParameters.csv"), sb.toString().getBytes(StandardCharsets.US_ASCII));
	}
}
