/*
 * Writes a spectrum file with logHhSpectrumData and reads it back with getDoubleArrays. The
 * interferogram and the third array must come back exactly. The test then walks this process's
 * open file descriptors to check that none still points at the file.
 */
package com.sydedex.hh.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogUtilTest {

    @Test
    public void readsBackASpectrumFileWithNegativeAndExponentValuesAndClosesIt() throws Exception {
        LogUtil.init(RuntimeEnvironment.getApplication());
        // The values print with a minus sign, a small fraction and exponent notation, and each
        // must parse back to the same double.
        double[] interferogram = {-12.5, 0.00001, 3.0E10};
        LogUtil.logHhSpectrumData("neworder", "scan.csv", true, interferogram, new double[]{1300, 1305, 1310}, new double[]{1, 2, 3}, null);

        // Column 0 holds the interferogram and column 2 the third array passed to the writer.
        double[][] columns = LogUtil.getDoubleArrays(LogUtil.logRoot + File.separator + "neworder", "scan.csv");
        assertArrayEquals(interferogram, columns[0], 0);
        assertArrayEquals(new double[]{1, 2, 3}, columns[2], 0);
        // no descriptor of this process is left open on the file
        String path = LogUtil.getFile(LogUtil.logRoot, "neworder", "scan.csv").getCanonicalPath();
        // /proc/self/fd lists this process's open descriptors as links, so this check relies on a
        // Linux-style host.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(path, fd.getCanonicalPath());
        }
    }
}
