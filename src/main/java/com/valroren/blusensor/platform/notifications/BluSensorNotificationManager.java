/*
 * Builds a notification titled with a device's name that plays the default notification sound, and
 * posts it through the system notification service. The alarm path picks the small icon from the
 * device type, while the plain path always uses the drop icon. Both paths post under the same ID,
 * so each call replaces whatever this class showed last instead of stacking a new entry.
 */
package com.valroren.blusensor.platform.notifications;

import android.app.NotificationManager;
import android.content.Context;
import android.media.RingtoneManager;

import androidx.core.app.NotificationCompat;

import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.device.BluSensorDevice;

public class BluSensorNotificationManager implements IBluSensorNotificationManager {

    /**
     * Equals 1001; reusing one ID is what makes a later post update the existing notification.
     */
    int fNotificationID = 1000 + 1;

    /*
     * Display alarm notification for the device
     */
    public void handleAlarmNotification(Context ctx, BluSensorDevice device, int status, String alarmText) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);
        // device type 1 uses the drop icon
        if (device.deviceType == BluSensorDevice.DEVICE_TYPE_AIR_HUMIDITY) {
            builder.setSmallIcon(R.drawable.ic_drop_blue);
        } else {
            builder.setSmallIcon(R.drawable.ic_info_outline_black_24dp);
        }
        // device is dereferenced for its name and type, so it must not be null.
        builder.setContentTitle(device.name);

        builder.setContentText(alarmText);
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        // Gets an instance of the NotificationManager service
        NotificationManager mNotifyMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Builds the notification and issues it.
        mNotifyMgr.notify(fNotificationID, builder.build());

    }

    public void showNotification(Context ctx, BluSensorDevice device, String text) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);
        // Drop icon regardless of device type.
        builder.setSmallIcon(R.drawable.ic_drop_blue);
        builder.setContentTitle(device.name);

        builder.setContentText(text);
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        // Gets an instance of the NotificationManager service
        NotificationManager mNotifyMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Builds the notification and issues it.
        mNotifyMgr.notify(fNotificationID, builder.build());

    }

}
