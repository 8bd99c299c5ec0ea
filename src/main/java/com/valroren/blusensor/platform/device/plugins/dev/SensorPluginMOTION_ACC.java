/*
 * Decodes a six-byte BLE frame of three signed 16-bit accelerometer readings into X, Y and Z
 * acceleration in g, then formats the values for display and for semicolon-separated CSV export.
 * The constructor fills fPluginSensors with the X, Y and Z descriptors. Their order matches
 * value_0, value_1 and value_2 as written by convertSensorData, which handleSensorDataBLE calls
 * directly for each incoming frame. No state is carried between frames, and the reset,
 * configuration and alarm methods do nothing or return zero or empty values.
 */
package com.valroren.blusensor.platform.device.plugins.dev;

import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.database.Measurement;
import com.valroren.blusensor.platform.device.BluSensorDevice;
import com.valroren.blusensor.platform.device.plugins.Sensor;
import com.valroren.blusensor.platform.device.plugins.SensorPlugin;
import com.valroren.blusensor.platform.tools.MathTools;

public class SensorPluginMOTION_ACC extends SensorPlugin
{
	private final static String TAG = "SensorPluginLIS3DH";
	
	private Sensor sensorAccelerometerX;
	private Sensor sensorAccelerometerY;
	private Sensor sensorAccelerometerZ;
	
	// CONSTRUCTOR
	public SensorPluginMOTION_ACC()
	{
		// The array index matches the Measurement field: 0 is X in value_0, 1 is Y in value_1, and
		// 2 is Z in value_2.
		fPluginSensors = new Sensor[3];
		
		sensorAccelerometerX = new Sensor();
		sensorAccelerometerX.name = getNLS(R.string.NLS_ACC_X);
		sensorAccelerometerX.icon = R.drawable.ic_runner_white;
		sensorAccelerometerX.unit = Sensor.SENSOR_UNIT_GRAVITY;
		sensorAccelerometerX.limitType = Sensor.LIMIT_TYPE_NONE;
		sensorAccelerometerX.valueMAX = 20.0;
		sensorAccelerometerX.valueMIN =  -20.0;

		sensorAccelerometerY = new Sensor();
		sensorAccelerometerY.name = getNLS(R.string.NLS_ACC_Y);
		sensorAccelerometerY.icon = R.drawable.ic_runner_white;
		sensorAccelerometerY.unit = Sensor.SENSOR_UNIT_GRAVITY;
		sensorAccelerometerY.limitType = Sensor.LIMIT_TYPE_NONE;
		sensorAccelerometerY.valueMAX = 20.0;
		sensorAccelerometerY.valueMIN =  -20.0;

		sensorAccelerometerZ = new Sensor();
		sensorAccelerometerZ.name = getNLS(R.string.NLS_ACC_Z);
		sensorAccelerometerZ.icon = R.drawable.ic_runner_white;
		sensorAccelerometerZ.unit = Sensor.SENSOR_UNIT_GRAVITY;
		sensorAccelerometerZ.limitType = Sensor.LIMIT_TYPE_NONE;
		sensorAccelerometerZ.valueMAX = 20.0;
		sensorAccelerometerZ.valueMIN =  -20.0;
		
		fPluginSensors[0] = sensorAccelerometerX;
		fPluginSensors[1] = sensorAccelerometerY;
		fPluginSensors[2] = sensorAccelerometerZ;
		 
		// reset() is empty in this plugin, so this call changes nothing.
		reset();
	}
	
	@Override	public int getPluginName() { return R.string.NLS_ACCELEROMETER; }
	@Override	public int getPluginIcon() { return R.drawable.ic_runner_white; }
	@Override	public int getSensorDataLenBLE() { return 6;	}		// 16S 16S 16S
	@Override	public void reset() { }
	@Override	public void handleSensorConfigurationBLE(byte[] data) { }
	@Override	public void handleAlarmConfigurationBLE(byte[] data) { }
	@Override	public void handleSensorIntervalBLE(int interval) { }
	@Override	public byte[] getAlarmConfigurationBLE() { return new byte[] {}; }
				public void setAlarmConfiguration(byte[] data) { } 
				public double getAlarmLowDefault(int index) { return 0; }
				public double getAlarmHighDefault(int index) { return 0; }
				public double getAlarmHigh(int index) { return 0; }
				public double getAlarmLow(int index) { return 0; }
	@Override	public Measurement handleSensorDataBLE(byte[] data) { return convertSensorData(data); }
	@Override	public int getAlarmTypeFromMeasurement(Measurement measurement) { return 0; }
	@Override	public String getAlarmMessageFromMeasurement(Measurement measurement) { return ""; }
	@Override	public int getAlarmTypeFromNotification(byte[] data) { return 0; }
	@Override	public String getAlarmMessageFromNotification(byte[] data) { return ""; }
	@Override	public int getAlarmTypeFromAdvertisement(byte[] data) { return 0; }
	@Override	public String getAlarmMessageFromAdvertisement(byte[] data) { return ""; }
	@Override	public Measurement getMeasurementFormatted(Measurement measurement) { return measurement; }
		
	@Override
	public Measurement convertSensorData(byte[] data)
	{
		final Measurement m = new Measurement();
		
		// Only the low byte is masked. The high byte keeps its sign when shifted, so the int
		// already holds the signed 16-bit value: bytes 55 05 give 1365, and bytes AB FA give -1536
		// | 171 = -1365. A frame shorter than six bytes throws ArrayIndexOutOfBoundsException.
		final int int_accel_X = (data[0] & 0xFF) << 0 | data[1] << 8;	// '1365' -> 1g
	  final int int_accel_Y = (data[2] & 0xFF) << 0 | data[3] << 8;
	  final int int_accel_Z = (data[4] & 0xFF) << 0 | data[5] << 8;

		// Dividing by 1365 counts per g maps 1365 to 1.0 g, -1365 to -1.0 g and 2730 to 2.0 g.
		m.value_0 = (int_accel_X / 1365.0);
		m.value_1 = (int_accel_Y / 1365.0);
		m.value_2 = (int_accel_Z / 1365.0);
		
		return m;
	}
	
	@Override
	public String[] getMeasurementFormattedString(Measurement measurement) 
	{	
		// The double is narrowed to float before it goes to MathTools.roundFloat, and a space
		// separates the number from the localized unit.
		String s0 = MathTools.roundFloat((float)measurement.value_0) + " " + sensorAccelerometerX.getUnitLocalizedString();
		String s1 = MathTools.roundFloat((float)measurement.value_1) + " " + sensorAccelerometerY.getUnitLocalizedString();
		String s2 = MathTools.roundFloat((float)measurement.value_2) + " " + sensorAccelerometerZ.getUnitLocalizedString();

		return new String[] {s0, s1, s2};
	}

	@Override
	public String getMeasurementCSVTitle(BluSensorDevice device) 
	{
		// The header columns are device, timestamp, X, Y, Z, GPS and INFO, which is the order
		// getMeasurementCSV writes.
		final String header = String.format("%s;%s;%s;%s;%s;GPS;INFO",		
			getNLS(R.string.NLS_DEVICE_NAME),
			getNLS(R.string.NLS_TIMESTAMP),
			sensorAccelerometerX.name, 
			sensorAccelerometerY.name, 
			sensorAccelerometerZ.name);

		return header;
	}

	@Override
	public String getMeasurementCSV(Measurement measurement) 
	{
		final String timestamp = measurement.getTimestampTimeDetailFormatted();
		// All three values are formatted before the marker check, so marker rows format them too
		// and then drop them. For example, 0.9996 gives "1,0" because %.1f rounds before the comma
		// swap.
		final String value1 = String.format("%.1f", measurement.value_0).replace('.',',');

		final String value2 = String.format("%.1f", measurement.value_1).replace('.',',');

		final String value3 = String.format("%.1f", measurement.value_2).replace('.',',');

		// A null text, or "(null)" in any letter case, becomes an empty INFO column.
		final String info = ((measurement.value_s != null) && (!measurement.value_s.equalsIgnoreCase("(null)"))) ? measurement.value_s : "";

		// alarm entries carry no sensor values
		if (measurement.sensorType == BluSensorDevice.DEVICE_TYPE_MARKER) 
		{
			// Writing three empty value fields keeps marker rows at the same seven columns as the
			// header.
			return String.format("%s;%s;%s;%s;%s;%s;%s", 
				measurement.deviceName, timestamp,
				"", "", "",
				measurement.gpsString, info);
		} 
		else 
		{
			// For example, X 1.0, Y -0.5 and Z 0.0 produce "name;time;1,0;-0,5;0,0;gps;info".
			return String.format("%s;%s;%s;%s;%s;%s;%s",
				measurement.deviceName, timestamp,
				value1, value2, value3,
				measurement.gpsString, info);
		}
	}
}
