/*
 * Serializes GATT requests on one connection so only one is in flight at a time. queueCommand
 * appends a command to fCommandQueue and submits a runnable to a single-thread executor; the
 * runnable waits for fCommandLock, records the command in fPendingCommand and issues the read,
 * write or descriptor write. The owner forwards its GATT callbacks to the three on-methods, which
 * call dequeueCommand when the callback's characteristic matches the pending one. That drops the
 * list head and frees the permit for the next runnable.
 */
package com.valroren.blusensor.platform.device.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.valroren.blusensor.platform.tools.LogTools;

import java.util.LinkedList;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

/**
 * Runs GATT operations one at a time. A command takes the single permit before it is issued and
 * gives it back when its matching callback arrives, or at once when no callback can follow.
 */
public class BleCommandQueue {

    /**
     * Descriptor that each NOTIFY command looks up on its target characteristic and writes with
     * the enable or disable value.
     */
    public static final String BLE_GATT_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";

    private static final String TAG = "BleCommandQueue";

    BluetoothGatt fBluetoothGatt;
    final LinkedList<BleCommand> fCommandQueue = new LinkedList<>();
    /**
     * One worker thread, so runnables start in submission order, and each blocks on fCommandLock
     * until the previous command has released the permit.
     */
    Executor fCommandExecutor = Executors.newSingleThreadExecutor();
    /**
     * One fair permit, held from issuing a command until its callback, a failed lookup or a
     * request that the GATT stack turns down calls dequeueCommand.
     */
    Semaphore fCommandLock = new Semaphore(1, true);
    /**
     * Set by the worker just before issuing; the callbacks match incoming UUIDs against its
     * characteristicUUID.
     */
    BleCommand fPendingCommand;

    private BleCommandQueue() {}
    public BleCommandQueue(BluetoothGatt bluetoothGatt) {

        fBluetoothGatt = bluetoothGatt;
    }

    public void requestConnectionPriorityHIGH() {
        fBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
    }

    public void requestConnectionPriorityBALANCED() {
        fBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
    }

    public void queueCommand(BleCommand command) {
        LogTools.d(TAG, "queueCommand " + command.toString());

        // Adding and submitting under the same lock keeps the list order equal to the executor's
        // run order, which dequeueCommand relies on when it pops the head.
        synchronized (fCommandQueue) {
            fCommandQueue.add(command);
            ExecuteCommandRunnable executeCommandRunnable = new ExecuteCommandRunnable(command);
            fCommandExecutor.execute(executeCommandRunnable);
        }
    }

    /**
     * Expects one call per issued command: pop assumes the head is the command just finished, and
     * release lets the next waiting runnable proceed.
     */
    protected void dequeueCommand() {
        LogTools.d(TAG, "dequeueCommand " + fPendingCommand.toString());

        synchronized (fCommandQueue) {
            fCommandQueue.pop();
        }
        fCommandLock.release();
    }

    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        // Only the characteristic UUID is compared, not the service; UUID.toString gives lowercase
        // hex, so characteristicUUID must be lowercase for a match.
        if (fPendingCommand != null && characteristic.getUuid().toString().equals(fPendingCommand.characteristicUUID)) {
            dequeueCommand();
        }
    }

    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        if (fPendingCommand != null && characteristic.getUuid().toString().equals(fPendingCommand.characteristicUUID)) {
            dequeueCommand();
        }
    }

    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

        // A descriptor write is matched through its parent characteristic, which is how the NOTIFY
        // commands complete.
        if (fPendingCommand != null && descriptor.getCharacteristic().getUuid().toString().equals(fPendingCommand.characteristicUUID)) {
            dequeueCommand();
        }
    }

    /**
     * Issues one command on the executor thread; the permit is held from acquisition until
     * dequeueCommand runs, here or from a callback.
     */
    class ExecuteCommandRunnable implements Runnable {
        BleCommand command;

        public ExecuteCommandRunnable(BleCommand command) {
            this.command = command;
        }

        @Override
        public void run() {

            // Returns before taking the permit, so a closed GATT does not block the worker thread.
            if (fBluetoothGatt == null) {
                LogTools.w(TAG, "cannot run queue because GATT is closed!" + command.toString());
                return;
            }

            LogTools.d(TAG, "runCommand " + command.toString());

            // Waits, ignoring interrupts, until the previous command has been dequeued.
            fCommandLock.acquireUninterruptibly();
            {
                fPendingCommand = command;

                // A missing service or characteristic can produce no callback, so both else
                // branches dequeue at once.
                BluetoothGattService service = fBluetoothGatt.getService(UUID.fromString(command.serviceUUID));
                if (service != null) {
                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(command.characteristicUUID));
                    if (characteristic != null) {
                        if (command.commandType == BleCommand.READ) {
                            LogTools.d(TAG, "read " + characteristic.getUuid());

                            // A request the stack turns down (false) gets no callback, so it
                            // ends here; the same holds for the writes below.
                            if (!fBluetoothGatt.readCharacteristic(characteristic))
                                dequeueCommand();
                        } else if (command.commandType == BleCommand.WRITE) {
                            LogTools.d(TAG, "write ( " + command.writeBytes.length + "bytes)");
                            // The value is set on the characteristic object right before the write
                            // request that sends it.
                            characteristic.setValue(command.writeBytes);
                            if (!fBluetoothGatt.writeCharacteristic(characteristic))
                                dequeueCommand();
                        } else if (command.commandType == BleCommand.NOTIFY_ENABLE) {
                            LogTools.d(TAG, "notify enable " + characteristic.toString());
                            // Turns on local delivery of notifications; the descriptor write below
                            // passes the setting to the remote device, and onDescriptorWrite waits
                            // for its completion.
                            fBluetoothGatt.setCharacteristicNotification(characteristic, true);
                            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(BLE_GATT_DESCRIPTOR));
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            if (!fBluetoothGatt.writeDescriptor(descriptor))
                                dequeueCommand();
                        } else if (command.commandType == BleCommand.NOTIFY_DISABLE) {
                            LogTools.d(TAG, "notify disable " + characteristic.toString());
                            fBluetoothGatt.setCharacteristicNotification(characteristic, false);
                            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(BLE_GATT_DESCRIPTOR));
                            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                            if (!fBluetoothGatt.writeDescriptor(descriptor))
                                dequeueCommand();
                        }
                    } else {
                        LogTools.w(TAG, "BLE Characteristic not found " + command.characteristicUUID);

                        dequeueCommand();
                    }

                } else {
                    LogTools.w(TAG, "BLE Service not found " + command.serviceUUID);

                    dequeueCommand();
                }
            }
        }
    }
}
