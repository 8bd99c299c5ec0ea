/*
 * Contract for posting device notifications: an alarm variant that also receives a status code,
 * and a plain text variant.
 */
package com.valroren.blusensor.platform.notifications;

import android.content.Context;

import com.valroren.blusensor.platform.device.BluSensorDevice;

public interface IBluSensorNotificationManager {

    public void handleAlarmNotification(Context ctx, BluSensorDevice device, int status, String alarmText);
    public void showNotification(Context ctx, BluSensorDevice device, String text);

}
