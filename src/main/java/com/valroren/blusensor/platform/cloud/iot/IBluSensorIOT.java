package com.valroren.blusensor.platform.cloud.iot;

import android.content.Context;

import com.valroren.blusensor.platform.device.BluSensorDevice;

public interface IBluSensorIOT {

    void initCloud(Context context);

    void addDelegate(String key, IBluSensorIOTDelegate delegate);

    /**
     * Answers every delegate with the device's shadow. Devices without a serial number are not
     * asked.
     */
    void requestDeviceShadow(BluSensorDevice device);

    /**
     * Answers every delegate with the measurements of a day (yyyy-MM-dd) or a month (yyyy-MM); a
     * failed request answers an empty timeseries.
     */
    void requestDeviceShadowDB(BluSensorDevice device, String isoDayOrMonth);
}
