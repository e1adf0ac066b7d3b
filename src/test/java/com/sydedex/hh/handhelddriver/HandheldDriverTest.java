/*
 * Exercises HandheldDriver's inbound path without Bluetooth. Each test hands raw bytes to
 * onDataReceived, and the driver parses them into HandheldMessage objects and interferograms,
 * reported through the command listener. It replies through btDriver, which setUp replaces with a
 * recorder. frame() builds the wire format the tests send, and waitFor() polls the shared lists
 * because parsing and replies finish apart from the test thread. Other tests cover a connect retry
 * that finds a link already made, log packages kept across a simulated restart, and test
 * interferograms run through DSP and validation after calibrate() loads calibration frames.
 */
package com.sydedex.hh.handhelddriver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sydedex.hh.handhelddriver.HandheldInterpreter.HandheldMessage;
import com.sydedex.hh.handhelddriver.HandheldInterpreter.HandheldMessageType;
import com.sydedex.hh.handhelddriver.data.DeviceInfo;
import com.sydedex.hh.handhelddriver.data.EcData;
import com.sydedex.hh.handhelddriver.data.MemoryInfo;
import com.sydedex.hh.utils.LogUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rallaro.spectrometerdsp.DSPActivity;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class HandheldDriverTest {

    /**
     * The driver fills these three lists while the tests poll them with waitFor, so each one is
     * synchronized.
     */
    private final List<byte[]> sent = Collections.synchronizedList(new ArrayList<>());
    private final List<HandheldMessage> messages = Collections.synchronizedList(new ArrayList<>());
    private final List<SpectrumData> interferograms = Collections.synchronizedList(new ArrayList<>());
    private HandheldDriver driver;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // a fresh process: the login screen has set up LogUtil, no DSP instance is left over
        LogUtil.init(context);
        DSPActivity.instance = null;
        driver = new HandheldDriver(context, false);
        // the device side of the link: what the driver writes is recorded here
        driver.btDriver = new BluetoothDriver(context) {
            @Override
            public synchronized boolean sendData(byte[] data) {
                sent.add(data);
                // Returning true reports each reply as sent.
                return true;
            }
        };
        driver.setCommandReceivedListener(new HandheldDriver.ICommandReceivedListener() {
            public void onCommandReceived(HandheldMessage message) { messages.add(message); }
            public void onInterferogramReceived(SpectrumData spectrumData) { interferograms.add(spectrumData); }
            public void onUnrecognizedMessageReceived() { }
            public void onScanLedOn() { }
            public void onProgress(int stage, int amount) { }
        });
    }

    /**
     * Builds one frame: start byte 42, the type code, the body length as two big-endian bytes, a
     * header checksum XORing the code with both length bytes, the body, and then a body checksum
     * XORing all body bytes, written only when the body is not empty. For DEVICE_NAME with the 7
     * bytes of "HH-0001", the length bytes are 0 and 7, the header checksum is the code XOR 0 XOR
     * 7, and the frame is 5 + 7 + 1 = 13 bytes; an empty body gives a 5-byte frame.
     */
    static byte[] frame(HandheldMessageType type, byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte bodyChecksum = 0;
        for (byte b : body) bodyChecksum ^= b;
        out.write(42);
        out.write(type.code);
        out.write(body.length >> 8);
        out.write(body.length);
        out.write(type.code ^ (byte) (body.length >> 8) ^ (byte) body.length);
        out.write(body, 0, body.length);
        if (body.length > 0) out.write(bodyChecksum);
        return out.toByteArray();
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    /**
     * Polls up to 100 times, 50 ms apart, so about 5 s pass before the assertion fails with "timed
     * out"; unlike the BLE test's await, it does not run the main looper.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private List<HandheldMessageType> types() {
        List<HandheldMessageType> types = new ArrayList<>();
        // Iterating a synchronized list needs its lock held, since the driver may add messages
        // meanwhile.
        synchronized (messages) {
            for (HandheldMessage m : messages) types.add(m.messageType);
        }
        return types;
    }

    /**
     * Memory info body, big-endian: the int 1234, read back as the number of scans, a short 56, an
     * int 789, a fixed text block, then a short 11 and 11 bytes of text whose first ten characters
     * come back as the P2 serial number.
     */
    private static byte[] memoryInfoFrame() throws IOException {
        ByteArrayOutputStream memory = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(memory);
        dos.writeInt(1234);
        dos.writeShort(56);
        dos.writeInt(789);
        dos.write("1.0\0\0\0\0\0\0mb2.0\0\0\0\0SN0000001HH-0001".getBytes());
        dos.writeShort(11);
        dos.write("K116130592\0".getBytes());
        return frame(HandheldMessageType.SEND_MEMORY_INFO, memory.toByteArray());
    }

    @Test
    public void framesGiveTypedMessagesAndStatusReplies() throws Exception {
        ByteArrayOutputStream device = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(device);
        // Device info is seven big-endian shorts; the fifth, 25, is asserted below as the device's
        // temperature.
        for (int v : new int[]{4000, 0, 0, 1, 25, 2, 0}) dos.writeShort(v);

        ByteArrayOutputStream ec = new ByteArrayOutputStream();
        dos = new DataOutputStream(ec);
        // Two EC records, each made of three ints (10, 20, 215) and 15 probe ints; 215 is asserted
        // below to read back as a temperature of 21.5.
        for (int record = 0; record < 2; record++) {
            dos.writeInt(10);
            dos.writeInt(20);
            dos.writeInt(215);
            for (int probe = 0; probe < 15; probe++) dos.writeInt(probe == 0 ? 50 : 1000 + probe);
        }

        // a zero-length status frame directly followed by the others, all in one chunk, then the
        // EC data split in two chunks
        byte[] ecFrame = frame(HandheldMessageType.EC_DATA, ec.toByteArray());
        driver.onDataReceived(concat(frame(HandheldMessageType.GET_STATUS, new byte[0]),
                memoryInfoFrame(),
                frame(HandheldMessageType.SEND_DEVICE_INFO, device.toByteArray()),
                Arrays.copyOf(ecFrame, 40)));
        // The EC frame's bytes from index 40 on complete it, so the driver must keep the first 40
        // until they arrive.
        driver.onDataReceived(Arrays.copyOfRange(ecFrame, 40, ecFrame.length));

        waitFor(() -> messages.size() == 4);
        assertEquals(Arrays.asList(HandheldMessageType.GET_STATUS, HandheldMessageType.SEND_MEMORY_INFO,
                HandheldMessageType.SEND_DEVICE_INFO, HandheldMessageType.EC_DATA), types());

        MemoryInfo memoryInfo = driver.getMemoryInfo();
        assertEquals(1234, memoryInfo.getNumberOfScans());
        assertEquals("K116130592", memoryInfo.getP2SerialNumber());
        assertEquals(75, driver.getBatteryPercentage());
        assertTrue(driver.hasDeviceInfo());
        assertEquals(25, ((DeviceInfo) messages.get(2).processedData).getTemperature());
        List<EcData> ecData = (List<EcData>) messages.get(3).processedData;
        assertEquals(2, ecData.size());
        assertEquals(21.5f, ecData.get(0).getTemperature(), 0);
        assertEquals(21, driver.getTemperature());

        // Every frame, the empty status frame included, is answered with the single byte 49.
        waitFor(() -> sent.size() == 4);
        for (byte[] reply : sent) assertArrayEquals(new byte[]{49}, reply);
    }

    @Test
    public void badChecksumIsAnsweredNack() throws Exception {
        byte[] bad = frame(HandheldMessageType.DEVICE_NAME, "HH-0001".getBytes());
        // Flipping the low bit of the last byte breaks the body checksum.
        bad[bad.length - 1] ^= 1;
        driver.onDataReceived(bad);

        byte[] badHeader = frame(HandheldMessageType.DEVICE_NAME, "HH-0001".getBytes());
        // Index 4 is the header checksum, after the start byte, the type and the two length bytes.
        badHeader[4] ^= 1;
        driver.onDataReceived(badHeader);

        driver.onDataReceived(frame(HandheldMessageType.DEVICE_NAME, "HH-0001".getBytes()));

        waitFor(() -> sent.size() == 3);
        // Both damaged frames get the 0x15 reply and the good one gets 49, in the order sent.
        assertArrayEquals(new byte[]{0x15}, sent.get(0));
        assertArrayEquals(new byte[]{0x15}, sent.get(1));
        assertArrayEquals(new byte[]{49}, sent.get(2));
        waitFor(() -> types().contains(HandheldMessageType.DEVICE_NAME));
        // The two bad frames leave a single UNRECOGNIZED message between them, and the good
        // frame's body comes back as the name string.
        assertEquals(Arrays.asList(HandheldMessageType.UNRECOGNIZED, HandheldMessageType.DEVICE_NAME), types());
        assertEquals("HH-0001", messages.get(1).processedData);
    }

    /**
     * Interferogram part body: the byte 'W', the byte 2, the part index, then each sample as a
     * big-endian int; three samples make a 15-byte body and a 21-byte frame.
     */
    private static byte[] interferogramPart(int part, int... samples) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(body);
        dos.write(new byte[]{'W', 2, (byte) part});
        for (int s : samples) dos.writeInt(s);
        return frame(HandheldMessageType.INTERFEROGRAM, body.toByteArray());
    }

    @Test
    public void interferogramPartsSplitOverChunksMakeOneScan() throws Exception {
        calibrate();
        byte[] part0 = interferogramPart(0, 100, -200, 300);
        byte[] part1 = interferogramPart(1, 400, 500, 600);

        // The first 7 bytes are the 5 header bytes and 2 body bytes; the next chunk completes part
        // 0 and starts part 1 with its start byte, type and high length byte.
        driver.onDataReceived(Arrays.copyOf(part0, 7));
        driver.onDataReceived(concat(Arrays.copyOfRange(part0, 7, part0.length), Arrays.copyOf(part1, 3)));
        // parsed before the next part is complete, as a device's parts come a frame's time apart
        waitFor(() -> messages.size() == 1 && messages.get(0).processedData == null);
        driver.onDataReceived(Arrays.copyOfRange(part1, 3, part1.length));

        // The 'W' marker yields reading type "w", and the six samples come out in order at the
        // front of the interferogram array, with 0 in the next entry.
        waitFor(() -> interferograms.size() == 1);
        SpectrumData scan = interferograms.get(0);
        assertEquals("w", scan.getReadingType());
        assertArrayEquals(new double[]{100, -200, 300, 400, 500, 600, 0}, Arrays.copyOf(scan.getInterferogramArr(), 7), 0);
        // Each part is also reported as an INTERFEROGRAM message and answered once.
        waitFor(() -> messages.size() == 2 && sent.size() == 2);
        assertEquals(Arrays.asList(HandheldMessageType.INTERFEROGRAM, HandheldMessageType.INTERFEROGRAM), types());
    }

    @Test
    public void anInterferogramWithoutCalibrationFilesIsNoScan() throws Exception {
        // Without calibrate(), the same two parts still produce two messages, but the second
        // carries no data and no interferogram reaches the listener.
        driver.onDataReceived(concat(interferogramPart(0, 100, -200, 300), interferogramPart(1, 400, 500, 600)));
        waitFor(() -> messages.size() == 2 && !(messages.get(1).processedData instanceof byte[]));
        assertNull(messages.get(1).processedData);
        assertTrue(interferograms.isEmpty());
    }

    @Test
    public void aDelayedRetryKeepsALinkMadeMeanwhile() {
        // link is the connection state that the overriding isConnected reports; calls records any
        // connect or disconnect the retry makes.
        boolean[] link = {false};
        List<String> calls = new ArrayList<>();
        driver.btDriver = new BluetoothDriver(RuntimeEnvironment.getApplication()) {
            @Override
            public boolean isConnected() { return link[0]; }
            @Override
            public synchronized boolean connect(String deviceName, String pin) { calls.add("connect"); return false; }
            @Override
            public synchronized void disconnect() { calls.add("disconnect"); }
        };
        // With tryConnect set, a failed connect schedules a later retry that the main looper runs.
        driver.tryConnect = true;
        driver.onConnectFailed(new IOException("connect failed"));
        link[0] = true; // the retry loop got through before the delayed try
        // Advancing the main looper by RECONNECT_INTERVAL lets the delayed retry run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(driver.RECONNECT_INTERVAL));
        // The retry finds the link up and neither connects nor disconnects.
        assertEquals(Collections.emptyList(), calls);
    }

    private static void packageLogs(String orderId) {
        // The order id is passed twice, and the two doubles are the absorbance later found in the
        // log text as "Absorbance,0.5;0.25".
        HandheldMessageBuffer.packageLogs("user", 7, 3, "GS Scanner", "GS", orderId, "HH-0001", "A", "", "field",
                orderId, new double[]{0.5, 0.25}, null, 3, 120.5, 21.0, 40.0, "", "");
    }

    /** A new process: no driver and no static state until the login screen sets LogUtil up. */
    private static List<String> orderIdsAfterRestart() {
        // Clearing the driver instance, the buffer's context and LogUtil's file root leaves only
        // what was written to storage for getPackagedLogs to read.
        HandheldDriver.instance = null;
        HandheldMessageBuffer.context = null;
        LogUtil.fileRoot = null;
        LogUtil.init(RuntimeEnvironment.getApplication());
        List<String> ids = new ArrayList<>();
        for (HandheldMessageBuffer.LogPackage lp : HandheldMessageBuffer.getPackagedLogs()) ids.add(lp.orderId);
        return ids;
    }

    @Test
    public void logPackagesHoldAcrossProcessRestart() {
        // A message is buffered before packaging so the first package's log can be checked for it.
        HandheldMessageBuffer.addMessage(driver.interpreter.processMessage(HandheldMessageType.DEVICE_NAME.code, "HH-0001".getBytes()));
        String partial = HandheldMessageBuffer.newPartialOrderId();
        // A partial order id is "partial_" followed by five lowercase letters or digits.
        assertTrue(partial, partial.matches("partial_[a-z0-9]{5}"));
        packageLogs(partial);
        packageLogs("ABC123-field-202401011200");

        assertEquals(Arrays.asList(partial, "ABC123-field-202401011200"), orderIdsAfterRestart());
        List<HandheldMessageBuffer.LogPackage> logs = HandheldMessageBuffer.getPackagedLogs();
        assertTrue(logs.get(0).logText.contains("DEVICE_NAME"));
        assertTrue(logs.get(0).logText.contains("Absorbance,0.5;0.25"));
        // Only the first package holds DEVICE_NAME; the second, packaged after it, does not.
        assertFalse(logs.get(1).logText.contains("DEVICE_NAME"));

        HandheldMessageBuffer.deleteLogPackage(partial);
        assertEquals(Collections.singletonList("ABC123-field-202401011200"), orderIdsAfterRestart());
    }

    /** A calibration payload: c2x floats, then corr, param.conf, wavelength_corr and wl_corr doubles. */
    private static byte[] calibrationFrame(HandheldMessageType type, double corr, double step) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(body);
        // A count of 2 and two floats, then four blocks of doubles, each preceded by its count as
        // a short: corr, 58 zeros, 0, and three values ending in step.
        dos.writeShort(2);
        dos.writeFloat(0);
        dos.writeFloat(550);
        for (double[] block : new double[][]{{corr}, new double[58], {0}, {1300, 2550, step}}) {
            dos.writeShort(block.length);
            for (double v : block) dos.writeDouble(v);
        }
        return frame(type, body.toByteArray());
    }

    /** The device's calibration and correction files and memory info, as after pairing; their messages are then dropped. */
    private void calibrate() throws Exception {
        HardBobValidator.init(false);
        driver.deviceName = "HH-0001";
        driver.onDataReceived(concat(calibrationFrame(HandheldMessageType.CALIB_FILES, 1, 5),
                calibrationFrame(HandheldMessageType.CORR_FILES, 2, 10), memoryInfoFrame()));
        // Three messages and three replies mean all three frames were handled, and isCalibrated
        // then confirms that the files were taken.
        waitFor(() -> messages.size() == 3 && sent.size() == 3);
        assertTrue(driver.isCalibrated());
        // Clearing the lists lets each test count only its own messages and replies.
        messages.clear();
        sent.clear();
    }

    @Test
    public void mockInterferogramsRunThroughDspAndValidation() throws Exception {
        calibrate();

        // The two calls together give three scans: first one of type "c", then the background the
        // driver keeps, then a sample.
        driver.createTestInterferogram(1);
        driver.createTestInterferogram(3);

        assertEquals(3, interferograms.size());
        assertEquals("c", interferograms.get(0).getReadingType());
        SpectrumData background = interferograms.get(1), sample = interferograms.get(2);
        assertEquals(background, driver.getBackgroundSpectrum());
        assertEquals(251, sample.getWavelengthArray().length);
        assertArrayEquals(background.getWavelengthArray(), sample.getWavelengthArray(), 0);
        // The sample's absorbance at index 100 is computed from the background's and the sample's
        // counts at that index.
        assertEquals(SpectrumData.getAbsorbance(background.getSpectrumArr()[100], sample.getSpectrumArr()[100]),
                sample.getAbsorbanceArr()[100], 1e-9);
        // An empty error code means the scan passed validation.
        assertEquals("", background.getValidationResult().errorCode);
        assertEquals("", sample.getValidationResult().errorCode);
    }
}
