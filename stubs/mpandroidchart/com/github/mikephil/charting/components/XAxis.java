// Stand-in for MPAndroidChart's XAxis, which no registry serves.
package com.github.mikephil.charting.components;

/** The axis of the entries' x values; its labels are drawn below the chart. */
public class XAxis extends AxisBase {

    public enum XAxisPosition {
        BOTTOM
    }

    private XAxisPosition position = XAxisPosition.BOTTOM;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }
}
