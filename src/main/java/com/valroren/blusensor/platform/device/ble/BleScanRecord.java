/*
 * Splits raw advertising bytes into AD structures and returns a map from each structure's type
 * byte to its data as uppercase hex; the constants name the type codes.
 */
package com.valroren.blusensor.platform.device.ble;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class BleScanRecord {

    public static final int BLE_FLAGS = 0x01;
    public static final int BLE_16BitUUIDInc = 0x02;
    public static final int BLE_16BitUUIDCom = 0x03;
    public static final int BLE_32BitUUIDInc = 0x04;
    public static final int BLE_32BitUUIDCom = 0x05;
    public static final int BLE_128BitUUIDInc = 0x06;
    public static final int BLE_128BitUUIDCom = 0x07;
    public static final int BLE_SHORTNAME = 0x08;
    public static final int BLE_LOCALNAME = 0x09;
    public static final int BLE_TXPOWERLEVEL = 0x0A;
    public static final int BLE_DEVICECLASS = 0x0D;
    public static final int BLE_SIMPLEPAIRHASH = 0x0E;
    public static final int BLE_SIMPLEPAIRRAND = 0x0F;
    public static final int BLE_DEVICEID = 0x10;
    public static final int BLE_SECURITYMANAGER = 0x11;
    public static final int BLE_SLAVEINTERVALRA = 0x12;
    public static final int BLE_16BitSSUUID = 0x14;
    public static final int BLE_128BitSSUUID = 0x15;
    public static final int BLE_SERVICEDATA = 0x16;
    public static final int BLE_PTADDRESS = 0x17;
    public static final int BLE_RTADDRESS = 0x18;
    public static final int BLE_APPEARANCE = 0x19;
    public static final int BLE_DEVADDRESS = 0x1B;
    public static final int BLE_LEROLE = 0x1C;
    public static final int BLE_PAIRINGHASH = 0x1D;
    public static final int BLE_PAIRINGRAND = 0x1E;
    public static final int BLE_32BitSSUUID = 0x1F;
    public static final int BLE_32BitSERDATA = 0x20;
    public static final int BLE_128BitSERDATA = 0x21;
    public static final int BLE_SECCONCONF = 0x22;
    public static final int BLE_SECCONRAND = 0x23;
    public static final int BLE_3DINFDATA = 0x3D;
    /**
     * The cast makes this -1, the same value a signed type byte of 0xFF yields in parseRecord, so
     * keys for this type match it.
     */
    public static final int BLE_MANDATA = (byte) 0xFF;

    public static Map<Integer, String> parseRecord(byte[] scanRecord) {

        Map<Integer, String> bleAssetMap = new HashMap<Integer, String>();

        // Advertising Packets each contain zero or more AD Structures. Each AD Structure contains 2 or more fields
        // The scanRecord often contains multiple Advertising Packets.

        int index = 0;
        while (index < scanRecord.length) {
            // The length byte is read unsigned and counts the type byte plus the data; parsing
            // stops on a zero length or when the record ends right after it.
            int length = scanRecord[index++] & 0xFF;
            if (length == 0) break;
            if (index >= scanRecord.length) break;

            // Not masked, so type codes above 0x7F become negative keys.
            int type = scanRecord[index];
            if (type == 0) break;

            // Takes the length-1 data bytes after the type, and copyOfRange pads with zeros when a
            // structure runs past the array end. Example: bytes 02 01 06 give type 1 and data
            // [06], so the map gets 1 -> "06" and index moves to 3.
            byte[] data = Arrays.copyOfRange(scanRecord, index + 1, index + length);
            if (data != null && data.length > 0) {
                StringBuilder hex = new StringBuilder(data.length * 2);

                for (int i = 0; i < data.length; i++)
                    hex.append(String.format("%02X", data[i]));

                // A repeated type overwrites the earlier entry; a length of 1 gives empty data and
                // no entry.
                bleAssetMap.put(type, hex.toString());
            }

            index += length;
        }

        return bleAssetMap;
    }
}
