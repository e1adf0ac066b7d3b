package com.sydedex.hh.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.sydedex.hh.handhelddriver.SampleGattAttributes;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the handheld spectrometer on Bluetooth LE, through Robolectric's shadow Bluetooth:
 * a named remote device that advertises to the phone's LE scans (found on its main thread), accepts
 * pairing, and takes GATT connections with a serial service whose characteristics are
 * SampleGattAttributes': it notifies HandheldStandIn's frames on NOTIFICATION_RECEIVER (in 20-byte
 * pieces, the payload of the default ATT MTU) once the app has enabled notifications, and hands what
 * the app writes to MESSAGE_SENDER to HandheldStandIn. The device works on a thread of its own; broadcasts go out on the main looper.
 */
public class BleHandheld implements AutoCloseable {

    static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final int PAYLOAD = 20;
    /** From the connect request to the link being up, and from subscribing to the first frame. */
    static final int LINK_MS = 50;

    public final BluetoothDevice device;
    public final HandheldStandIn handheld;
    private final Context context;
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "handheld LE");
        t.setDaemon(true);
        return t;
    });
    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic notifier = new BluetoothGattCharacteristic(
            UUID.fromString(SampleGattAttributes.NOTIFICATION_RECEIVER), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    private final BluetoothGattCharacteristic receiver = new BluetoothGattCharacteristic(
            UUID.fromString(SampleGattAttributes.MESSAGE_SENDER), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback app;
    private volatile boolean notifying;
    private final Set<ScanCallback> heard = new HashSet<>();

    /** Needs the phone's Bluetooth on, as its LE scanner exists only then. */
    public BleHandheld(Context context, String name, String address) {
        this.context = context;
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setCreatedBond(true);
        notifier.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifier);
        service.addCharacteristic(receiver);
        handheld = new HandheldStandIn(context, name, this::notifyApp);

        ScanResult advert = new ScanResult(device, ScanRecord.parseFromBytes(advertisement(name)), -60, SystemClock.elapsedRealtimeNanos());
        shadowOf(device).setGattConnectionInterceptor(this::connectRequest);
        thread.scheduleWithFixedDelay(() -> {
            ClassicHandheld.reportBond(context, main, device);
            advertise(advert);
        }, 0, 20, TimeUnit.MILLISECONDS);
    }

    /**
     * Each LE scan of the phone hears the advertisement once, reported on the phone's main thread
     * as a real scanner does (the shadow scanner's own results come on the thread that started it).
     */
    private void advertise(ScanResult advert) {
        try {
            for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
                if (heard.add(scan)) {
                    main.post(() -> scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert));
                }
            }
        } catch (ConcurrentModificationException e) {
            // the phone started or stopped a scan meanwhile: looked at again next time
        }
    }

    /** Flags (LE general discoverable, no classic) and the complete local name. */
    private static byte[] advertisement(String name) {
        byte[] n = name.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        ad.write(2);
        ad.write(0x01);
        ad.write(0x06);
        ad.write(n.length + 1);
        ad.write(0x09);
        ad.write(n, 0, n.length);
        return ad.toByteArray();
    }

    /** The app called connectGatt: offer the service and come up a moment later. */
    private void connectRequest(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(newGatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notifier);
        BluetoothGattCallback appCallback = shadow.getGattCallback();
        shadow.setGattCallback(new Link(appCallback));
        notifying = false;
        gatt = newGatt;
        app = appCallback;
        thread.schedule(() -> shadow.notifyConnection(device.getAddress()), LINK_MS, TimeUnit.MILLISECONDS);
    }

    /** Sends one frame as notifications, dropped as by the radio when nobody is subscribed. */
    private void notifyApp(byte[] frame) {
        BluetoothGatt g = gatt;
        BluetoothGattCallback a = app;
        for (int off = 0; off < frame.length && notifying; off += PAYLOAD) {
            byte[] piece = Arrays.copyOfRange(frame, off, Math.min(frame.length, off + PAYLOAD));
            notifier.setValue(piece);
            a.onCharacteristicChanged(g, notifier, piece);
        }
    }

    /** The device's side of the GATT callbacks the shadow makes for the app's operations. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback forward;

        Link(BluetoothGattCallback forward) {
            this.forward = forward;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                notifying = false;
            }
            forward.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            forward.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (c == receiver) {
                byte[] data = c.getValue().clone();
                thread.submit(() -> {
                    handheld.receive(data);
                    return null;
                });
            }
            forward.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            boolean on = d.getCharacteristic() == notifier && d.getUuid().equals(CLIENT_CONFIG)
                    && Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            forward.onDescriptorWrite(g, d, status);
            if (on && !notifying) {
                thread.schedule(() -> {
                    notifying = true;
                    handheld.connected();
                    return null;
                }, LINK_MS, TimeUnit.MILLISECONDS);
            }
        }
    }

    @Override
    public void close() throws InterruptedException {
        thread.shutdownNow();
        thread.awaitTermination(5, TimeUnit.SECONDS);
    }
}
