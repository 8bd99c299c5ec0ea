/*
 * Turns an 18-byte BLE frame from an orientation sensor into roll, pitch and yaw angles in
 * degrees, then renders them for display, CSV export and a JSON payload. The constructor builds
 * three Sensor descriptors in the order roll, pitch, yaw. That order matches value_0, value_1 and
 * value_2 of each Measurement produced by convertSensorData. handleSensorDataBLE passes every
 * frame straight to that conversion, and the formatting methods read the same three fields back.
 * The plugin keeps no state between frames, and its alarm and configuration hooks do nothing or
 * return zero or empty values.
 */
package com.valroren.blusensor.platform.device.plugins.dev;

import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.database.Measurement;
import com.valroren.blusensor.platform.device.BluSensorDevice;
import com.valroren.blusensor.platform.device.plugins.Sensor;
import com.valroren.blusensor.platform.device.plugins.SensorPlugin;

import org.json.JSONObject;

public class SensorPluginMOTION_3D extends SensorPlugin
{
	private final static String TAG = "SensorPluginBNO055";

	private Sensor sensorRoll;
	private Sensor sensorPitch;
	private Sensor sensorYaw;

	// CONSTRUCTOR
	public SensorPluginMOTION_3D()
	{
		// Index i of this array describes value_i of the Measurement, so the assignments below
		// must keep the roll, pitch, yaw order.
		fPluginSensors = new Sensor[3];

		sensorRoll = new Sensor();
		sensorRoll.name = getNLS(R.string.NLS_ROLL);
		sensorRoll.icon = R.drawable.ic_3d_white;
		sensorRoll.unit = Sensor.SENSOR_UNIT_DEGREE;
		sensorRoll.limitType = Sensor.LIMIT_TYPE_NONE;
		sensorRoll.valueMAX = 20.0;
		sensorRoll.valueMIN = -20.0;

		sensorPitch = new Sensor();
		sensorPitch.name = getNLS(R.string.NLS_PITCH);
		sensorPitch.icon = R.drawable.ic_3d_white;
		sensorPitch.unit = Sensor.SENSOR_UNIT_DEGREE;
		sensorPitch.limitType = Sensor.LIMIT_TYPE_NONE;
		sensorPitch.valueMAX = 20.0;
		sensorPitch.valueMIN = -20.0;

		sensorYaw = new Sensor();
		sensorYaw.name = getNLS(R.string.NLS_YAW);
		sensorYaw.icon = R.drawable.ic_3d_white;
		sensorYaw.unit = Sensor.SENSOR_UNIT_DEGREE;
		sensorYaw.limitType = Sensor.LIMIT_TYPE_NONE;
		sensorYaw.valueMAX = 20.0;
		sensorYaw.valueMIN = -20.0;

		fPluginSensors[0] = sensorRoll;
		fPluginSensors[1] = sensorPitch;
		fPluginSensors[2] = sensorYaw;

		// reset() is empty in this plugin, so this call leaves every field as set above.
		reset();
	}

	@Override	public int getPluginName() { return R.string.NLS_3D_SENSOR; }
	@Override	public int getPluginIcon() { return R.drawable.ic_3d_white; }
	/**
	 * convertSensorData decodes only bytes 0 to 5 of this frame and ignores the remaining bytes.
	 */
	@Override	public int getSensorDataLenBLE() { return 18; }
	@Override	public void reset() { }
	@Override	public void handleSensorConfigurationBLE(byte[] data) { }
	@Override	public void handleAlarmConfigurationBLE(byte[] data) { }
	@Override	public void handleSensorIntervalBLE(int interval) { }
	@Override	public byte[] getAlarmConfigurationBLE() { return new byte[] {}; }
				public void setAlarmConfiguration(byte[] data) { } 
	@Override	public Measurement handleSensorDataBLE(byte[] data) { return convertSensorData(data); }
	@Override	public Measurement getMeasurementFormatted(Measurement measurement) { return measurement; }
	@Override	public String getSensorCloudTopic () { return "3d"; }
				public double getAlarmLowDefault(int index) { return 0; }
				public double getAlarmHighDefault(int index) { return 0; }
				public double getAlarmHigh(int index) { return 0; }
				public double getAlarmLow(int index) { return 0; }
	@Override	public int getAlarmTypeFromMeasurement(Measurement measurement) { return 0; }
	@Override	public String getAlarmMessageFromMeasurement(Measurement measurement) { return ""; }
	@Override	public int getAlarmTypeFromNotification(byte[] data) { return 0; }
	@Override	public String getAlarmMessageFromNotification(byte[] data) { return ""; }
	@Override	public int getAlarmTypeFromAdvertisement(byte[] data) { return 0; }
	@Override	public String getAlarmMessageFromAdvertisement(byte[] data) { return ""; }

	@Override
	public Measurement convertSensorData(byte[] data)
	{
		// The frame stores yaw in bytes 0-1, pitch in bytes 2-3 and roll in bytes 4-5. A frame
		// shorter than six bytes throws ArrayIndexOutOfBoundsException.
		final Measurement m = new Measurement();

		// little-endian signed 16-bit values, in 1/16 units
		short ROLL =	(short)( (((int)data[4] & 0xFF) << 0) | (((int)data[5] & 0xFF) << 8) );
		// The cast to short restores the sign of the 16-bit value: bytes F0 FF combine to 0xFFF0,
		// which is -16 and becomes -1.0 degree.
		short PITCH =	(short)( (((int)data[2] & 0xFF) << 0) | (((int)data[3] & 0xFF) << 8) );
		short YAW =		(short)( (((int)data[0] & 0xFF) << 0) | (((int)data[1] & 0xFF) << 8) );

		// Dividing by 16 yields degrees, so a raw 320 (bytes 40 01) becomes 20.0.
		m.value_0 = (((double) ROLL) / 16.0);
		m.value_1 = (((double) PITCH) / 16.0);
		// Only yaw is divided by -16, which flips its sign, so the same raw 320 yields -20.0 here.
		m.value_2 = (((double) YAW) / -16.0);

		return m;
	}

	@Override
	public String[] getMeasurementFormattedString(Measurement measurement)
	{
		// %.1f rounds to one decimal using the default locale, so 12.34 gives "12.3" followed by
		// the localized unit.
		String s0 = String.format("%.1f%s", measurement.value_0, sensorRoll.getUnitLocalizedString());
		String s1 = String.format("%.1f%s", measurement.value_1, sensorPitch.getUnitLocalizedString());
		String s2 = String.format("%.1f%s", measurement.value_2, sensorYaw.getUnitLocalizedString());

		return new String[] { s0, s1, s2 };
	}

	@Override
	public String getMeasurementCSVTitle(BluSensorDevice device)
	{
		// The header has seven semicolon-separated columns, and getMeasurementCSV must write its
		// fields in this same order.
		final String header = String.format("%s;%s;%s;%s;%s;GPS;INFO",		
			getNLS(R.string.NLS_DEVICE_NAME),
			getNLS(R.string.NLS_TIMESTAMP),
			sensorRoll.name, sensorPitch.name, sensorYaw.name);

		return header;
	}

	@Override
	public String getMeasurementCSV(Measurement measurement) 
	{
		final String timestamp = measurement.getTimestampTimeDetailFormatted();
		// A null text, or the literal "(null)" in any letter case, becomes an empty INFO column.
		final String info = ((measurement.value_s != null) && (!measurement.value_s.equalsIgnoreCase("(null)"))) ? measurement.value_s : "";

		// alarm entries carry no sensor values
		if (measurement.sensorType == BluSensorDevice.DEVICE_TYPE_MARKER) 
		{
			return String.format("%s;%s;%s;%s;%s;%s;%s", 
				measurement.deviceName, timestamp,
				"", "", "",
				measurement.gpsString, info);
		} 

		// The point is swapped for a comma, so 12.34 is written as "12,3". Under a locale that
		// already prints a comma, the replace changes nothing.
		final String value1 = String.format("%.1f", measurement.value_0).replace('.',',');
		final String value2 = String.format("%.1f", measurement.value_1).replace('.',',');
		final String value3 = String.format("%.1f", measurement.value_2).replace('.',',');

		return String.format("%s;%s;%s;%s;%s;%s;%s",
			measurement.deviceName, timestamp,
			value1, value2, value3,
			measurement.gpsString, info);
	}

	@Override
	public String getMeasurementJSON(Measurement m)
	{
		final String value1 = Double.toString(m.value_0);
		final String value2 = Double.toString(m.value_1);
		final String value3 = Double.toString(m.value_2);
		// value_3 is also written, but convertSensorData never assigns it, so it carries whatever
		// value Measurement holds by default.
		final String value4 = Double.toString(m.value_3);

		// The two texts are quoted and escaped; a missing one is sent as JSON null.
		final String JSON = "{ \"d\": {"
			+ "\"value_0\":" + value1
			+ ", \"value_1\":" + value2
			+ ", \"value_2\":" + value3
			+ ", \"value_3\":" + value4
			+ ", \"value_s\":" + (m.value_s == null ? null : JSONObject.quote(m.value_s))
			+ ", \"gps\":" + (m.gpsString == null ? null : JSONObject.quote(m.gpsString))
			+ "}"
			+ " }";

		// The output looks like { "d": {"value_0":20.0, "value_1":-1.0, "value_2":-20.0,
		// "value_3":…, "value_s":null, "gps":"…"} }.
		return JSON;
	}
}
