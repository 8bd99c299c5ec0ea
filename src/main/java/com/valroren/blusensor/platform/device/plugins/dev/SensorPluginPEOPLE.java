/*
 * Turns a one-byte counter reading into a Measurement whose value_0 holds the count, then renders
 * that value for display, CSV export and JSON upload. The byte comes from a BLE data payload or
 * from byte 2 of an advertisement. The constructor builds one Sensor descriptor and places it in
 * fPluginSensors, and the display formatter and the CSV header read their unit and name from that
 * same object. getIOTMeasurement works the other way, turning a cloud JSON object back into a
 * Measurement and keeping any received people limit in a field. The alarm-type methods return 0
 * whatever the input.
 */
package com.valroren.blusensor.platform.device.plugins.dev;

import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.database.Measurement;
import com.valroren.blusensor.platform.device.BluSensorDevice;
import com.valroren.blusensor.platform.device.plugins.Sensor;
import com.valroren.blusensor.platform.device.plugins.SensorPlugin;

import org.json.JSONException;
import org.json.JSONObject;

public class SensorPluginPEOPLE extends SensorPlugin {
  /** debug */
  private static final String TAG = "SensorPluginPEOPLE";
  /** Alarm value */
  private int fAlarmPeopleLimit;
  /** sensor descriptor instances */
  private Sensor sensorPEOPLE;

  /**
   * Registers the single descriptor at index 0 of fPluginSensors; the formatting and CSV methods
   * reach the same object through sensorPEOPLE.
   */
  public SensorPluginPEOPLE() {
    fPluginSensors = new Sensor[1];
    sensorPEOPLE = new Sensor();
    sensorPEOPLE.name = getNLS(R.string.NLS_PEOPLE);
    sensorPEOPLE.icon = R.drawable.ic_people_white_24dp;
    sensorPEOPLE.unit = Sensor.SENSOR_UNIT_COUNTER;
    sensorPEOPLE.limitType = Sensor.LIMIT_TYPE_THRESHOLD;
    sensorPEOPLE.limitLow = 0.0;
    sensorPEOPLE.limitHigh = 0.0;
    sensorPEOPLE.valueMAX = 80.0;
    sensorPEOPLE.valueMIN = -40.0;
    fPluginSensors[0] = sensorPEOPLE;
    reset();
  }

  @Override
  public int getPluginName() {
    return R.string.NLS_PEOPLE;
  }

  @Override
  public int getPluginIcon() {
    return R.drawable.ic_people_white_24dp;
  }

  @Override
  public int getSensorDataLenBLE() {
    // One byte per BLE data packet, matching the single byte convertSensorData reads.
    return 1;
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
  public Measurement handleSensorDataBLE(byte[] payload) {
    // Uses the same decoding as advertisements, so a payload of {0x0A} yields value_0 of 10.
    return convertSensorData(payload);
  }

  @Override
  public void reset() {
  }

  @Override
  public Measurement convertSensorData(byte[] payload) {
    Measurement measurement = new Measurement();
    // The byte is read as unsigned, so counts span 0..255: 0x05 gives 5 and 0xC8 gives 200. An
    // empty payload throws ArrayIndexOutOfBoundsException.
    measurement.value_0 = payload[0] & 0xFF;
    return measurement;
  }

  @Override
  public String getAdvertisementString(byte[] advertisementData) {
    // Shown when the advertisement is too short to carry the count byte.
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
    Measurement advertMeasurement = null;
    // Needs at least three bytes because the count sits at index 2; {x, y, 0x0C} gives 12, and
    // anything shorter returns null.
    if (advertisementData.length >= 3) {
      byte[] sensorData = new byte[1];
      int offset = 2; // offset of sensor data
      sensorData[0] = advertisementData[offset];
      advertMeasurement = convertSensorData(sensorData);
    }
    return advertMeasurement;
  }

  @Override
  public Measurement getMeasurementFormatted(Measurement measurement) {
    // plain copy of the main fields, no processing needed
    Measurement formatted = new Measurement();
    // Only these five fields are copied; value_s, timestampString and any other fields of the new
    // Measurement keep their defaults.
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
    String unit = sensorPEOPLE.getUnitLocalizedString();

    // format string
    String mString = String.format("%.0f", measurement.value_0);
    mString = mString.replace(',', '.');

    // add units
    formatted[0] = mString + unit;
    return formatted;
  }

  @Override
  public int getAlarmTypeFromMeasurement(Measurement measurement) {
    return 0;
  }

  @Override
  public String getAlarmMessageFromMeasurement(Measurement measurement) {
    return getNLS(R.string.NLS_DEVICE_REACHABLE);
  }

  @Override
  public int getAlarmTypeFromNotification(byte[] payload) {
    return 0;
  }

  @Override
  public String getAlarmMessageFromNotification(byte[] payload) {
    return getNLS(R.string.NLS_LIGHT_OFF);

  }

  @Override
  public int getAlarmTypeFromAdvertisement(byte[] advertisementData) {
    return 0;
  }

  @Override
  public String getAlarmMessageFromAdvertisement(byte[] advertisementData) {
    return getNLS(R.string.NLS_DEVICE_REACHABLE);
  }

  @Override
  public String getMeasurementCSVTitle(BluSensorDevice sensor) {
    // Five semicolon-separated columns in the same order as the rows from getMeasurementCSV: name,
    // timestamp, sensor name, GPS, info.
    String title = getNLS(R.string.NLS_DEVICE_NAME) +
        ";" + getNLS(R.string.NLS_TIMESTAMP) +
        ";" + sensorPEOPLE.name +
        ";" + "GPS" + ";" + "INFO";
    return title;
  }

  @Override
  public String getMeasurementCSV(Measurement measurement) {
    String value;
    String alarm;
    String timeString = measurement.getTimestampFormatted();

    // One decimal with the point swapped for a comma, so 12.0 becomes "12,0" when the default
    // locale prints a point.
    value = String.format("%.1f", measurement.value_0).replace('.', ',');

    alarm = "";
    // only if we got info about the alarm value
    if ((measurement.value_s != null) && (!measurement.value_s.equalsIgnoreCase("(null)"))) {
      alarm = measurement.value_s;
    }
    String mString = "";
    // Marker rows leave the value column empty but keep all five fields, so the row still lines up
    // with the header.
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
    // Fallback so the gps field never carries the word null when no GPS string is set.
    String gps = "0.0,0.0";
    if (measurement.gpsString != null) {
      gps = measurement.gpsString;
    }
    // Built by concatenation; the count goes in unquoted under "people_c", the same key
    // getSensorCloudTopic returns.
    return "{ " +
        "\"d\": {" +
        "\"mac\":\"" + measurement.deviceMAC + "\", " +
        "\"name\":\"" + measurement.deviceName + "\", " +
        "\"timestamp\":\"" + measurement.timestampString + "\", " +
        "\"people_c\":" + measurement.value_0 + ", " +
        "\"gps\":\"" + gps + "\"} }";
  }

  @Override
  public String getSensorCloudTopic() {
    return "people_c";
  }

  @Override
  public Measurement getIOTMeasurement(JSONObject iotData) {
    double value;
    Measurement measurement = new Measurement();
    try {
      // A missing "people" key leaves value_0 at its default instead of failing.
      if (iotData.has("people")) {
        value = iotData.getDouble("people");
        measurement.value_0 = (float) value;
      }
      if (iotData.has("alarm_config") && iotData.has("people_limit")) {
        fAlarmPeopleLimit = iotData.getInt("people_limit");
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
    return 80.0;
  }

  public double getAlarmLowDefault(int alarmNum) {
    return 0.0;
  }

  public double getAlarmHigh(int alarmNum) {
    return 80.0;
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
