/*
 * Turns each BLE frame of acceleration bytes into an average absolute g-force and a running count
 * of shakes, and formats both for display and CSV. The plugin keeps its detection state in fields.
 * reset() sets the starting values and the constructor calls it. Every call to convertSensorData,
 * reached through handleSensorDataBLE, advances that state, so the shake count keeps growing
 * across frames until reset() runs again. Feeding the same frame twice therefore counts its shakes
 * twice. Index 0 of fPluginSensors is force in value_0, and index 1 is shakes in value_1.
 */
package com.valroren.blusensor.platform.device.plugins.dev;

import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.database.Measurement;
import com.valroren.blusensor.platform.device.BluSensorDevice;
import com.valroren.blusensor.platform.device.plugins.Sensor;
import com.valroren.blusensor.platform.device.plugins.SensorPlugin;
import com.valroren.blusensor.platform.tools.MathTools;

public class SensorPluginMOTION_SPORT extends SensorPlugin
{
	private final static String TAG = "SensorPluginLIS3DHShakeit";
	
	private Sensor sensorForce;
	private Sensor sensorShakes;
	
	// CONSTRUCTOR
	public SensorPluginMOTION_SPORT()
	{
		fPluginSensors = new Sensor[2];
		
		sensorForce = new Sensor();
		sensorForce.name = getNLS(R.string.NLS_FORCE);
		sensorForce.icon = R.drawable.ic_fitness_white;
		sensorForce.unit = Sensor.SENSOR_UNIT_GRAVITY;
		sensorForce.limitType = Sensor.LIMIT_TYPE_NONE;
		sensorForce.valueMAX = 100.0;
		sensorForce.valueMIN = 0.0;

		sensorShakes = new Sensor();
		sensorShakes.name = getNLS(R.string.NLS_SHAKES);
		sensorShakes.icon = R.drawable.ic_fitness_white;
		sensorShakes.unit = Sensor.SENSOR_UNIT_COUNTER;
		sensorShakes.limitType = Sensor.LIMIT_TYPE_NONE;
		sensorShakes.valueMAX = 100.0;
		sensorShakes.valueMIN =  0.0;

		fPluginSensors[0] = sensorForce;
		fPluginSensors[1] = sensorShakes;
		 
		reset();
	}
	
	@Override	public int getPluginName() { return R.string.NLS_SHAKEIT; }
	@Override	public int getPluginIcon() { return R.drawable.ic_fitness_white; }
	/**
	 * 20 is the expected frame size, but convertSensorData loops over data.length, whatever that
	 * is.
	 */
	@Override	public int getSensorDataLenBLE() { return 20;	}
	@Override	public void handleSensorConfigurationBLE(byte[] data) { }
	@Override	public void handleAlarmConfigurationBLE(byte[] data) { }
	@Override	public void handleSensorIntervalBLE(int interval) { }
	@Override	public byte[] getAlarmConfigurationBLE() { return new byte[] {}; }
				public void setAlarmConfiguration(byte[] data) { } 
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
	@Override	public Measurement getMeasurementFormatted(Measurement measurement) { return measurement; }
	
	/**
	 * These fields persist across frames. sample_old and sample_old_avg hold the last raw sample
	 * and the last two-point average, so a shake that spans a frame boundary is still detected.
	 */
	int shakeCounter;
	float shakeDynamicThreshold;
	float shakeDetectionPrecision;
	float sample_old, sample_new;
	float sample_old_avg, sample_new_avg;
	
	@Override
	public void reset() 
	{ 
		shakeCounter 			= 0;
		shakeDynamicThreshold 	= 0.0f;
		// Without this call from the constructor, the precision would start at 0 and the samples
		// at 0 g instead of a resting 1.0 g. A shake needs two successive averages to differ by
		// more than 0.3 g and to cross downward through the 0 g threshold.
		shakeDetectionPrecision = 0.3f;
		sample_old 			= 1.0f;
		sample_new 			= 1.0f;
		sample_old_avg 		= 1.0f;
		sample_new_avg 		= 1.0f;
	}

	@Override
	public Measurement handleSensorDataBLE(byte[] data)
	{
		return convertSensorData(data);
	}

	@Override
	public Measurement convertSensorData(byte[] data)
	{
		final Measurement m = new Measurement();	

		float gForce_Sum = 0.0f;
		
		for (int i=0; i<data.length; i++)
		{
			//Calculate g-force: each byte is the high byte of a sample
			sample_new = (data[i] << 8 | 0) / 1365.0f;

			gForce_Sum += Math.abs(sample_new); // Cumulative sum

			//Shake verification 
			sample_new_avg = (sample_new + sample_old)/2;
			// For example, a previous average of 0.5 and a new one of -0.2 differ by 0.7, which
			// exceeds 0.3, and the average falls from above 0 to at or below 0, so one shake is
			// counted. A drop from 0.2 to -0.05 differs by only 0.25 and is ignored.
			if (Math.abs(sample_new_avg-sample_old_avg) > shakeDetectionPrecision)
			{
				if ((sample_old_avg > shakeDynamicThreshold) && (sample_new_avg <= shakeDynamicThreshold))
				{
					shakeCounter += 1;
				}
			}
			sample_old = sample_new;
			sample_old_avg = sample_new_avg;
		} 
	  // An empty frame gives 0/0, which is NaN for float.
	  float gForceValue = gForce_Sum / data.length; // Calculate average value

		m.value_0 = gForceValue;	//Force
		// This value is the total count since the last reset(), not the number of shakes in this
		// frame.
		m.value_1 = shakeCounter;	//Shakes

		return m;
	}
	
	@Override
	public String[] getMeasurementFormattedString(Measurement measurement) 
	{
		String s0 = MathTools.roundFloat((float)measurement.value_0) 	  + " " + sensorForce.getUnitLocalizedString();
		String s1 = MathTools.roundFloat((float)measurement.value_1) + " " + sensorShakes.getUnitLocalizedString();

		return new String[] {s0, s1};
	}

	@Override
	public String getMeasurementCSVTitle(BluSensorDevice device) 
	{
		final String header = String.format("%s;%s;%s;%s;GPS;INFO",		
			getNLS(R.string.NLS_DEVICE_NAME),
			getNLS(R.string.NLS_TIMESTAMP),
			sensorForce.name, sensorShakes.name);

		return header;
	}

	@Override
	public String getMeasurementCSV(Measurement measurement) 
	{
		final String timestamp = measurement.getTimestampTimeDetailFormatted();
		final String value1 = String.format("%.1f", measurement.value_0).replace('.',',');
		// The shake count also goes through %.1f, so a count of 3 is written as "3,0".
		final String value2 = String.format("%.1f", measurement.value_1).replace('.',',');
		final String info = ((measurement.value_s != null) && (!measurement.value_s.equalsIgnoreCase("(null)"))) ? measurement.value_s : "";

		// alarm entries carry no sensor values
		if (measurement.sensorType == BluSensorDevice.DEVICE_TYPE_MARKER) 
		{
			// Marker rows write two empty value fields, which keeps the six columns of the header.
			return String.format("%s;%s;%s;%s;%s;%s", 
				measurement.deviceName, timestamp,
				"", "", 
				measurement.gpsString, info);
		} 
		else 
		{
			return String.format("%s;%s;%s;%s;%s;%s",
				measurement.deviceName, timestamp,
				value1,value2,
				measurement.gpsString, info);
		}
	}
}
