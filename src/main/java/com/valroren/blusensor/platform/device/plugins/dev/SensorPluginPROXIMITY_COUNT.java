/*
 * Decodes a signed 32-bit counter, read little-endian, into a Measurement and renders it for
 * display, CSV export and JSON upload. The counter comes from the first four bytes of a BLE data
 * payload or from bytes 2 to 5 of an advertisement. The constructor registers one Sensor
 * descriptor in fPluginSensors. That descriptor supplies the unit for display and the name for the
 * CSV header, and it receives the high limit from cloud alarm configuration. The alarm methods
 * return type 0 and the counter's own name as text, whatever the input.
 */
package com.valroren.blusensor.platform.device.plugins.dev;

import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.database.Measurement;
import com.valroren.blusensor.platform.device.BluSensorDevice;
import com.valroren.blusensor.platform.device.plugins.Sensor;
import com.valroren.blusensor.platform.device.plugins.SensorPlugin;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

public class SensorPluginPROXIMITY_COUNT extends SensorPlugin {
  /** debug */
  private static final String TAG = "SensorPluginDISTCOUNT";
  /** sensor descriptor instances */
  private Sensor sensorDistanceCounter;

  /**
   * The limits start at 0 and 4000; getIOTMeasurement can later replace limitHigh on this same
   * object.
   */
  public SensorPluginPROXIMITY_COUNT() {
    fPluginSensors = new Sensor[1];
    sensorDistanceCounter = new Sensor();
    sensorDistanceCounter.name = getNLS(R.string.NLS_DISTANCE_COUNTER);
    sensorDistanceCounter.icon = R.drawable.ic_transfer_within_a_station_white_24dp;
    sensorDistanceCounter.unit = Sensor.SENSOR_UNIT_COUNTER;
    sensorDistanceCounter.limitType = Sensor.LIMIT_TYPE_THRESHOLD;
    sensorDistanceCounter.limitLow = 0;
    sensorDistanceCounter.limitHigh = 4000;
    sensorDistanceCounter.valueMAX = 100.0f;
    sensorDistanceCounter.valueMIN = 0.0f;
    fPluginSensors[0] = sensorDistanceCounter;
    reset();
  }

  @Override
  public int getPluginName() {
    return R.string.NLS_DISTANCE_COUNTER;
  }

  @Override
  public int getPluginIcon() {
    return R.drawable.ic_transfer_within_a_station_white_24dp;
  }

  @Override
  public int getSensorDataLenBLE() {
    // convertSensorData reads only the first four bytes; any further bytes are ignored.
    return 8;
  }

  @Override
  public void handleSensorConfigurationBLE(byte[] payload) {
  }

  @Override
  public void handleAlarmConfigurationBLE(byte[] payload) {
  }

  @Override
  public void handleSensorIntervalBLE(int interval) {
  }

  @Override
  public Measurement handleSensorDataBLE(byte[] sensorData) {
    return convertSensorData(sensorData);
  }

  @Override
  public void reset() {
  }

  @Override
  public Measurement convertSensorData(byte[] payload) {
    Measurement sensorMeasurement = new Measurement();
    // wrap puts the buffer over the caller's array rather than a copy, with the read position at
    // index 0.
    ByteBuffer buffer = ByteBuffer.wrap(payload);
    // The order must be set before getInt because a new buffer is big-endian: {0x2C, 0x01, 0x00,
    // 0x00} reads as 300 here but would read as 738263040 big-endian.
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    // The value is signed, so {0xFF, 0xFF, 0xFF, 0xFF} gives -1; fewer than four bytes throw
    // BufferUnderflowException.
    sensorMeasurement.value_0 = buffer.getInt();
    return sensorMeasurement;
  }

  @Override
  public String getAdvertisementString(byte[] advertisementData) {
    String stringAdv = "-- --";
    Measurement advContentMeasurement = getAdvertisementMeasurement(advertisementData);
    if (advContentMeasurement != null) {
      String adv[] = getMeasurementFormattedString(advContentMeasurement);
      stringAdv = adv[0];
    }
    return stringAdv;
  }

  @Override
  public Measurement getAdvertisementMeasurement(byte[] advertisementData) {
    Measurement advMeasurement = null;
    // Needs at least six bytes because the counter sits at indexes 2 to 5; shorter data returns
    // null, and the advertisement string becomes "-- --".
    if (advertisementData.length >= 6) {
      byte[] sensorData = new byte[4];
      int offset = 2; // offset of sensor data
      sensorData[0] = advertisementData[offset];
      sensorData[1] = advertisementData[offset + 1];
      sensorData[2] = advertisementData[offset + 2];
      sensorData[3] = advertisementData[offset + 3];
      advMeasurement = convertSensorData(sensorData);
    }
    return advMeasurement;
  }

  @Override
  public Measurement getMeasurementFormatted(Measurement measurement) {
    // plain copy of the main fields, no processing needed
    Measurement formatted = new Measurement();
    // Only these five fields are copied; value_s, timestampString and other fields keep their
    // defaults.
    formatted.sensorType = measurement.sensorType;
    formatted.deviceMAC = measurement.deviceMAC;
    formatted.gpsString = measurement.gpsString;
    formatted.deviceName = measurement.deviceName;
    formatted.value_0 = measurement.value_0;
    return formatted;
  }

  @Override
  public String[] getMeasurementFormattedString(Measurement measurement) {
    String[] formatted = new String[1];
    String unit = sensorDistanceCounter.getUnitLocalizedString();
    // format string
    String mString = String.format("%.0f", measurement.value_0);
    mString = mString.replace(',', '.');

    // add units
    formatted[0] = mString + unit;
    return formatted;
  }

  @Override
  public String getAlarmMessageFromMeasurement(Measurement measurement) {
    return getNLS(R.string.NLS_DISTANCE_COUNTER);
  }

  @Override
  public int getAlarmTypeFromMeasurement(Measurement measurement) {
    return 0;
  }

  @Override
  public int getAlarmTypeFromNotification(byte[] payload) {
    return 0;
  }

  @Override
  public String getAlarmMessageFromNotification(byte[] payload) {
    return getNLS(R.string.NLS_DISTANCE_COUNTER);
  }

  @Override
  public int getAlarmTypeFromAdvertisement(byte[] advertisementData) {
    return 0;
  }

  @Override
  public String getAlarmMessageFromAdvertisement(byte[] advertisementData) {
    return getNLS(R.string.NLS_DISTANCE_COUNTER);
  }

  @Override
  public String getMeasurementCSVTitle(BluSensorDevice sensor) {
    // Five semicolon-separated columns matching the order of getMeasurementCSV.
    String title = getNLS(R.string.NLS_DEVICE_NAME) +
        ";" + getNLS(R.string.NLS_TIMESTAMP) +
        ";" + sensorDistanceCounter.name +
        ";" + "GPS" + ";" + "INFO";
    return title;
  }

  @Override
  public String getMeasurementCSV(Measurement measurement) {
    String value;
    String alarm;
    String timeString = measurement.getTimestampFormatted();
    // Whole numbers only, so a count of 300 is written as "300".
    value = String.format("%.0f", measurement.value_0).replace('.', ',');
    alarm = "";
    // only if we got info about the alarm value
    if ((measurement.value_s != null) && (!measurement.value_s.equalsIgnoreCase("(null)"))) {
      alarm = measurement.value_s;
    }
    String mString = "";
    // Marker rows leave the value column empty but keep all five fields.
    if (measurement.sensorType == BluSensorDevice.DEVICE_TYPE_MARKER) {
      mString = String.format("%s;%s;%s;%s;%s",
          measurement.deviceName, timeString, "",
          measurement.gpsString, alarm);
    } else {
      mString = String.format("%s;%s;%s;%s;%s",
          measurement.deviceName, timeString, value,
          measurement.gpsString, alarm);
    }
    return mString;
  }

  @Override
  public String getMeasurementJSON(Measurement measurement) {
    // Fallback so the gps field never carries the word null.
    String gps = "0.0,0.0";
    if (measurement.gpsString != null) {
      gps = measurement.gpsString;
    }
    // The count goes in unquoted under "distance_count", the same key getSensorCloudTopic returns.
    return "{ " +
        "\"d\": {" +
        "\"mac\":\"" + measurement.deviceMAC + "\", " +
        "\"name\":\"" + measurement.deviceName + "\", " +
        "\"timestamp\":\"" + measurement.timestampString + "\", " +
        "\"distance_count\":" + measurement.value_0 + ", " +
        "\"gps\":\"" + gps + "\"} }";
  }

  @Override
  public String getSensorCloudTopic() {
    return "distance_count";
  }

  @Override
  public Measurement getIOTMeasurement(JSONObject iotData) {
    double value;
    Measurement measurement = new Measurement();
    try {
      // A missing key leaves value_0 at its default.
      if (iotData.has("distance_count")) {
        value = iotData.getDouble("distance_count");
        measurement.value_0 = (float) value;
      }
      // alarm configuration
      if (iotData.has("alarm_config")) {
        if (iotData.has("distance_count_limit")) {
          sensorDistanceCounter.limitHigh = iotData.getInt("distance_count_limit");
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return measurement;
  }

  /**
   * Fixed values that ignore alarmNum.
   */
  public double getAlarmHighDefault(int alarmNum) {
    return 4000.0;
  }

  public double getAlarmLowDefault(int alarmNum) {
    return 0.0;
  }

  public double getAlarmHigh(int alarmNum) {
    return 4000.0;
  }

  public double getAlarmLow(int alarmNum) {
    return 0.0;
  }

  public void setAlarmConfiguration(byte[] alarmData) {
  }

  @Override
  public byte[] getAlarmConfigurationBLE() {
    // A new four-byte array, all zeros, on each call.
    return new byte[4];
  }
} // end class
