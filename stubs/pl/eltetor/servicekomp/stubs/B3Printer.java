/*
 * Stand-in for a B3S (or B1) Bluetooth LE label printer, carried by Robolectric's Bluetooth
 * shadows: it advertises its name to the phone's BLE scanner, offers its GATT service with one
 * write/notify channel, reads the framed commands written to it and answers each the way a
 * printer does, and keeps the rows it was sent as the printed page.
 */
package pl.eltetor.servicekomp.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

public final class B3Printer implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    static final UUID SERVICE = UUID.fromString("e7810a71-73ae-499d-8c15-faa9aef0c3f2");
    static final UUID CHANNEL = UUID.fromString("bef8d6c9-9c21-4c9e-b632-bd58c1009f9f");
    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    private final byte[] model;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    /** Density and page size the phone set, the page as printed (one row of dots per entry). */
    public int density, width, height;
    public final List<byte[]> page = new ArrayList<>();
    private boolean ended;
    private int polls;

    /** A printer named name ("B3S_P-..." or "B1-..."), switched on and advertising to this phone. */
    public B3Printer(Context context, String address, String name) {
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this);
        model = name.toUpperCase().replace("NIIMBOT", "").trim().startsWith("B1") ? new byte[]{16, 0} : new byte[]{1, 16};
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        byte[] advertisement = new byte[text.length + 2];
        advertisement[0] = (byte) (text.length + 1);
        advertisement[1] = 0x09; // complete local name
        System.arraycopy(text, 0, advertisement, 2, text.length);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(advertisement), -50, System.nanoTime()));
    }

    /** The page as text, a row a line, '#' for a dot. */
    public String printed() {
        StringBuilder out = new StringBuilder();
        for (byte[] row : page) {
            for (int column = 0; column < row.length * 8; column++) out.append((row[column / 8] >> (7 - column % 8) & 1) == 1 ? '#' : '.');
            out.append('\n');
        }
        return out.toString();
    }

    @Override public void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic channel = new BluetoothGattCharacteristic(CHANNEL,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        channel.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(channel);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(channel);
        BluetoothGattCallback phone = shadow.getGattCallback();
        // Each write reaches the printer after the phone is told it was sent; replies go back as
        // notifications of the channel.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) { phone.onConnectionStateChange(g, status, state); }
            @Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) { phone.onMtuChanged(g, mtu, status); }
            @Override public void onServicesDiscovered(BluetoothGatt g, int status) { phone.onServicesDiscovered(g, status); }
            @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { phone.onDescriptorWrite(g, d, status); }
            @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic written, int status) {
                phone.onCharacteristicWrite(g, written, status);
                for (byte[] reply : receive(written.getValue())) {
                    BluetoothGattCharacteristic notice = new BluetoothGattCharacteristic(CHANNEL, 0, 0);
                    notice.setValue(reply);
                    // In this stub, replies arrive synchronously inside the write callback,
                    // through a new characteristic that has the channel's UUID but no service and
                    // no properties. On Android a notification arrives later, not inside the write
                    // callback, and carries the characteristic of the discovered service.
                    phone.onCharacteristicChanged(g, notice);
                }
            }
        });
        shadow.notifyConnection(device.getAddress());
    }

    /** Takes written bytes, and answers every whole frame among them. */
    synchronized List<byte[]> receive(byte[] chunk) {
        pending.write(chunk, 0, chunk.length);
        byte[] data = pending.toByteArray();
        List<byte[]> replies = new ArrayList<>();
        int at = 0;
        while (true) {
            while (at + 1 < data.length && !((data[at] & 255) == 0x55 && (data[at + 1] & 255) == 0x55)) at++;
            if (at + 4 > data.length) break;
            int length = data[at + 3] & 255, end = at + 7 + length;
            if (end > data.length) break;
            int check = 0;
            for (int i = at + 2; i < end - 3; i++) check ^= data[i] & 255;
            int command = data[at + 2] & 255;
            if (check != (data[end - 3] & 255) || (data[end - 2] & 255) != 0xaa || (data[end - 1] & 255) != 0xaa)
                replies.add(frame(0xdb, 1));
            else {
                byte[] reply = answer(command, Arrays.copyOfRange(data, at + 4, at + 4 + length));
                if (reply != null) replies.add(reply);
            }
            at = end;
        }
        pending.reset();
        pending.write(data, at, data.length - at);
        return replies;
    }

    private byte[] answer(int command, byte[] payload) {
        switch (command) {
            case 0xc1: return frame(0xc2, 1);
            case 0x40: return frame(0x48, model[0] & 255, model[1] & 255);
            case 0x21: density = payload[0]; return frame(0x31, 1);
            case 0x23: return frame(0x33, 1);
            case 0x01: page.clear(); ended = false; polls = 0; return frame(0x02, 1);
            case 0x03: return frame(0x04, 1);
            case 0x13:
                height = (payload[0] & 255) << 8 | payload[1] & 255;
                width = (payload[2] & 255) << 8 | payload[3] & 255;
                return frame(0x14, 1);
            case 0x84: case 0x85: {
                int position = (payload[0] & 255) << 8 | payload[1] & 255;
                int repeats = command == 0x84 ? payload[2] & 255 : payload[5] & 255;
                byte[] row = command == 0x84 ? new byte[width / 8] : Arrays.copyOfRange(payload, 6, payload.length);
                if (position != page.size() || row.length != width / 8) return frame(0xdb, 2);
                for (int i = 0; i < repeats; i++) page.add(row);
                return null;
            }
            case 0xe3: ended = true; return frame(0xe4, 1);
            case 0xa3: {
                // The first poll finds the page still printing; then it is done, or failed when
                // rows are missing.
                boolean whole = ended && page.size() == height;
                boolean done = whole && ++polls > 1;
                return frame(0xb3, 0, done ? 1 : 0, done ? 100 : 50, 100, 0, 0, whole ? 0 : 3, 0, 0, 0);
            }
            case 0xf3: return frame(0xf4, 1);
            default: return frame(0xdb, 3);
        }
    }

    private static byte[] frame(int command, int... payload) {
        byte[] out = new byte[payload.length + 7];
        out[0] = 0x55; out[1] = 0x55; out[2] = (byte) command; out[3] = (byte) payload.length;
        int check = command ^ payload.length;
        for (int i = 0; i < payload.length; i++) { out[4 + i] = (byte) payload[i]; check ^= payload[i]; }
        out[out.length - 3] = (byte) check;
        out[out.length - 2] = (byte) 0xaa; out[out.length - 1] = (byte) 0xaa;
        return out;
    }
}
