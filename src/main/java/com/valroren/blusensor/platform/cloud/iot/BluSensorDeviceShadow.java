package com.valroren.blusensor.platform.cloud.iot;

import org.json.JSONObject;

/**
 * Last state of an IOT device as the IOT service keeps it.
 */
public class BluSensorDeviceShadow {

    public String serialnr;
    // flat object read by the sensor plugins' getIOTMeasurement
    public JSONObject jsonShadow;
    public boolean online;
    public String timestamp_boot;
    public String timestamp_sync;
    public String firmware;
    public String model;
}
