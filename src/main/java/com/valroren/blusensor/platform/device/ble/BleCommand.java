/*
 * Describes one GATT operation for BleCommandQueue: the service and characteristic it targets as
 * UUID strings, which of the four operation codes it is, and, for writes, the bytes to send.
 * toString renders it for log lines.
 */
package com.valroren.blusensor.platform.device.ble;

public class BleCommand {

    public static final int READ = 0;
    public static final int WRITE = 1;
    public static final int NOTIFY_ENABLE = 2;
    public static final int NOTIFY_DISABLE = 3;

    public String serviceUUID;
    public String characteristicUUID;
    /**
     * One of READ, WRITE, NOTIFY_ENABLE or NOTIFY_DISABLE; any other value prints an empty TYPE in
     * toString.
     */
    public int commandType;
    public byte[] writeBytes;

    /**
     * Leaves writeBytes null, so it suits the operations that send no data.
     */
    public BleCommand(String serviceUUID, String characteristicUUID, int commandType) {
        this.serviceUUID = serviceUUID;
        this.characteristicUUID = characteristicUUID;
        this.commandType = commandType;
    }

    public BleCommand(String serviceUUID, String characteristicUUID, int commandType, byte[] writeBytes) {
        this.serviceUUID = serviceUUID;
        this.characteristicUUID = characteristicUUID;
        this.commandType = commandType;
        this.writeBytes = writeBytes;
    }

    @Override
    public String toString() {
        String commandTypeString = "";
        switch (commandType) {
            case READ:
                commandTypeString = "READ";
                break;
            case WRITE:
                commandTypeString = "WRITE";
                break;
            case NOTIFY_ENABLE:
                commandTypeString = "NOTIFY=ENABLE";
                break;
            case NOTIFY_DISABLE:
                commandTypeString = "NOTIFY=DISABLE";
                break;
        }

        return  "SERVICE=" + serviceUUID + " CHAR=" + characteristicUUID + " TYPE=" + commandTypeString;
    }
}
