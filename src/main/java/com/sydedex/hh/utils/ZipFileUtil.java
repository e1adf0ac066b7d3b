/*
 * Writes the given files into a new zip archive as flat entries named by file name alone, copying
 * each through a 1 KB buffer. The String overload turns paths into File objects and passes them
 * on. Any IOException, including a missing input, deletes the partial archive and is thrown again.
 */
package com.sydedex.hh.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipFileUtil {

    /**
     * Adds the specified {@code input} files to a Zip archive at the specified
     * {@code archive}
     */
    public void createZipArchive(File archive, File[] input) throws IOException {
        // An empty array is rejected before the archive file is opened, so nothing is created on
        // disk.
        if (input.length == 0) {
            throw new IllegalArgumentException("createZipArchive: No input files to compress");
        }
        // Opening the output stream creates the archive or truncates an existing file at that
        // path.
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive));
        try {
            byte[] buffer = new byte[1024];

            for (File file : input) {
                if (file == null) {
                    // FileNotFoundException is an IOException, so the catch below also removes the
                    // partial archive.
                    throw new FileNotFoundException();
                } else if (!file.exists()) {
                    throw new FileNotFoundException(file.getAbsolutePath());
                }
                FileInputStream in = new FileInputStream(file);
                // Only the bare name is kept. Two inputs with the same name in different folders
                // make ZipOutputStream throw a duplicate-entry ZipException.
                out.putNextEntry(new ZipEntry(file.getName()));
                int len;
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
                in.close();
                out.closeEntry();
            }
        } catch (IOException e) {
            // The stream is closed before the delete so the file is no longer held open.
            out.close();
            // An archive that could not be completed is not left behind for the sync to send.
            archive.delete();
            throw e;
        } finally {
            out.close();
        }
    }

    /**
     * Paths are resolved relative to the working directory, and the path array must not be null.
     */
    public void createZipArchive(String archive, String[] input) throws IOException {

        File zipFile = new File(archive);

        File[] inputFiles = new File[input.length];

        for (int i = 0; i < input.length; i++) {
            inputFiles[i] = new File(input[i]);
        }

        createZipArchive(zipFile, inputFiles);

    }
}
