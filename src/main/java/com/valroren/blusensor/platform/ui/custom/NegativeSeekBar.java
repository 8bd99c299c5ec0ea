package com.valroren.blusensor.platform.ui.custom;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A SeekBar whose range may start below zero. The plain SeekBar keeps the range 0 to (max - min),
 * and this class shifts every value by min: setProgress, setMin, setMax, getProgressWithNegatives
 * and the listener's onProgressChanged all work with real values. getProgress, getMin and getMax
 * are not overridden and still return the shifted values the plain SeekBar draws with.
 */
public class NegativeSeekBar extends SeekBar {

    /**
     * No field initializers: the ProgressBar constructor already calls setMin and setMax, before
     * initializers would run, and they would undo those calls.
     */
    private int fMin;
    private int fMax;

    public NegativeSeekBar(Context aContext) {
        super(aContext);
    }

    public NegativeSeekBar(Context aContext, AttributeSet aAttrs) {
        super(aContext, aAttrs);
    }

    public NegativeSeekBar(Context aContext, AttributeSet aAttrs, int aDefStyleAttr) {
        super(aContext, aAttrs, aDefStyleAttr);
    }

    /**
     * The lowest real value, e.g. -20. setMin and setMax may come in any order; a progress set
     * before them is not kept, so set it afterwards.
     */
    @Override
    public synchronized void setMin(int aMin) {
        fMin = aMin;
        applyRange();
    }

    /**
     * The highest real value, e.g. 50.
     */
    @Override
    public synchronized void setMax(int aMax) {
        fMax = aMax;
        applyRange();
    }

    private void applyRange() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The plain minimum stays 0. Setting it marks it as set, without which the plain
            // setMax below stores the new maximum but does not redraw.
            super.setMin(0);
        }
        super.setMax(Math.max(fMax - fMin, 0));
    }

    /**
     * Takes a real value; values outside min and max are clamped.
     */
    @Override
    public synchronized void setProgress(int aProgress) {
        super.setProgress(aProgress - fMin);
    }

    /**
     * The real value, e.g. -5 for the fifteenth step of a bar starting at -20.
     */
    public synchronized int getProgressWithNegatives() {
        return getProgress() + fMin;
    }

    /**
     * The listener is wrapped so that onProgressChanged gets the real value.
     */
    @Override
    public void setOnSeekBarChangeListener(final OnSeekBarChangeListener aListener) {
        if (aListener == null) {
            super.setOnSeekBarChangeListener(null);
            return;
        }
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar aSeekBar, int aProgress, boolean aFromUser) {
                aListener.onProgressChanged(aSeekBar, aProgress + fMin, aFromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar aSeekBar) {
                aListener.onStartTrackingTouch(aSeekBar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar aSeekBar) {
                aListener.onStopTrackingTouch(aSeekBar);
            }
        });
    }
}
