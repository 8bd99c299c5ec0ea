/*
 * Receives the parsed answers of BluSensorIOT requests; every registered delegate gets each
 * answer.
 */
package com.valroren.blusensor.platform.cloud.iot;

public interface IBluSensorIOTDelegate {

    void handleIOT_DeviceShadow(BluSensorDeviceShadow data);
    void handleIOT_DeviceShadowTimeseries(BluSensorDeviceShadowTimeseries data);
}
