/*
 * Turns chart x-axis values into date labels. Each value is treated as an index into the
 * measurement list given at construction, and that measurement's timestamp is formatted as a short
 * time or as a day name.
 */
package com.valroren.blusensor.platform.ui.charts;

import com.valroren.blusensor.platform.database.Measurement;
import com.valroren.blusensor.platform.tools.DateTools;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;

public class DateValueFormatter extends ValueFormatter {

    /**
     * Zero selects a short time label; any other value selects a day name.
     */
    private int fTimeRange;
    private ArrayList<Measurement> fUsingMeasurements;

    public DateValueFormatter(ArrayList<Measurement> using_measurements, int timeRange) {
        fTimeRange = timeRange;
        fUsingMeasurements = using_measurements;
    }

    @Override
    public String getFormattedValue(float value) {
        // Only indices 0 through size-1 get a label, so out-of-range axis values show an empty
        // string.
        if (!(value >= 0 && value < fUsingMeasurements.size())) {
            return "";
        }

        // The cast truncates, so an axis value of 2.7 reads the measurement at index 2.
        Measurement measurementOnRequest = fUsingMeasurements.get((int)value);
        if(fTimeRange == 0) {
            return DateTools.formatDisplayTimeShortFromDate(measurementOnRequest.getTimestamp());
        } else {
            return DateTools.formatDisplayDayNameFromDate(measurementOnRequest.getTimestamp());
        }
    }

    public int getDecimalDigits() {
        return 0;
    }
}
