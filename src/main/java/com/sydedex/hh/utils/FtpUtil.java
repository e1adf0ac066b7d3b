/*
 * Wraps one Apache Commons Net FTPClient to upload local files or whole folders, download a single
 * file with progress reports, and list remote directories. Each public operation opens its own
 * session on the shared client. It connects and logs in, does the transfer, then logs out and
 * disconnects, so two operations running at once on one instance would share one connection.
 * Folder uploads can run on the AsyncTask thread pool through an inner task that hands its
 * listener to uploadFolders. IOException is caught and turned into a false or null result rather
 * than thrown.
 */
package com.sydedex.hh.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.io.CopyStreamAdapter;

public class FtpUtil {

    /**
     * Receives a whole percent together with the size parsed from the server's SIZE reply; that
     * size is 0 when the reply could not be parsed.
     */
    public interface DownloadProgressListener {
        public void onProgress(int percent, long fileSize);
    }

    /**
     * Result callbacks for uploadFolders: when a listener is given, one of them is called at the
     * end of a run, either after every folder is sent and renamed or when the run stops.
     */
    public interface FtpOperationListener {
        public void onTransferCompleted();
        public void onError(String message, Exception e);
    }

    public static final String TAG = "FtpUtil";
    /**
     * Reused by every operation, which connects it at the start and disconnects it at the end of a
     * completed session.
     */
    FTPClient ftpClient;
    String serverUrl = "";
    String userName = "";
    String password = "";
    /**
     * Remote sub-folder split off the server URL by the constructor, empty when the URL has no
     * slash; only uploadFileWithProgress changes into it.
     */
    String folderName = "";

    /**
     * Its string parameters are local folder paths; it returns nothing, so the caller learns the
     * outcome only through the listener.
     */
    public class FtpUtilTask extends AsyncTask<String, Void, Void> {

        /**
         * Set by uploadFoldersAsync before execution; may be null, in which case no callback is
         * made.
         */
        protected FtpOperationListener listener;

        @Override
        protected Void doInBackground(String... folders) {

            uploadFolders(folders, listener);

            return null;
        }
    }

    /**
     * Splits only at the first slash: "host/a/b" gives server "host" and folder "a/b".
     */
    public FtpUtil(Context context, String serverUrl, String userName, String password) {
        this.serverUrl = serverUrl;
        this.userName = userName;
        this.password = password;

        if (serverUrl.contains("/")) {
            String [] parts = serverUrl.split("/", 2);
            this.serverUrl = parts[0]; // first part is server URL
            this.folderName = parts[1]; // second part is folder name
        }

        ftpClient = new FTPClient();
    }

    public void uploadFoldersAsync(String folders[], FtpOperationListener listener)
    {
        FtpUtilTask task = new FtpUtilTask();
        task.listener = listener;
        // The thread pool executor lets this upload run alongside other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, folders);
    }

    /**
     * Stores each file under its bare name in the login directory, ignoring folderName, and
     * returns true only if every store succeeded.
     */
    public boolean uploadFiles(File files[]) {
        try {
            ftpClient.connect(serverUrl);
            ftpClient.login(userName, password);
            Log.d(getClass().getName(), "Ftp connected.");

            // Passive mode and binary type are set after connecting, before the first transfer, so
            // file bytes are sent unchanged.
            ftpClient.enterLocalPassiveMode();
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

            int buffSizeInBytes = 1024 * 1024;  // 1 MB
            ftpClient.setBufferSize(buffSizeInBytes);

            boolean allUploaded = true;
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                FileInputStream fileInputStream = new FileInputStream(file);
                // A failed store is logged and the rest are still sent; the method then returns
                // false.
                boolean fileUploadResult = ftpClient.storeFile(file.getName(), fileInputStream);
                Log.d(getClass().getName(), (fileUploadResult ? "Uploaded " : "Not uploaded ") + file.getName());
                fileInputStream.close();
                // Once any store fails, the &= keeps the result false for the rest of the loop.
                allUploaded &= fileUploadResult;
            }

            ftpClient.logout();
            ftpClient.disconnect();
            Log.d(getClass().getName(), "FTP upload complete.");
            return allUploaded;

        } catch (IOException e) {
            e.printStackTrace();
            // A connect, login or file-open failure gives false, with no record of how many files
            // were already stored.
            return false;
        }
    }

    /**
     * Uploads one file into folderName when one is set, reports progress to onProgressPercentage
     * and the store result to onCompleted before closing the session, and returns that same
     * result; onCompleted is not called when a failure occurs before the store.
     */
    public boolean uploadFileWithProgress(final File file, final AsyncTaskUtil.GenericRunnable<Integer> onProgressPercentage, AsyncTaskUtil.GenericRunnable<Boolean> onCompleted) {
        try {
            ftpClient.connect(serverUrl);
            ftpClient.login(userName, password);
            Log.d(getClass().getName(), "Ftp connected.");

            // special case for including a sub-folder
            if (!TextUtils.isEmpty(folderName)) {
                boolean isChanged = ftpClient.changeWorkingDirectory(folderName);
                if (!isChanged) {
                    Log.e(getClass().getName(), "Directory change to " + folderName + " failed!");
                    // Returns before any transfer, so neither callback is called on this path.
                    return false;
                }
                else
                    Log.d(getClass().getName(), "Directory changed to " + folderName);
            }

            ftpClient.enterLocalPassiveMode();

            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

            int buffSizeInBytes = 1024 * 512;  // 0.5 MB
            ftpClient.setBufferSize(buffSizeInBytes);

            FileInputStream fileInputStream = new FileInputStream(file);

            // The listener is stored on the shared client, so it stays set after this method
            // returns.
            ftpClient.setCopyStreamListener(new CopyStreamAdapter() {
                @Override
                public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
                    // Percent of the local file length: 256 KB of a 1 MB file gives 25.
                    int percent = (int) ((totalBytesTransferred * 100) / file.length());
                    onProgressPercentage.run(percent);
                }
            });

            boolean fileUploadResult = ftpClient.storeFile(file.getName(), fileInputStream);
            Log.d(getClass().getName(), (fileUploadResult ? "Uploaded " : "Not uploaded ") + file.getName());
            fileInputStream.close();

            if (onCompleted != null)
                onCompleted.run(fileUploadResult);

            ftpClient.logout();
            ftpClient.disconnect();
            Log.d(getClass().getName(), "FTP upload complete.");
            return fileUploadResult;

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Each existing local folder gets a remote directory named from one random UUID per call, the
     * folder's index and its entry count, for example "<uuid>_0_12" for the first folder with 12
     * entries. Every file in the folder is stored there, then the local folder is renamed to
     * "uploaded_" plus that name.
     */
    public boolean uploadFolders(String folders[], FtpOperationListener listener) {
        try {
            ftpClient.connect(serverUrl);
            ftpClient.login(userName, password);
            Log.d(getClass().getName(), "Ftp connected.");

            ftpClient.enterLocalPassiveMode();
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

            String uuid = UUID.randomUUID().toString();

            for (int i = 0; i < folders.length; i++) {
                String folderParam = folders[i];
                File folder = new File(folderParam);
                // Missing paths and non-directories are skipped with no error callback, so a call
                // with only such paths still ends in onTransferCompleted.
                if (!folder.exists() || !folder.isDirectory()) {
                    Log.e(getClass().getName(), "Folder not found: " + folderParam);
                    continue;
                }

                File[] files = folder.listFiles();
                String folderName = uuid + "_" + i + "_" + files.length;
                // A failed create is only logged; the stores below decide whether the run
                // succeeds.
                boolean folderCreateResult = ftpClient.makeDirectory(folderName);
                Log.d(getClass().getName(), (folderCreateResult ? "Created folder " : "Could not create folder ") + folderName);

                for (int j = 0; j < files.length; j++) {
                    File file = files[j];
                    FileInputStream fileInputStream = new FileInputStream(file);
                    String path = folderName + "/" + file.getName();
                    boolean fileUploadResult = ftpClient.storeFile(path, fileInputStream);
                    Log.d(getClass().getName(), (fileUploadResult ? "Uploaded " : "Not uploaded ") + path);
                    fileInputStream.close();
                    // Unlike uploadFiles, a single failed store ends the whole run through the
                    // catch below. Folders renamed earlier keep their new names, and the current
                    // folder keeps its original name.
                    if (!fileUploadResult) {
                        throw new IOException("Could not upload " + path);
                    }
                }

                // mark the local folder as uploaded by renaming it
                String newFolderParam = "uploaded_" + folderName;
                // Puts the parent part of the absolute path in front of the new name, taking it
                // from the second character through the last separator.
                newFolderParam = folder.getAbsolutePath().substring(1, folder.getAbsolutePath().lastIndexOf(File.separator) + 1) + newFolderParam;
                File newFolder = new File(newFolderParam);
                if (!folder.renameTo(newFolder)) {
                    Log.e(getClass().getName(), String.format("Folder %s cannot be renamed to %s.", folder.getAbsolutePath(), newFolder.getAbsolutePath()));
                    if (listener != null)
                        listener.onError("Could not rename local folder as uploaded.", null);
                    // Stops here, so later folders are not sent.
                    return false;
                }
                else
                    Log.d(getClass().getName(), String.format("Folder %s renamed to %s.", folder.getName(), newFolder.getName()));
            }

            ftpClient.logout();
            ftpClient.disconnect();
            Log.d(getClass().getName(), "FTP upload complete.");

            if (listener != null)
                listener.onTransferCompleted();
            return true;

        } catch (IOException e) {
            e.printStackTrace();

            if (listener != null)
                listener.onError(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Download without progress callbacks.
     */
    public boolean downloadFile(String remote, String local) {
        return downloadFile(remote, local, null);
    }

    /**
     * Copies the remote file into the local path, creating or overwriting it, and returns true
     * once the whole stream has been written.
     */
    public boolean downloadFile(String remote, String local, DownloadProgressListener listener) {
        try {

            ftpClient.connect(serverUrl);
            ftpClient.login(userName, password);
            Log.d(getClass().getName(), "Ftp connected.");

            ftpClient.enterLocalPassiveMode();

            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            
            int buffSizeInBytes = 1024 * 1024;  // 1 MB
            ftpClient.setBufferSize(buffSizeInBytes);

            long fileSize = 0;

            try {
                // The reply is expected as a code and a number, so "213 1048576" gives 1048576.
                // Any other reply leaves fileSize at 0, and the download still goes ahead.
                ftpClient.sendCommand("SIZE", remote);
                String size = ftpClient.getReplyString().trim();
                String[] parts = size.split(" ");
                fileSize = Long.parseLong(parts[1]);
            } catch (Exception e) {
                e.printStackTrace();
            }

            FileOutputStream output = new FileOutputStream(local);

            // A null stream means the server refused the transfer; its reply text becomes the
            // exception message, and the empty local file has already been created.
            InputStream input = ftpClient.retrieveFileStream(remote);
            if (input == null) {
                output.close();
                throw new IOException(ftpClient.getReplyString());
            }

            byte [] buffer = new byte[buffSizeInBytes];
            int read = -1;

            int totalRead = 0;
            int lastPercent = 0;
            while ((read = input.read(buffer)) > 0) {
                output.write(buffer, 0, read);
                totalRead += read;
                // The MB figure divides by the buffer size, which is 1 MB here.
                Log.v(TAG, String.format("Downloaded %d bytes, total %.2f MB. Total File Size: %d", read, totalRead / (float)buffSizeInBytes, fileSize));

                // report progress
                if (listener != null && fileSize > 0) {
                    // Skipped while fileSize is 0 because SIZE failed. Long arithmetic avoids
                    // overflow of totalRead * 100.
                    int percent = (int) ((totalRead * 100L) / fileSize);

                    // check if more than 1%
                    if (percent >= lastPercent + 1) {
                        try {
                            // Reports at most once per whole percent. For a 200 MB file read in 1
                            // MB chunks, the first chunk gives 0 and is skipped, and the second
                            // gives 1 and is sent. lastPercent moves only when the callback
                            // returns normally, so a listener that throws is called again on the
                            // next chunk.
                            listener.onProgress(percent, fileSize);
                            lastPercent = percent;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // return 100% as last input
            if (listener != null) {
                try {
                    // Sent even when SIZE failed, so a listener that received no percentages still
                    // gets 100 at the end.
                    listener.onProgress(100, fileSize);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            output.close();

            ftpClient.logout();
            ftpClient.disconnect();
            Log.d(getClass().getName(), "FTP upload complete.");
            return true;

        } catch (IOException e) {
            e.printStackTrace();
            // Connection, login, local file and stream errors all give false.
            return false;
        }
    }

    /**
     * Returns only the names of the subdirectories of folder, without paths, and does not apply
     * folderName. The result is an empty array when there are none and null on an IOException.
     */
    public String [] listFolders(String folder) {
        try {
            ftpClient.connect(serverUrl);
            ftpClient.login(userName, password);
            Log.d(getClass().getName(), "Ftp connected.");

            FTPFile[] result = ftpClient.listDirectories(folder);

            Log.d(TAG, "Found " + result.length + " files in folder " + folder);

            String [] fileNames = new String[result.length];
            for (int i = 0; i < fileNames.length; i++) {
                fileNames[i] = result[i].getName();
            }

            ftpClient.logout();
            ftpClient.disconnect();

            return fileNames;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
