/*
 * Runs one print session with a printer over Bluetooth LE. run connects, requests a larger MTU,
 * finds the channel characteristic and enables its notifications, then hands the bitmap to
 * B3Packet.print, which calls back into send and receive. GATT callbacks post named events to
 * steps, and run and send wait on those events in order; notified bytes are split into frames and
 * queued on in for receive. close and connection failures push sentinels into both queues, so a
 * waiting thread fails at once.
 */
package pl.eltetor.servicekomp;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.graphics.Bitmap;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

final class B3Ble extends BluetoothGattCallback
        implements AutoCloseable, B3Packet.Link {
    static final UUID SERVICE = UUID.fromString("e7810a71-73ae-499d-8c15-faa9aef0c3f2");
    private static final UUID CHANNEL =
            UUID.fromString("bef8d6c9-9c21-4c9e-b632-bd58c1009f9f");
    /**
     * The standard Client Characteristic Configuration descriptor, written to switch notifications
     * on.
     */
    private static final UUID CCC =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private final B3Packet.Stream stream = new B3Packet.Stream();
    private final BlockingQueue<String> steps = new LinkedBlockingQueue<>();
    private final BlockingQueue<byte[]> in = new LinkedBlockingQueue<>();
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic channel;
    /**
     * Payload bytes per write: 20 until a successful MTU exchange raises it to the MTU minus the
     * 3-byte ATT header.
     */
    private volatile int size = 20;
    private volatile boolean closed;

    private void waitFor(String event) throws Exception {
        // Each step must be the very next event within 10 seconds. An "error", a different event
        // or a timeout aborts with the expected event name as the message.
        if (closed || !event.equals(steps.poll(10, TimeUnit.SECONDS))) throw new IOException(event);
    }

    void run(Context context, BluetoothDevice device, Bitmap bitmap,
             String model, int density)
            throws Exception {
        if (closed) throw new IOException();
        gatt = device.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
        if (gatt == null) throw new IOException();
        waitFor("connected");
        // The MTU wait happens only if the request was accepted; otherwise chunks stay at 20
        // bytes.
        if (gatt.requestMtu(185)) waitFor("mtu");
        if (!gatt.discoverServices()) throw new IOException();
        waitFor("service");
        BluetoothGattService service = gatt.getService(SERVICE);
        channel = service == null ? null : service.getCharacteristic(CHANNEL);
        if (channel == null) throw new IOException();
        if (!gatt.setCharacteristicNotification(channel, true)) throw new IOException();
        BluetoothGattDescriptor descriptor = channel.getDescriptor(CCC);
        if (descriptor == null) throw new IOException();
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!gatt.writeDescriptor(descriptor)) throw new IOException();
        waitFor("notify");

        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        B3Packet.print(this, width, height, pixels, model, density);
    }

    @Override
    public void send(byte[] frame) throws Exception {
        // Write-without-response is used when supported, but the write callback is still awaited
        // for every chunk.
        channel.setWriteType((channel.getProperties()
                & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
                ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        // Example: with MTU 185, size is 182, so a 200-byte frame goes out as 182 and then 18
        // bytes.
        for (int offset = 0; offset < frame.length; offset += size) {
            if (closed) throw new IOException();
            channel.setValue(Arrays.copyOfRange(frame, offset,
                    Math.min(frame.length, offset + size)));
            if (!gatt.writeCharacteristic(channel)) throw new IOException();
            waitFor("write");
            Thread.sleep(12);
        }
    }

    @Override
    public byte[] receive(int response) throws Exception {
        // Waits up to 7 seconds in total across all frames, skipping frames for other commands.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(7);
        while (!closed) {
            byte[] frame = in.poll(Math.max(0,
                    deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
            // A timeout, or the empty sentinel from close or a disconnect, fails the call.
            if (frame == null || frame.length < 2) throw new IOException();
            int command = frame[0] & 255;
            if (command == response) return Arrays.copyOfRange(frame, 2, frame.length);
            // Commands 219 and 0 end the wait with a failure instead of being skipped.
            if (command == 219 || command == 0) throw new IOException();
        }
        throw new IOException();
    }

    @Override public void onConnectionStateChange(BluetoothGatt ignoredGatt, int status,
                                                  int state) {
        if (status == BluetoothGatt.GATT_SUCCESS
                && state == BluetoothProfile.STATE_CONNECTED)
            steps.offer("connected");
        else if (status != BluetoothGatt.GATT_SUCCESS
                || state == BluetoothProfile.STATE_DISCONNECTED) {
            // On failure or disconnect both queues get a sentinel, so a waiting run, send or
            // receive stops instead of timing out.
            steps.offer("error");
            in.offer(new byte[0]);
        }
    }

    @Override public void onMtuChanged(BluetoothGatt ignoredGatt, int mtu, int status) {
        // The event is offered even on failure so that run does not stall; size then stays
        // unchanged.
        if (status == BluetoothGatt.GATT_SUCCESS) size = Math.max(20, mtu - 3);
        steps.offer("mtu");
    }

    @Override public void onServicesDiscovered(BluetoothGatt ignoredGatt, int status) {
        steps.offer(status == BluetoothGatt.GATT_SUCCESS ? "service" : "error");
    }

    @Override public void onDescriptorWrite(BluetoothGatt ignoredGatt,
                                            BluetoothGattDescriptor descriptor,
                                            int status) {
        steps.offer(status == BluetoothGatt.GATT_SUCCESS ? "notify" : "error");
    }

    @Override public void onCharacteristicWrite(BluetoothGatt ignoredGatt,
                                                BluetoothGattCharacteristic chunk,
                                                int status) {
        steps.offer(status == BluetoothGatt.GATT_SUCCESS ? "write" : "error");
    }

    @Override public void onCharacteristicChanged(BluetoothGatt ignoredGatt,
                                                  BluetoothGattCharacteristic notified) {
        if (CHANNEL.equals(notified.getUuid())) {
            // One notification can carry part of a frame or several frames; the stream keeps
            // leftovers between calls.
            for (byte[] frame : stream.feed(notified.getValue())) in.offer(frame);
        }
    }

    @Override public void close() {
        closed = true;
        steps.offer("error");
        in.offer(new byte[0]); // release a blocked receive() during session teardown
        if (gatt != null) try { gatt.disconnect(); } finally { gatt.close(); }
    }
}
