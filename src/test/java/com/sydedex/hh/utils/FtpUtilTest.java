/*
 * Tests FtpUtil against the stub FTP server from ServiceStubsRule, with a TemporaryFolder for
 * local files. An upload must fail with a wrong password and succeed with the accepted one. A
 * download of a file absent from the server must return false. A download must still succeed and
 * end its progress at 100 when the server rejects SIZE. The ftp helper builds a new FtpUtil from
 * the Robolectric application context for each call.
 */
package com.sydedex.hh.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sydedex.hh.stubs.ServiceStubsRule;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FtpUtilTest {
    @Rule
    public final ServiceStubsRule stubs = new ServiceStubsRule();
    @Rule
    public final TemporaryFolder local = new TemporaryFolder();

    private FtpUtil ftp(String password) {
        return new FtpUtil(RuntimeEnvironment.getApplication(), "127.0.0.1", "gsl", password);
    }

    @Test
    public void uploadRejectedByTheServerReportsFailure() throws Exception {
        File zip = local.newFile("A_3_202501011200.zip");
        Files.write(zip.toPath(), "scan".getBytes());
        // The same file is sent twice, so the false and true results can only come from the
        // password used to log in.
        assertFalse(ftp("wrong").uploadFiles(new File[]{zip}));
        assertTrue(ftp("gsl").uploadFiles(new File[]{zip}));
    }

    @Test
    public void downloadOfAMissingFileFails() throws Exception {
        assertFalse(ftp("gsl").downloadFile("missing.zip", new File(local.getRoot(), "missing.zip").getPath()));
    }

    @Test
    public void downloadFromAServerWithoutSizeReportsProgress() throws Exception {
        // Writes the file straight into the stub server's folder so the download has something to
        // fetch.
        Files.write(new File(stubs.stubs.ftp.folder, "calib.txt").toPath(), "calibration".getBytes());
        FtpUtil ftp = ftp("gsl");
        // Assigned before downloadFile so the download runs through this client, and the progress
        // must then be worked out without a known file size.
        ftp.ftpClient = new FTPClient() {
            @Override
            public int sendCommand(String command, String args) throws IOException {
                // answered as by a server that has no SIZE command: "502 Command NOSIZE not implemented."
                return super.sendCommand("SIZE".equals(command) ? "NOSIZE" : command, args);
            }
        };
        List<Integer> percents = new ArrayList<>();
        File copy = new File(local.getRoot(), "calib.txt");
        assertTrue(ftp.downloadFile("calib.txt", copy.getPath(), (percent, size) -> percents.add(percent)));
        assertEquals("calibration", new String(Files.readAllBytes(copy.toPath())));
        // Whatever the percentages before it, the last report must be 100 once the whole file has
        // arrived.
        assertEquals(100, (int) percents.get(percents.size() - 1));
    }
}
