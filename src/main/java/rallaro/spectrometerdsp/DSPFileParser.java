/*
 * Keeps the DSP pipeline's calibration and configuration files in a "DSP" folder with "res" and
 * "cor" subfolders, and stores a few device values in private SharedPreferences named "DSP". The
 * constructor copies three bundled raw resources into the resolution folder when they are absent.
 * getDoubleVector reads newline-separated numbers from a folder's file and caches them per folder
 * and file in filesTable. saveFile writes a file and evicts its cached entry, so the next read
 * parses it again. Folder handles are resolved once into static fields that all instances share
 * until destroy clears them, and setModuleID selects which row of sac_envelopes.txt getSacEnvelope
 * uses.
 */
package rallaro.spectrometerdsp;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.sydedex.hh.handhelddriver.R;
import com.sydedex.hh.utils.LogUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class DSPFileParser {

    private static final String TAG = "DSPFileParser";
    /**
     * Calibration files that hasCalibFiles requires in both folders and that resetFiles deletes
     * from them.
     */
    static final String[] fileNames = {
            "c2x.cal",
            "corr.cal",
            "param.conf",
            "wavelength_corr.cal",
            "wl_corr.cal",
    };

    /**
     * Static, so a module ID set through any instance is seen by all of them; getSacEnvelope
     * compares it with the first column of sac_envelopes.txt.
     */
    static String moduleID;
    /**
     * Bundled files that the constructor copies into the resolution folder; indices 0 to 2 are
     * paired by position with the three raw resources used there.
     */
    final static String[] staticFileNames = {
            "opticallpf1.in",
            "opticallpf2.in",
            "sac_envelopes.txt"
    };


    /**
     * Regex that treats a run of one or two CR/LF characters as one break, so "\r\n" splits once;
     * longer runs leave empty pieces, which convertStringToDoubleVector skips.
     */
    static final String END_LINE_DELIMITER = "[\\n\\r]{1,2}";

    /**
     * The value of each constant is the subfolder name passed to LogUtil.getOrCreateFolder under
     * the DSP root.
     */
    public enum DSPFileFolder {
        DSP_FILE_FOLDER_CORRECTION("cor"),
        DSP_FILE_FOLDER_RESOLUTION("res"),;

        private String name;

        DSPFileFolder(String s) {
            this.name = s;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Cache built on demand that maps a folder to a map of file enum to parsed vector;
     * getDoubleVector fills it, saveFile removes single entries and resetFiles clears all of it.
     */
    HashMap<DSPFileFolder, HashMap<DSPFileNameEnum, DoubleVector>> filesTable;
    /**
     * Created on first use by getDspFolder and shared across instances; destroy sets all three
     * back to null.
     */
    static File dspRootDir;
    static File resFolder;
    static File corFolder;

    Context context = null;

    /**
     * Each copy runs only when the target file is missing, so a file already on disk is kept as it
     * is; an IOException from opening or copying propagates out of the constructor.
     */
    public DSPFileParser(Context context) throws IOException {

        this.context = context;

        File opticalLpf1File = new File(getDspFolder(DSPFileFolder.DSP_FILE_FOLDER_RESOLUTION), staticFileNames[0]);
        if (!opticalLpf1File.exists()) {
            Log.d(getClass().getName(), "Loading " + staticFileNames[0] + " from assets");

            InputStream in = this.context.getResources().openRawResource(R.raw.opticallpf1);
            FileOutputStream out = new FileOutputStream(opticalLpf1File.getAbsolutePath());

            LogUtil.copyInputStream(in, out);
        }
        File opticalLpf2File = new File(getDspFolder(DSPFileFolder.DSP_FILE_FOLDER_RESOLUTION), staticFileNames[1]);
        if (!opticalLpf2File.exists()) {
            Log.d(getClass().getName(), "Loading " + staticFileNames[1] + " from assets");

            InputStream in = this.context.getResources().openRawResource(R.raw.opticallpf2);
            FileOutputStream out = new FileOutputStream(opticalLpf2File.getAbsolutePath());

            LogUtil.copyInputStream(in, out);
        }
        File sacEnvelopesFile = new File(getDspFolder(DSPFileFolder.DSP_FILE_FOLDER_RESOLUTION), staticFileNames[2]);
        if (!sacEnvelopesFile.exists()) {
            Log.d(getClass().getName(), "Loading " + staticFileNames[2] + " from assets");

            InputStream in = this.context.getResources().openRawResource(R.raw.sac_envelopes);
            FileOutputStream out = new FileOutputStream(sacEnvelopesFile.getAbsolutePath());

            LogUtil.copyInputStream(in, out);
        }
    }

    /**
     * Once these are null, the next getDspFolder call resolves all three folders again.
     */
    public static void destroy() {
        dspRootDir = null;
        resFolder = null;
        corFolder = null;
    }


    /**
     * The first call resolves the root and both subfolders, whichever folder is asked for; the
     * subfolders are requested by the root's name rather than its full path. Any value other than
     * the two known constants throws IllegalArgumentException.
     */
    private File getDspFolder(DSPFileFolder folder) {
        if (dspRootDir == null) {
            dspRootDir = LogUtil.getOrCreateFolder("DSP");
        }
        if (resFolder == null) {
            resFolder = LogUtil.getOrCreateFolder(dspRootDir.getName(), DSPFileFolder.DSP_FILE_FOLDER_RESOLUTION.getName());
        }
        if (corFolder == null) {
            corFolder = LogUtil.getOrCreateFolder(dspRootDir.getName(), DSPFileFolder.DSP_FILE_FOLDER_CORRECTION.getName());
        }

        if (folder == DSPFileFolder.DSP_FILE_FOLDER_RESOLUTION) {
            return resFolder;
        } else if (folder == DSPFileFolder.DSP_FILE_FOLDER_CORRECTION) {
            return corFolder;
        } else {
            Log.wtf(getClass().getName(), String.format("Invalid DSPFileFolder: %s", folder));
            throw new IllegalArgumentException(String.format("Invalid DSPFileFolder: %s", folder));
        }
    }

    /**
     * Creates the outer map and this folder's inner map when needed, so the result is never null
     * and changes made to it update the cache directly.
     */
    private HashMap<DSPFileNameEnum, DoubleVector> getFilesTable(DSPFileFolder folder) {
        if (filesTable == null) {
            filesTable = new HashMap<>();
        }
        if (!filesTable.containsKey(folder)) {
            filesTable.put(folder, new HashMap<DSPFileNameEnum, DoubleVector>());
        }
        return filesTable.get(folder);
    }

    /**
     * A cached vector is returned without reading the disk. If the file is missing, the method
     * returns null and caches nothing, so a later call checks the disk again.
     */
    public DoubleVector getDoubleVector(DSPFileFolder folder, DSPFileNameEnum filename) {
        HashMap<DSPFileNameEnum, DoubleVector> f = getFilesTable(folder);
        if (!f.containsKey(filename)) {
            InputStream resource = getCalibResource(folder, filename);
            if (resource == null) {
                return null;
            }
            f.put(filename, readDoubleVectorFromFile(resource));
        }
        return f.get(filename);
    }

    /**
     * Returns null when the file does not exist or cannot be opened; readTextFromFile closes the
     * returned stream after reading it.
     */
    private InputStream getCalibResource(DSPFileFolder folder, DSPFileNameEnum filename) {
        File f = new File(getDspFolder(folder), filename.getName());
        if (f.exists()) {
            try {
                return new FileInputStream(f);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Uses the SELF_APODIZATION_ENVELOPE vector from the given folder when it exists and is not
     * empty. Otherwise it scans sac_envelopes.txt in the resolution folder, whatever folder was
     * passed. The scanned or default result is not cached, so every such call reads the file
     * again.
     */
    public DoubleVector getSacEnvelope(DSPFileFolder folder) {
        DoubleVector sacEnvelope = getDoubleVector(folder, DSPFileNameEnum.SELF_APODIZATION_ENVELOPE);
        if (sacEnvelope == null || sacEnvelope.getSize() == 0) {
            BufferedReader br = null;
            try {
                File file = new File(getDspFolder(DSPFileFolder.DSP_FILE_FOLDER_RESOLUTION), DSPFileNameEnum.SAC_Envelopes.getName());
                br = new BufferedReader(new FileReader(file));

                String line;
                // The first line holds the four parameters that getSacParamConfValues reads, not
                // an envelope row.
                br.readLine(); // read headerline
                while ((line = br.readLine()) != null) {
                    // A usable row is the module ID followed by 20 tab-separated coefficients, 21
                    // fields in all; parts[1] to parts[20] become the envelope in order.
                    String[] parts = line.split("\t");
                    if (parts.length != 21) {
                        Log.wtf(TAG, "Line in sac_envelopes.txt has invalid number of parts: " + parts.length);
                        continue;
                    }
                    // setModuleID removes a leading "k" or "K", so rows must list the ID without
                    // that letter to match.
                    if (!parts[0].equals(moduleID)) {
                        continue;
                    }
                    Log.v(TAG, "Found moduleID " + moduleID + " in sac_envelopes.txt");
                    double[] sacEnvArray = new double[20];

                    for (int i = 0; i < sacEnvArray.length; i++) {
                        sacEnvArray[i] = Double.valueOf(parts[i + 1]);
                    }
                    sacEnvelope = new DoubleVector(sacEnvArray, 20);
                    break;
                }
                // Reached when no row matched or the file had no rows after the header; a built-in
                // set of 20 coefficients is used instead.
                if (sacEnvelope == null || sacEnvelope.getSize() == 0) {
                    Log.wtf(TAG, "Module Id " + moduleID + " is not found in the SAC_Envelopes.txt. Using values for module K116130592 instead.");
                    double[] envelopeValues = {
                            2.80763848783574E-042, -1.59493608223099E-039,
                            -5.90699558099724E-037, 2.95965799655725E-034,
                            5.18755874794869E-032, -2.30484329681364E-029,
                            -2.47583954933971E-027, 9.76260408313832E-025,
                            6.97997558691202E-023, -2.43533828698294E-020,
                            -1.17415207807158E-018, 3.61046362018986E-016,
                            1.09924890069722E-014, -3.02802312477914E-012,
                            -3.8571357165007E-011, 1.25319534984708E-008,
                            -1.97287340176513E-007, -1.76520210347378E-005,
                            0.00300527788385249, 1.0};

                    sacEnvelope = new DoubleVector(envelopeValues, 20);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                try {
                    if (br != null)
                        br.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return sacEnvelope;
    }

    /**
     * Reads only the first line of sac_envelopes.txt and returns its first four tab-separated
     * fields as doubles, ignoring any further fields. Returns null for an empty file, for fewer
     * than four fields, or on any read or parse error.
     */
    public double[] getSacParamConfValues() {
        BufferedReader br = null;
        try {
            File file = new File(getDspFolder(DSPFileFolder.DSP_FILE_FOLDER_RESOLUTION), DSPFileNameEnum.SAC_Envelopes.getName());

            br = new BufferedReader(new FileReader(file));

            String line;
            if ((line = br.readLine()) != null) {
                double[] sacParamConfValues;
                // Trimming first stops a leading tab or space from producing an empty first field.
                String[] parts = line.trim().split("\t");
                if (parts.length < 4) {
                    Log.wtf(TAG, "First line of " + DSPFileNameEnum.SAC_Envelopes.getName() + " in " + DSPFileFolder.DSP_FILE_FOLDER_RESOLUTION.getName() + " is not well-formed.\nline=" + line);
                    return null;
                }
                sacParamConfValues = new double[4];
                for (int i = 0; i < sacParamConfValues.length; i++) {
                    sacParamConfValues[i] = Double.valueOf(parts[i]);
                }
                return sacParamConfValues;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null)
                    br.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * FileWriter is not in append mode, so any existing file is replaced entirely.
     */
    public void saveFile(DSPFileFolder dspFolder, String fileName, String contents) throws IOException {

        File file = new File(getDspFolder(dspFolder), fileName);
        FileWriter fw = new FileWriter(file.getAbsoluteFile());

        BufferedWriter bw = new BufferedWriter(fw);
        bw.write(contents);
        bw.close();

        // drop the cached values of this file
        for (DSPFileNameEnum cached : DSPFileNameEnum.values()) {
            // Matching is by file name, so only entries in the given folder whose constant has
            // this name are evicted; a name that matches no constant leaves the cache unchanged.
            if (cached.getName().equals(fileName)) {
                getFilesTable(dspFolder).remove(cached);
            }
        }
        Log.d(TAG, "Saved " + file.getAbsolutePath());
    }

    /**
     * Writes one value per line in Java's default double text form, the layout
     * convertStringToDoubleVector reads back; for example, {1.5, 2.0} becomes "1.5\n2.0\n".
     */
    public void saveFile(DSPFileFolder dspFolder, String fileName, double[] data) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (double d : data) {
            sb.append(d);
            sb.append("\n");
        }
        saveFile(dspFolder, fileName, sb.toString());
        Log.d(DSPFileParser.class.getName(), String.format("( %s / %s ) Saved %d numbers to %s", dspFolder.getName(), fileName, data.length, fileName));
    }

    /**
     * Values are written in float text form, for example 0.1f as "0.1", and are read back later as
     * doubles.
     */
    public void saveFile(DSPFileFolder dspFolder, String fileName, float[] data) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (float d : data) {
            sb.append(d);
            sb.append("\n");
        }
        saveFile(dspFolder, fileName, sb.toString());
        Log.d(DSPFileParser.class.getName(), String.format("( %s / %s ) Saved %d numbers to %s", dspFolder.getName(), fileName, data.length, fileName));
    }

    /**
     * apply() commits in the background; the name is stored as given, and getDeviceName trims it
     * when read.
     */
    public void saveDeviceName(String deviceName) {
        SharedPreferences pref = context.getSharedPreferences("DSP", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        e.putString("deviceName", deviceName);
        e.apply();
        Log.d(getClass().getName(), "saveDeviceName: " + deviceName);
    }

    public void saveDeviceAddress(String deviceAddress) {
        SharedPreferences pref = context.getSharedPreferences("DSP", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        e.putString("deviceAddress", deviceAddress);
        e.apply();
        Log.d(getClass().getName(), "saveDeviceAddress: " + deviceAddress);
    }

    /**
     * Returns an empty string when no name has been saved.
     */
    public String getDeviceName() {
        SharedPreferences pref = context.getSharedPreferences("DSP", Context.MODE_PRIVATE);
        return pref.getString("deviceName", "").trim();
    }

    /**
     * The stored name must equal the argument exactly, untrimmed, and a null argument never
     * matches. After that, every entry of fileNames must exist in both folders; the check stops at
     * the first missing file.
     */
    public boolean hasCalibFiles(String deviceName) {
        SharedPreferences pref = context.getSharedPreferences("DSP", Context.MODE_PRIVATE);
        String prefDeviceName = pref.getString("deviceName", "");
        if (!prefDeviceName.equals(deviceName)) {
            Log.e(DSPFileParser.class.getName(), "hasCalibFiles(): deviceName does not match");
            Log.d(DSPFileParser.class.getName(), "pref.deviceName=" + pref.getString("deviceName", ""));
            Log.d(DSPFileParser.class.getName(), "new device name: " + deviceName);
            return false;
        }

        for (DSPFileFolder folder : DSPFileFolder.values()) {
            for (int i = 0; i < fileNames.length; i++) {
                File f = new File(getDspFolder(folder), fileNames[i]);
                if (!f.exists()) {
                    Log.d(TAG, String.format("hasCalibFiles: File not found: %s", f.getAbsolutePath()));
                    return false;
                }
            }
        }
        Log.d(DSPFileParser.class.getName(), "hasCalibFiles(): true");
        return true;
    }

    /**
     * After the name and address are blanked, hasCalibFiles returns false for any non-empty device
     * name. The three bundled static files are not deleted.
     */
    public void resetFiles() {
        Log.d(getClass().getName(), "Resetting DSP files");
        SharedPreferences pref = context.getSharedPreferences("DSP", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        e.putString("deviceName", "");
        e.putString("deviceAddress", "");
        e.apply();

        if (filesTable != null) {
            filesTable.clear();
        }
        for (DSPFileFolder folder : DSPFileFolder.values()) {
            for (int i = 0; i < fileNames.length; i++) {
                File f = new File(getDspFolder(folder), fileNames[i]);
                if (f.exists() && !f.delete()) {
                    Log.e(getClass().getName(), "Cannot delete old calibration file " + fileNames[i]);
                }
            }
        }
    }

    private DoubleVector readDoubleVectorFromFile(InputStream resource) {
        String content = readTextFromFile(resource);
        return convertStringToDoubleVector(content, END_LINE_DELIMITER);
    }

    /**
     * Reads the stream one byte at a time into memory and decodes it with the platform default
     * charset; after an IOException it returns the bytes read up to that point.
     */
    private String readTextFromFile(InputStream inputStream) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            int i = inputStream.read();
            while (i != -1) {
                byteArrayOutputStream.write(i);
                i = inputStream.read();
            }
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return byteArrayOutputStream.toString();
    }

    /**
     * Empty pieces are skipped, and a piece that fails to parse is printed and added as 0.0. For
     * example, "1.0\nabc\n\n2.5" gives [1.0, 0.0, 2.5].
     */
    private DoubleVector convertStringToDoubleVector(String content, String delimiter) {
        DoubleVector data = new DoubleVector();
        for (String s : content.split(delimiter)) {
            if (s == null || s.equals(""))
                continue;
            Double dData = 0.0;
            try {
                dData = Double.parseDouble(s);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (dData != null) data.addItem(dData);
        }
        return data;
    }

    /**
     * Removes one leading "k" or "K", so "K123" becomes "123"; a null or empty ID is stored
     * unchanged in the shared static field.
     */
    public void setModuleID(String moduleID) {
        if(moduleID != null && moduleID.length() > 0 && moduleID.toLowerCase().startsWith("k")) moduleID = moduleID.substring(1);
        this.moduleID = moduleID;
    }
    public String getModuleID() {
        return this.moduleID;
    }
}
