package com.valroren.blusensor.platform.ui.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valroren.blusensor.platform.tools.DateTools;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * A month calendar built in code: a title row with the month name between a left and a right
 * arrow, a row of weekday names and 6 rows of 7 day cells. The arrows page one month and then tell
 * the listener. Day backgrounds set with markBackground belong to the shown month and are cleared
 * when the month changes.
 */
public class CustomCalendarView extends LinearLayout {

    /**
     * Callbacks of the calendar. The button callbacks come after the view has paged, so
     * getCurrentCalendar already returns the new month.
     */
    public interface CustomCalendarListener {
        void onDayClick(Calendar aDay);
        void onDayLongClick(Calendar aDay);
        void onLeftButtonClick(CustomCalendarView aView);
        void onRightButtonClick(CustomCalendarView aView);
    }

    private static final int WEEKS = 6;
    private static final int DAYS_PER_WEEK = 7;

    private CustomCalendarListener fListener;
    /**
     * The shown month, always set to its first day.
     */
    private Calendar fCalendar;
    private boolean fShortWeekDays;
    private final SparseArray<Drawable> fMarks = new SparseArray<>();

    private TextView fTitleView;
    private final TextView[] fWeekDayViews = new TextView[DAYS_PER_WEEK];
    private final TextView[] fDayViews = new TextView[WEEKS * DAYS_PER_WEEK];

    public CustomCalendarView(Context aContext) {
        super(aContext);
        init();
    }

    public CustomCalendarView(Context aContext, AttributeSet aAttrs) {
        super(aContext, aAttrs);
        init();
    }

    public CustomCalendarView(Context aContext, AttributeSet aAttrs, int aDefStyleAttr) {
        super(aContext, aAttrs, aDefStyleAttr);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        fCalendar = firstDayOfMonth(Calendar.getInstance());

        // title row: left arrow, month name, right arrow
        LinearLayout titleRow = new LinearLayout(getContext());
        titleRow.setOrientation(HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);

        Button leftButton = new Button(getContext());
        leftButton.setText("<");
        leftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View aView) {
                changeMonth(-1);
                if (fListener != null) {
                    fListener.onLeftButtonClick(CustomCalendarView.this);
                }
            }
        });

        fTitleView = new TextView(getContext());
        fTitleView.setGravity(Gravity.CENTER);
        fTitleView.setTypeface(Typeface.DEFAULT_BOLD);

        Button rightButton = new Button(getContext());
        rightButton.setText(">");
        rightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View aView) {
                changeMonth(1);
                if (fListener != null) {
                    fListener.onRightButtonClick(CustomCalendarView.this);
                }
            }
        });

        titleRow.addView(leftButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        titleRow.addView(fTitleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        titleRow.addView(rightButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(titleRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // weekday row
        LinearLayout weekDayRow = createRow();
        for (int i = 0; i < DAYS_PER_WEEK; i++) {
            fWeekDayViews[i] = createCell(weekDayRow);
            fWeekDayViews[i].setTypeface(Typeface.DEFAULT_BOLD);
        }

        // day cells; the tag of a cell holds its day of month, or null when it is empty
        OnClickListener dayClickListener = new OnClickListener() {
            @Override
            public void onClick(View aView) {
                if (fListener != null && aView.getTag() != null) {
                    fListener.onDayClick(getDay((Integer) aView.getTag()));
                }
            }
        };
        OnLongClickListener dayLongClickListener = new OnLongClickListener() {
            @Override
            public boolean onLongClick(View aView) {
                if (fListener != null && aView.getTag() != null) {
                    fListener.onDayLongClick(getDay((Integer) aView.getTag()));
                    return true;
                }
                return false;
            }
        };
        int padding = dpToPx(8);
        for (int week = 0; week < WEEKS; week++) {
            LinearLayout weekRow = createRow();
            for (int i = 0; i < DAYS_PER_WEEK; i++) {
                TextView dayView = createCell(weekRow);
                dayView.setPadding(0, padding, 0, padding);
                dayView.setOnClickListener(dayClickListener);
                dayView.setOnLongClickListener(dayLongClickListener);
                fDayViews[week * DAYS_PER_WEEK + i] = dayView;
            }
        }

        updateView();
    }

    private LinearLayout createRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }

    private TextView createCell(LinearLayout aRow) {
        TextView cell = new TextView(getContext());
        cell.setGravity(Gravity.CENTER);
        aRow.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        return cell;
    }

    private int dpToPx(int aDp) {
        return Math.round(aDp * getResources().getDisplayMetrics().density);
    }

    public void setCustomCalendarListener(CustomCalendarListener aListener) {
        fListener = aListener;
    }

    /**
     * true shows one letter per weekday ("M"), false the abbreviated name ("Mon"). Takes effect
     * with the next updateView.
     */
    public void setShortWeekDays(boolean aShortWeekDays) {
        fShortWeekDays = aShortWeekDays;
    }

    /**
     * Shows or hides the month name between the arrows.
     */
    public void showDateTitle(boolean aShow) {
        fTitleView.setVisibility(aShow ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the month of aCalendar. Marks are cleared when that is another month than before.
     */
    public void setCalendar(Calendar aCalendar) {
        Calendar month = firstDayOfMonth(aCalendar);
        if (!isSameMonth(month, fCalendar)) {
            fMarks.clear();
        }
        fCalendar = month;
        updateView();
    }

    /**
     * The shown month, as a copy set to its first day.
     */
    public Calendar getCurrentCalendar() {
        return (Calendar) fCalendar.clone();
    }

    /**
     * Sets the background of aDay's cell. Days of other months than the shown one are ignored.
     */
    public void markBackground(Calendar aDay, Drawable aDrawable) {
        if (!isSameMonth(aDay, fCalendar)) {
            return;
        }
        int day = aDay.get(Calendar.DAY_OF_MONTH);
        fMarks.put(day, aDrawable);
        fDayViews[getFirstDayCell() + day - 1].setBackground(aDrawable);
    }

    /**
     * Redraws title, weekday names, day numbers and marks.
     */
    public void updateView() {
        fTitleView.setText(DateTools.stringFromDate(fCalendar.getTime(), DateTools.DATE_FORMAT_DISPLAY_MONTH));

        // The week starts on the locale's first day, e.g. Monday in Germany.
        int firstDayOfWeek = fCalendar.getFirstDayOfWeek();
        String[] weekDays = DateFormatSymbols.getInstance().getShortWeekdays();
        for (int i = 0; i < DAYS_PER_WEEK; i++) {
            // Calendar.SUNDAY is 1 and Calendar.SATURDAY is 7.
            String name = weekDays[(firstDayOfWeek - 1 + i) % DAYS_PER_WEEK + 1];
            if (fShortWeekDays && name.length() > 1) {
                name = name.substring(0, 1);
            }
            fWeekDayViews[i].setText(name);
        }

        int offset = getFirstDayCell();
        int daysInMonth = fCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int i = 0; i < fDayViews.length; i++) {
            TextView dayView = fDayViews[i];
            int day = i - offset + 1;
            if (day >= 1 && day <= daysInMonth) {
                dayView.setText(String.valueOf(day));
                dayView.setTag(day);
                dayView.setBackground(fMarks.get(day));
            } else {
                dayView.setText("");
                dayView.setTag(null);
                dayView.setBackground(null);
            }
        }
    }

    /**
     * The cell index of the shown month's first day, 0 to 6.
     */
    private int getFirstDayCell() {
        return (fCalendar.get(Calendar.DAY_OF_WEEK) - fCalendar.getFirstDayOfWeek() + DAYS_PER_WEEK) % DAYS_PER_WEEK;
    }

    private void changeMonth(int aMonths) {
        fCalendar.add(Calendar.MONTH, aMonths);
        fMarks.clear();
        updateView();
    }

    private Calendar getDay(int aDayOfMonth) {
        Calendar day = (Calendar) fCalendar.clone();
        day.set(Calendar.DAY_OF_MONTH, aDayOfMonth);
        return day;
    }

    private static Calendar firstDayOfMonth(Calendar aCalendar) {
        Calendar month = (Calendar) aCalendar.clone();
        month.set(Calendar.DAY_OF_MONTH, 1);
        return month;
    }

    private static boolean isSameMonth(Calendar aFirst, Calendar aSecond) {
        return aFirst.get(Calendar.YEAR) == aSecond.get(Calendar.YEAR)
                && aFirst.get(Calendar.MONTH) == aSecond.get(Calendar.MONTH);
    }
}
