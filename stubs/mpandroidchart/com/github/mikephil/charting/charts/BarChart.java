// Stand-in for MPAndroidChart's BarChart, which no registry serves.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

/** Draws a bar from 0 to each entry's y value, centred on its x, in the set's colour. */
public class BarChart extends BarLineChartBase<BarData> {

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Here the x range always gets half a bar width of padding on each end. MPAndroidChart adds
     * this only after setFitBars(true); otherwise it fits the axis to the bare x values, and the
     * outer bars are cut in half.
     */
    @Override
    protected float getXPadding() {
        return getData().getBarWidth() / 2f;
    }

    @Override
    protected void drawData(Canvas canvas) {
        paint.reset();
        paint.setStyle(Paint.Style.FILL);
        float half = getData().getBarWidth() / 2f;
        for (int s = 0; s < getData().getDataSetCount(); s++) {
            IBarDataSet set = getData().getDataSetByIndex(s);
            YAxis axis = getAxis(set.getAxisDependency());
            paint.setColor(set.getColor());
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float x0 = along(getXAxis(), e.getX() - half);
                float x1 = along(getXAxis(), e.getX() + half);
                float y0 = along(axis, 0f);
                float y1 = along(axis, e.getY());
                RectF bar = isHorizontal() ? new RectF(y0, x0, y1, x1) : new RectF(x0, y0, x1, y1);
                bar.sort();
                canvas.drawRect(bar, paint);
            }
        }
    }
}
