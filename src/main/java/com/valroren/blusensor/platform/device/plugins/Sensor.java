/*
 * Holds one sensor's description and alarm limits, with values stored in the sensor's own unit,
 * and converts them for display. When the app settings turn metric units off, Celsius values are
 * shown as Fahrenheit, and limits entered in Fahrenheit are converted back before storing. Every
 * other unit passes through unchanged. The setting is read on each call, so results follow its
 * current state.
 */
package com.valroren.blusensor.platform.device.plugins;

import com.valroren.blusensor.platform.BluSensorPlatformApp;
import com.valroren.blusensor.platform.tools.MetricUnitTools;

public class Sensor {

    public static final int SENSOR_UNIT_NONE = 0;
    public static final int SENSOR_UNIT_PERCENT = 1;
    public static final int SENSOR_UNIT_CELSIUS = 2;
    public static final int SENSOR_UNIT_FAHRENHEIT = 3;
    public static final int SENSOR_UNIT_PPM = 4;
    public static final int SENSOR_UNIT_PPB = 5;
    public static final int SENSOR_UNIT_AIQ_INDEX = 6;
    public static final int SENSOR_UNIT_PASCAL = 7;
    public static final int SENSOR_UNIT_MU_GRAM = 8;
    public static final int SENSOR_UNIT_MM = 9;
    public static final int SENSOR_UNIT_COUNTER = 10;
    public static final int SENSOR_UNIT_LUX = 11;
    public static final int SENSOR_UNIT_GRAVITY = 12;
    public static final int SENSOR_UNIT_MICRO_TESLA = 13;
    public static final int SENSOR_UNIT_DEGREE_SECOND = 14;
    public static final int SENSOR_UNIT_DEGREE = 15;
    public static final int SENSOR_UNIT_USAGE_INDEX = 16;
    public static final int SENSOR_UNIT_MM_SECOND = 17;
    public static final int SENSOR_UNIT_UV_INDEX = 18;
    public static final int SENSOR_UNIT_OHM = 19;
    public static final int SENSOR_UNIT_VOC_INDEX = 20;
    public static final int SENSOR_UNIT_SECONDS = 21;
    public static final int SENSOR_UNIT_RELAY = 22;

    public static final int LIMIT_TYPE_NONE = 0;
    public static final int LIMIT_TYPE_RANGE = 1;
    public static final int LIMIT_TYPE_THRESHOLD = 2;

    public String name;
    public int type;
    /**
     * One of the SENSOR_UNIT_ codes; only SENSOR_UNIT_CELSIUS is affected by the metric setting.
     */
    public int unit;
    public int icon;
    public int limitType;
    /**
     * Limits are stored in the unit field's unit, never in the display unit.
     */
    public double limitLow;
    public double limitHigh;
    /**
     * Valid range the limit setters check against, also in the stored unit.
     */
    public double valueMAX;
    public double valueMIN;

    public double getValueMINLocalized() { return getValueLocalized(valueMIN); }

    public double getValueMAXLocalized() { return getValueLocalized(valueMAX); }

    public String getUnitLocalizedString() {

        // Only the Celsius case is relabelled; a sensor whose unit is already
        // SENSOR_UNIT_FAHRENHEIT keeps its own label and its values are not converted.
        if (!BluSensorPlatformApp.getInstance().getSettingsManager().isEnabledMetricUnits()) {
            switch (unit) {
                case SENSOR_UNIT_CELSIUS:
                    return "°F";
            }
        }

        return getUnitAsString(unit);
    }

    public String getLimitLowLocalizedString() {
        // Rounds to a whole number with no space before the unit. For example, a metric limitLow
        // of 21.5 on a Celsius sensor prints "22°C".
        String formatString = "%.0f%s";
        return String.format(formatString, getLimitLowLocalized(), getUnitLocalizedString());
    }

    public String getLimitHighLocalizedString() {
        String formatString = "%.0f%s";
        return String.format(formatString, getLimitHighLocalized(), getUnitLocalizedString());
    }

    public double getLimitLowLocalized() { return getValueLocalized(limitLow); }

    public double getLimitHighLocalized() {

        return getValueLocalized(limitHigh);
    }

    /**
     * Takes a whole number in the display unit, so fractional limits cannot be set here. A value
     * that falls outside [valueMIN, valueMAX] after conversion is dropped silently: with range
     * 0..50 and metric units, 60 leaves limitLow unchanged.
     */
    public void setLimitLowLocalized(int limitLow) {

        double iLimitLow = limitLow;
        if (!BluSensorPlatformApp.getInstance().getSettingsManager().isEnabledMetricUnits()) {
            switch (unit) {
                case SENSOR_UNIT_CELSIUS:
                    iLimitLow = MetricUnitTools.convertFahrenheitToCelsius(iLimitLow);
                    break;
            }
        }

        // iLimitLow is in the stored unit here, so check it against the stored range
        if (iLimitLow >= valueMIN && iLimitLow <= valueMAX) {
            this.limitLow = iLimitLow;
        }
    }

    /**
     * Same rules as setLimitLowLocalized; neither setter checks that the low limit stays below the
     * high one.
     */
    public void setLimitHighLocalized(int limitHigh) {

        double iLimitHigh = limitHigh;
        if (!BluSensorPlatformApp.getInstance().getSettingsManager().isEnabledMetricUnits()) {
            switch (unit) {
                case SENSOR_UNIT_CELSIUS:
                    iLimitHigh = MetricUnitTools.convertFahrenheitToCelsius(iLimitHigh);
                    break;
            }
        }

        // iLimitHigh is in the stored unit here, so check it against the stored range
        if (iLimitHigh >= valueMIN && iLimitHigh <= valueMAX) {
            this.limitHigh = iLimitHigh;
        }
    }

    /**
     * Shared by all the localized getters, so any further converted unit also needs matching cases
     * in the setters and in getUnitLocalizedString.
     */
    private double getValueLocalized(double value) {

        double iValue = value;
        if (!BluSensorPlatformApp.getInstance().getSettingsManager().isEnabledMetricUnits()) {
            switch (unit) {
                case SENSOR_UNIT_CELSIUS:
                    iValue = MetricUnitTools.convertCelsiusToFahrenheit(value);
                    break;
            }
        }

        return iValue;
    }

    /**
     * Returns "" for SENSOR_UNIT_NONE, SENSOR_UNIT_AIQ_INDEX, SENSOR_UNIT_COUNTER and any unknown
     * code, since none of them has a case.
     */
    public static String getUnitAsString(int unit) {

        switch (unit) {
            case SENSOR_UNIT_PERCENT:
                return "%";
            case SENSOR_UNIT_CELSIUS:
                return "°C";
            case SENSOR_UNIT_FAHRENHEIT:
                return "°F";
            case SENSOR_UNIT_PPM:
                return "ppm";
            case SENSOR_UNIT_PPB:
                return "ppb";
            case SENSOR_UNIT_PASCAL:
                return "Pa";
            case SENSOR_UNIT_MM:
                return "mm";
            case SENSOR_UNIT_MU_GRAM:
                // Micro sign and superscript three, shown as μg/m³.
                return "\u03bcg/m\u00B3";
            case SENSOR_UNIT_LUX:
                return "lux";
            case SENSOR_UNIT_GRAVITY:
                return "g";
            case SENSOR_UNIT_MICRO_TESLA:
                return "\u03bcT";
            case SENSOR_UNIT_DEGREE_SECOND:
                return "°/s";
            case SENSOR_UNIT_DEGREE:
                return "°";
            case SENSOR_UNIT_USAGE_INDEX:
                return "uix";
            case SENSOR_UNIT_MM_SECOND:
                return "mm/s";
            case SENSOR_UNIT_UV_INDEX:
                return "UV";
            case SENSOR_UNIT_OHM:
                return "\u03a9";
            case SENSOR_UNIT_VOC_INDEX:
                return "voc";
            case SENSOR_UNIT_SECONDS:
                return "sec";
            case SENSOR_UNIT_RELAY:
                return "state";
        }

        return "";
    }
}
