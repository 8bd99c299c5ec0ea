/*
 * Turns raw Bluetooth data from an air sensor into humidity, temperature, dew point, absolute
 * humidity and water vapour readings, then formats and exports them and checks them against alarm
 * limits. The five Sensor descriptors built in the constructor hold display data and the humidity
 * and temperature limits. Their slot order in fPluginSensors mirrors value_0 through value_4 of
 * each Measurement. Incoming BLE data and advertisements are reshaped into a four-byte block and
 * passed to convertSensorData, whose decoding depends on whether fDeviceModelID is the BSP01AIR
 * model. The limits are shared state: reset, handleAlarmConfigurationBLE and getIOTMeasurement
 * write them, while the alarm methods, getAlarmConfigurationBLE and the CSV header read them.
 */
package com.valroren.blusensor.platform.device.plugins;

import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.database.Measurement;
import com.valroren.blusensor.platform.device.BluSensorDevice;
import com.valroren.blusensor.platform.tools.MathTools;
import com.valroren.blusensor.platform.tools.MetricUnitTools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The inherited fDeviceModelID selects between the BSP01AIR byte layout and the layout for other
 * models in the decoding, advertisement and alarm-configuration methods.
 */
public class SensorPluginAIR extends SensorPlugin {
	
	private static final String           TAG = "SensorPluginAIR";
	
	public static final int ALARM_LEGACY_ACTIVE_NO = 0x00;
	public static final int ALARM_LEGACY_ACTIVE_YES = 0x01;
	/**
	 * Codes read from the first byte of a three-byte alarm notification by
	 * getAlarmMessageFromNotification and getAlarmTypeFromNotification.
	 */
	public static final int ALARM_LEGACY_HUM_HIGH = 0x01;
	public static final int ALARM_LEGACY_HUM_LOW = 0x02;
	public static final int ALARM_LEGACY_TEM_HIGH = 0x03;
	public static final int ALARM_LEGACY_TEM_LOW = 0x04;

	private Sensor sensorHumidity;
	private Sensor sensorTemperature;
	private Sensor sensorDewpoint;
	private Sensor sensorHumidityAbs;
	private Sensor sensorWaterVapour;
	
	public SensorPluginAIR() {
		super();
		// The slot order matches the order in which convertSensorData fills value_0 to value_4:
		// humidity, temperature, dew point, absolute humidity, water vapour.
		fPluginSensors = new Sensor[5];
		
        sensorHumidity = new Sensor();
        sensorHumidity.name = getNLS(R.string.NLS_HUMIDITY);
        sensorHumidity.icon = R.drawable.ic_icon_drop;
        sensorHumidity.unit = Sensor.SENSOR_UNIT_PERCENT;
        sensorHumidity.limitType = Sensor.LIMIT_TYPE_RANGE;
        sensorHumidity.limitLow = DEFAULT_HUM_LOW;
        sensorHumidity.limitHigh = DEFAULT_HUM_HIGH;
        sensorHumidity.valueMIN = 0.0f;
        sensorHumidity.valueMAX = 100.0f;
        
        sensorTemperature = new Sensor();
        sensorTemperature.name = getNLS(R.string.NLS_TEMPERATURE);
        sensorTemperature.icon = R.drawable.ic_icon_thermometer;
        sensorTemperature.unit = Sensor.SENSOR_UNIT_CELSIUS;
        sensorTemperature.limitType = Sensor.LIMIT_TYPE_RANGE;
        sensorTemperature.limitLow = DEFAULT_TEM_LOW;
        sensorTemperature.limitHigh = DEFAULT_TEM_HIGH;
        sensorTemperature.valueMIN = -40.0f;
        sensorTemperature.valueMAX = 40.0f;
        
        sensorDewpoint = new Sensor();
        sensorDewpoint.name = getNLS(R.string.NLS_DEW_POINT);
        sensorDewpoint.icon = R.drawable.ic_icon_thermometer;
        sensorDewpoint.unit = Sensor.SENSOR_UNIT_CELSIUS;
        // Dew point, absolute humidity and water vapour get no limits, and no alarm method here
        // reads them; only humidity and temperature can raise an alarm.
        sensorDewpoint.limitType = Sensor.LIMIT_TYPE_NONE;
        sensorDewpoint.valueMIN = -40.0f;
        sensorDewpoint.valueMAX = 40.0f;
        
        sensorHumidityAbs = new Sensor();
        sensorHumidityAbs.name = getNLS(R.string.NLS_HUMIDITY_ABS);
        sensorHumidityAbs.icon = R.drawable.ic_icon_drop;
        sensorHumidityAbs.unit = Sensor.SENSOR_UNIT_PERCENT;
        sensorHumidityAbs.limitType = Sensor.LIMIT_TYPE_NONE;
        sensorHumidityAbs.valueMIN = 0.0f;
        sensorHumidityAbs.valueMAX = 100.0f;
       
        sensorWaterVapour = new Sensor();
        sensorWaterVapour.name = getNLS(R.string.NLS_WATER_VAPOUR);
        sensorWaterVapour.icon = R.drawable.ic_icon_drop;
        sensorWaterVapour.unit = Sensor.SENSOR_UNIT_PASCAL;
        sensorWaterVapour.limitType = Sensor.LIMIT_TYPE_NONE;
        sensorWaterVapour.valueMIN = 0.0f;
        sensorWaterVapour.valueMAX = 25.0f;
        
        fPluginSensors[0] = sensorHumidity;
        fPluginSensors[1] = sensorTemperature;
        fPluginSensors[2] = sensorDewpoint;
        fPluginSensors[3] = sensorHumidityAbs;
        fPluginSensors[4] = sensorWaterVapour;
        
        // Sets the same defaults again; reset is the single place that defines the starting
        // limits.
        reset();
	}
	
    @Override
    public void reset() {
        sensorHumidity.limitLow = DEFAULT_HUM_LOW;
        sensorHumidity.limitHigh = DEFAULT_HUM_HIGH;
        sensorTemperature.limitLow = DEFAULT_TEM_LOW;
        sensorTemperature.limitHigh = DEFAULT_TEM_HIGH;
    }
    
    @Override
    public int getPluginIcon() {
        return R.drawable.ic_icon_drop;
    }
    
    @Override
    public int getPluginName() {
        return R.string.NLS_HUMIDITY;
    }
    
    @Override
    public int getSensorDataLenBLE() {
    	// Four payload bytes: temperature in bytes 0-1 and humidity in bytes 2-3, each
    	// little-endian.
    	return 4;
    }
    
    @Override
    public String getSensorCloudTopic() {
    	return "air";
    }
	
    @Override
    public Measurement handleSensorDataBLE(byte[] data) {
    	// BSP01AIR notifications pass through unchanged. Other models must send exactly five
    	// bytes, and the first is dropped so the remaining four match convertSensorData's layout.
    	// Any other length yields null.
    	if (fDeviceModelID==BluSensorDevice.DEVICE_MODEL_ID_BSP01AIR) {
    		return convertSensorData(data);
    	}
    	else if (data.length==5) {
    		return convertSensorData(new byte[] {data[1], data[2], data[3], data[4]});
    	}
    	return null;
    }
    
    @Override
    public void handleSensorConfigurationBLE(byte[] data) {
        // do nothing
    }
    
    @Override
    public void handleSensorIntervalBLE(int interval) {
        // do nothing
    }
    
    @Override
    public Measurement convertSensorData(byte[] data) {
    	float humidity;
    	float temperature;
        if (fDeviceModelID==BluSensorDevice.DEVICE_MODEL_ID_BSP01AIR) {
        	humidity = convertSHT21_Humidty(data);
        	temperature = converSHT21_Temperature(data);
        }
        else {
        	// little-endian values in hundredths; temperature is signed
        	humidity = ((data[2] & 0x000000FF) | ((((int)data[3] << 8) & 0x0000FF00))) / 100.0f;
        	// Example: bytes 0x18,0xFC form 0xFC18, which the short cast reads as -1000, giving
        	// -10.00 °C; humidity bytes 0x88,0x13 form 5000, giving 50.00 %.
        	temperature = (short)((((int)data[1] << 8) & 0x0000FF00) | (data[0] & 0x000000FF)) / 100.0f;
        }
		
		// The dew point is derived before rounding and before the range check, so it uses the
		// unrounded readings.
		float dewpoint = SensorTools.calcDewpoint(humidity, temperature);
		
		// A humidity or temperature of 100 or more rejects the whole reading, e.g. a humidity of
		// exactly 100.0 returns null. Callers must handle null.
		if(humidity >= 100.0f || temperature >= 100.0f) {
		    return null;
		}
		
		Measurement m = new Measurement();
		m.value_0 = MathTools.roundFloat(humidity);
		m.value_1 = MathTools.roundFloat(temperature);
		m.value_2 = MathTools.roundFloat(dewpoint);
		// Absolute humidity and water vapour are stored unrounded, unlike the first three values.
		m.value_3 = SensorTools.calcAir_AbsHumidity(humidity, temperature);
		m.value_4 = SensorTools.calcAir_P(SensorTools.calcAir_SDD(temperature), humidity);
		
		return m;
    }

    @Override
    public Measurement getAdvertisementMeasurement(byte[] data) {
    	// dataAdv stays all zero when the payload length does not match the model's expected
    	// length, and the check below turns that into null.
    	byte[] dataAdv = new byte[4];
    	
    	if (fDeviceModelID==BluSensorDevice.DEVICE_MODEL_ID_BSP01AIR) {
	    	// BSP01AIR advertisements are six bytes with the sensor block at bytes 2-5. Other
	    	// models send ten bytes with it at bytes 1-4.
	    	if (data.length==6) {
		    	dataAdv[0] = data[2];
		    	dataAdv[1] = data[3];
		    	dataAdv[2] = data[4];
		    	dataAdv[3] = data[5];	    	
	    	}
    	}
    	else {
	    	if (data.length==10) {
	    	   	dataAdv[0] = data[1];
	        	dataAdv[1] = data[2];
	 	    	dataAdv[2] = data[3];
	 	    	dataAdv[3] = data[4];	    	
	    	}
    	}
    	
    	// Four zero bytes count as no reading, so a genuine reading whose bytes are all zero is
    	// also reported as null.
    	if (dataAdv[0]==0x00 && dataAdv[1]==0x00 && dataAdv[2]==0x00 && dataAdv[3]==0x00) {
    		return null;
    	}
    	else {
    		return convertSensorData(dataAdv);
    	}
    }

    @Override
    public String getAdvertisementString(byte[] data) {
        StringBuffer str = new StringBuffer();
        // Null when the advertisement has the wrong length, is empty, or decodes out of range.
        Measurement m = getAdvertisementMeasurement(data);
        
        if (m != null) {
	        // Only the humidity and temperature entries are shown, joined by one space and already
	        // converted to the unit setting.
	        String[] mstr = getMeasurementFormattedString(m);
	        str.append(mstr[0]); str.append(" ");
	        str.append(mstr[1]);
        }
        else {
        	str.append("-- --");
        }
        
        return str.toString();
    }
    
    @Override
    public Measurement getMeasurementFormatted(Measurement measurement) {
        // Builds a new Measurement and leaves the input untouched. Only temperature and dew point
        // change, converted to Fahrenheit when metric units are off.
        Measurement m = new Measurement();
		m.sensorType = measurement.sensorType;
		m.deviceMAC = measurement.deviceMAC;
		m.gpsString = measurement.gpsString;
		m.deviceName = measurement.deviceName;
		
        m.value_0 = measurement.value_0;
        if (getSettingsManager().isEnabledMetricUnits()) {
        	m.value_1 = measurement.value_1;
        	m.value_2 = measurement.value_2;
        }
        else {
        	m.value_1 = MetricUnitTools.convertCelsiusToFahrenheit(measurement.value_1);
        	m.value_2 = MetricUnitTools.convertCelsiusToFahrenheit(measurement.value_2);
        }
        m.value_3 = measurement.value_3;
        m.value_4 = measurement.value_4;
        m.value_s = measurement.value_s;

        return m;
    }
    
	@Override
	public String[] getMeasurementFormattedString(Measurement measurement) {
		String[] result = new String[5];
		double t1 = measurement.value_1;
		double t2 = measurement.value_2;
		
		if (!getSettingsManager().isEnabledMetricUnits()) {
			t1 = MetricUnitTools.convertCelsiusToFahrenheit(measurement.value_1);
			t2 = MetricUnitTools.convertCelsiusToFahrenheit(measurement.value_2);
		}

		// String.format uses the default locale, which may write a decimal comma; the replace
		// forces a dot, e.g. "21,5" becomes "21.5" before the unit is appended.
		result[0] = String.format("%.1f", measurement.value_0).replace(',', '.') + sensorHumidity.getUnitLocalizedString();
		result[1] = String.format("%.1f", t1).replace(',', '.') + sensorTemperature.getUnitLocalizedString();			
		result[2] = String.format("%.1f", t2).replace(',', '.') + sensorDewpoint.getUnitLocalizedString();			
		result[3] = String.format("%.1f", measurement.value_3).replace(',', '.') + sensorHumidityAbs.getUnitLocalizedString();
		result[4] = String.format("%.1f", measurement.value_4).replace(',', '.') + sensorWaterVapour.getUnitLocalizedString();
		
		return result;
	}	
	
    @Override
    public String getAlarmMessageFromMeasurement(Measurement m) {
        // The order of checks sets the priority: humidity before temperature, high before low, and
        // only the first breach is reported. For example, humidity 75 above a high limit of 70
        // reports too humid even if the temperature is also too low. Comparisons are strict, so a
        // value equal to a limit is OK.
        if (m.value_0 > sensorHumidity.limitHigh) {
            return getNLS(R.string.NLS_AIR_TOO_HUMID);
        }
        else if (m.value_0 < sensorHumidity.limitLow) {
            return getNLS(R.string.NLS_AIR_TOO_DRY);
        }
        else if (m.value_1 > sensorTemperature.limitHigh) {
            return getNLS(R.string.NLS_AIR_TOO_WARM);
        }
        else if (m.value_1 < sensorTemperature.limitLow) {
            return getNLS(R.string.NLS_AIR_TOO_COLD);
        }
        
        return getNLS(R.string.NLS_AIR_OK);
    }
    
    @Override
    public String getAlarmMessageFromNotification(byte[] data) {
        StringBuffer str = new StringBuffer();
        
        // Payload: byte 0 is the alarm code, byte 1 the humidity in whole percent and byte 2 the
        // temperature in whole degrees Celsius. Any other length returns an empty string.
        if (data.length == 3) {
            if (data[0] == SensorPluginAIR.ALARM_LEGACY_HUM_HIGH) {
                str.append(getNLS(R.string.NLS_AIR_TOO_HUMID));
            }
            else if (data[0] == SensorPluginAIR.ALARM_LEGACY_HUM_LOW) {
                str.append(getNLS(R.string.NLS_AIR_TOO_DRY));
            }
            else if (data[0] == SensorPluginAIR.ALARM_LEGACY_TEM_HIGH) {
                str.append(getNLS(R.string.NLS_AIR_TOO_WARM));
            }
            else if (data[0] == SensorPluginAIR.ALARM_LEGACY_TEM_LOW) {
                str.append(getNLS(R.string.NLS_AIR_TOO_COLD));
            }
            else {
                str.append(getNLS(R.string.NLS_AIR_OK));
            }
        
            // Java bytes are signed, so a negative temperature such as 0xF6 prints as -10, and any
            // value above 127 would print negative.
            str.append(" " + data[1] + "% ");
            
            if (getSettingsManager().isEnabledMetricUnits()) {
                str.append(data[2] + "°C ");
            }
            else {
                // The int cast truncates the converted value toward zero, dropping any fraction.
                str.append((int)MetricUnitTools.convertCelsiusToFahrenheit((float)data[2]) + "°F ");
            }
        
        }
        
        return str.toString();
    }
    
    @Override
    public int getAlarmTypeFromNotification(byte[] data) {
        // Unknown codes and payloads of any other length fall through to ALARM_TYPE_NONE.
        if (data.length == 3) {
            if (data[0] == SensorPluginAIR.ALARM_LEGACY_HUM_HIGH || data[0] == SensorPluginAIR.ALARM_LEGACY_TEM_HIGH) {
                return BluSensorDevice.ALARM_TYPE_TOO_HIGH; 
            }
            else if (data[0] == SensorPluginAIR.ALARM_LEGACY_HUM_LOW || data[0] == SensorPluginAIR.ALARM_LEGACY_TEM_LOW) {
                return BluSensorDevice.ALARM_TYPE_TOO_LOW;
            }
        }
        
        return BluSensorDevice.ALARM_TYPE_NONE;                
    }       

    @Override
    public String getAlarmMessageFromAdvertisement(byte[] data) {
        // A six-byte advertisement with byte 1 equal to 0x01 means a threshold was reached. The
        // message does not say which one.
        if (data.length == 6 && data[1] == 0x01) {
            return getNLS(R.string.NLS_THRESHOLD_REACHED);
        }
        return getNLS(R.string.NLS_AIR_OK);
    }
    
    @Override
    public int getAlarmTypeFromMeasurement(Measurement measurement) {
        // Uses the same priority as getAlarmMessageFromMeasurement, so the type and message agree
        // for the same measurement.
        if (measurement.value_0 > sensorHumidity.limitHigh) {
            return BluSensorDevice.ALARM_TYPE_TOO_HIGH;           
        }
        else if (measurement.value_0 < sensorHumidity.limitLow) {
            return BluSensorDevice.ALARM_TYPE_TOO_LOW;            
        }
        else if (measurement.value_1 > sensorTemperature.limitHigh) {
            return BluSensorDevice.ALARM_TYPE_TOO_HIGH;           
        }
        else if (measurement.value_1 < sensorTemperature.limitLow) {
            return BluSensorDevice.ALARM_TYPE_TOO_LOW;            
        }
        
        return BluSensorDevice.ALARM_TYPE_NONE;
    }
    
    @Override
    public int getAlarmTypeFromAdvertisement(byte[] data) {
        if (data.length == 6 && data[1] == 0x01) {
            return 6;           
        }
        
        return BluSensorDevice.ALARM_TYPE_NONE;
    }
    
    @Override
    public void handleAlarmConfigurationBLE(byte[] data) {
    	// Layout: humidity low, humidity high, temperature low, temperature high. The bytes are
    	// signed, so 0xC8 becomes -56. At least four bytes are needed, or indexing throws.
    	sensorHumidity.limitLow  = data[0];
    	sensorHumidity.limitHigh = data[1];
        if (fDeviceModelID==BluSensorDevice.DEVICE_MODEL_ID_BSP01AIR) {
        	sensorTemperature.limitLow  = data[2];
        	sensorTemperature.limitHigh = data[3];
        }
        else {
        	sensorTemperature.limitLow  = data[2];
        	sensorTemperature.limitHigh = data[3];
        }

    }

    @Override
    public byte[] getAlarmConfigurationBLE() {
        byte[] data = new byte[4];
        
        // (int) truncates toward zero, and (byte) keeps the low 8 bits, so a limit of 30.7 is sent
        // as 30. Whole limits in -128..127 round-trip with handleAlarmConfigurationBLE.
        data[0] = (byte)(int)sensorHumidity.limitLow;
        data[1] = (byte)(int)sensorHumidity.limitHigh;
        
        if (fDeviceModelID==BluSensorDevice.DEVICE_MODEL_ID_BSP01AIR) {
            data[2] = (byte)(int)sensorTemperature.limitLow;
            data[3] = (byte)(int)sensorTemperature.limitHigh;
        }
        else {
            data[2] = (byte)(int)(sensorTemperature.limitLow);
            data[3] = (byte)(int)(sensorTemperature.limitHigh);        
        }
        
        return data;
    }
    
    // SHT21 raw values, little-endian
	private float convertSHT21_Humidty(byte[] data) {
		// Example: raw 0x8000 = 32768 gives -6 + 32768 * 125 / 65536 = 56.5 %.
		return -6.0f + (((data[2] & 0x000000FF) | ((((int)data[3] << 8) & 0x0000FF00))) * 125.0f / 65536.0f);
	}

	private float converSHT21_Temperature(byte[] data) {
		// Example: raw 32768 gives -46.85 + 32768 * 175.72 / 65536 = 41.01 °C.
		return -46.85f + (((data[0] & 0x000000FF) | ((((int)data[1] << 8) & 0x0000FF00))) * 175.72f / 65536.0f);
	}
    
    /*
     * Methods for exports
     */
    @Override
    public String getMeasurementCSVTitle(BluSensorDevice device) {
        String s;
        
        // Header row with semicolon separators, followed below by two rows carrying the current
        // limits.
        s = String.format("%s;%s;%s;%s;%s;%s;%s;GPS;INFO", 
                          getNLS(R.string.NLS_DEVICE_NAME),
                          getNLS(R.string.NLS_TIMESTAMP),
                          sensorHumidity.name,
                          sensorTemperature.name,
                          sensorDewpoint.name,
                          sensorHumidityAbs.name,
                          sensorWaterVapour.name);
        
        String s1 = String.format("%s\r\n", s);
        String nls = getNLS(R.string.NLS_LIMITS);
        // The limits appear in the humidity and temperature columns, truncated to whole numbers.
        // The MAX row has no trailing CRLF.
        s1 += String.format("%s;%s MIN;%d;%d;;;\r\n", device.name, nls, (int)sensorHumidity.limitLow, (int)sensorTemperature.limitLow);
        s1 += String.format("%s;%s MAX;%d;%d;;;", device.name, nls, (int)sensorHumidity.limitHigh, (int)sensorTemperature.limitHigh);
        
        return s1;
    }
    
    @Override
    public String getMeasurementCSV(Measurement measurement) {
        String timestampstr = measurement.getTimestampFormatted();
        String dtemp = null;
        String ddew = null;
        double t1 = measurement.value_1;
        double t2 = measurement.value_2;

        if (!getSettingsManager().isEnabledMetricUnits()) {
            t1 = MetricUnitTools.convertCelsiusToFahrenheit(measurement.value_1);
            t2 = MetricUnitTools.convertCelsiusToFahrenheit(measurement.value_2);
        }

        // CSV values use a decimal comma because semicolons separate fields, e.g. 21.5 becomes
        // "21,5".
        dtemp = String.format("%.1f", t1).replace('.', ',');
        ddew = String.format("%.1f", t2).replace('.', ',');
        
        String dhumidity = String.format("%.1f", measurement.value_0).replace('.', ',');
        String dhumidityabs = String.format("%.1f", measurement.value_3).replace('.', ',');
        String dwatervapour = String.format("%.1f", measurement.value_4).replace('.', ',');
       
        String info = "";
        // A null info string, or the literal text "(null)" in any case, is written as an empty
        // field.
        if (measurement.value_s != null && !measurement.value_s.equalsIgnoreCase("(null)")) {
            info = measurement.value_s;
        }
		// Marker rows keep the name, timestamp, GPS and info but leave all five value columns
		// blank.
		if (measurement.sensorType == BluSensorDevice.DEVICE_TYPE_MARKER) {
			return String.format("%s;%s;%s;%s;%s;%s;%s;%s;%s", measurement.deviceName, timestampstr, "", "", "", "", "", measurement.gpsString, info);
		} 
		else {    
			return String.format("%s;%s;%s;%s;%s;%s;%s;%s;%s", measurement.deviceName, timestampstr, dhumidity, dtemp, ddew, dhumidityabs, dwatervapour, measurement.gpsString, info);
		}
    }
    
    /*
     * Methods for IOT
     */
    @Override
    public String getMeasurementJSON(Measurement m) {
    	// A null GPS string is sent as "0.0,0.0" so the field is always a JSON string.
    	String gps = (m.gpsString == null) ? "0.0,0.0" : m.gpsString;
        // Only humidity, temperature and dew point are sent, always in Celsius whatever the unit
        // setting. The name and GPS are escaped by JSONObject.quote, while the MAC and timestamp
        // go between quotes unescaped. A null deviceName becomes the text "null".
        return "{ \"d\": {\"mac\":\"" + m.deviceMAC + "\", \"name\":" + JSONObject.quote(String.valueOf(m.deviceName)) + ", \"timestamp\":\"" + m.timestampString + "\", \"humidity\":" + m.value_0 + ", \"temperature\":" + m.value_1 + ", \"dewpoint\":" + m.value_2 + ", \"gps\":" + JSONObject.quote(gps) + "} }";
    }

    @Override
    public Measurement getIOTMeasurement(JSONObject json) {
        Measurement m = new Measurement();
        
		try {
	        float temperature = 0.0f;
	        float humidity = 0.0f;
	        float dewpoint;
			float absHumidity;
			float waterVapour;
			
	        // A missing "tem" or "hum" defaults to 0.0. The dew point is computed from them when
	        // "dew" is absent, and absolute humidity and water vapour are always derived.
	        if (json.has("tem")) {
				temperature = (float)json.getDouble("tem");
			}
			if (json.has("hum")) {
				humidity = (float)json.getDouble("hum");
			}
            if (json.has("dew")) {
            	dewpoint = (float)json.getDouble("dew");
			}
            else {
            	dewpoint = SensorTools.calcDewpoint(humidity, temperature);
            }
       
			absHumidity = (float) SensorTools.calcAir_AbsHumidity(humidity, temperature);
			waterVapour = (float) SensorTools.calcAir_P(SensorTools.calcAir_SDD(temperature), humidity);
			
			// Config values overwrite the plugin's shared limits, so they take effect for every
			// later alarm check and export.
			if (json.has("config")) {
				JSONObject jsonConfig = json.getJSONObject("config");
				if (jsonConfig.has("hum_high")) {
					sensorHumidity.limitHigh = jsonConfig.getInt("hum_high");
				}
				if (jsonConfig.has("hum_low")) {
					sensorHumidity.limitLow = jsonConfig.getInt("hum_low");
				}
				if (jsonConfig.has("tem_high")) {
					sensorTemperature.limitHigh = jsonConfig.getInt("tem_high");
				}
				if (jsonConfig.has("tem_low")) {
					sensorTemperature.limitLow = jsonConfig.getInt("tem_low");
				}
			}
            // Values are assigned only after all parsing succeeds. A JSONException, such as a
            // non-numeric "tem", leaves every value unset by this method, while limits parsed
            // before the failure stay changed.
            m.value_0 = MathTools.roundFloat(humidity);
            m.value_1 = MathTools.roundFloat(temperature);
            m.value_2 = MathTools.roundFloat(dewpoint);				
            m.value_3 = MathTools.roundFloat(absHumidity);
            m.value_4 = MathTools.roundFloat(waterVapour);
		} 
		catch (JSONException e) {
			// The error is only printed. The measurement is still returned and is never null.
			e.printStackTrace();
		}        
        
        return m;
    }
    
}
