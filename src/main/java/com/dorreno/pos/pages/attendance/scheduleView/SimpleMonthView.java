/*
 * Draws each day cell of the calendar library's month view: a selection circle, a larger circle
 * behind days that have a scheme, a small badge holding the scheme text near the cell's top-right
 * corner, the day number and the lunar date. Paints and badge sizes are set once in the
 * constructor. The circle radius is recomputed in onPreviewHook from the cell size the base class
 * supplies. Text colours are reset on every cell according to weekend, current month and today.
 */
package com.dorreno.pos.pages.attendance.scheduleView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.MonthView;

/** 显示日历上的排班景 */
public class SimpleMonthView extends MonthView {

    /**
     * Radius shared by the selection circle and, two pixels larger, the scheme circle; it is zero
     * until onPreviewHook runs.
     */
    private int mRadius;

    /** 日历上的排班点 */
    private Paint mSchemeBasicPaint = new Paint();
    private float mSchemeBaseLine;
    private float mCircleRadius;
    private int mPadding;
    /** 排班点上的文字 */
    private Paint mTextPaint = new Paint();

    public SimpleMonthView(Context context) {
        super(context);
        mTextPaint.setTextSize(dipToPx(context, 8)); // 日历上的排班点的字体大小
        mTextPaint.setColor(0xffffffff);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setFakeBoldText(true);
        mSchemeBasicPaint.setAntiAlias(true);
        mSchemeBasicPaint.setStyle(Paint.Style.FILL);
        mSchemeBasicPaint.setTextAlign(Paint.Align.CENTER);
        mSchemeBasicPaint.setFakeBoldText(true);
        mSchemeBasicPaint.setColor(Color.rgb(6, 43, 70));
        mCircleRadius = dipToPx(getContext(), 7);
        // Inset of the badge from the cell's top and right edges: 3dp rounded to pixels, plus one
        // pixel.
        mPadding = dipToPx(getContext(), 3) + 1;
        Paint.FontMetrics metrics = mSchemeBasicPaint.getFontMetrics();
        // Baseline offset measured from the badge's top inset, placing the 8dp text roughly
        // centred inside the 7dp badge circle.
        mSchemeBaseLine = mCircleRadius - metrics.descent + (metrics.bottom - metrics.top) / 2 + dipToPx(getContext(), 1);
    }

    @Override
    protected void onPreviewHook() {
        // Integer division, e.g. a 100×120 cell gives 100/5=20, then 20*2+1=41 pixels.
        mRadius = Math.min(mItemWidth, mItemHeight) / 5 * 2 + 1; // 点选日历时画的圆
    }

    @Override
    protected boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme) {
        int cx = x + mItemWidth / 2;
        int cy = y + mItemHeight / 2;
        mSelectedPaint.setColor(0x40FFFFFF); // 点选日历时画的圆
        canvas.drawCircle(cx, cy, mRadius, mSelectedPaint);
        return true;
    }

    @Override
    protected void onDrawScheme(Canvas canvas, Calendar calendar, int x, int y) {
        canvas.drawCircle(x + mItemWidth / 2, y + mItemHeight / 2, mRadius+2, mSchemePaint);
    }

    @Override
    protected void onDrawText(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected) {
        int cx = x + mItemWidth / 2;
        // The day number is raised by a sixth of the cell height from the base baseline, while the
        // lunar line is drawn a tenth of the height lower.
        int top = y - mItemHeight / 6;

        if (hasScheme) {
            canvas.drawCircle(x + mItemWidth - mPadding - mCircleRadius / 2, y + mPadding + mCircleRadius,
                    mCircleRadius, mSchemeBasicPaint); // 画圆
            mTextPaint.setColor(Color.WHITE);
            canvas.drawText(calendar.getScheme(), x + mItemWidth - mPadding - mCircleRadius,
                    y + mPadding + mSchemeBaseLine, mTextPaint); // 写上文字
        }

        // These base-class paints are shared by all cells, so both branches set every colour each
        // time, or a weekend colour would carry over into the next cell.
        if (calendar.isWeekend() && calendar.isCurrentMonth()) { // 如果是周末
            mCurMonthTextPaint.setColor(0xffffffff); // 当月日期的字体颜色
            mCurMonthLunarTextPaint.setColor(0xffffffff); // 当月日期的农历
            mSchemeTextPaint.setColor(0xff1e90ff); // 有排班日期的字体颜色
            mSchemeLunarTextPaint.setColor(0xff1e90ff); // 有排班日期的农历
            mOtherMonthLunarTextPaint.setColor(0xffffffff);
            mOtherMonthTextPaint.setColor(0xffffffff);
        } else {
            mCurMonthTextPaint.setColor(0xff333333); // 当月日期的字体颜色
            mCurMonthLunarTextPaint.setColor(0xffcfcfcf); // 当月日期的农历
            mSchemeTextPaint.setColor(0xffffffff); // 有排班日期的字体颜色
            mSchemeLunarTextPaint.setColor(0xffcfcfcf); // 有排班日期的农历
            mOtherMonthTextPaint.setColor(0xffe1e1e1); // 不是当月的日期的字体颜色
            mOtherMonthLunarTextPaint.setColor(0xffe1e1e1);
        }

        // Runs after the weekend branch so today's red overrides the blue or white set there.
        if (calendar.isCurrentDay()) { // 如果是当天
            mSchemeTextPaint.setColor(Color.RED);
            mSchemeLunarTextPaint.setColor(Color.RED);
        }

        canvas.drawText(String.valueOf(calendar.getDay()), cx, mTextBaseLine + top,
                calendar.isCurrentMonth() ? mSchemeTextPaint : mOtherMonthTextPaint); // 写上日期
        canvas.drawText(calendar.getLunar(), cx, mTextBaseLine + y + mItemHeight / 10, mSchemeLunarTextPaint); // 写上阴历日期
    }

    private static int dipToPx(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adds 0.5 before truncating to round to the nearest pixel, e.g. 7dp at density 1.5 gives
        // 10.5+0.5=11.
        return (int) (dipValue * scale + 0.5f);
    }
}
