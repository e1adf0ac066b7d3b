/*
 * Keeps every file under one root folder in the app's internal files directory, which init must
 * set first, since the path helpers return null before it. getFolder joins path parts under that
 * root, getOrCreateFolder makes the folders, and getFile treats the last part as the file name.
 * The writers (spectrum CSVs, metadata, text, scan-run and raw byte dumps) resolve paths through
 * these helpers. getDoubleArrays reads back the CSV that logSpectrumData writes. Everything is
 * kept in static fields, so state is shared across the whole process.
 */
package com.sydedex.hh.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.sydedex.hh.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

public class LogUtil {
    public static final String csvSeparator = ",";

    static final String TAG = "LogUtil";
    /**
     * Name of the subfolder used for spectrum, scan-run and order logs; stays null until init
     * runs.
     */
    public static String logRoot;
    static boolean isInitialized = false;
    public static String fileRoot = null;
    static String btLogPath = "btLog.txt";
    static String scanRunLogPath = "scanRun.txt";
    static boolean logScanRun = false;

    /**
     * Sets isInitialized only when the root folder exists or is created. logRoot is set on every
     * path, even when folder creation fails. The storage permission result is only logged and
     * changes nothing.
     */
    public static void init(Context context) {
        fileRoot = context.getFilesDir() + File.separator + context.getString(R.string.app_name);
        File rootDir = new File(fileRoot);
        Log.d(TAG, "init: external storage state: " + Environment.getExternalStorageState());
        int result = context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Log.d(TAG, "init: WRITE_EXTERNAL_STORAGE " + ((result == PackageManager.PERMISSION_GRANTED) ? "permitted" : "NOT PERMITTED!"));
        if (rootDir.exists()) {
            Log.d(TAG, "init: root folder already exists - " + fileRoot);
            isInitialized = true;
        } else {
            if (rootDir.mkdirs()) {
                Log.d(TAG, "init: folder is created - " + fileRoot);
                isInitialized = true;
            } else {
                Log.wtf(TAG, "init: folder cannot be created - " + fileRoot);
            }
        }
        logRoot = "log";
    }

    /**
     * Returns null before init. Otherwise it returns the root even when mkdir fails; mkdir makes
     * one level only, unlike init's mkdirs.
     */
    public static File getRootFolder() {
        if (TextUtils.isEmpty(fileRoot)) {
            return null;
        }
        File rootFolder = new File(fileRoot);
        if (!rootFolder.exists()) {
            if (!rootFolder.mkdir()) {
                Log.wtf(LogUtil.class.getName(), "File create failed for " + fileRoot);
            }
        }
        return rootFolder;
    }

    /**
     * Parts are joined with the platform separator, so ("log", "a") becomes "<root>/log/a". A
     * leading "/" is logged but still resolved under the root.
     */
    public static File getFolder(String... folderPathStringList) {
        if (folderPathStringList == null || folderPathStringList.length == 0) {
            return null;
        }

        String folderPathStr = folderPathStringList[0];
        for (int i = 1; i < folderPathStringList.length; i++) {
            folderPathStr = folderPathStr + File.separator + folderPathStringList[i];
        }
        if (folderPathStr.startsWith("/")) {
            Log.wtf(LogUtil.class.getName(), "getFolder: folderPathStr=" + folderPathStr);
        }

        File rootFolder = getRootFolder();
        return new File(rootFolder, folderPathStr);
    }

    public static File getOrCreateFolder(String... folderPathStringList) {
        File folder = getFolder(folderPathStringList);
        if (folder.exists() == false) {
            folder.mkdirs();
        }
        return folder;
    }

    /**
     * A single part names a file directly under the root and creates no folders. For ("log",
     * "scanRun.txt"), "log" is created if needed and the result is <root>/log/scanRun.txt.
     */
    public static File getFile(String... sub) {
        if (sub.length <=1) {
            return new File(getRootFolder(), sub[0]);
        }

        String fileName = sub[sub.length-1];
        String[] path = new String[sub.length - 1];
        for (int i=0; i< path.length; i++) { path[i] = sub[i];}
        File folder = getOrCreateFolder(path);
        return new File(folder, fileName);
    }

    public static void logGslSpectrumData(String subFolder, String fileName, boolean exactFilename, double[] interferogram, double[] wavelength, double[] spectrum, double[] absorbance) {
        logSpectrumData("GSL", subFolder, fileName, exactFilename, interferogram, wavelength, spectrum, absorbance);
    }

    public static void logHhSpectrumData(String subFolder, String fileName, boolean exactFilename, double[] interferogram, double[] wavelength, double[] spectrum, double[] absorbance) {
        logSpectrumData(logRoot, subFolder, fileName, exactFilename, interferogram, wavelength, spectrum, absorbance);
    }

    public static void logHhSpectrumData(String subFolder, String fileName, double[] interferogram, double[] wavelength, double[] spectrum, double[] absorbance) {
        try {
            logHhSpectrumData(subFolder, fileName, false, interferogram, wavelength, spectrum, absorbance);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unless exactFilename is set, the name is split at its first dot and "_N" is inserted before
     * it. For "scan.csv", scan_1.csv is tried first, then scan_2.csv and so on, until a name is
     * free. A name whose first dot is at index 0 gets no extension split.
     */
    private static void logSpectrumData(String logFolder, String subFolder, String fileName, boolean exactFilename, double[] interferogram, double[] wavelength, double[] spectrum, double[] absorbance) {
        File folder = getOrCreateFolder(logFolder, subFolder);

        File file;
        if (exactFilename) {
            file = new File(folder, fileName);
        } else {
            String extension = "";
            int pos = fileName.indexOf(".");
            if (pos > 0) {
                extension = fileName.substring(pos);
                fileName = fileName.substring(0, pos);
            }
            file = new File(folder, fileName + "_1" + extension);
            int index = 1;
            // The first pass rebuilds _1 again because index is post-incremented, then moves on to
            // _2.
            while (file.exists()) {
                file = new File(folder, fileName + "_" + (index++) + extension);
            }
        }

        try {
            StringBuilder sb = new StringBuilder();
            sb.append("Interferogram");
            sb.append(csvSeparator);
            sb.append("Wavelength");
            sb.append(csvSeparator);
            sb.append("Spectrum");
            sb.append(csvSeparator);
            sb.append("Absorbance");
            sb.append("\n");

            // Rows follow the interferogram length. Longer arrays are cut off, and a column that
            // is null or too short is left out of that row together with its separator, so later
            // values shift left.
            for (int i = 0; i < interferogram.length; i++) {
                sb.append(interferogram[i]);
                sb.append(csvSeparator);
                if (wavelength != null && wavelength.length > i) {
                    sb.append(wavelength[i]);
                    sb.append(csvSeparator);
                }
                if (spectrum != null && spectrum.length > i) {
                    sb.append(spectrum[i]);
                    sb.append(csvSeparator);
                }
                if (absorbance != null && absorbance.length > i) {
                    sb.append(absorbance[i]);
                }
                sb.append("\n");
            }
            FileOutputStream fos = new FileOutputStream(file);
            // getBytes uses the platform default charset. Any existing file with the same name is
            // overwritten.
            fos.write(sb.toString().getBytes());
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String getTimeStampString() {
        // Minute resolution with a 24-hour clock, giving twelve digits (yyyyMMddHHmm) in the
        // default time zone.
        return new SimpleDateFormat("yyyyMMddHHmm").format(new Date(System.currentTimeMillis()));
    }

    public static boolean updateOrderLogFolder(String oldFolder, String newFolder) {
        // getFile with logRoot also creates the log folder. The result is false when there is no
        // "unbound_" directory or when the rename fails.
        File oldFolderPath = getFile(logRoot,  "unbound_" + oldFolder);
        if (oldFolderPath.exists() && oldFolderPath.isDirectory()) {
            return oldFolderPath.renameTo(getFile(logRoot, newFolder));
        }
        return false;
    }

    /**
     * Every other logBtInput overload ends here, so no Bluetooth input is written at all.
     */
    public static void logBtInput(String text) {
        // Bluetooth input logging is disabled.
    }

    public static void logBtInput(byte b) {
        // Bytes 9 to 126 are passed as their single character. Any other value is written as
        // tagged decimal text, e.g. 0 becomes "$b$0".
        if (b < 127 && b > 8) {
            logBtInput(new String(new byte[]{b}));
        } else {
            logBtInput("$b$" + b + "\n");
        }
    }

    public static void logBtInput(int i) {
        logBtInput("$i$" + i + "\n");
    }

    public static void logBtInput(short s) {
        logBtInput("$s$" + s + "\n");
    }

    public static void logBtInput(double d) {
        logBtInput("$d$" + d + "\n");
    }

    public static void logBtInput(float f) {
        logBtInput("$f$" + f + "\n");
    }

    public static void logScanRun(String string) {
        // The flag is false by default and nothing here sets it, so this returns at once unless
        // logScanRun is changed.
        if (!logScanRun) {
            return;
        }
        try {
            File file = getFile(logRoot, scanRunLogPath);
            if (!file.exists()) {
                if (!file.createNewFile()) {
                    Log.d(LogUtil.class.getName(), "logScanRun: can not create file " + file.getAbsolutePath());
                    return;
                }
            }

            // Opened in append mode, so each call adds to the end of scanRun.txt.
            FileOutputStream fos = new FileOutputStream(file, true);
            fos.write(string.getBytes());
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static boolean logMetadata(String subFolder, String filename, LinkedHashMap<String, Object> metaData) {

        StringBuilder sb = new StringBuilder();
        // One "key,value" line per entry, in the map's insertion order; values are written through
        // their string form, so a null value becomes "null".
        for (String key: metaData.keySet()) {
            sb.append(key);
            sb.append(csvSeparator);
            sb.append(metaData.get(key));
            sb.append("\n");
        }

        try {
            // Overwrites the file. Any exception, such as a missing root, makes the result false.
            File file = getFile(subFolder, filename);
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(sb.toString().getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(LogUtil.class.getName(), "LogMetadata: can not find file " + subFolder + File.separator + filename);
            return false;
        }
        return true;
    }

    /**
     * Reads a CSV written like logSpectrumData and returns one array per column. Only the first
     * field is checked against the number form Double.toString writes (sign, digits, dot and
     * exponent), and non-matching lines are skipped as headers only before the first data row.
     * Any failure, including more than four fields, yields an empty 0x0 array. The file is closed
     * on every path.
     */
    public static double[][] getDoubleArrays(String subFolder, String filename) {
        File file = getFile(subFolder, filename);
        if (file.exists() == false) {
            return new double[0][0];
        }
        // try-with-resources closes the reader even on the early returns inside.
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            Pattern p = Pattern.compile("-?[\\d\\.]+(E-?\\d+)?");
            ArrayList<ArrayList<Double>> dataAll = new ArrayList<>();
            for (int i=0; i < 4; i++) {
                ArrayList<Double> data = new ArrayList<>();
                dataAll.add(data);
            }

            String line;
            while ((line = br.readLine()) != null) {
                if (TextUtils.isEmpty(line)) { continue;}
                String[] entries = line.split(LogUtil.csvSeparator);
                if (entries.length < 3) {
                    Log.e(LogUtil.class.getName(), "Invalid file format.");
                    return new double[0][0];
                }
                if (p.matcher(entries[0]).matches() == false) {
                    // Headers are skipped only while the first column is still empty.
                    if (dataAll.get(0).size() == 0) { continue; } // headers
                    Log.e(LogUtil.class.getName(), "Invalid number format: " + entries[0]);
                    return new double[0][0];
                }
                for (int i = 0; i < entries.length; i++) {
                    dataAll.get(i).add(Double.parseDouble(entries[i]));
                }
            }
            // Only the fourth column is dropped when empty. A three-column file therefore returns
            // three arrays, and a file of only header lines returns three empty arrays.
            if (dataAll.get(dataAll.size()-1).size() == 0) {
                dataAll.remove(dataAll.size() - 1);
            }
            double[][] arr = new double[dataAll.size()][];
            for (int i = 0; i < dataAll.size(); i++) {
                ArrayList<Double> data = dataAll.get(i);
                arr[i] = new double[data.size()];
                for (int j = 0; j < data.size(); j++) {
                    arr[i][j] = data.get(j);
                }
            }
            return arr;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new double[0][0];
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, then closes both streams. The caller must
     * not reuse them afterwards.
     */
    public static void copyInputStream(InputStream input, OutputStream output) throws IOException
    {
        int count = 0;
        byte[] buffer = new byte[1024];
        while ((count = input.read(buffer)) > 0) {
            output.write(buffer, 0, count);
        }
        input.close();
        output.close();
    }

    public static void clearFolder(File folder) {
        File[] files = folder.listFiles();
        for (File file: files) {
            file.delete();
        }
    }

    /**
     * Creates the parent folders through getFile and overwrites any existing file; failures are
     * only logged.
     */
    public static void logText(String subFolder, String fileName, String text) {
        try {
            File file = getFile(subFolder, fileName);
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(text.getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(LogUtil.class.getName(), "logText: can not find file " + subFolder + File.separator + fileName);
        }
    }

    public static boolean fileExists(String subFolder, String filename) {
        // Does not create the folder. It is false when the folder is missing or is not a
        // directory.
        File folder = getFolder(subFolder);
        if (folder.exists() && folder.isDirectory()) {
            return new File(folder, filename).exists();
        } else {
            return false;
        }
    }

    public static void logInterferogramBytes(String subFolder, byte[] interferogram) {
        if (interferogram == null || interferogram.length < 6) {
            return;
        }
        File folder = getOrCreateFolder(subFolder);
        File file = null;
        int i = 0;
        // Picks the first free name from brokenMsg_0.txt upward.
        while (file == null || file.exists()) {
            String filename = String.format("brokenMsg_%d.txt", i++);
            file = new File(folder, filename);
        }

        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(interferogram);
            DataInputStream dis = new DataInputStream(bais);
            FileOutputStream fos = new FileOutputStream(file);

            // skip the 8-byte header
            dis.skipBytes(2);
            // The header bytes are read and discarded only to move the stream past them. The same
            // 8 bytes are then written from the array itself.
            dis.readUnsignedShort();

            dis.readByte();
            dis.readByte();
            dis.readByte();
            dis.readByte();

            fos.write(ArrayUtil.arrayToString(interferogram, 0, 8).getBytes());
            fos.write("\n".getBytes());

            // The data after the header is read as big-endian 32-bit ints. For an 18-byte array
            // that gives floor(10/4) = 2 ints, and the 2 leftover bytes are written with the
            // "--->" prefix.
            int dataSize = (int)Math.floor((interferogram.length - 8)/4.0);
            for (int j=0; j<dataSize; j++) {
                int value = dis.readInt();
                fos.write((value + "\n").getBytes());
            }

            while (dis.available() > 0) {
                byte value = dis.readByte();
                fos.write(("--->" + value + "\n").getBytes());
            }
            dis.close();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String readFully(InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder builder = new StringBuilder();
        String line;

        // Each line is followed by "\n", so "\r\n" endings become "\n" and the result always ends
        // with a newline when non-empty. Closing the reader also closes the given stream.
        while ((line = reader.readLine()) != null) {
            builder.append(line);
            builder.append("\n");
        }
        reader.close();
        return builder.toString();
    }
}
