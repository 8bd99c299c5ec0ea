/*
 * Decodes a 16-bit unsigned distance into a Measurement and renders it for display, CSV export and
 * JSON upload. The value is read from the first two bytes of a BLE data payload or from bytes 2
 * and 3 of an advertisement. The constructor registers one Sensor descriptor in fPluginSensors.
 * The formatter reads its unit and the CSV header its name, and getIOTMeasurement overwrites its
 * limits when cloud alarm configuration arrives. Alarm type and text for a measurement come from
 * two fixed thresholds checked from nearest to farthest, while the notification and advertisement
 * alarm methods return fixed results.
 */
package com.valroren.blusensor.platform.device.plugins.dev;

import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.database.Measurement;
import com.valroren.blusensor.platform.device.BluSensorDevice;
import com.valroren.blusensor.platform.device.plugins.Sensor;
import com.valroren.blusensor.platform.device.plugins.SensorPlugin;

import org.json.JSONException;
import org.json.JSONObject;

public class SensorPluginPROXIMITY extends SensorPlugin {
  /** debug */
  private static final String TAG = "SensorPluginDISTANCE";
  /** thresholds */
  private static final int DEFAULT_ALARM_DISTANCE_VERY_NEAR = 200;
  private static final int DEFAULT_ALARM_DISTANCE_NEAR = 1000;
  /** sensor descriptor instances */
  private Sensor sensorDistance;

  /**
   * The limits start at 0 and 4000; getIOTMeasurement can replace them later by writing to this
   * same object.
   */
  public SensorPluginPROXIMITY() {
    fPluginSensors = new Sensor[1];
    sensorDistance = new Sensor();
    sensorDistance.name = getNLS(R.string.NLS_DISTANCE);
    sensorDistance.icon = R.drawable.ic_measure_white_24dp;
    sensorDistance.unit = Sensor.SENSOR_UNIT_MM;
    sensorDistance.limitType = Sensor.LIMIT_TYPE_THRESHOLD;
    sensorDistance.limitLow = 0;
    sensorDistance.limitHigh = 4000;
    sensorDistance.valueMAX = 100.0f;
    sensorDistance.valueMIN = 0.0f;

    fPluginSensors[0] = sensorDistance;
    reset();
  }

  @Override
  public int getPluginName() {
    return R.string.NLS_DISTANCE;
  }

  @Override
  public int getPluginIcon() {
    return R.drawable.ic_measure_white_24dp;
  }

  @Override
  public int getSensorDataLenBLE() {
    // convertSensorData decodes only the first two bytes; any further bytes are ignored.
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
    // convert big-endian unsigned 16 bit value
    int highByte = payload[0] << 8 & 0xff00;
    // Same sign fix for the low byte, so 0xC8 adds 200 rather than -56; {0x01, 0x2C} gives 0x0100
    // | 0x2C = 300.
    int lowByte = payload[1] & 0x00ff;
    int distance = (highByte | lowByte);
    sensorMeasurement.value_0 = distance;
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
    // Needs at least four bytes because the distance sits at indexes 2 and 3; shorter data returns
    // null, and getAdvertisementString then shows "-- --".
    if (advertisementData.length >= 4) {
      byte[] sensorData = new byte[2];
      int offset = 2; // offset of sensor data
      sensorData[0] = advertisementData[offset];
      sensorData[1] = advertisementData[offset + 1];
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
    String unit = sensorDistance.getUnitLocalizedString();

    // format string
    String mString = String.format("%.0f", measurement.value_0);
    mString = mString.replace(',', '.');

    // add units
    formatted[0] = mString + unit;
    return formatted;
  }

  @Override
  public String getAlarmMessageFromMeasurement(Measurement measurement) {
    // The generic distance text is the fallback for readings of 1000 and above.
    String alarm = getNLS(R.string.NLS_DISTANCE);
    // The very-near test must come first because every value under 200 is also under 1000: 150
    // gives the very-near text, 500 the near text, and 1000 the generic one.
    if (measurement.value_0 < DEFAULT_ALARM_DISTANCE_VERY_NEAR) {
      alarm = getNLS(R.string.NLS_DISTANCE_VERY_NEAR);
    } else if (measurement.value_0 < DEFAULT_ALARM_DISTANCE_NEAR) {
      alarm = getNLS(R.string.NLS_DISTANCE_NEAR);
    }
    return alarm;
  }

  @Override
  public int getAlarmTypeFromMeasurement(Measurement measurement) {
    int type = BluSensorDevice.ALARM_TYPE_NONE;
    // Same order and bounds as the message: 199 is critical, 200 to 999 a warning, and 1000 or
    // more none.
    if (measurement.value_0 < DEFAULT_ALARM_DISTANCE_VERY_NEAR) {
      type = BluSensorDevice.ALARM_TYPE_CRITICAL;
    } else if (measurement.value_0 < DEFAULT_ALARM_DISTANCE_NEAR) {
      type = BluSensorDevice.ALARM_TYPE_WARN;
    }
    return type;
  }

  @Override
  public int getAlarmTypeFromNotification(byte[] payload) {
    return 0;
  }

  @Override
  public String getAlarmMessageFromNotification(byte[] payload) {
    return getNLS(R.string.NLS_DISTANCE);
  }

  @Override
  public int getAlarmTypeFromAdvertisement(byte[] advertisementData) {
    return 0;
  }

  @Override
  public String getAlarmMessageFromAdvertisement(byte[] advertisementData) {
    return getNLS(R.string.NLS_DISTANCE);
  }

  @Override
  public String getMeasurementCSVTitle(BluSensorDevice sensor) {
    // Five semicolon-separated columns in the order getMeasurementCSV writes them.
    String title = getNLS(R.string.NLS_DEVICE_NAME) +
        ";" + getNLS(R.string.NLS_TIMESTAMP) +
        ";" + sensorDistance.name +
        ";" + "GPS" + ";" + "INFO";
    return title;
  }

  @Override
  public String getMeasurementCSV(Measurement measurement) {
    String value;
    String alarm;
    String timeString = measurement.getTimestampFormatted();

    // No decimals here, so 300.0 is written as "300".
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
    // The distance goes in unquoted under "distance", the same key getSensorCloudTopic returns.
    return "{ " +
        "\"d\": {" +
        "\"mac\":\"" + measurement.deviceMAC + "\", " +
        "\"name\":\"" + measurement.deviceName + "\", " +
        "\"timestamp\":\"" + measurement.timestampString + "\", " +
        "\"distance\":" + measurement.value_0 + ", " +
        "\"gps\":\"" + gps + "\"} }";
  }

  @Override
  public String getSensorCloudTopic() {
    return "distance";
  }

  @Override
  public Measurement getIOTMeasurement(JSONObject iotData) {
    double value;
    Measurement measurement = new Measurement();
    try {
      // measurement
      if (iotData.has("distance")) {
        value = iotData.getDouble("distance");
        measurement.value_0 = (float) value;
      }
      // alarm configuration
      if (iotData.has("alarm_config")) {
        if (iotData.has("distance_high")) {
          sensorDistance.limitHigh = iotData.getInt("distance_high");
        }
        if (iotData.has("distance_low")) {
          sensorDistance.limitLow = iotData.getInt("distance_low");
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
