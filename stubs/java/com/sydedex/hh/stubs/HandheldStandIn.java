package com.sydedex.hh.stubs;

import android.content.Context;

import com.sydedex.hh.handhelddriver.HandheldInterpreter.HandheldMessageType;
import com.sydedex.hh.handhelddriver.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the handheld spectrometer: the device side of its frame protocol, whatever link
 * carries it (ClassicHandheld puts it on shadow classic Bluetooth). It reads the app's command
 * frames ('*' 'D' length 1, one command letter) and status bytes, and answers with frames
 * ('*' type, big-endian length, header XOR, body, body XOR) whose type letters are the app's own
 * HandheldMessageType codes:
 * after connect the memory and device info; on 'C' the calibration files, then on the app's status
 * byte the correction files; on 'W', 'R' or 'S' one interferogram (the mock interferograms in
 * res/raw, 512 samples) followed a moment later by EC, sensor and device info; on 'N' the name; on
 * 'D' the settings. A NACK (0x15) sends the last frame again.
 */
public class HandheldStandIn {

    /** Carries frames from the device to the app. */
    public interface Link {
        void send(byte[] frame) throws IOException;
    }

    static final byte START = '*', COMMAND = 'D', ACK = 0x06, NACK = 0x15;
    /** The time the device takes to measure EC and temperature after the optical scan. */
    static final int MEASURE_MS = 200;
    static final int[] SAMPLES = {R.raw.mock_sample1, R.raw.mock_sample2, R.raw.mock_sample3, R.raw.mock_sample4, R.raw.mock_sample5};

    public final String name;
    final String p2Serial = "K116130592";
    private final Context context;
    private final Link link;
    private final ByteArrayOutputStream command = new ByteArrayOutputStream();
    private byte[] lastFrame;
    private boolean correctionDue;
    private int scanCount;

    public HandheldStandIn(Context context, String name, Link link) {
        this.context = context;
        this.name = name;
        this.link = link;
    }

    /** A new link is up: the device introduces itself. */
    public synchronized void connected() throws IOException {
        command.reset();
        correctionDue = false;
        send(HandheldMessageType.SEND_MEMORY_INFO, memoryInfo());
        send(HandheldMessageType.SEND_DEVICE_INFO, deviceInfo());
    }

    /** Bytes from the app. */
    public synchronized void receive(byte[] data) throws IOException {
        for (byte b : data) {
            if (command.size() == 0 && b != START) {
                status(b);
                continue;
            }
            command.write(b);
            byte[] f = command.toByteArray();
            if (f.length == 5 && (byte) (f[1] ^ f[2] ^ f[3]) != f[4]) {
                command.reset();
            } else if (f.length == 7) {
                command.reset();
                if (f[1] == COMMAND && f[3] == 1 && f[5] == f[6]) {
                    command((char) f[5]);
                }
            }
        }
    }

    /** The device's trigger: it scans without being asked (scanType 'W', 'B' or 'S'). */
    public synchronized void scan(char scanType) throws IOException {
        int raw = scanType == 'W' ? R.raw.mock_background : scanType == 'B' ? R.raw.mock_standard
                : SAMPLES[scanCount % SAMPLES.length];
        scanCount++;

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        out.writeByte(scanType);
        out.writeByte(1); // parts
        out.writeByte(0); // this part
        for (int sample : interferogram(raw)) {
            out.writeInt(sample);
        }
        send(HandheldMessageType.INTERFEROGRAM, body.toByteArray());

        try {
            Thread.sleep(MEASURE_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        send(HandheldMessageType.EC_DATA, ecData());
        send(HandheldMessageType.SENSOR_DATA, sensorData());
        send(HandheldMessageType.SEND_DEVICE_INFO, deviceInfo());
    }

    private void status(byte b) throws IOException {
        if (b == NACK && lastFrame != null) {
            link.send(lastFrame);
        } else if (b != ACK && correctionDue) {
            correctionDue = false;
            send(HandheldMessageType.CORR_FILES, calibration());
        }
    }

    private void command(char c) throws IOException {
        switch (c) {
            case 'C':
                send(HandheldMessageType.CALIB_FILES, calibration());
                correctionDue = true;
                break;
            case 'W':
                scan('W');
                break;
            case 'R':
                scan('B');
                break;
            case 'S':
                scan('S');
                break;
            case 'N':
                send(HandheldMessageType.DEVICE_NAME, name.getBytes(StandardCharsets.US_ASCII));
                break;
            case 'D':
                send(HandheldMessageType.SEND_DEVICE_SETTINGS, settings());
                break;
        }
    }

    private void send(HandheldMessageType type, byte[] body) throws IOException {
        byte[] f = new byte[body.length + 6];
        f[0] = START;
        f[1] = type.code;
        f[2] = (byte) (body.length >> 8);
        f[3] = (byte) body.length;
        f[4] = (byte) (f[1] ^ f[2] ^ f[3]);
        for (int i = 0; i < body.length; i++) {
            f[5 + i] = body[i];
            f[5 + body.length] ^= body[i];
        }
        lastFrame = f;
        link.send(f);
    }

    /**
     * The device's calibration (the same for the resolution and correction sets): c2x = optical path
     * per sample {0, 550 nm}, corr, param.conf (58 values), wavelength_corr, and wl_corr = the output
     * grid {1300, 2550, 5 nm}, each a big-endian count then floats (c2x) or doubles.
     */
    private byte[] calibration() throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        out.writeShort(2);
        out.writeFloat(0);
        out.writeFloat(550);
        doubles(out, new double[]{1});
        doubles(out, new double[58]);
        doubles(out, new double[]{0});
        doubles(out, new double[]{1300, 2550, 5});
        return body.toByteArray();
    }

    private static void doubles(DataOutputStream out, double[] values) throws IOException {
        out.writeShort(values.length);
        for (double v : values) {
            out.writeDouble(v);
        }
    }

    private byte[] memoryInfo() throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        out.writeInt(scanCount);
        out.writeShort(12);   // load cycles
        out.writeInt(3600);   // lamp burn time
        text(out, "LB-1.0.3", 9);
        text(out, "MB-2.1.0", 9);
        text(out, "SN0000042", 9);
        text(out, name, 7);
        out.writeShort(p2Serial.length());
        out.writeBytes(p2Serial);
        return body.toByteArray();
    }

    private static void text(DataOutputStream out, String s, int length) throws IOException {
        byte[] b = new byte[length];
        byte[] t = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(t, 0, b, 0, Math.min(t.length, length));
        out.write(b);
    }

    /** Battery 4.1 V, no errors, not charging, 31 degrees, two lamps. */
    private byte[] deviceInfo() throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        for (int v : new int[]{4100, 0, 0, 0, 31, 2, 0}) {
            out.writeShort(v);
        }
        return body.toByteArray();
    }

    /** Three EC records: references, temperature in tenths, then 15 probe readings. */
    private byte[] ecData() throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        for (int r = 0; r < 3; r++) {
            out.writeInt(1000);
            out.writeInt(1000);
            out.writeInt(215 + r);
            for (int p = 0; p < 15; p++) {
                out.writeInt(2000 + 40 * p + 7 * r);
            }
        }
        return body.toByteArray();
    }

    /** Temperature and humidity pairs taken during the scan. */
    private byte[] sensorData() {
        return new byte[]{31, 45, 31, 46, 32, 46};
    }

    private byte[] settings() throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        for (int v : new int[]{64, 0, 8, 10, 0, 0, 10, 0}) {
            out.writeShort(v);
        }
        return body.toByteArray();
    }

    private List<Integer> interferogram(int raw) throws IOException {
        List<Integer> samples = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(raw)))) {
            for (String line; (line = r.readLine()) != null && !line.isEmpty(); ) {
                samples.add(Integer.parseInt(line.trim()));
            }
        }
        return samples;
    }
}
