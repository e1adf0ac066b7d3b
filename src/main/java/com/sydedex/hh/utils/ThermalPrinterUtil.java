package com.sydedex.hh.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ThermalPrinterUtil {

    // Constant values
    private static final int IMAGE_SLICE_HEIGHT = 24;
    private static final byte[] PRINTER_SET_LINE_SPACE_30 = new byte[]{0x1b, 0x33, 0x1E};
    private static final byte[] PRINTER_SET_LINE_SPACE_24 = new byte[]{0x1b, 0x33, IMAGE_SLICE_HEIGHT};
    private static final byte PRINTER_BIT_IMAGE_MODE = 0x21;
    private static final byte[] PRINTER_SELECT_BIT_IMAGE_MODE = new byte[]{0x1B, 0x2A, PRINTER_BIT_IMAGE_MODE};
    private static final byte LINE_FEED = 0x0A;

    /**
     * Encodes the bitmap as ESC/POS-style bit-image commands in bands 24 dots tall, one command
     * per band, each ending in a line feed. It returns null if writing fails.
     */
    public static byte[] bitmapToPrintData(Bitmap bitmap) {
        // get binary representation of bitmap
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[][] pixels = new int[height][width];
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++)
                pixels[i][j] = bitmap.getPixel(j, i);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // line space equal to the slice height
            out.write(PRINTER_SET_LINE_SPACE_24);

            // Each pass covers 24 pixel rows. A 50-row image makes 3 bands, and the rows past 50
            // in the last band print blank.
            for (int i = 0; i < pixels.length; i += IMAGE_SLICE_HEIGHT) {
                out.write(PRINTER_SELECT_BIT_IMAGE_MODE);
                // writing the printer header (nL,nH specify the number of horizontal dots)
                byte[] header = {(byte)(0x00ff & pixels[i].length)
                        , (byte)((0xff00 & pixels[i].length)>> 8)};
                out.write(header);

                // helper function to recollect each byte.
                for (int j = 0; j < pixels[i].length; j++) {
                    byte[] slice = recollectSlice(i, j, pixels);
                    out.write(slice);
                }
                // move to the next line as we are finished
                out.write(LINE_FEED);
            }
            // return to normal line space
            out.write(PRINTER_SET_LINE_SPACE_30);
            return  out.toByteArray();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns 3 bytes for one column of a 24-row band, with the top pixel of each group of 8 in
     * the most significant bit. Rows past the image bottom stay 0.
     */
    private static byte[] recollectSlice (int imgRow, int imgCol, int[][] imgBits) {
        byte[] slices = new byte[] {0, 0, 0};
        for (int i = imgRow, cnt = 0; i < imgRow + IMAGE_SLICE_HEIGHT && cnt < 3; i = i + 8, cnt ++) {
            byte slice = 0;
            for (int b = 0; b < 8; b++) {
                int row = i + b;
                if (row < imgBits.length) {
                    int val = (shouldPrintColor(imgBits[row][imgCol]) ? 1 : 0) << (7 - b);
                    slice = (byte)(slice | val);
                }
            }
            slices[cnt] = slice;
        }
        return  slices;
    }

    // helper function: check if this color should be considered as black or not, used in recollectSlice
    private static boolean shouldPrintColor(int colorInt) {
        int threshold = 160;
        int a, r, g, b, luminance;
        a = (colorInt >> 24) & 0xff;
        // Pixels that are fully or partly transparent never print.
        if (a != 0xff) {// Ignore pixels that are not fully opaque
            return false;
        }
        r = (colorInt >> 16) & 0xff;
        g = (colorInt >> 8) & 0xff;
        b = colorInt & 0xff;
        // Uses weighted luminance. Pure red (255,0,0) gives 76, which is under 160, so it prints.
        // Mid-grey 160 does not print.
        luminance = (int) (0.299 * r + 0.587 * g + 0.114 * b);
        return luminance < threshold;
    }
}
