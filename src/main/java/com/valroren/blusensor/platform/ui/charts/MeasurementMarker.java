/*
 * Shows a rounded, colored popup over a highlighted chart entry with its y value and the sensor's
 * localized unit. The constructor paints the container background, then the chart calls
 * refreshContent per highlight and getOffset to place the marker.
 */
package com.valroren.blusensor.platform.ui.charts;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.device.plugins.Sensor;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

public class MeasurementMarker extends MarkerView {

    private final TextView textView;
    private final Sensor fSensor;
    private final RelativeLayout view;


    public MeasurementMarker(Context context, Sensor sensor, int layoutResurce, int color) {
        super(context, layoutResurce);
        fSensor = sensor;

        this.textView = (TextView) findViewById(R.id.markerViewText);
        this.view = (RelativeLayout) findViewById(R.id.markerView);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        // Eight values give the x and y radii of the four corners, here 8 pixels each.
        drawable.setCornerRadii(new float[] { 8, 8, 8, 8, 8, 8, 8, 8 });
        drawable.setColor(color);
        // Stroke width 0 draws no border, so this stroke color is not visible.
        drawable.setStroke(0, ContextCompat.getColor(context, R.color.colorPrimaryFont));
        view.setBackground(drawable);
    }

    public static void customView(final View view, final int color) {
    }

    // callbacks everytime the MarkerView is redrawn, can be used to update the
    // content (user-interface)
    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // For example, a y of 21.46 with unit "°C" shows "21.5°C"; the default locale picks the
        // decimal separator.
        textView.setText(String.format("%.1f%s", e.getY(), fSensor.getUnitLocalizedString()));

        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        // Moves the marker left by half its width and up 120 pixels, centering it above the point.
        return new MPPointF(-(getWidth() / 2), -120);
    }
}
