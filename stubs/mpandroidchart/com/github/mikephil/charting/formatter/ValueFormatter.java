// Stand-in for MPAndroidChart's ValueFormatter, which no registry serves.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

/**
 * Turns axis values into labels. The charts call getFormattedValue(value, axis), which by default
 * calls getFormattedValue(value), so subclasses may override either.
 */
public abstract class ValueFormatter {

    public String getFormattedValue(float value) {
        return String.valueOf(value);
    }

    @Deprecated
    public String getFormattedValue(float value, AxisBase axis) {
        return getFormattedValue(value);
    }
}
