// Stand-in for a Blu-Sensor Bluetooth LE sensor, which cannot be had here (see the class comment).
package blesensor;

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
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a Blu-Sensor Bluetooth LE sensor, the device that the app finds through
 * BluSensorDeviceManager (scan) and talks to through BluSensorDevicePlatform and BleCommandQueue
 * (GATT). No sensor can be had here, so this one plays a sensor on Robolectric's Bluetooth shadows:
 * it advertises to the scans running on the default adapter, takes the GATT connections that the
 * app opens to its BluetoothDevice (through the shadow's connection interceptor), serves its
 * services there, answers reads from its own state, keeps what the app writes in that state and
 * sends notifications. It is written from what the app's code reads and writes.
 *
 * <p>Its values come from a simple model of its surroundings: {@link #temperature} and
 * {@link #humidity} (air and temperature-probe sensors), an orientation that turns a little each
 * sample (motion 3D) and a heat scene of 8 x 8 pixels (IR array). Sensor types 1 (air), 3
 * (motion 3D), 13 (temperature probe) and 14 (IR array) are modelled. It samples at its sensor
 * interval (characteristic a8a82632, 1000 ms at first) on the main looper's clock, so tests drive
 * it by idling the main looper. While its logger is on it logs a record each logger interval into a
 * ring buffer of {@link #FLASH_RECORDS} records; characteristic a8a82636 holds the time of the
 * record at the buffer's start, as the app reads it.
 */
public class BleSensorStandIn {

    public static final int FLASH_RECORDS = 8;
    public static final int RSSI = -58;

    private static final String CUSTOM = "a8a82630-10a4-11e3-ab8c-f23c91aec05e";
    private static final String WIFI = "a8a84160-10a4-11e3-ab8c-f23c91aec05e";
    private static final String INFO = "0000180a-0000-1000-8000-00805f9b34fb";
    private static final String BATTERY = "0000180f-0000-1000-8000-00805f9b34fb";
    private static final String CCC = "00002902-0000-1000-8000-00805f9b34fb";
    /**
     * Characteristics by service, named by the four hex digits that tell them apart.
     */
    private static final String[] CUSTOM_CHARS = {"2631", "2632", "2633", "2634", "2635", "2636", "2637",
            "2638", "2639", "2640", "2643", "2644", "2645", "2646", "2648", "2950", "32ec", "4ade", "4cb4"};
    private static final String[] WIFI_CHARS = {"4516", "2b4e", "2d38", "359e", "4336", "395e", "3b84", "3d6e"};
    private static final String[] INFO_CHARS = {"2a24", "2a25", "2a26"};
    private static final String[] BATTERY_CHARS = {"2a19"};
    private static final String[] NOTIFYING = {"2631", "2637", "2644"};
    private static final String[] MODEL_NAMES = {"BSP00DEV", "BSP01AIR", "BSP01AIR-PRO", "BSP01BE",
            "BSP01AIR2-BE", "BSP01AIR2-DL", "BSP01MOTION", "BSP01COUNT", "BSP01TEMP", "BSP02AIR", "BSP02AIQ",
            "BSP02AIX", "BSP02GW", "BSP02TEM", "BSP02COUNT", "BSP02MOTION", "BSP03AIX", "BSP03AIXC",
            "BSP03PM", "BSP03TEM", "BSP03HVAC", "BSP03RELAY", "BSP02LIGHT"};
    /**
     * Models with Wi-Fi (and so the Wi-Fi service), as the app counts them.
     */
    private static final List<Integer> IOT_MODELS = Arrays.asList(0, 9, 10, 11, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22);

    public final String mac;
    public final int type;
    public final int model;
    public final String serial;
    public final BluetoothDevice device;

    /**
     * The surroundings that it measures.
     */
    public double temperature = 21.5;
    public double humidity = 45.0;
    public double roll, pitch, yaw;
    public int irBackground = 21;
    public int irSpot = 34;
    public int irSpotPixel = 63;

    /**
     * Device state byte (1: hardware OK, 20-28 while a firmware update runs), opcodes written to
     * the control characteristic a8a82635, and LED blinks asked for.
     */
    public volatile int state = 1;
    public final List<Integer> commands = new CopyOnWriteArrayList<>();
    public volatile int ledBlinks;
    public volatile boolean connected;
    /**
     * Characteristics whose reads it turns down: write-only ones lack the read property, so the
     * phone's stack refuses to read them; locked ones answer a read with GATT_READ_NOT_PERMITTED.
     * Set before the app connects.
     */
    public final Set<String> writeOnly = ConcurrentHashMap.newKeySet();
    public final Set<String> locked = ConcurrentHashMap.newKeySet();

    private final Map<String, byte[]> values = new ConcurrentHashMap<>();
    private final Set<String> notifying = ConcurrentHashMap.newKeySet();
    private final Map<String, BluetoothGattCharacteristic> chars = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Its own clock, in wall time, running with the main looper's clock.
     */
    private final long clockBase = System.currentTimeMillis() - SystemClock.uptimeMillis();
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback app;
    private boolean on;
    private boolean away;

    // logger: ring buffer, records written so far, time of the next record, temperatures logged
    private byte[] flash;
    private int records;
    private long nextLog;
    private final List<Double> logged = new ArrayList<>();
    private int irChunk;
    private int otaStep = -1;

    public BleSensorStandIn(String mac, int type, int model, String serial) {
        if (type != 1 && type != 3 && type != 13 && type != 14)
            throw new IllegalArgumentException("no model for sensor type " + type);
        this.mac = mac;
        this.type = type;
        this.model = model;
        this.serial = serial;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        ((ShadowBluetoothDevice) Shadow.extract(device)).setGattConnectionInterceptor(this::accept);
        factorySettings();
    }

    /**
     * Powers the sensor: it samples, logs and advertises from now on.
     */
    public void switchOn() {
        on = true;
        handler.post(tick);
    }

    /**
     * Takes the sensor out of the phone's Bluetooth reach; it goes on measuring. The link drops
     * (supervision timeout) and its advertisements no longer reach the phone.
     */
    public void leaveReach() {
        away = true;
        if (connected && gatt != null)
            radio.onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
    }

    public byte[] value(String id) {
        return values.get(id);
    }

    public String text(String id) {
        return new String(values.get(id));
    }

    /**
     * The characteristic's value as a little-endian unsigned number.
     */
    public long number(String id) {
        byte[] v = values.get(id);
        long n = 0;
        for (int i = v.length - 1; i >= 0; i--)
            n = (n << 8) | (v[i] & 0xFF);
        return n;
    }

    /**
     * Temperatures of the records in its log, oldest first.
     */
    public List<Double> loggedTemperatures() {
        int n = Math.min(records, FLASH_RECORDS);
        return new ArrayList<>(logged.subList(logged.size() - n, logged.size()));
    }

    public boolean isIoT() {
        return IOT_MODELS.contains(model);
    }

    private void factorySettings() {
        values.put("2631", new byte[0]);
        values.put("2632", le(1000, 2));
        values.put("2633", new byte[]{(byte) (recordLength() > 0 ? 1 : 0)});
        values.put("2634", le(60, 2));
        values.put("2635", new byte[]{0});
        values.put("2636", le(clock(), 4));
        values.put("2637", new byte[0]);
        values.put("2638", new byte[]{1});
        values.put("2639", type == 1 ? new byte[]{25, 75, 10, 35} : type == 13 ? cat(le(-40, 2), le(40, 2)) : new byte[0]);
        values.put("2640", new byte[]{0});
        byte[] macBytes = new byte[6];
        String[] parts = mac.split(":");
        for (int i = 0; i < 6; i++)
            macBytes[5 - i] = (byte) Integer.parseInt(parts[i], 16);
        values.put("2643", macBytes);
        values.put("2644", new byte[0]);
        values.put("2645", new byte[]{0});
        values.put("2646", le(0, 4));
        values.put("2648", new byte[]{(byte) type});
        values.put("2950", le(FLASH_RECORDS * recordLength(), 4));
        values.put("32ec", new byte[0]);
        values.put("4ade", new byte[0]);
        values.put("4cb4", new byte[0]);
        values.put("2a24", MODEL_NAMES[model].getBytes());
        values.put("2a25", serial.getBytes());
        values.put("2a26", "1.0.0".getBytes());
        values.put("2a19", new byte[]{90});
        values.put("4516", new byte[]{1});
        values.put("2b4e", "Home".getBytes());
        values.put("2d38", "home-password".getBytes());
        values.put("359e", new byte[]{0});
        values.put("4336", new byte[0]);
        values.put("395e", new byte[0]);
        values.put("3b84", new byte[0]);
        values.put("3d6e", new byte[]{0});
        clearLog();
        nextLog = clock() + number("2634");
    }

    // G A T T -------------------------------------------------------------------------------

    /**
     * The app opened a GATT connection to this sensor: it serves its services there and answers.
     */
    private void accept(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(newGatt);
        app = shadow.getGattCallback();
        gatt = newGatt;
        shadow.setGattCallback(radio);
        shadow.addDiscoverableService(service(CUSTOM, CUSTOM_CHARS));
        shadow.addDiscoverableService(service(INFO, INFO_CHARS));
        shadow.addDiscoverableService(service(BATTERY, BATTERY_CHARS));
        if (isIoT())
            shadow.addDiscoverableService(service(WIFI, WIFI_CHARS));
        for (String id : NOTIFYING)
            shadow.allowCharacteristicNotification(chars.get(id));
        // connectGatt returns first; the link comes up after that, as on a phone
        handler.post(() -> {
            if (on && gatt == newGatt)
                newGatt.connect();
        });
    }

    private BluetoothGattService service(String uuid, String[] ids) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String id : ids) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(
                    UUID.fromString(uuid.substring(0, 4) + id + uuid.substring(8)),
                    (writeOnly.contains(id) ? 0 : BluetoothGattCharacteristic.PROPERTY_READ) | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(CCC),
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            c.setValue(values.get(id));
            service.addCharacteristic(c);
            chars.put(id, c);
        }
        return service;
    }

    private static String id(BluetoothGattCharacteristic c) {
        return c.getUuid().toString().substring(4, 8);
    }

    /**
     * Stands between the shadow GATT and the app's callback: sees what the app reads, writes and
     * enables, and passes every callback on.
     */
    private final BluetoothGattCallback radio = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            connected = newState == BluetoothProfile.STATE_CONNECTED;
            if (!connected)
                notifying.clear();
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            byte[] v = values.get(id(c));
            c.setValue(v);
            app.onCharacteristicRead(g, c, v, locked.contains(id(c)) ? BluetoothGatt.GATT_READ_NOT_PERMITTED : status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            final String id = id(c);
            final byte[] v = c.getValue();
            values.put(id, v);
            if (id.equals("2635"))
                commands.add((int) v[0]);
            if (id.equals("2645"))
                ledBlinks++;
            app.onCharacteristicWrite(g, c, status);
            handler.post(() -> written(id, v));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            String id = id(d.getCharacteristic());
            if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
                notifying.add(id);
            else
                notifying.remove(id);
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, RSSI, status);
        }
    };

    /**
     * What a write makes the sensor do, on the main looper after the write was confirmed.
     */
    private void written(String id, byte[] v) {
        if (id.equals("2636")) {
            nextLog = number("2636");
        } else if (id.equals("2635")) {
            int opcode = v[0];
            if (opcode == 1) {
                sendLog();
            } else if (opcode == 2) {
                clearLog();
            } else if (opcode == 3) {
                factorySettings();
                reboot();
            } else if (opcode == 4) {
                reboot();
            } else if (opcode == 5) {
                otaStep = 0;
            }
        }
    }

    private void reboot() {
        state = 1;
        if (connected && gatt != null)
            radio.onConnectionStateChange(gatt, 19, BluetoothProfile.STATE_DISCONNECTED);
    }

    private void send(String id, byte[] v) {
        if (!connected || !notifying.contains(id))
            return;
        BluetoothGattCharacteristic c = chars.get(id);
        c.setValue(v);
        app.onCharacteristicChanged(gatt, c, v);
    }

    // S A M P L I N G -------------------------------------------------------------------------

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            log();
            if (!connected) {
                advertise();
            } else {
                if (otaStep >= 0)
                    firmwareUpdateStep();
                if (notifying.contains("2631"))
                    send("2631", model == 1 ? sample() : cat(new byte[]{(byte) state, (byte) connectionState()}, sample()));
                byte[] alarm = alarm();
                if (alarm != null && (values.get("2638")[0] & 1) != 0)
                    send("2644", alarm);
            }
            handler.postDelayed(this, Math.max(100, number("2632")));
        }
    };

    /**
     * A firmware update: checking, available, running, then the sensor reboots with the new
     * firmware.
     */
    private void firmwareUpdateStep() {
        int[] states = {20, 24, 26, 26, 26};
        if (otaStep < states.length) {
            state = states[otaStep++];
        } else {
            otaStep = -1;
            values.put("2a26", "1.1.0".getBytes());
            reboot();
        }
    }

    private int connectionState() {
        if (!isIoT())
            return 0;
        // 7: Wi-Fi connected, 1: Wi-Fi not configured
        return values.get("4516")[0] != 0 && values.get("2b4e").length > 0 ? 7 : 1;
    }

    private void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!on || away || !adapter.isEnabled())
            return;
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), RSSI, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : scanner.getScanCallbacks())
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }

    /**
     * Flags, manufacturer data (E8 06 01, type, model, hardware revision, state, connection state,
     * sensor bytes) and the 128-bit service UUID, least significant byte first.
     */
    private byte[] advertisement() {
        byte[] sensorBytes;
        if (type == 1)
            sensorBytes = model == 1 ? cat(new byte[]{0, (byte) (alarm() != null ? 1 : 0)}, sht21())
                    : cat(new byte[]{0}, hundredths(temperature), hundredths(humidity), new byte[5]);
        else if (type == 13)
            sensorBytes = cat(new byte[]{0}, probe());
        else
            sensorBytes = new byte[2];
        byte[] manufacturer = cat(new byte[]{(byte) 0xE8, 0x06, 0x01, (byte) type, (byte) model, 1, (byte) state,
                (byte) connectionState()}, sensorBytes);
        byte[] uuid = new byte[16];
        String hex = CUSTOM.replace("-", "");
        for (int i = 0; i < 16; i++)
            uuid[15 - i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return cat(new byte[]{2, 0x01, 0x06}, new byte[]{(byte) (manufacturer.length + 1), (byte) 0xFF}, manufacturer,
                new byte[]{17, 0x07}, uuid);
    }

    /**
     * Sensor data of one sample, as sent on a8a82631 after the two state bytes.
     */
    private byte[] sample() {
        if (type == 1)
            return model == 1 ? sht21() : cat(new byte[]{0}, hundredths(temperature), hundredths(humidity));
        if (type == 13)
            return cat(new byte[]{0}, probe());
        if (type == 3) {
            // it turns a little each sample; angles go out in 1/16 degree, yaw counted the other way
            roll = turn(roll, 5);
            pitch = turn(pitch, 3);
            yaw = turn(yaw, 10);
            return cat(le((int) (-yaw * 16), 2), le((int) (pitch * 16), 2), le((int) (roll * 16), 2), new byte[12]);
        }
        // IR array: 16 of its 64 pixels per sample, after the index of the first
        byte[] chunk = new byte[17];
        chunk[0] = (byte) irChunk;
        for (int n = 0; n < 16; n++)
            chunk[1 + n] = (byte) (irChunk + n == irSpotPixel ? irSpot : irBackground);
        irChunk = (irChunk + 16) % 64;
        return chunk;
    }

    private static double turn(double angle, double step) {
        double a = angle + step;
        return a > 180 ? a - 360 : a;
    }

    /**
     * The alarm that its values raise against its alarm configuration (a8a82639), or null: for air
     * sensors code 1/2 humidity above/below, 3/4 temperature above/below, then humidity in % and
     * temperature in °C.
     */
    private byte[] alarm() {
        byte[] c = values.get("2639");
        if (c.length < 4)
            return null;
        int code;
        if (type == 1) {
            code = humidity > c[1] ? 1 : humidity < c[0] ? 2 : temperature > c[3] ? 3 : temperature < c[2] ? 4 : 0;
        } else {
            short low = (short) ((c[0] & 0xFF) | (c[1] << 8));
            short high = (short) ((c[2] & 0xFF) | (c[3] << 8));
            code = temperature > high ? 3 : temperature < low ? 4 : 0;
        }
        return code == 0 ? null : new byte[]{(byte) code, (byte) Math.round(humidity), (byte) Math.round(temperature)};
    }

    // L O G G E R -----------------------------------------------------------------------------

    private int recordLength() {
        return type == 1 ? 4 : type == 13 ? 6 : 0;
    }

    private void log() {
        int length = recordLength();
        while (length > 0 && values.get("2633")[0] != 0 && nextLog <= clock()) {
            int index = records % FLASH_RECORDS;
            if (index == 0)
                values.put("2636", le(nextLog, 4));
            byte[] record = type == 1 ? (model == 1 ? sht21() : cat(hundredths(temperature), hundredths(humidity))) : probe();
            System.arraycopy(record, 0, flash, index * length, length);
            logged.add(temperature);
            records++;
            values.put("2646", le(Math.min(records, FLASH_RECORDS) * length, 4));
            nextLog += Math.max(1, number("2634"));
        }
    }

    private void clearLog() {
        flash = new byte[FLASH_RECORDS * recordLength()];
        Arrays.fill(flash, (byte) 0xFF);
        records = 0;
        values.put("2646", le(0, 4));
    }

    /**
     * Its log on a8a82637: a 16-byte header (bytes used, then the ring buffer's write offset, both
     * little-endian) and the buffer, in 16-byte packets.
     */
    private void sendLog() {
        int used = (int) number("2646");
        int offset = records == 0 ? 0 : ((records - 1) % FLASH_RECORDS + 1) * recordLength();
        byte[] body = Arrays.copyOf(flash, (used + 15) / 16 * 16);
        Arrays.fill(body, used, body.length, (byte) 0xFF);
        send("2637", cat(le(used, 4), le(offset, 4), new byte[8]));
        for (int i = 0; i < body.length; i += 16)
            send("2637", Arrays.copyOfRange(body, i, i + 16));
    }

    // E N C O D I N G -------------------------------------------------------------------------

    private long clock() {
        return (clockBase + SystemClock.uptimeMillis()) / 1000;
    }

    /**
     * Temperature probe: hundredths of °C and the probe's resistance (a PT1000) in ohm.
     */
    private byte[] probe() {
        return cat(hundredths(temperature), le(Math.round(1000 * (1 + 0.00385 * temperature)), 4));
    }

    /**
     * Raw readings of an SHT21 (temperature, humidity), as the first air sensors send them.
     */
    private byte[] sht21() {
        return cat(le(Math.round((temperature + 46.85) * 65536 / 175.72), 2), le(Math.round((humidity + 6) * 65536 / 125), 2));
    }

    private static byte[] hundredths(double value) {
        return le(Math.round(value * 100), 2);
    }

    private static byte[] le(long value, int length) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++)
            b[i] = (byte) (value >> (8 * i));
        return b;
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts)
            out.write(p, 0, p.length);
        return out.toByteArray();
    }
}
