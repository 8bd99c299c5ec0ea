package com.valroren.blusensor.platform.cloud.iot;

import com.valroren.blusensor.platform.database.Measurement;

import java.util.ArrayList;

/**
 * Measurements of an IOT device for the day or month of queryDateISO.
 */
public class BluSensorDeviceShadowTimeseries {

    public String serialnr;
    public String queryDateISO;
    public ArrayList<Measurement> deviceMeasurements = new ArrayList<Measurement>();
}
