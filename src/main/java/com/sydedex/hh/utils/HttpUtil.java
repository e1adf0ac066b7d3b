/*
 * Downloads a URL to a local file through HttpURLConnection, copying it in 1 MB chunks. After each
 * chunk it reports progress against the Content-Length header. Any exception is caught and
 * printed, and the method returns false.
 */
package com.sydedex.hh.utils;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Implements utility HTTP methods, like downloading a file.
 */
public class HttpUtil {

    public static final String TAG = "HttpUtil";

    public interface ProgressListener {
        void onProgress(int percent, long fileSize);
    }

    /**
     * Progress is reported after every chunk with no throttling: 3 MB of a 12 MB body gives 25.
     */
    public static boolean downloadFile(String url, String outputPath, ProgressListener listener) throws Exception {
        try {

            final long startTime = System.currentTimeMillis();

            final URL downloadFileUrl = new URL(url);
            final HttpURLConnection urlConnection = (HttpURLConnection) downloadFileUrl.openConnection();

            final InputStream inputStream = urlConnection.getInputStream();
            final File outputFile = new File(outputPath);
            final FileOutputStream fileOutputStream = new FileOutputStream(outputFile);

            // getContentLength returns an int and is -1 when the server sends no length.
            final int fileSize = urlConnection.getContentLength();

            //straight through file writing is done with this byte array
            byte[] downloadFileBytes = new byte[1024 * 1024];
            long totalBytes = 0;
            int bytesRead = inputStream.read(downloadFileBytes);

            // read blocks until data arrives and returns -1 only at the end of the body.
            while (bytesRead != -1) {
                fileOutputStream.write(downloadFileBytes, 0, bytesRead);
                totalBytes += bytesRead;

                int percent = (int) ((totalBytes * 100) / fileSize);

                // report progress
                if (listener != null) {
                    listener.onProgress(percent, fileSize);
                }

                bytesRead = inputStream.read(downloadFileBytes);
            }

            inputStream.close();
            fileOutputStream.close();

            Log.d(TAG, "URL " + url + " is downloaded as " + outputPath + " in " + (System.currentTimeMillis() - startTime) + " ms.");

            return true;

        } catch (Exception e) {
            // A malformed URL, an HTTP error status raised by getInputStream or a write error all
            // return false, and anything already written to the output file is left in place.
            e.printStackTrace();

            return false;
        }
    }

}
