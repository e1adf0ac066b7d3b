/*
 * Runs a spectrometer signal-processing pipeline in a native library, using calibration vectors
 * read through a DSPFileParser from a resolution folder and a correction folder. execute fetches
 * those vectors, may patch two param.conf entries with SAC values, calls spectrumInitialization
 * and then getSpectrum, and keeps a copy of the last non-background spectrum in a static array.
 * checksum hashes the same calibration vectors so callers can tell whether the files changed. The
 * constructor stores itself in the static instance field, and the static destroy clears that
 * instance's context and parser, which getDspFileParser rebuilds later if a context is supplied
 * again.
 */
package rallaro.spectrometerdsp;

import android.content.Context;
import android.util.Log;

import com.sydedex.hh.utils.ArrayUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rallaro.spectrometerdsp.DSPFileParser.DSPFileFolder;

import static rallaro.spectrometerdsp.DSPFileNameEnum.C2X;
import static rallaro.spectrometerdsp.DSPFileNameEnum.CORR;
import static rallaro.spectrometerdsp.DSPFileNameEnum.OPTICAL_LPF1;
import static rallaro.spectrometerdsp.DSPFileNameEnum.OPTICAL_LPF2;
import static rallaro.spectrometerdsp.DSPFileNameEnum.PARAM_CONF;
import static rallaro.spectrometerdsp.DSPFileNameEnum.WAVE_LENGTH_CORR;
import static rallaro.spectrometerdsp.DSPFileNameEnum.WL_CORR;
import static rallaro.spectrometerdsp.DSPFileParser.DSPFileFolder.DSP_FILE_FOLDER_CORRECTION;
import static rallaro.spectrometerdsp.DSPFileParser.DSPFileFolder.DSP_FILE_FOLDER_RESOLUTION;

public class DSPActivity {
	private static final String  LOG_TAG = DSPActivity.class.getName();
	public final static String DSP_VERSION = "DSP3.0-250718";
	/**
	 * Cached parser; getDspFileParser rebuilds it when null, and destroy sets it back to null.
	 */
	DSPFileParser _dspFileParser ;
	/**
	 * Holds the most recently constructed object; it is the only instance that destroy clears.
	 */
	public static DSPActivity instance ;
	Context context;
	static {
		// Runs once when the class is initialized, so the native methods below are linked before
		// any object exists; if the library cannot be found, class initialization fails with
		// UnsatisfiedLinkError.
		System.loadLibrary("spectrometerDSP");
	}

	/**
	 * Can return null when no context is stored or when the parser constructor throws IOException,
	 * and most methods here dereference the result directly, so in that state they throw
	 * NullPointerException.
	 */
	public DSPFileParser getDspFileParser() {
		if(_dspFileParser==null){
			if(context!=null) {
				Log.d(LOG_TAG,"Recreating dspFileParser");
				try {
					_dspFileParser = new DSPFileParser(context);
				} catch (IOException e) {e.printStackTrace();}
			}else
				Log.wtf(LOG_TAG,"Cannot recreate dspFileParser because context is null!");
		}
		return _dspFileParser;
	}

	/**
	 * Publishes this object as instance before building the parser, so destroy can reach it even
	 * if parser creation fails.
	 */
	public DSPActivity(Context context) {

		this.instance = this;
		this.context = context;
		initParser(context);
	}

	public Context getContext(){return  this.context;}

	/**
	 * Acts only when no parser is cached. A missing resolution CORR vector is only logged; the
	 * parser is kept, and execute later rejects the call if param.conf is absent. The context
	 * field is not updated here.
	 */
	public void initParser(Context context){ if(_dspFileParser ==null) {
		DSPFileParser.destroy();
		try { _dspFileParser = new DSPFileParser(context);
			if (_dspFileParser.getDoubleVector(DSP_FILE_FOLDER_RESOLUTION, CORR) == null) {
				Log.d(getClass().getName(), "DSP configuration is not complete!");
			}
		} catch (IOException e) { e.printStackTrace();  } } }

	/**
	 * getDspFileParser may rebuild the parser from the stored context before its own context is
	 * compared with the one passed in.
	 */
	public void setContextIfNull(Context context){
		if(this.context == null)
			this.context = context;
		if (getDspFileParser().context !=context)
			initParser(context);
	}
	/**
	 * After this call, getDspFileParser on the cleared instance logs and returns null until
	 * setContextIfNull supplies a context again.
	 */
	public static void destroy() { backgroundSpectrumArr = null;
		if(instance!=null) { instance.context = null;instance._dspFileParser =null;
			DSPFileParser.destroy(); }
	}
	/**
	 * Synchronized because backgroundSpectrumArr is static and shared. Returns false when no
	 * module ID is set, when the folder has no calibration files yet, or on native or save
	 * failure, true otherwise.
	 */
	public synchronized boolean execute(boolean isCorrection, boolean isBackground, double[] interferogramArr, double[] wavelengthArr, double[] spectrumArr) {
		// execute cannot run without a module ID; saveDeviceName or setP2ModuleId sets it.
		if(getDspFileParser().getModuleID()==null){Log.wtf(LOG_TAG, "P2 Module ID is not set!");return false;}
		// One-element array used as an out-parameter: the native initialization writes the
		// spectrum length into index 0.
		int[] spectrumLength = new int[1];
		// The folder choice applies to every vector except the two optical LPF files, which are
		// always read from the resolution folder.
		DSPFileFolder folder = isCorrection ? DSP_FILE_FOLDER_CORRECTION : DSP_FILE_FOLDER_RESOLUTION;
		DoubleVector paramConfDoubleVector = getDspFileParser().getDoubleVector(folder, PARAM_CONF);
		if(paramConfDoubleVector==null){Log.wtf(LOG_TAG, "DSP configuration is not complete!");return false;}
		// Patches when param.conf has fewer than 59 entries, or when entry 58 equals 1. For
		// example, a 58-entry vector qualifies by length alone, and entries 53 and 52 take SAC
		// values 2 and 3. A vector shorter than 54 entries makes the set call at index 53 throw
		// IndexOutOfBoundsException.
		if (paramConfDoubleVector.getSize() < 59 || paramConfDoubleVector.getContent().get(58) == 1) {
			double[] sacParamConfValues = getDspFileParser().getSacParamConfValues();
			List<Double> content = paramConfDoubleVector.getContent();
			content.set(53, sacParamConfValues[2]);
			content.set(52, sacParamConfValues[3]);
			paramConfDoubleVector.setContent(content);
		}
		// None of these vectors is null-checked, so a missing file surfaces as a
		// NullPointerException at the first getContentAsArray call below.
		DoubleVector wlCorrDoubleVector = getDspFileParser().getDoubleVector(folder, WL_CORR);
		DoubleVector c2xDoubleVector = getDspFileParser().getDoubleVector(folder, C2X);
		DoubleVector corrDoubleVector = getDspFileParser().getDoubleVector(folder, CORR);
		DoubleVector opticalLpf1ConfDoubleVector = getDspFileParser().getDoubleVector(DSP_FILE_FOLDER_RESOLUTION, OPTICAL_LPF1);
		DoubleVector opticalLpf2ConfDoubleVector = getDspFileParser().getDoubleVector(DSP_FILE_FOLDER_RESOLUTION, OPTICAL_LPF2);
		DoubleVector waveLengthCorrDoubleVector = getDspFileParser().getDoubleVector(folder, WAVE_LENGTH_CORR);
		DoubleVector selfApodizationDoubleVector = getDspFileParser().getSacEnvelope(folder);
		// Start time for the duration log at the end; it covers both native calls.
		long startTime = System.currentTimeMillis();
		Log.v(LOG_TAG, "spectrumInitialization parameters:");
		Log.v(LOG_TAG, "isCorrection: " + isCorrection);
		Log.v(LOG_TAG, "paramConfContent: " + ArrayUtil.arrayToString(paramConfDoubleVector.getContentAsArray(), 0, 5));
		Log.v(LOG_TAG, "paramConf length: " + paramConfDoubleVector.getContentAsArray().length);
		Log.v(LOG_TAG, "wlCorrContent: " + ArrayUtil.arrayToString(wlCorrDoubleVector.getContentAsArray(), 0, 5));
		Log.v(LOG_TAG, "wlCorr length: " + wlCorrDoubleVector.getContentAsArray().length);
		Log.v(LOG_TAG, "selfApodizationContent length: " + selfApodizationDoubleVector.getContentAsArray().length);
		// the native calls return true on failure
		if(spectrumInitialization(isCorrection, paramConfDoubleVector.getContentAsArray(), paramConfDoubleVector.getContentAsArray().length, wlCorrDoubleVector.getContentAsArray(), wlCorrDoubleVector.getContentAsArray().length, spectrumLength)) {
			Log.e(getClass().getName(), "Error on spectrumInitialization");
			return false;
		}
		int[] spectrumArrLength = new int[1];
		Log.v(getClass().getName(), "************** start getRawSpectrum() ");
		int[] backgroundLengthArr = new int[1];
		// A new zero-filled background array is allocated when none exists yet or for a plain
		// measurement (neither background nor correction). Background and correction runs keep the
		// existing array.
		if (backgroundSpectrumArr == null || (!isBackground && !isCorrection)) {
			backgroundSpectrumArr = new double[spectrumLength[0]];
		}
		// Held in a local so that, in correction mode, the same array passed to getSpectrum is the
		// one written to corr.cal.
		double[] corrContent = corrDoubleVector.getContentAsArray();
		// spectrumArrLength[0] receives the number of valid entries in wavelengthArr and
		// spectrumArr.
		boolean hasError = getSpectrum(c2xDoubleVector.getContentAsArray(), c2xDoubleVector.getContentAsArray().length, opticalLpf1ConfDoubleVector.getContentAsArray(), opticalLpf1ConfDoubleVector.getContentAsArray().length, opticalLpf2ConfDoubleVector.getContentAsArray(), opticalLpf2ConfDoubleVector.getContentAsArray().length, interferogramArr, waveLengthCorrDoubleVector.getContentAsArray(), selfApodizationDoubleVector.getContentAsArray(), corrContent, wavelengthArr, spectrumArr, spectrumArrLength);
		// Cuts both arrays to the reported length; for example, 2048-entry buffers with a reported
		// length of 640 become 640-entry copies. These copies rebind only the local parameters,
		// and the caller keeps its own arrays.
		wavelengthArr = Arrays.copyOf(wavelengthArr, spectrumArrLength[0]);
		spectrumArr = Arrays.copyOf(spectrumArr, spectrumArrLength[0]);
		// Every non-background run, including a correction run, stores its trimmed spectrum as the
		// shared background. This happens before hasError is checked, so it also happens when
		// getSpectrum reports failure.
		if (!isBackground) {
			backgroundSpectrumArr = new double[spectrumArr.length];
			for (int i = 0 ; i < spectrumArr.length ;i++) {
				backgroundSpectrumArr[i] = spectrumArr[i];
			}
		}
		Log.d(LOG_TAG, "spectrumLength: " + ArrayUtil.arrayToString(spectrumLength, 0, 10));
		Log.d(LOG_TAG, "interferogramArr: " + ArrayUtil.arrayToString(interferogramArr, 0, 10));
		Log.d(LOG_TAG, "backgroundSpectrumArr: " + ArrayUtil.arrayToString(backgroundSpectrumArr, 0, 10));
		Log.d(LOG_TAG, "backgroundLengthArr: " + ArrayUtil.arrayToString(backgroundLengthArr, 0, 10));
		Log.d(LOG_TAG, "wavelengthArr: " + ArrayUtil.arrayToString(wavelengthArr, 0, 10));
		Log.d(LOG_TAG, "spectrumArr: " + ArrayUtil.arrayToString(spectrumArr, 0, 10));
		// The error flag is checked only after the logs above, so the values are logged on failure
		// as well.
		if (hasError) {
			Log.e(getClass().getName(), "Error on getSpectrum");
			return false;
		} else {
			// The resolution folder is the one non-correction runs read CORR from.
			if (isCorrection) {
				try {
					getDspFileParser().saveFile(DSP_FILE_FOLDER_RESOLUTION,CORR.getName(), corrContent);
					Log.d(LOG_TAG, "corr.cal is saved to resolution folder.");
				} catch (IOException e) {
					e.printStackTrace();
					Log.e(LOG_TAG, "Cannot save correction file to resolution folder!");
					return false;
				}
			}
		}
		Log.d(LOG_TAG, String.format("DSP finisned in %d ms.", System.currentTimeMillis() - startTime));
		return true;
	}
	/**
	 * Returns "-" when no calibration files exist. Otherwise it hashes 12 vectors in a fixed
	 * order: five from resolution, five from correction, then the two LPF files. Each double
	 * becomes 8 big-endian bytes, so a 3-value vector adds 24 bytes. The result is the device
	 * name, a hyphen and the digest, or null when the digest algorithm is unavailable.
	 */
	public String checksum(){
		List<DoubleVector> doubleVectorsDST = new ArrayList<>();
		if(!hasCalibFiles(getDspFileParser().getDeviceName()))
		{Log.d(LOG_TAG, "DSP files not found.");return "-";}
		else
		{
			doubleVectorsDST.add(getDspFileParser().getDoubleVector(DSP_FILE_FOLDER_RESOLUTION, PARAM_CONF));
			doubleVectorsDST.add(getDspFileParser().getDoubleVector(DSP_FILE_FOLDER_RESOLUTION, WL_CORR));
			doubleVectorsDST.add(getDspFileParser().getDoubleVector(DSP_FILE_FOLDER_RESOLUTION, C2X));
			doubleVectorsDST.add(getDspFileParser().getDoubleVector(DSP_FILE_FOLDER_RESOLUTION, CORR));
			doubleVectorsDST.add(getDspFileParser().getDoubleVector(DSP_FILE_FOLDER_RESOLUTION, WAVE_LENGTH_CORR));

			doubleVectorsDST.add(getDspFileParser().getDoubleVector(DSP_FILE_FOLDER_CORRECTION, PARAM_CONF));
			doubleVectorsDST.add(getDspFileParser().getDoubleVector(DSP_FILE_FOLDER_CORRECTION, WL_CORR));
			doubleVectorsDST.add(getDspFileParser().getDoubleVector(DSP_FILE_FOLDER_CORRECTION, C2X));
			doubleVectorsDST.add(getDspFileParser().getDoubleVector(DSP_FILE_FOLDER_CORRECTION, CORR));
			doubleVectorsDST.add(getDspFileParser().getDoubleVector(DSP_FILE_FOLDER_CORRECTION, WAVE_LENGTH_CORR));

			doubleVectorsDST.add(getDspFileParser().getDoubleVector(DSP_FILE_FOLDER_RESOLUTION, OPTICAL_LPF1));
			doubleVectorsDST.add(getDspFileParser().getDoubleVector(DSP_FILE_FOLDER_RESOLUTION, OPTICAL_LPF2));
		}

		ByteArrayOutputStream concatenatedStream = new ByteArrayOutputStream();
		try {
			for (int i = 0; i < doubleVectorsDST.size(); i++) {
				DoubleVector vector = doubleVectorsDST.get(i);
				// A missing vector adds a single zero byte, so an absent file still changes the
				// hash.
				if (vector == null) { concatenatedStream.write(0);continue;}
				double[] doubles = vector.getContentAsArray();
				byte[] bytes = new byte[8];
				for (int j=0;j<doubles.length;j++) {
					// ByteBuffer writes in big-endian order by default, so the bytes do not depend
					// on the device's native byte order.
					ByteBuffer.wrap(bytes).putDouble(doubles[j]);
					concatenatedStream.write(bytes);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		MessageDigest md = null;
		try {
			// "SHA" is the standard Java alias for SHA-1, giving a 20-byte digest.
			md = MessageDigest.getInstance("SHA");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}

		byte[] bytes = concatenatedStream.toByteArray();
		md.update(bytes);
		byte[] digest = md.digest();
		// new String decodes the raw digest bytes with the platform default charset; the result is
		// not a hex string.
		String result = getDspFileParser().getDeviceName()+"-"+new String(digest);
		Log.v(LOG_TAG,"DSP file checksum is " + result);
		return result;
	}
	/**
	 * Returns false rather than throwing when no parser can be obtained.
	 */
	public boolean hasCalibFiles(String deviceName) {
		if(getDspFileParser() == null)return false;
		return getDspFileParser().hasCalibFiles(deviceName);}
	public void saveCalibFile(DSPFileFolder folder,DSPFileNameEnum fileName,float[] content) throws IOException{
		getDspFileParser().saveFile(folder,fileName.getName(),content);
	}
	public void saveCalibFile(DSPFileFolder folder,DSPFileNameEnum fileName,double[] content) throws IOException{
		getDspFileParser().saveFile(folder,fileName.getName(),content);
	}
	/**
	 * Also sets the module ID, which execute requires to be non-null.
	 */
	public void saveDeviceName(String deviceName, String p2ModuleId) {getDspFileParser().saveDeviceName(deviceName);getDspFileParser().setModuleID(p2ModuleId);}

	public void resetFiles(){getDspFileParser().resetFiles();}
	/**
	 * A null address is ignored, leaving any stored address unchanged.
	 */
	public void saveDeviceAddress(String deviceAddress) {
		if(deviceAddress!=null)getDspFileParser().saveDeviceAddress(deviceAddress);
	}
	public void setP2ModuleId(String p2ModuleId){getDspFileParser().setModuleID(p2ModuleId);}
	public String getP2ModuleId(){return getDspFileParser().getModuleID();}
	/**
	 * Static, so it is shared by all instances and survives until destroy sets it to null.
	 */
	static double[] backgroundSpectrumArr;

	/**
	 * Implemented in the spectrometerDSP library; execute reads the length from spectrumLength[0]
	 * after the call returns.
	 */
	public native boolean spectrumInitialization(boolean isCorrection, double[] paramConfContent,
										  int paramConfLength, double[] wlCorrContent, int wlCorrLength,
										  int[] spectrumLength);

	/**
	 * execute passes the LPF1 contents as f1 and the LPF2 contents as pass, with each length taken
	 * from its array.
	 */
	public native boolean getSpectrum(double[] c2x, int c2xLength,
							   double[] f1, int f1Length,
							   double[] pass, int passLength,
							   double[] interferogramArr, double[] wavelengthCorr,
							   double[] selfApodizationContent, double[] corrContent,
							   double[] wavelengthArr, double[] spectrumArr,
							   int[] spectrumArrLength);

	/**
	 * Runs spectrumInitialization with fixed inline configuration values and only logs the result.
	 * The logged flag is true on failure.
	 */
	public void debug() {
		try {
			// Fixed 58-entry configuration passed with its own length; its values are not read
			// from any calibration file.
			double[] paramConfContent = new double[] {10,
					5,
					1,
					0,
					4096,
					464,
					47,
					0.06,
					0,
					2560000,
					1,
					354.00390625,
					500,
					1,
					-223.8577315931637,
					239.2555047376904,
					1,
					8192,
					0,
					0,
					1,
					1,
					8192,
					0.8,
					3,
					1.05,
					0.05,
					0,
					0,
					4.16,
					59,
					3,
					97545,
					559140,
					0.7,
					1,
					7,
					80,
					2,
					60,
					20,
					1,
					0.002,
					5,
					1000000,
					10,
					2,
					1,
					20,
					0.8,
					0.667,
					1,
					250,
					-250,
					2,
					4096,
					2,
					0};

			// Fixed 10-entry wavelength correction vector, also passed with its own length.
			double[] wlCorrContent = new double[] {-0.06146353532914682,
					-0.060657433928472206,
					-0.09177855849785033,
					0,
					2.5654102597369137,
					2.565883379550726,
					206.0948728635879,
					206.1383121428405,
					1,
					1};

					boolean hasError;

					int[] spectrumLength = new int[1];
					// Runs in correction mode; only the result flag and the reported length are
					// used.
					hasError = spectrumInitialization(true, paramConfContent, paramConfContent.length, wlCorrContent, wlCorrContent.length, spectrumLength);
					Log.d(LOG_TAG, "spectrumInitialization result: " + hasError);
			Log.d(LOG_TAG, "spectrumLength: " + spectrumLength[0]);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
