/*
 * Stand-in for the INMO GO3 glasses, a device that can't run here. It plugs into Robolectric's
 * Bluetooth GATT as a bonded device: it serves the 0x2020 service (0x2021 write, 0x2022 notify),
 * takes apart the AA 55 frames the app writes, answers the binding check (unbound unless given an
 * access identifier) and the GATT enable with the screen status, and keeps the last PNG it was
 * shown as a destination image.
 */
package com.telmevo.lensspark.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

public final class Go3Glasses implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    private static final int QUERY = 24, ENABLE = 20, DESTINATION = 33;

    private final BluetoothDevice device;
    private final byte[] access;
    private final ByteArrayOutputStream stream = new ByteArrayOutputStream();
    private final ByteArrayOutputStream message = new ByteArrayOutputStream();
    private final List<Integer> commands = new ArrayList<>();
    private byte[] lastImage;
    private int replies;

    /** Bonds glasses named "INMO GO3" at {@code address} to the adapter; {@code access} null means unbound. */
    public Go3Glasses(BluetoothAdapter adapter, String address, byte[] access) {
        this.access = access;
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName("INMO GO3");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(device).setGattConnectionInterceptor(this);
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(device)));
    }

    /** The PNG last sent as a destination image, or null. */
    public synchronized byte[] lastImage() { return lastImage; }

    /** The selectors of every command received, in order. */
    public synchronized List<Integer> commands() { return new ArrayList<>(commands); }

    @Override
    public void onNewGattConnection(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(uuid(0x2020), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(uuid(0x2021),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(uuid(0x2022),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(uuid(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) { app.onConnectionStateChange(g, status, state); }
            @Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) { app.onMtuChanged(g, mtu, status); }
            @Override public void onServicesDiscovered(BluetoothGatt g, int status) { app.onServicesDiscovered(g, status); }
            @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { app.onDescriptorWrite(g, d, status); }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
                app.onCharacteristicWrite(g, ch, status);
                // Replies come back at once, inside the write callback and on the writing thread,
                // as direct calls to the app's onCharacteristicChanged. On a phone, notifications
                // from a remote device arrive later through the Bluetooth stack as separate
                // callbacks.
                for (byte[] reply : received(ch.getValue())) app.onCharacteristicChanged(g, notify, reply);
            }
        });
        synchronized (this) { stream.reset(); message.reset(); }
        shadow.notifyConnection(device.getAddress());
    }

    /** Takes whole frames off the written stream; returns the frames to notify back. */
    private synchronized List<byte[]> received(byte[] bytes) {
        List<byte[]> out = new ArrayList<>();
        stream.write(bytes, 0, bytes.length);
        byte[] all = stream.toByteArray();
        int at = 0;
        while (all.length - at >= 14) {
            int length = u16(all, at + 10), end = at + 12 + length + 2;
            if (end > all.length) break;
            if ((all[at] & 0xff) != 0xaa || (all[at + 1] & 0xff) != 0x55 || crc16(all, at, end - 2) != u16(all, end - 2)) {
                // A malformed frame or a CRC mismatch throws into the code that wrote it, which a
                // remote device connected over Bluetooth cannot do.
                throw new IllegalStateException("GO3 stand-in: bad frame");
            }
            int fragments = u16(all, at + 4), index = u16(all, at + 6);
            if (index == 0) message.reset();
            message.write(all, at + 12, length);
            if (index == fragments - 1) out.addAll(command(message.toByteArray()));
            at = end;
        }
        stream.reset();
        stream.write(all, at, all.length - at);
        return out;
    }

    private List<byte[]> command(byte[] payload) {
        Fields root = new Fields(payload, 0, payload.length);
        int selector = (int) root.number(2);
        commands.add(selector);
        List<byte[]> out = new ArrayList<>();
        if (selector == QUERY && root.find(27) != null && root.find(27).number(1) == 0) {
            // The binding state: field 27 {1: 0 (query), 3: bound, 2: access identifier}.
            byte[] state = access == null ? bytes(0x08, 0x00, 0x18, 0x00)
                    : cat(bytes(0x08, 0x00, 0x18, 0x01, 0x12, access.length), access);
            out.add(frame(cat(bytes(0x10, QUERY, 0xda, 0x01, state.length), state)));
        } else if (selector == ENABLE) {
            // Screen on: field 23 {1: 10, 11 {1: 1}}.
            out.add(frame(bytes(0x10, ENABLE, 0xba, 0x01, 0x06, 0x08, 0x0a, 0x5a, 0x02, 0x08, 0x01)));
        } else if (selector == DESTINATION) {
            Fields address = root.find(36).find(12);
            lastImage = address.bytes(4);
        }
        return out;
    }

    private byte[] frame(byte[] payload) {
        int seq = replies++ & 0xffff;
        byte[] head = bytes(0xaa, 0x55, seq >> 8, seq, 0, 1, 0, 0, 1, 3, payload.length >> 8, payload.length);
        byte[] body = cat(head, payload);
        int crc = crc16(body, 0, body.length);
        return cat(body, bytes(crc >> 8, crc));
    }

    /** Length-delimited and varint fields of one protobuf-style message. */
    private static final class Fields {
        private final byte[] value;
        private final int start, end;

        Fields(byte[] value, int start, int end) { this.value = value; this.start = start; this.end = end; }

        long number(int field) {
            int[] at = locate(field);
            return at == null ? -1 : varint(at[0])[0];
        }

        Fields find(int field) {
            int[] at = locate(field);
            if (at == null) return null;
            long[] length = varint(at[0]);
            return new Fields(value, (int) length[1], (int) (length[1] + length[0]));
        }

        byte[] bytes(int field) {
            Fields inner = find(field);
            return inner == null ? null : java.util.Arrays.copyOfRange(value, inner.start, inner.end);
        }

        /** The offset of the field's value, or null. */
        private int[] locate(int field) {
            int position = start;
            while (position < end) {
                long[] key = varint(position);
                position = (int) key[1];
                if (key[0] >>> 3 == field) return new int[] { position };
                long[] next = varint(position);
                position = (int) ((key[0] & 7) == 2 ? next[1] + next[0] : next[1]);
            }
            return null;
        }

        /** The varint at {@code position} and the offset after it. */
        private long[] varint(int position) {
            long result = 0;
            for (int shift = 0; ; shift += 7) {
                int b = value[position++] & 0xff;
                result |= (long) (b & 0x7f) << shift;
                if ((b & 0x80) == 0) return new long[] { result, position };
            }
        }
    }

    private static int crc16(byte[] value, int from, int to) {
        int crc = 0xffff;
        for (int j = from; j < to; j++) {
            crc ^= (value[j] & 0xff) << 8;
            for (int i = 0; i < 8; i++) crc = ((crc << 1) ^ ((crc & 0x8000) != 0 ? 0x1021 : 0)) & 0xffff;
        }
        return crc;
    }

    private static int u16(byte[] value, int at) { return ((value[at] & 0xff) << 8) | (value[at + 1] & 0xff); }

    private static UUID uuid(int id) { return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id)); }

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    private static byte[] cat(byte[] a, byte[] b) {
        byte[] out = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
