package cytemex.validation.classifiers;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import cytemex.validation.filter.SavitzkyGolay;
import cytemex.validation.filter.StandardiseByInterpolation;
import cytemex.validation.spectrum.Spectrum;
import cytemex.validation.util.Utils;

public class RandomForest implements Serializable {

	/**
	 * Background sample type
	 */
	public static final int BACKGROUND = 1;

	/**
	 * Bad scan sample type
	 */
	public static final int BAD_SCAN = 0;

	/**
	 * Wet background sample type, a separate category to make it easier to exclude before
	 * normalisation and PCA.
	 */
	public static final int WET_BACKGROUND = 3;
	
	/**
	 * Standard sample type
	 */
	public static final int STANDARD = 2;

	/**
	 * Soil sample type
	 */
	public static final int SOIL_SAMPLE = 4;

	/**
	 * Dry feed sample type
	 */
	public static final int FEED_SAMPLE = 5;

	
	/**
	 * Amount of standardisation
	 */
	private static final double STD_INCREMENT = 5d;

	/**
	 * Standard max wavelength
	 */
	private static final double STD_MAX_WAVE = 2525;

	/**
	 * Standard min wavelength
	 */
	private static final double STD_MIN_WAVE = 1300;

	public static final String IS_STANDARDISED_KEY = "IsStandardised";

	public static final String MODEL_DIR = "/cytemex/validation/classifiers";

	public static final String NON_SOIL_FILE = MODEL_DIR + "/NonSoilRandomForest.ser";

	public static final String SAMPLE_TYPE_FILE = MODEL_DIR + "/CountRandomForest.ser";

	public static final int FOREST_SIZE = 25;

	private static final long serialVersionUID = 1L;
	
	/**
	 * Number of digits after the decimal point for floats in the arff files.
	 */
	private static final int NUM_DP_ARFF = 8;

	private Collection<RandomTree> forest_;

	private int numClasses_ = 0;

	public RandomForest() {
		forest_ = new ArrayList<RandomTree>();
	}

	public RandomForest(String filename) {
		this();

		try {
			// Text models are read from a file path resolved from the classpath resource, so this
			// branch works only when the resource sits on disk and not inside a jar.
			if (filename.endsWith("-txt.ser")) {
				FileReader fileReader = new FileReader(getClass()
						.getResource(filename).getFile());
				BufferedReader reader = new BufferedReader(fileReader);
				readExternal(reader);
				reader.close();
			} else {
				// Look for the serialised file in the package
				InputStream fis = getClass()
						.getResourceAsStream(filename);
				ObjectInputStream ois = new ObjectInputStream(fis);
				// Replace this.forest with the file version
				RandomForest rf = (RandomForest) ois.readObject();
				// Only the trees and class count are copied from the deserialised forest; the
				// streamed object is then discarded.
				forest_ = rf.forest_;
				numClasses_ = rf.numClasses_;
				// Shut down the streams
				ois.close();

			}
		} catch (Exception e) {
			// Any load failure is only printed, leaving an empty forest with zero classes;
			// classifySpectrum on it always returns 0.
			e.printStackTrace();
		}
	}

	/**
	 * Read a training set arff file.
	 * @param file
	 * @param binary
	 * @return
	 * @throws IOException
	 */
	private List<double[]> readARFFFile(File file, List<Integer> binary) throws IOException {
		String line;
		BufferedReader in = new BufferedReader(new FileReader(file));
		List<double[]> instances = new ArrayList<double[]>();
		Set<Integer> classes = new HashSet<Integer>();
		while ((line = in.readLine()) != null) {
			if((line.trim().isEmpty()) || (line.startsWith("@"))) {
				continue;
			}

			// Each data row is "id,attr1,...,attrN,class"; the id column is skipped, so d holds N
			// attributes plus the class as its last element.
			String[] tok = line.split(",");
			double d[] = new double[tok.length - 1];
			for(int i = 1; i < tok.length; i++) {
				d[i - 1] = Double.parseDouble(tok[i]);
				if(i == tok.length - 1) {
					// The class value is truncated to int, so class labels must be whole numbers.
					int c = (int)d[i - 1];

					// If binary is specified, get the index of the class in the list.  If the class does
					// not occur select BAD_SCAN, as we assume that this will be the smallest class
					if(binary != null) {
						if(binary.contains(c)) {
							// With a binary list, labels are remapped to their position in the
							// list, e.g. a label of 5 with the list built in main becomes index 5,
							// and a label of 3 becomes index 3.
							c = binary.indexOf(c);
						} else {
							// Labels not in the list are mapped to BAD_SCAN (0), merging them into
							// the first class.
							c = BAD_SCAN;
						}
						d[i - 1] = c;
					}
					classes.add(c);
				}
			}
			instances.add(d);
		}
		// numClasses_ is one more than the highest label seen, so a label missing from the data
		// leaves an empty class rather than a short count.
		numClasses_ = classes.isEmpty() ? 0 : Collections.max(classes) + 1;
		in.close();
		return instances;
	}

	/**
	 * Custom form: class count, tree count, then each tree; must stay in step with writeObject.
	 */
	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
		numClasses_ = ois.readInt();
		int treeCount = ois.readInt();

		forest_ = new ArrayList<RandomTree>();
		for(int i = 0; i < treeCount; i++) {
			forest_.add((RandomTree)ois.readObject());
		}
	}

	/**
	 * Pick a new sample with replacement from a set of training instances.
	 * @param instances
	 * @param rand
	 * @return
	 */
	private List<double[]> resample(List<double[]> instances, Random rand) {
		List<double[]> newInstances = new ArrayList<double[]>();
		int size = instances.size();
		// Bootstrap sample of the same size as the input; duplicates are expected and some
		// instances are left out.
		for(int i = 0; i < size; i++) {
			// Always select a new instance
			newInstances.add(instances.get(rand.nextInt(size)));
		}
		return newInstances;
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeInt(numClasses_);
		oos.writeInt(forest_.size());
		for(RandomTree rt : forest_) {
			oos.writeObject(rt);
		}
	}

	/**
	 * Build a random forest model on an arff file containing training data.
	 * @param file
	 * @throws Exception
	 */
	public void buildClassifier(File file, List<Integer> binary, int forestSize) throws Exception {
		List<double[]> instances = readARFFFile(file, binary);
		// A fixed seed makes every build from the same file produce the same forest.
		Random rand = new Random(1);
		for(int i = 0; i < forestSize; i++) {
			List<double[]> sample = resample(instances, rand);
			int[] classCounts = new int[numClasses_];
			// Accumulate the class frequencies and initialise the class counts array
			for(double[] instance : sample) {
				// Class labels index directly into classCounts, relying on the 0..numClasses_-1
				// rule from readARFFFile.
				classCounts[(int)instance[instance.length - 1]]++;
			}

			RandomTree rt = new RandomTree(classCounts);
			rt.buildClassifier(sample, rand);
			forest_.add(rt);
		}

		// Rewrite as a txt file as a backup, named as the text models the constructor reads
		File file2 = new File(file.getPath().replaceFirst("\\.(csv|arff)$", "") + "-txt.ser");
		BufferedWriter wr = new BufferedWriter(new FileWriter(file2));
		writeExternal(wr);
		wr.close();

	}

	public int classifySpectrum(Spectrum s) {
		double[] vector = preProcessSpectrum(s);

		int[] classCounts = new int[numClasses_];
		int max = 0;
		int maxCount = 0;
		for(RandomTree rt : forest_) {
			int cc = rt.classifyInstance(vector);
			// A tree returning a class at or above numClasses_ throws here, so a text model loaded
			// with a different class count fails at classification.
			classCounts[cc]++;
			// Strictly greater keeps the class that first reached the top count, so ties go to the
			// earlier one.
			if(classCounts[cc] > maxCount) {
				maxCount = classCounts[cc];
				max = cc;
			}
		}
		return max;
	}

	public int getSize() {
		return forest_.size();
	}

	public Collection<RandomTree> getTrees() {
		return forest_;
	}

	public void readExternal(BufferedReader in) throws IOException {
		// Text form: class count, tree count, then each tree in pre-order; matches writeExternal.
		numClasses_ = Integer.parseInt(in.readLine());
		int treeCount = Integer.parseInt(in.readLine());
		for(int i = 0; i < treeCount; i++) {
			RandomTree rt = new RandomTree();
			rt.readExternal(in);
			forest_.add(rt);
		}
	}

	public String toString() {
		if(forest_ == null) {
			return "Random Forest";
		} else {
			int size = forest_.size();
			StringBuilder sb = new StringBuilder("Random Forest\n\n");
			Iterator<RandomTree> it = forest_.iterator();
			for(int i = 1; i <= size; i++) {
				sb.append("== Tree " + i + " ==\n");
				sb.append(it.next().toString() + "\n\n");
			}
			return sb.toString();
		}
	}

	public void writeExternal(BufferedWriter out) throws IOException {
		out.write(numClasses_ + "\n");
		out.write(forest_.size() + "\n");
		for(RandomTree rt : forest_) {
			rt.writeExternal(out);
		}
	}

	public static void main(String[] args) throws IOException, ClassNotFoundException {
		File file = new File(args[0]);
		RandomForest rf = new RandomForest();

		try {
			List<Integer> list = new ArrayList<Integer>();
			list.add(BAD_SCAN);
			list.add(BACKGROUND);
			list.add(STANDARD);
			list.add(WET_BACKGROUND);
			list.add(SOIL_SAMPLE);
			list.add(FEED_SAMPLE);
			
			rf.buildClassifier(file, list, FOREST_SIZE);

			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static double[] preProcessSpectrum(Spectrum s) {
		// The standardised flag must read "true" (any case); any other value or a missing key
		// resamples the spectrum onto 1300 to 2525 in steps of 5.
		if((! s.getReport().containsKey(IS_STANDARDISED_KEY)) || (! s.getReport().get(IS_STANDARDISED_KEY).toString().equalsIgnoreCase("true"))) {
			StandardiseByInterpolation stand = new StandardiseByInterpolation();
			stand.setFirst(STD_MIN_WAVE);
			stand.setLast(STD_MAX_WAVE);
			stand.setStep(STD_INCREMENT);
			s = stand.filter(s);
		}

		SavitzkyGolay sg = new SavitzkyGolay();
		Spectrum sp1 = sg.filter(s);

		sg = new SavitzkyGolay();
		sg.setDerivativeOrder(2);
		sg.setPolynomialOrder(3);
		// Both filters run on the standardised spectrum, not on sp1, so the second derivative is
		// not stacked on the first filter.
		Spectrum sp2 = sg.filter(s);

		// The feature vector is the first filter's amplitudes followed by the second-derivative
		// amplitudes, so its layout must match the one used for training.
		double[] vec = new double[sp1.size() + sp2.size()];
		for(int i = 0; i < sp1.size(); i++) {
			vec[i] = sp1.get(i).getAmplitude();
		}

		for(int i = 0; i < sp2.size(); i++) {
			vec[sp1.size() + i] = sp2.get(i).getAmplitude();
		}
		return vec;
	}

	/**
	 * Convert a set of spectra in a directory into an ARFF file
	 * @param directory the directory containing the spectra
	 * @param classAttribute the attribute name to use
	 * @param recurse true to recurse through subdirectories, normally false
	 * @throws IOException
	 */
	public static void spectraToARFF(File directory, String classAttribute, boolean recurse) throws IOException {
		File output = new File(directory, classAttribute + ".arff");
		BufferedWriter out = new BufferedWriter(new FileWriter(output));
		// The attribute count is taken from the first .spec file found; if none exist it is -1 and
		// no amplitude attributes are declared.
		int attributes = readOneSpec(directory, recurse);
		out.write("@relation " + directory.getName() + "\n\n");
		out.write("@attribute sample_id string\n");
		for(int i = 1; i <= attributes; i++) {
			out.write("@attribute amplitude-" + i + " numeric\n");
		}
		out.write("@attribute " + classAttribute + " numeric\n\n");
		out.write("@data\n\n");

		spectraToARFFInternal(directory, classAttribute, recurse, out);
		out.close();
	}

	private static int readOneSpec(File directory, boolean recurse) throws IOException {
		for(File s : directory.listFiles()) {
			if(s.getName().endsWith(".spec")) {
				Spectrum spec = Spectrum.readModern(s.getAbsolutePath());
				double[] d = preProcessSpectrum(spec);
				return d.length;
			} else if(s.isDirectory() && recurse) {
				int ret = readOneSpec(s, recurse);
				if(ret != -1) {
					return ret;
				}
			}
		}
		return -1;
	}

	private static void spectraToARFFInternal(File directory, String classAttribute,
			boolean recurse, BufferedWriter out) throws IOException {
		for(File s : directory.listFiles()) {
			if(s.getName().endsWith(".spec")) {
				Spectrum spec = Spectrum.readModern(s.getAbsolutePath());
				String id = spec.getID();
				double[] d = preProcessSpectrum(spec);
				Object v = spec.getReport().get(classAttribute);
				// Every spectrum must carry the class attribute in its report, else this throws
				// NullPointerException.
				String value = v.toString();
				out.write(id + "," + Utils.join(d, ",", NUM_DP_ARFF) + "," + value + "\n");
			} else if(s.isDirectory() && recurse) {
				spectraToARFFInternal(s, classAttribute, recurse, out);
			}
		}
	}


}
