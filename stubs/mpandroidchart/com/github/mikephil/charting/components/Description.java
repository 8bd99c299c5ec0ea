// Stand-in for MPAndroidChart's Description, which no registry serves.
package com.github.mikephil.charting.components;

/** Kept by the chart but not drawn. */
public class Description extends ComponentBase {

    private String text = "Description Label";

    public void setText(String text) {
        this.text = text;
    }
}
