// Stand-in for MPAndroidChart's BarLineChartBase, which no registry serves.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

/**
 * A chart with an x axis and a left and right y axis. It draws grid lines, axis lines, limit lines
 * and axis labels (through each axis' ValueFormatter) around the data the subclass draws. A tap
 * picks the nearest entry and shows the marker there. There is no zoom or drag.
 */
public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {

    private static final int LEFT = 0;
    private static final int TOP = 1;
    private static final int RIGHT = 2;
    private static final int BOTTOM = 3;

    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final AxisBase[] axes = { getXAxis(), axisLeft, axisRight };
    /** Label values and texts per axis of axes, null for a disabled axis; set by prepare. */
    private final float[][] ticks = new float[3][];
    private final String[][] labels = new String[3][];
    /** The area the data is drawn in; set by prepare. */
    private final RectF content = new RectF();

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    // No grid background, drag, zoom or highlight by dragging: these settings are accepted only.

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setScaleXEnabled(boolean enabled) {
    }

    public void setScaleYEnabled(boolean enabled) {
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
    }

    /** Draws the data sets inside the content area, which is clipped. */
    protected abstract void drawData(Canvas canvas);

    /** True when x values run vertically and y values horizontally. */
    protected boolean isHorizontal() {
        return false;
    }

    /** Room added on both ends of the x range, in x units. */
    protected float getXPadding() {
        return 0f;
    }

    protected YAxis getAxis(YAxis.AxisDependency dependency) {
        return dependency == YAxis.AxisDependency.RIGHT ? axisRight : axisLeft;
    }

    /** Pixel position of an axis value along that axis. */
    protected float along(AxisBase axis, float value) {
        float min = axis.getAxisMinimum();
        float range = axis.getAxisMaximum() - min;
        float fraction = range == 0f ? 0.5f : (value - min) / range;
        if (isVertical(sideOf(axis))) {
            return content.bottom - fraction * content.height();
        }
        return content.left + fraction * content.width();
    }

    protected PointF toPixel(float x, float y, YAxis axis) {
        float alongX = along(getXAxis(), x);
        float alongY = along(axis, y);
        return isHorizontal() ? new PointF(alongY, alongX) : new PointF(alongX, alongY);
    }

    @Override
    protected void drawChart(Canvas canvas) {
        prepare();
        for (int a = 0; a < axes.length; a++) {
            if (labels[a] != null) {
                drawGrid(canvas, axes[a], ticks[a]);
            }
        }
        int saveCount = canvas.save();
        canvas.clipRect(content);
        drawData(canvas);
        canvas.restoreToCount(saveCount);
        for (int a = 0; a < axes.length; a++) {
            if (labels[a] != null) {
                drawLimitLines(canvas, axes[a]);
                drawLabels(canvas, axes[a], ticks[a], labels[a]);
            }
        }
        drawMarker(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        if (!touchEnabled || getData() == null || getData().getEntryCount() == 0) {
            return handled;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            highlightNearest(event.getX(), event.getY());
        }
        return true;
    }

    /**
     * This picks the entry nearest the tap in pixel distance over both directions. MPAndroidChart
     * first takes the entries at the closest x value and only then compares distance, and it
     * clears the highlight when the entry already highlighted is tapped again, which never happens
     * here.
     */
    private void highlightNearest(float x, float y) {
        prepare();
        Entry nearest = null;
        int nearestSet = -1;
        double best = Double.MAX_VALUE;
        for (int s = 0; s < getData().getDataSetCount(); s++) {
            IDataSet<? extends Entry> set = getData().getDataSetByIndex(s);
            YAxis axis = getAxis(set.getAxisDependency());
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                PointF p = toPixel(e.getX(), e.getY(), axis);
                double distance = Math.hypot(p.x - x, p.y - y);
                if (distance < best) {
                    best = distance;
                    nearest = e;
                    nearestSet = s;
                }
            }
        }
        if (nearest == null) {
            return;
        }
        highlight = new Highlight(nearest.getX(), nearest.getY(), nearestSet);
        if (marker != null) {
            marker.refreshContent(nearest, highlight);
        }
        invalidate();
    }

    /** Fits the axes to the data, formats their labels and places the content area inside them. */
    @SuppressWarnings("deprecation")
    private void prepare() {
        float xMin = Float.MAX_VALUE;
        float xMax = -Float.MAX_VALUE;
        float yMin = Float.MAX_VALUE;
        float yMax = -Float.MAX_VALUE;
        for (int s = 0; s < getData().getDataSetCount(); s++) {
            IDataSet<? extends Entry> set = getData().getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMin = Math.min(yMin, e.getY());
                yMax = Math.max(yMax, e.getY());
            }
        }
        getXAxis().calculate(xMin - getXPadding(), xMax + getXPadding());
        // Both y axes take the range of every data set here. MPAndroidChart fits the left axis
        // only to the sets that depend on it, and the right axis only to its own sets.
        axisLeft.calculate(yMin, yMax);
        axisRight.calculate(yMin, yMax);

        // The margin leaves room for the half of an end label that reaches past the content area.
        float gap = dp(4f);
        float margin = dp(12f);
        float[] inset = { getPaddingLeft() + margin, getPaddingTop() + margin, getPaddingRight() + margin, getPaddingBottom() + margin };
        for (int a = 0; a < axes.length; a++) {
            labels[a] = null;
            if (!axes[a].isEnabled()) {
                continue;
            }
            ticks[a] = ticks(axes[a]);
            labels[a] = new String[ticks[a].length];
            setTextPaint(axes[a].getTextSize(), axes[a].getTextColor());
            int side = sideOf(axes[a]);
            float size = 0f;
            for (int i = 0; i < ticks[a].length; i++) {
                labels[a][i] = axes[a].getValueFormatter().getFormattedValue(ticks[a][i], axes[a]);
                float labelSize = isVertical(side) ? paint.measureText(String.valueOf(labels[a][i])) : paint.descent() - paint.ascent();
                size = Math.max(size, labelSize);
            }
            inset[side] += size + gap;
        }
        content.set(inset[LEFT], inset[TOP], getWidth() - inset[RIGHT], getHeight() - inset[BOTTOM]);
    }

    /** labelCount values spread evenly over the axis range. */
    private static float[] ticks(AxisBase axis) {
        float min = axis.getAxisMinimum();
        float max = axis.getAxisMaximum();
        if (!(max > min)) {
            return new float[] { min };
        }
        // This always spreads exactly labelCount labels evenly from the axis minimum to the
        // maximum, both ends included. MPAndroidChart's axis renderer rounds the label interval to
        // a readable step unless labels are forced.
        int count = axis.getLabelCount();
        float[] ticks = new float[count];
        for (int i = 0; i < count; i++) {
            ticks[i] = i == count - 1 ? max : min + (max - min) * i / (count - 1);
        }
        return ticks;
    }

    private int sideOf(AxisBase axis) {
        if (axis == getXAxis()) {
            return isHorizontal() ? LEFT : BOTTOM;
        }
        if (axis == axisLeft) {
            return isHorizontal() ? TOP : LEFT;
        }
        return isHorizontal() ? BOTTOM : RIGHT;
    }

    private static boolean isVertical(int side) {
        return side == LEFT || side == RIGHT;
    }

    private void drawGrid(Canvas canvas, AxisBase axis, float[] values) {
        int side = sideOf(axis);
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1f));
        paint.setColor(Color.GRAY);
        if (axis.isDrawGridLinesEnabled()) {
            paint.setPathEffect(axis.getGridDashPathEffect());
            for (float value : values) {
                drawAcross(canvas, side, along(axis, value));
            }
            paint.setPathEffect(null);
        }
        if (axis.isDrawAxisLineEnabled()) {
            float edge = side == LEFT ? content.left : side == RIGHT ? content.right : side == TOP ? content.top : content.bottom;
            if (isVertical(side)) {
                drawLine(canvas, edge, content.top, edge, content.bottom);
            } else {
                drawLine(canvas, content.left, edge, content.right, edge);
            }
        }
    }

    private void drawLabels(Canvas canvas, AxisBase axis, float[] values, String[] texts) {
        int side = sideOf(axis);
        float gap = dp(4f);
        setTextPaint(axis.getTextSize(), axis.getTextColor());
        paint.setTextAlign(side == LEFT ? Paint.Align.RIGHT : side == RIGHT ? Paint.Align.LEFT : Paint.Align.CENTER);
        String previous = null;
        for (int i = 0; i < values.length; i++) {
            // Neighbouring values often format alike (e.g. indices cut to whole numbers): draw once.
            if (texts[i] == null || texts[i].equals(previous)) {
                continue;
            }
            previous = texts[i];
            float p = along(axis, values[i]);
            if (side == LEFT) {
                canvas.drawText(texts[i], content.left - gap, p - (paint.ascent() + paint.descent()) / 2f, paint);
            } else if (side == RIGHT) {
                canvas.drawText(texts[i], content.right + gap, p - (paint.ascent() + paint.descent()) / 2f, paint);
            } else if (side == TOP) {
                canvas.drawText(texts[i], p, content.top - gap - paint.descent(), paint);
            } else {
                canvas.drawText(texts[i], p, content.bottom + gap - paint.ascent(), paint);
            }
        }
    }

    private void drawLimitLines(Canvas canvas, AxisBase axis) {
        int side = sideOf(axis);
        float gap = dp(4f);
        for (LimitLine line : axis.getLimitLines()) {
            if (!line.isEnabled()) {
                continue;
            }
            float p = along(axis, line.getLimit());
            paint.reset();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(line.getLineWidth()));
            paint.setColor(line.getLineColor());
            paint.setPathEffect(line.getDashPathEffect());
            drawAcross(canvas, side, p);

            String label = line.getLabel();
            if (label == null || label.isEmpty()) {
                continue;
            }
            setTextPaint(line.getTextSize(), line.getTextColor());
            // Only RIGHT_TOP counts as above the line, and labels of limit lines on a y axis
            // always sit at the right edge of the content. MPAndroidChart also places them at the
            // left edge for LEFT_TOP and LEFT_BOTTOM.
            boolean top = line.getLabelPosition() == LimitLine.LimitLabelPosition.RIGHT_TOP;
            if (isVertical(side)) {
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(label, content.right - gap, top ? p - gap - paint.descent() : p + gap - paint.ascent(), paint);
            } else {
                paint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(label, p + gap, top ? content.top + gap - paint.ascent() : content.bottom - gap - paint.descent(), paint);
            }
        }
    }

    private void drawMarker(Canvas canvas) {
        if (marker == null || highlight == null || highlight.getDataSetIndex() >= getData().getDataSetCount()) {
            return;
        }
        IDataSet<? extends Entry> set = getData().getDataSetByIndex(highlight.getDataSetIndex());
        PointF p = toPixel(highlight.getX(), highlight.getY(), getAxis(set.getAxisDependency()));
        marker.draw(canvas, p.x, p.y);
    }

    /** A line across the content area at position p along an axis on the given side. */
    private void drawAcross(Canvas canvas, int side, float p) {
        if (isVertical(side)) {
            drawLine(canvas, content.left, p, content.right, p);
        } else {
            drawLine(canvas, p, content.top, p, content.bottom);
        }
    }

    /** Drawn as a path, so dash effects apply. */
    private void drawLine(Canvas canvas, float x0, float y0, float x1, float y1) {
        Path path = new Path();
        path.moveTo(x0, y0);
        path.lineTo(x1, y1);
        canvas.drawPath(path, paint);
    }

    private void setTextPaint(float sizeDp, int color) {
        paint.reset();
        paint.setAntiAlias(true);
        paint.setTextSize(dp(sizeDp));
        paint.setColor(color);
    }
}
