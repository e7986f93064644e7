// Stand-in for the CalendarView library's month page (com.haibin.calendarview.MonthView): a plain
// 7-column grid (Sunday first) of the days its CalendarView gives it. Subclasses draw each cell
// through onDrawSelected / onDrawScheme / onDrawText; a tap on a cell selects its day, a
// horizontal swipe of more than two cells moves to the previous or next month.
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays the given days out Sunday-first from firstColumn and calls the subclass draw hooks for each
 * cell: selection, then scheme, then text. Unlike the library's month page, it reads no colours or
 * sizes from the CalendarView's XML attributes, and it handles taps and swipes itself instead of
 * through a paging container.
 */
public abstract class MonthView extends View {

    protected Paint mCurMonthTextPaint = new Paint();
    protected Paint mCurMonthLunarTextPaint = new Paint();
    protected Paint mOtherMonthTextPaint = new Paint();
    protected Paint mOtherMonthLunarTextPaint = new Paint();
    protected Paint mSchemeTextPaint = new Paint();
    protected Paint mSchemeLunarTextPaint = new Paint();
    protected Paint mSchemePaint = new Paint();
    protected Paint mSelectedPaint = new Paint();

    protected int mItemHeight;
    protected int mItemWidth;
    protected float mTextBaseLine;

    private static final int DEFAULT_SCHEME_COLOR = 0xffefefef;

    private CalendarView mCalendarView;
    private List<Calendar> mItems = new ArrayList<>();
    private int mFirstColumn;
    private float mDownX;

    public MonthView(Context context) {
        super(context);
        // The colours and sizes here are fixed; the library would set these paints from the
        // CalendarView's XML attributes, which this stub ignores.
        initTextPaint(mCurMonthTextPaint, 0xff333333, 14);
        initTextPaint(mCurMonthLunarTextPaint, 0xffcfcfcf, 10);
        initTextPaint(mOtherMonthTextPaint, 0xffe1e1e1, 14);
        initTextPaint(mOtherMonthLunarTextPaint, 0xffe1e1e1, 10);
        initTextPaint(mSchemeTextPaint, 0xff333333, 14);
        initTextPaint(mSchemeLunarTextPaint, 0xffcfcfcf, 10);
        mSchemePaint.setAntiAlias(true);
        mSchemePaint.setStyle(Paint.Style.FILL);
        mSchemePaint.setColor(DEFAULT_SCHEME_COLOR);
        mSelectedPaint.setAntiAlias(true);
        mSelectedPaint.setStyle(Paint.Style.FILL);
        mSelectedPaint.setColor(0x80cfcfcf);
        mItemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56,
                context.getResources().getDisplayMetrics());
    }

    private void initTextPaint(Paint paint, int color, float sizeSp) {
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(color);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizeSp,
                getContext().getResources().getDisplayMetrics()));
    }

    /** Called before the cells are drawn, once mItemWidth and mItemHeight are known. */
    protected void onPreviewHook() {
    }

    /** Draws the selection of a cell; returning true lets the scheme be drawn over it. */
    protected abstract boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme);

    protected abstract void onDrawScheme(Canvas canvas, Calendar calendar, int x, int y);

    protected abstract void onDrawText(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected);

    /** Gives this page its days; firstColumn is the column (0 = Sunday) of the first one. */
    void setup(CalendarView calendarView, List<Calendar> items, int firstColumn) {
        mCalendarView = calendarView;
        mItems = items;
        mFirstColumn = firstColumn;
        requestLayout();
        invalidate();
    }

    List<Calendar> getItems() {
        return mItems;
    }

    private int rows() {
        return Math.max(1, (mFirstColumn + mItems.size() + 6) / 7);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = mItemHeight * 7;
        }
        mItemWidth = width / 7;
        Paint.FontMetrics metrics = mCurMonthTextPaint.getFontMetrics();
        mTextBaseLine = mItemHeight / 2f - metrics.descent + (metrics.bottom - metrics.top) / 2;
        setMeasuredDimension(width, rows() * mItemHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mItemWidth <= 0 || mItems.isEmpty()) {
            return;
        }
        onPreviewHook();
        Calendar selected = mCalendarView == null ? null : mCalendarView.getSelectedCalendar();
        for (int i = 0; i < mItems.size(); i++) {
            Calendar calendar = mItems.get(i);
            int cell = mFirstColumn + i;
            int x = (cell % 7) * mItemWidth;
            int y = (cell / 7) * mItemHeight;
            boolean isSelected = calendar.isSameDay(selected);
            boolean hasScheme = calendar.hasScheme();
            if (hasScheme) {
                boolean drawScheme = !isSelected || onDrawSelected(canvas, calendar, x, y, true);
                if (drawScheme) {
                    mSchemePaint.setColor(calendar.getSchemeColor() != 0 ? calendar.getSchemeColor() : DEFAULT_SCHEME_COLOR);
                    onDrawScheme(canvas, calendar, x, y);
                }
            } else if (isSelected) {
                onDrawSelected(canvas, calendar, x, y, false);
            }
            onDrawText(canvas, calendar, x, y, hasScheme, isSelected);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                return true;
            case MotionEvent.ACTION_UP:
                if (mCalendarView == null || mItemWidth <= 0) {
                    return true;
                }
                float dx = event.getX() - mDownX;
                // A swipe wider than two cells jumps straight to the neighbouring month on
                // release, without the drag-follow or animation of the library's paged view.
                if (Math.abs(dx) > mItemWidth * 2) {
                    mCalendarView.moveMonth(dx < 0 ? 1 : -1);
                    return true;
                }
                int column = (int) (event.getX() / mItemWidth);
                int row = (int) (event.getY() / mItemHeight);
                int index = row * 7 + column - mFirstColumn;
                if (column >= 0 && column < 7 && row >= 0 && index >= 0 && index < mItems.size()) {
                    performClick();
                    mCalendarView.onDayTapped(mItems.get(index));
                }
                return true;
            default:
                return true;
        }
    }
}
