/*
 * Plugin for an air-quality sensor that decodes nine-byte BLE payloads into a Measurement and
 * classifies, formats and exports it. Its value_0 to value_4 follow the channel order of
 * fPluginSensors: VOC index, humidity, temperature, dew point and absolute humidity. Notifications
 * and advertisements both drop a leading byte and pass the same nine bytes to convertSensorData.
 * Alarm limits held on the Sensor objects are shared state. They are written by reset,
 * handleAlarmConfigurationBLE and the IoT JSON config, and read by getAlarmConfigurationBLE and
 * both alarm classifiers. Display, CSV and JSON renderers turn measurements into text, with
 * temperatures converted according to the metric-units setting.
 */
package com.valroren.blusensor.platform.device.plugins;

import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.database.Measurement;
import com.valroren.blusensor.platform.device.BluSensorDevice;
import com.valroren.blusensor.platform.tools.MathTools;
import com.valroren.blusensor.platform.tools.MetricUnitTools;

import org.json.JSONException;
import org.json.JSONObject;

public class SensorPluginAIX extends SensorPlugin {
    private static final String TAG = "SensorPluginAIQX";

    public SensorPluginAIX() {
        super();

        // The array index of each sensor must match the value_n slot it describes, since the
        // formatting and colour code assume index 0 is VOC and index 2 is temperature.
        fPluginSensors = new Sensor[5];

        sensorVOC = new Sensor();
        sensorVOC.name = getNLS(R.string.NLS_AIQ_INDEX) ;
        sensorVOC.icon = R.drawable.ic_icon_corona;
        sensorVOC.unit = Sensor.SENSOR_UNIT_VOC_INDEX;
        sensorVOC.limitType = Sensor.LIMIT_TYPE_THRESHOLD;
        sensorVOC.limitLow = 0.0f;
        sensorVOC.limitHigh = DEFAULT_VOC_LIMIT;
        sensorVOC.valueMIN = 0.0f;
        sensorVOC.valueMAX = 500.0f;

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

        fPluginSensors[0] = sensorVOC;
        fPluginSensors[1] = sensorHumidity;
        fPluginSensors[2] = sensorTemperature;
        fPluginSensors[3] = sensorDewpoint;
        fPluginSensors[4] = sensorHumidityAbs;

        // Re-applies the default limits, so the limit values set above are overwritten with the
        // same defaults.
        reset();
    }

    public void reset(){
        sensorVOC.limitHigh = DEFAULT_VOC_LIMIT;
        sensorHumidity.limitLow = DEFAULT_HUM_LOW;
        sensorHumidity.limitHigh = DEFAULT_HUM_HIGH;
        sensorTemperature.limitLow = DEFAULT_TEM_LOW;
        sensorTemperature.limitHigh = DEFAULT_TEM_HIGH;
    }
    private Sensor sensorVOC;
    private Sensor sensorHumidity;
    private Sensor sensorTemperature;
    private Sensor sensorDewpoint;
    private Sensor sensorHumidityAbs;


    /**
     * Matches the nine data bytes copied out in handleSensorDataBLE and
     * getAdvertisementMeasurement.
     */
    public int getSensorDataLenBLE(){
        return 9;
    }

    public void handleSensorConfigurationBLE(byte[] config){
    }


    public void handleSensorIntervalBLE(int cfgInterval){
    }

    /**
     * Bytes 0 to 3 are Java signed bytes, so each limit lands in -128..127; bytes 4 and 5 are not
     * read.
     */
    public void handleAlarmConfigurationBLE(byte[] config){
        sensorHumidity.limitLow=config[0];
        sensorHumidity.limitHigh=config[1];
        sensorTemperature.limitLow=config[2];
        sensorTemperature.limitHigh=config[3];
        // VOC limit as little-endian unsigned 16 bit value
        sensorVOC.limitHigh=(double)((config[6] & 0xFF) | ((config[7] << 8) & 0xFF00));
    }


    /**
     * Same layout that handleAlarmConfigurationBLE reads; limits are truncated to int first, so
     * 22.7 becomes 22, and -5 is written as 0xFB, which reads back as -5.
     */
    public byte[] getAlarmConfigurationBLE(){
        byte[] cfg=new byte[9];

        byte hum_lo=(byte)((int)sensorHumidity.limitLow);
        byte hum_hi=(byte)((int)sensorHumidity.limitHigh);
        byte temp_lo=(byte)((int)sensorTemperature.limitLow);
        byte temp_hi=(byte)((int)sensorTemperature.limitHigh);
        byte voc_lo=(byte)(((int)sensorVOC.limitHigh & 0x00FF));
        byte voc_hi=(byte)(((int)sensorVOC.limitHigh & 0xFF00)>>8);
        cfg[0]=hum_lo;
        cfg[1]=hum_hi;
        cfg[2]=temp_lo;
        cfg[3]=temp_hi;
        cfg[4]=0x00;
        cfg[5]=0x00;
        cfg[6]=voc_lo;
        cfg[7]=voc_hi;
        cfg[8]=0x00;

        return cfg;
    }


    /**
     * Skips data[0] and copies bytes 1..9, so data must hold at least 10 bytes or the copy throws
     * ArrayIndexOutOfBoundsException.
     */
    public Measurement handleSensorDataBLE(byte[] data){
        byte[] sensorData=new byte[9];
        for(int i=0;i<9;i++){
            sensorData[i]=data[i+1];
        }
        return convertSensorData(sensorData);
    }

    /**
     * Payload layout: bytes 0-1 temperature, 2-3 humidity, 4-5 unread, 6-7 VOC index, 8 unread;
     * all little-endian in hundredths except VOC.
     */
    public Measurement convertSensorData(byte[] data){
        Measurement m=new Measurement();

        int voc=(data[6] & 0xFF) | ((data[7] << 8) & 0xFF00);
        m.value_0=(double)voc;

        // Unsigned hundredths of a percent; e.g. 0x1A, 0x13 give 0x131A = 4890, i.e. 48.90 %.
        int humidity=(data[2] & 0xFF) | ((data[3] << 8) & 0xFF00);
        m.value_1=(double)humidity/100.0;

        // temperature is a signed 16 bit value
        int temperature=(data[0] & 0xFF) | ((data[1] << 8) & 0xFF00);
        // The short cast restores the sign; e.g. 0x0C, 0xFE give 0xFE0C, which as a short is -500,
        // i.e. -5.00 °C.
        m.value_2=(double)((short)temperature)/100.0;

        // Both derived values come from the decoded humidity and temperature, so they need value_1
        // and value_2 set first.
        m.value_3=SensorTools.calcDewpoint((float)m.value_1,(float)m.value_2);
        m.value_4=SensorTools.calcAir_AbsHumidity(m.value_1,m.value_2);

        return m;
    }



    /**
     * Only a 12-byte advertisement is inspected; as defined here convertByteCodeToAlarmCode
     * returns 0 for every byte, so the result is 0 either way.
     */
    public int getAlarmTypeFromAdvertisement(byte[] data){
        int alarm=0;
        if(data.length==12){
            alarm=convertByteCodeToAlarmCode(data[1]);
        }
        return alarm;
    }

    public String getAdvertisementString(byte[] data){
        Measurement m=getAdvertisementMeasurement(data);
        if(m!=null){
            String s[]=getMeasurementFormattedString(m);
            // Uses only the first three strings: VOC, humidity and temperature.
            return s[0]+" "+s[1]+" "+s[2];
        }
        return "-- --";
    }

    public Measurement getAdvertisementMeasurement(byte[] data){
        Measurement m=null;
        // Ten bytes is enough for the leading byte plus the nine data bytes; shorter input yields
        // null, which getAdvertisementString turns into "-- --".
        if(data.length>=10){
            byte[] sensorData=new byte[9];
            for(int i=0;i<9;i++){
                sensorData[i]=data[i+1];
            }
            m=convertSensorData(sensorData);
        }
        return m;
    }

    public String getAlarmMessageFromAdvertisement(byte[] data){
        String alarm=getNLS(R.string.NLS_AIR_OK);
        if(data.length==12){
            alarm=convertByteCodeToAlarmMessage(data[1]);
        }
        return alarm;
    }

    public int getAlarmTypeFromNotification(byte[] data){
        return convertByteCodeToAlarmCode(data[0]);
    }

    /**
     * The unhealthy, poor and moderate VOC checks run first, so any of them outranks a humidity or
     * temperature breach. The good VOC check runs only after all range checks pass. Comparisons
     * are strict, so a value equal to a limit raises no alarm. Example: with humidity limitHigh
     * 60, a measurement at 70 % and VOC at or below the moderate threshold gives
     * ALARM_TYPE_TOO_HIGH.
     */
    public int getAlarmTypeFromMeasurement(Measurement m){
        int alarm = BluSensorDevice.ALARM_TYPE_EXCELLENT;

        if (m.value_0 > VOC_INDEX_UNHEALTHY) {
            alarm = BluSensorDevice.ALARM_TYPE_UNHEALTHY;
        }
        else if (m.value_0 > VOC_INDEX_POOR) {
            alarm = BluSensorDevice.ALARM_TYPE_POOR;
        }
        else if (m.value_0 > VOC_INDEX_MODERATE) {
            alarm = BluSensorDevice.ALARM_TYPE_MODERATE;
        }
        else if ((m.value_1 > sensorHumidity.limitHigh)) {
            alarm = BluSensorDevice.ALARM_TYPE_TOO_HIGH;
        }
        else if ((m.value_1 < sensorHumidity.limitLow)) {
            alarm = BluSensorDevice.ALARM_TYPE_TOO_LOW;
        }

        else if ((m.value_2 > sensorTemperature.limitHigh)) {
            alarm = BluSensorDevice.ALARM_TYPE_TOO_HIGH;
        }
        else if ((m.value_2 < sensorTemperature.limitLow)) {
            alarm = BluSensorDevice.ALARM_TYPE_TOO_LOW;
        }
        else if (m.value_0 > VOC_INDEX_GOOD) {
            alarm = BluSensorDevice.ALARM_TYPE_GOOD;
        }

        return alarm;
    }


    public String getAlarmMessageFromNotification(byte[] data){
        return convertByteCodeToAlarmMessage(data[0]);
    }

    /**
     * Must keep the same branch order as getAlarmTypeFromMeasurement so the message matches the
     * alarm type for the same measurement.
     */
    public String getAlarmMessageFromMeasurement(Measurement m){
        String alarm;
        if (m.value_0 > VOC_INDEX_UNHEALTHY) {
            alarm = getNLS(R.string.NLS_AIR_UNHEALTHY_TVOC);
        }
        else if (m.value_0 > VOC_INDEX_POOR) {
            alarm = getNLS(R.string.NLS_AIR_POOR_TVOC);
        }
        else if (m.value_0 > VOC_INDEX_MODERATE) {
            alarm = getNLS(R.string.NLS_AIR_MODERATE_TVOC);
        }
        else if ((m.value_1 > sensorHumidity.limitHigh)) {
            alarm = getNLS(R.string.NLS_AIR_TOO_HUMID);
        }
        else if ((m.value_1 < sensorHumidity.limitLow)) {
            alarm = getNLS(R.string.NLS_AIR_TOO_DRY);
        }

        else if ((m.value_2 > sensorTemperature.limitHigh)) {
            alarm = getNLS(R.string.NLS_AIR_TOO_WARM);
        }
        else if ((m.value_2 < sensorTemperature.limitLow)) {
            alarm = getNLS(R.string.NLS_AIR_TOO_COLD);
        }
        else if (m.value_0 > VOC_INDEX_GOOD) {
            alarm = getNLS(R.string.NLS_AIR_GOOD);
        }
        else{
            alarm = getNLS(R.string.NLS_AIR_EXCELLENT);
        }
        return alarm;
    }


    protected int convertByteCodeToAlarmCode(byte code){
        int alarm=0;
        return alarm;
    }

    protected String convertByteCodeToAlarmMessage(byte code){
        String alarm=getNLS(R.string.NLS_AIR_OK);
        return alarm;
    }


    public String getMeasurementFormattedCompact(Measurement m){
        String s[]=getMeasurementFormattedString(m);
        return s[0]+" "+s[1]+" "+s[2];
    }

    /**
     * Returns a new Measurement and leaves the input unchanged; only temperature and dew point
     * depend on the unit setting.
     */
    public Measurement getMeasurementFormatted(Measurement m){
        Measurement m_f=new Measurement();

        m_f.sensorType = m.sensorType;
        m_f.deviceMAC = m.deviceMAC;
        m_f.gpsString = m.gpsString;
        m_f.deviceName = m.deviceName;

        m_f.value_0 = m.value_0;  // VOC plain value
        m_f.value_1 = m.value_1; // humidity

        if (getSettingsManager().isEnabledMetricUnits()) {
            m_f.value_2 = m.value_2;
            m_f.value_3 = m.value_3;
        } else {
            m_f.value_2 = MetricUnitTools.convertCelsiusToFahrenheit(m.value_2);
            m_f.value_3 = MetricUnitTools.convertCelsiusToFahrenheit(m.value_3);
        }

        m_f.value_4 = m.value_4; // abs. humidity

        return m_f;

    }

    /**
     * String.format follows the default locale, so commas are replaced to always show a dot as
     * decimal separator; VOC is shown without decimals.
     */
    public String [] getMeasurementFormattedString(Measurement m){
        double temp = m.value_2;
        double dew = m.value_3;
        if (!getSettingsManager().isEnabledMetricUnits()) {
            temp = MetricUnitTools.convertCelsiusToFahrenheit(m.value_2);
            dew  = MetricUnitTools.convertCelsiusToFahrenheit(m.value_3);
        }
        String s[]={

                String.format("%.0f",m.value_0).replace(',','.')+sensorVOC.getUnitLocalizedString(),
                String.format("%.1f",m.value_1).replace(',','.')+sensorHumidity.getUnitLocalizedString(),
                String.format("%.1f",temp ).replace(',','.')+sensorTemperature.getUnitLocalizedString(),
                String.format("%.1f",dew   ).replace(',','.')+sensorDewpoint.getUnitLocalizedString(),
                String.format("%.1f",m.value_4).replace(',','.')+sensorHumidityAbs.getUnitLocalizedString()
        };
        return s;
    }

    public String getMeasurementCSVTitle(BluSensorDevice device){
        return String.format("%s;%s;%s;%s;%s;GPS;INFO",getNLS(R.string.NLS_DEVICE_NAME), getNLS(R.string.NLS_TIMESTAMP),sensorVOC.name,sensorHumidity.name,sensorTemperature.name);
    }

    /**
     * CSV uses ';' as field separator, so decimals are written with a comma here, the reverse of
     * the display strings; only the three columns named in getMeasurementCSVTitle are exported.
     */
    public String getMeasurementCSV(Measurement m){
        String timestamp=m.getTimestampFormatted();
        String s1 = String.format("%.0f",m.value_0).replace('.', ',');
        String s2 = String.format("%.1f",m.value_1).replace('.', ',');
        String s3 = String.format("%.1f",m.value_2).replace('.', ',');
        // A literal "(null)" text is treated like a missing value and exported as an empty field.
        String addInfo = ((m.value_s != null) &&  !m.value_s.equalsIgnoreCase("(null)"))?m.value_s:"";
        // sensor type 255: device alarm entry without sensor values
        if(m.sensorType==BluSensorDevice.DEVICE_TYPE_MARKER){
            return String.format("%s;%s;%s;%s;%s;%s;%s",m.deviceName,timestamp, "", "", "", m.gpsString, addInfo);
        }
        else {
            return String.format("%s;%s;%s;%s;%s;%s;%s",m.deviceName,timestamp, s1, s2, s3, m.gpsString, addInfo);
        }
    }

    /**
     * Builds the JSON by string concatenation inside an outer "d" object; numbers come from Java's
     * double-to-text conversion, so they always use a dot, e.g. 48.9.
     */
    public String getMeasurementJSON(Measurement m){
        String aiq="{ \"d\": ";
        String gps=(m.gpsString==null)?"0.0,0.0":m.gpsString;

        aiq+="{";
        aiq+="\"mac\":"+"\""+m.deviceMAC+"\""+", ";
        // JSONObject.quote escapes quotes and backslashes in the name; a null name becomes the
        // text "null".
        aiq+="\"name\":"+JSONObject.quote(String.valueOf(m.deviceName))+", ";
        aiq+="\"timestamp\":"+"\""+m.timestampString+"\""+", ";
        aiq+="\"voc\":"+m.value_0+", ";
        aiq+="\"humidity\":"+m.value_1+", ";
        aiq+="\"temperature\":"+m.value_2+", ";
        aiq+="\"gps\":"+"\""+gps+"\"";
        aiq+="} }";

        return aiq;
    }

    /**
     * Missing voc, tem and hum default to 0, and a missing dew is computed from hum and tem.
     */
    public Measurement getIOTMeasurement(JSONObject json){
        Measurement m = new Measurement();

        try {
            int voc = json.has("voc") ? json.getInt("voc") : 0;
            float tem = json.has("tem") ? (float)json.getDouble("tem") : 0.0f;
            float hum = json.has("hum") ? (float)json.getDouble("hum") : 0.0f;
            float dew = json.has("dew") ? (float)json.getDouble("dew") : SensorTools.calcDewpoint(hum,tem);

            // Updating limits here changes the plugin's shared alarm state, which later affects
            // both classifiers and getAlarmConfigurationBLE.
            if(json.has("config")){
                JSONObject config=json.getJSONObject("config");
                if(config.has("voc_limit")){
                    sensorVOC.limitHigh=(double)config.getInt("voc_limit");
                }
                if(config.has("hum_high")){
                    sensorHumidity.limitHigh=(double)config.getInt("hum_high");
                }
                if(config.has("hum_low")){
                    sensorHumidity.limitLow=(double)config.getInt("hum_low");
                }
                if(config.has("tem_high")){
                    sensorTemperature.limitHigh=(double)config.getInt("tem_high");
                }
                if(config.has("tem_low")){
                    sensorTemperature.limitLow=(double)config.getInt("tem_low");
                }
            }

            // Values are assigned only after every read succeeds, so on a JSONException none of
            // them are set. Limits changed before the failure stay changed.
            m.value_0 = voc;
            m.value_1 = MathTools.roundFloat(hum);
            m.value_2 = MathTools.roundFloat(tem);
            m.value_3 = MathTools.roundFloat(dew);
            // Absolute humidity is derived from the unrounded hum and tem, then rounded.
            m.value_4 = MathTools.roundFloat((float) SensorTools.calcAir_AbsHumidity(hum, tem));
        }catch (JSONException e) {
            e.printStackTrace();
        }

        return m;
    }

    /**
     * The index follows the sensor order: 0 (VOC) is yellow, 2 (temperature) is teal, and every
     * other index is blue; the initial teal is always overwritten by the switch.
     */
    public int getColorForIndex(int index){
        int color=R.color.colorTeal;
        switch (index){
            case 0: color=R.color.colorYellow;  break;
            case 2: color=R.color.colorTeal;  break;
            default: color=R.color.colorBlue;  break;
        }
        return color;
    }
    // this sensor plugins name for selection
    public int getPluginName(){
        return R.string.NLS_AIR_QUALITY;
    }

    public  int getPluginIcon(){
        return R.drawable.ic_icon_corona;
    }

    public String getSensorCloudTopic() {
        return "aiq";
    }
}
