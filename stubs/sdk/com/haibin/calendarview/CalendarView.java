// Stand-in for the CalendarView library's widget (com.haibin.calendarview.CalendarView): shows one
// month at a time in the MonthView subclass named in XML by app:month_view (instantiated by
// reflection with its (Context) constructor), starting on today's month with today selected.
// Scheme dates are looked up by Calendar.toString() (yyyyMMdd). A tap on a day inside the range
// selects it (onCalendarSelect(day, true)); outside it, onCalendarOutOfRange. A horizontal swipe
// moves to a neighbouring month that overlaps the range (onMonthChange).
package com.haibin.calendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds one Calendar per day of the shown month and hands the list to the MonthView, while it
 * keeps the selected day and the scheme map itself. Unlike the library widget, it has no week or
 * year view, no multi-selection modes and no paged month container, so the one grid is rebuilt in
 * place on each month change.
 */
public class CalendarView extends FrameLayout {

    private static final String RES_AUTO = "http://schemas.android.com/apk/res-auto";

    private MonthView mMonthView;
    private Map<String, Calendar> mSchemeDates = new HashMap<>();
    private Calendar mSelected;
    private int mShownYear;
    private int mShownMonth;
    /** Range ends as yyyyMMdd numbers; the default range is unbounded. */
    private int mMinDate = Integer.MIN_VALUE;
    private int mMaxDate = Integer.MAX_VALUE;
    private OnCalendarSelectListener mSelectListener;
    private OnMonthChangeListener mMonthChangeListener;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        String monthViewClass = monthViewClass(attrs);
        if (monthViewClass != null) {
            try {
                mMonthView = (MonthView) Class.forName(monthViewClass)
                        .getConstructor(Context.class).newInstance(context);
                addView(mMonthView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            } catch (ReflectiveOperationException | ClassCastException e) {
                Log.e("CalendarView", "cannot create month view " + monthViewClass, e);
            }
        }
        mSelected = newDay(getCurYear(), getCurMonth(), today().get(java.util.Calendar.DAY_OF_MONTH));
        showMonth(getCurYear(), getCurMonth());
    }

    private static String monthViewClass(AttributeSet attrs) {
        if (attrs == null) {
            return null;
        }
        String value = attrs.getAttributeValue(RES_AUTO, "month_view");
        for (int i = 0; value == null && i < attrs.getAttributeCount(); i++) {
            if ("month_view".equals(attrs.getAttributeName(i))) {
                value = attrs.getAttributeValue(i);
            }
        }
        return value;
    }

    private static java.util.Calendar today() {
        return java.util.Calendar.getInstance();
    }

    public int getCurYear() {
        return today().get(java.util.Calendar.YEAR);
    }

    public int getCurMonth() {
        return today().get(java.util.Calendar.MONTH) + 1;
    }

    public Calendar getSelectedCalendar() {
        return mSelected;
    }

    public void setOnCalendarSelectListener(OnCalendarSelectListener listener) {
        mSelectListener = listener;
        if (listener != null && mSelected != null && inRange(mSelected)) {
            listener.onCalendarSelect(mSelected, false);
        }
    }

    public void setOnMonthChangeListener(OnMonthChangeListener listener) {
        mMonthChangeListener = listener;
    }

    public void setRange(int minYear, int minYearMonth, int minYearDay,
                         int maxYear, int maxYearMonth, int maxYearDay) {
        mMinDate = minYear * 10000 + minYearMonth * 100 + minYearDay;
        mMaxDate = maxYear * 10000 + maxYearMonth * 100 + maxYearDay;
        if (!monthInRange(mShownYear, mShownMonth)) {
            showMonth(minYear, minYearMonth);
        }
    }

    public void setSchemeDate(Map<String, Calendar> schemeDates) {
        mSchemeDates = schemeDates == null ? new HashMap<>() : new HashMap<>(schemeDates);
        copyScheme(mSelected);
        showMonth(mShownYear, mShownMonth);
    }

    /** Moves the shown month by delta months when the new month overlaps the range. */
    void moveMonth(int delta) {
        int index = mShownYear * 12 + (mShownMonth - 1) + delta;
        int year = index / 12;
        int month = index % 12 + 1;
        if (!monthInRange(year, month)) {
            return;
        }
        // The month changes at once, with no page-scroll animation, unlike the library's paged
        // month view.
        showMonth(year, month);
        if (mMonthChangeListener != null) {
            mMonthChangeListener.onMonthChange(year, month);
        }
    }

    void onDayTapped(Calendar calendar) {
        if (!inRange(calendar)) {
            if (mSelectListener != null) {
                mSelectListener.onCalendarOutOfRange(calendar);
            }
            return;
        }
        mSelected = calendar;
        if (mMonthView != null) {
            mMonthView.invalidate();
        }
        if (mSelectListener != null) {
            mSelectListener.onCalendarSelect(calendar, true);
        }
    }

    private void showMonth(int year, int month) {
        mShownYear = year;
        mShownMonth = month;
        java.util.Calendar first = java.util.Calendar.getInstance();
        first.clear();
        first.set(year, month - 1, 1);
        int firstColumn = first.get(java.util.Calendar.DAY_OF_WEEK) - java.util.Calendar.SUNDAY;
        int days = first.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
        List<Calendar> items = new ArrayList<>();
        for (int day = 1; day <= days; day++) {
            Calendar calendar = newDay(year, month, day);
            if (calendar.isSameDay(mSelected)) {
                // Keep the selected object as the grid's, so both show the same scheme.
                calendar = mSelected;
            }
            items.add(calendar);
        }
        if (mMonthView != null) {
            mMonthView.setup(this, items, firstColumn);
        }
    }

    private Calendar newDay(int year, int month, int day) {
        java.util.Calendar date = java.util.Calendar.getInstance();
        date.clear();
        date.set(year, month - 1, day);
        int dayOfWeek = date.get(java.util.Calendar.DAY_OF_WEEK);
        Calendar calendar = new Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(day);
        // Every cell in this stub belongs to the shown month, so this is always true; the library
        // also fills the leading and trailing cells with days of the neighbouring months and marks
        // those false.
        calendar.setCurrentMonth(true);
        calendar.setCurrentDay(year == getCurYear() && month == getCurMonth()
                && day == today().get(java.util.Calendar.DAY_OF_MONTH));
        calendar.setWeekend(dayOfWeek == java.util.Calendar.SATURDAY || dayOfWeek == java.util.Calendar.SUNDAY);
        copyScheme(calendar);
        return calendar;
    }

    private void copyScheme(Calendar calendar) {
        if (calendar == null) {
            return;
        }
        Calendar scheme = mSchemeDates.get(calendar.toString());
        calendar.setScheme(scheme == null ? null : scheme.getScheme());
        calendar.setSchemeColor(scheme == null ? 0 : scheme.getSchemeColor());
    }

    private boolean inRange(Calendar calendar) {
        int date = calendar.getYear() * 10000 + calendar.getMonth() * 100 + calendar.getDay();
        return date >= mMinDate && date <= mMaxDate;
    }

    private boolean monthInRange(int year, int month) {
        int monthStart = year * 10000 + month * 100 + 1;
        int monthEnd = year * 10000 + month * 100 + 31;
        return monthEnd >= mMinDate && monthStart <= mMaxDate;
    }

    public interface OnCalendarSelectListener {
        void onCalendarOutOfRange(Calendar calendar);

        void onCalendarSelect(Calendar calendar, boolean isClick);
    }

    public interface OnMonthChangeListener {
        void onMonthChange(int year, int month);
    }
}
