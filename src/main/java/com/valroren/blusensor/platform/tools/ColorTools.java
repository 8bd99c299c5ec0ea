/*
 * Maps a sensor value to an Android RGB colour on a blue, yellow, red ramp.
 */
package com.valroren.blusensor.platform.tools;

import android.graphics.Color;

public class ColorTools {

    /**
     * Colours a value in a range of min and max.
     * Values up to min are "black", values from max on are "red".
     */
    public static int getHeatColor(float value, float min, float max) {
        // The ramp position is measured from 0 to max, not from min; min only decides the black
        // cutoff.
        float offset = value / max;

        float[][] colors = new float[][] {
                new float[] { 0.f, 0.f, 1.f },
                new float[] { 1.f, 1.f, 0.f },
                new float[] { 1.f, 0.f, 0.f }
        };

        if (value <= min) {
            return Color.rgb(0, 0, 0);
        }

        int index;
        int nextIndex;
        if (value >= max) {
            index = 2;
            nextIndex = 2;
            offset = 0.f;
        } else {
            // Doubling splits the ramp into two segments. With max 40 and value 30 this gives 1.5,
            // so index 1 and fraction 0.5, which mixes yellow and red to (255, 127, 0).
            offset *= 2;
            index = (int) Math.floor(offset);
            nextIndex = index + 1;
            offset = offset - index;
        }

        int red = (int) (((colors[nextIndex][0] - colors[index][0]) * offset + colors[index][0]) * 255.f);
        int green = (int) (((colors[nextIndex][1] - colors[index][1]) * offset + colors[index][1]) * 255.f);
        int blue = (int) (((colors[nextIndex][2] - colors[index][2]) * offset + colors[index][2]) * 255.f);

        return Color.rgb(red, green, blue);
    }

}
