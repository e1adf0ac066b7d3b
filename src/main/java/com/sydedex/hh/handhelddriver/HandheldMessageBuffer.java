package com.sydedex.hh.handhelddriver;

import android.content.Context;
import android.util.Log;

import com.sydedex.hh.utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Log of the messages exchanged with the handheld, and the log packages made from it at the end
 * of a scan session. Both are kept in the app's files folder ("messagebuffer" under the LogUtil
 * root), so packages made before a restart are still counted and uploaded after it. The folder is
 * found through LogUtil, initialised from {@link #context} when the driver has set one; until any
 * folder is known everything is kept in memory and written out once one is.
 */
public class HandheldMessageBuffer {

    private static final String TAG = "HandheldMessageBuffer";
    private static final String FOLDER = "messagebuffer";
    private static final String PACKAGE_FOLDER = "packages";
    private static final String MESSAGE_LOG = "messages.log";
    private static final String PACKAGE_EXTENSION = ".log";

    /**
     * Used only to initialise LogUtil when no root folder is known yet.
     */
    public static Context context;
    /**
     * Stays empty until set, and is copied into every package made afterwards.
     */
    public static String APP_VERSION = "";

    /** Message lines and packages made while no folder was known yet. */
    private static final StringBuilder pendingMessages = new StringBuilder();
    private static final List<LogPackage> pendingPackages = new ArrayList<>();

    private static final SecureRandom random = new SecureRandom();

    public static class LogPackage {
        public String orderId;
        public String logText;

        public LogPackage(String orderId, String logText) {
            this.orderId = orderId;
            this.logText = logText;
        }
    }

    /** "partial_" and five random letters or digits: 13 characters, no '-'. */
    public static String newPartialOrderId() {
        // 36 characters over 5 places give 36^5 = 60,466,176 possible ids.
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder("partial_");

        for (int i = 0; i < 5; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }

        return sb.toString();
    }

    /**
     * Every public method is synchronized on the class. They share one lock, which guards the
     * pending lists and the files.
     */
    public static synchronized void addMessage(HandheldInterpreter.HandheldMessage message) {
        Object data = message.processedData;
        // Byte arrays are logged only by their length. Other data goes through String.valueOf, so
        // null appears as "null".
        String dataText = data instanceof byte[] ? ((byte[]) data).length + " bytes" : String.valueOf(data);
        pendingMessages.append(String.format(Locale.ENGLISH, "%s,%d,%s,%d,%s\n",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH).format(new Date(message.time)), message.id, message.messageType, message.response, dataText));
        // Each message is appended to the file at once, so a crash loses at most the lines still
        // pending.
        flush();
    }

    /**
     * Makes a package of the session's metadata and every message logged since the last package,
     * and appends it to the packaged logs. The message log starts empty again.
     */
    public static synchronized void packageLogs(String userId, int appVersionCode, int partnerId, String appName,
                                                String environment, String orderId, String deviceName,
                                                String sampleTypeCode, String sampleSubType, String sampleState,
                                                String sampleId, double[] absorbance, double[] wavelength,
                                                int scanCount, double ec, double temperature, double humidity,
                                                String description, String tmrData) {
        // Must come before messages.log is read, so that lines still in memory are included in
        // this package.
        flush();

        StringBuilder sb = new StringBuilder();
        line(sb, "OrderId", orderId);
        line(sb, "SampleId", sampleId);
        line(sb, "UserId", userId);
        line(sb, "PartnerId", partnerId);
        line(sb, "AppName", appName);
        line(sb, "AppVersion", APP_VERSION);
        line(sb, "AppVersionCode", appVersionCode);
        line(sb, "Environment", environment);
        line(sb, "DeviceName", deviceName);
        line(sb, "FirmwareVersion", HandheldDriver.firmwareVersion);
        line(sb, "SampleTypeCode", sampleTypeCode);
        line(sb, "SampleSubType", sampleSubType);
        line(sb, "SampleState", sampleState);
        line(sb, "ScanCount", scanCount);
        line(sb, "EcValue", ec);
        line(sb, "Temperature", temperature);
        line(sb, "Humidity", humidity);
        line(sb, "Description", description);
        line(sb, "TmrData", tmrData);
        // Values are joined with ';' because ',' separates key from value. For example, {1.5, 2.0}
        // gives "1.5;2.0", and null gives an empty value.
        line(sb, "Wavelength", wavelength == null ? "" : join(wavelength));
        line(sb, "Absorbance", absorbance == null ? "" : join(absorbance));
        sb.append("Messages\n");

        File messageLog = getMessageLog();

        // Without a folder, the messages stay in memory and go into a later package instead of
        // this one.
        if (messageLog != null && messageLog.exists()) {
            sb.append(read(messageLog));
            // Deleting the file makes the next package's message log start empty.
            messageLog.delete();
        }

        // The package is kept in memory first, then written out by flush if a folder is known.
        pendingPackages.add(new LogPackage(orderId, sb.toString()));
        flush();
    }

    /** The packages not uploaded yet, oldest first. */
    public static synchronized List<LogPackage> getPackagedLogs() {
        // Flushing first gives pending packages files. Any left in memory (no folder yet) are
        // newer and so are listed last.
        flush();
        List<LogPackage> packages = new ArrayList<>();

        for (File file : getPackageFiles()) {
            packages.add(readPackage(file));
        }

        packages.addAll(pendingPackages);
        return packages;
    }

    public static synchronized void deleteLogPackage(String orderId) {
        flush();

        for (File file : getPackageFiles()) {
            // Every file with this order id is deleted, including duplicates. Each file is read in
            // full to find its id.
            if (readPackage(file).orderId.equals(orderId)) {
                file.delete();
            }
        }

        // Removal runs backwards so that removing an entry does not shift entries not yet visited.
        for (int i = pendingPackages.size() - 1; i >= 0; i--) {
            if (pendingPackages.get(i).orderId.equals(orderId)) {
                pendingPackages.remove(i);
            }
        }
    }

    private static void line(StringBuilder sb, String key, Object value) {
        // A null value is written as an empty value after the comma.
        sb.append(key).append(',').append(value == null ? "" : String.valueOf(value)).append('\n');
    }

    private static String join(double[] values) {
        StringBuilder sb = new StringBuilder();

        for (double v : values) {
            // ';' goes only between values. An empty array gives "".
            sb.append(sb.length() > 0 ? ";" : "").append(v);
        }

        return sb.toString();
    }

    /** The buffer's folder, or null while no files folder is known. */
    private static File getFolder() {
        // LogUtil is initialised only when no root is known and a context has been set.
        if (LogUtil.getRootFolder() == null && context != null) {
            LogUtil.init(context);
        }

        if (LogUtil.getRootFolder() == null) {
            return null;
        }

        // The folder and its packages subfolder are created on demand at each call.
        LogUtil.getOrCreateFolder(FOLDER, PACKAGE_FOLDER);
        return LogUtil.getFolder(FOLDER);
    }

    private static File getMessageLog() {
        File folder = getFolder();
        return folder == null ? null : new File(folder, MESSAGE_LOG);
    }

    private static List<File> getPackageFiles() {
        File folder = getFolder();
        File[] files = folder == null ? null : new File(folder, PACKAGE_FOLDER).listFiles();

        if (files == null) {
            return new ArrayList<>();
        }

        // names are the creation times, zero-padded, so name order is the order made
        Arrays.sort(files);
        return Arrays.asList(files);
    }

    /** Writes what was kept in memory into the folder, once there is one. */
    private static void flush() {
        File folder = getFolder();

        if (folder == null) {
            return;
        }

        try {
            if (pendingMessages.length() > 0) {
                write(new File(folder, MESSAGE_LOG), pendingMessages.toString(), true);
                // The memory is cleared only after the write succeeds. A failed write keeps the
                // lines for the next flush.
                pendingMessages.setLength(0);
            }

            while (!pendingPackages.isEmpty()) {
                LogPackage lp = pendingPackages.get(0);
                long name = System.currentTimeMillis();
                File file;

                // The name is padded to 19 digits, which fits any positive long, so name order
                // matches number order. For example, 42 becomes "0000000000000000042.log". Taken
                // names are stepped up by 1, so two packages made in the same millisecond keep
                // their order.
                while ((file = new File(new File(folder, PACKAGE_FOLDER), String.format(Locale.ENGLISH, "%019d%s", name, PACKAGE_EXTENSION))).exists()) {
                    name++;
                }

                // The order id goes on the first line. It must not contain '\n', or readPackage
                // splits the file in the wrong place.
                write(file, lp.orderId + "\n" + lp.logText, false);
                // A package is removed only after its file is written. On IOException, the rest
                // stay pending for the next flush.
                pendingPackages.remove(0);
            }
        } catch (IOException e) {
            Log.e(TAG, "Message buffer cannot be written to " + folder, e);
        }
    }

    private static void write(File file, String text, boolean append) throws IOException {
        try (FileWriter writer = new FileWriter(file, append)) {
            writer.write(text);
        }
    }

    /** A package file holds the order id on its first line and the log text after it. */
    private static LogPackage readPackage(File file) {
        String text = read(file);
        // The first '\n' splits the id from the text, so "abc\nxyz" gives id "abc" and text "xyz".
        // An empty or unreadable file gives an empty id and an empty text.
        int end = Math.max(text.indexOf('\n'), 0);
        return new LogPackage(text.substring(0, end), text.substring(Math.min(end + 1, text.length())));
    }

    private static String read(File file) {
        try (FileInputStream in = new FileInputStream(file)) {
            return LogUtil.readFully(in);
        } catch (IOException e) {
            Log.e(TAG, "Cannot read " + file, e);
            // Read errors are logged and read as empty text, never thrown.
            return "";
        }
    }
}
