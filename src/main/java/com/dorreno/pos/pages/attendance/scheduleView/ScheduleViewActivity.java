/*
 * Shows the cashier's shift schedule on a calendar limited to the current and next month. onCreate
 * builds the views and presenter through initView and then asks the presenter for the schedule;
 * the presenter answers through showSchedule, tokenExpired or onFailed. The loading and dialog
 * methods wrap their work in runOnUiThread, so they can be called from any thread. showSchedule
 * marks each scheduled day and stores the items in scheduleItemMap under a yyyy-MM-dd key.
 * showCurrSchedule reads that map whenever a date is selected and shows either the lot and shift
 * time or the no-schedule panel.
 */
package com.dorreno.pos.pages.attendance.scheduleView;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;
import com.dorreno.pos.R;
import com.dorreno.pos.common.widget.dialog.LoadingDialog;
import com.dorreno.pos.pages.login.LoginActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ScheduleViewActivity extends AppCompatActivity implements ScheduleViewContract.ActivityView, CalendarView.OnCalendarSelectListener {

    // 日历组件
    CalendarView mCalendarView;
    /**
     * Stays null until showSchedule runs, which is why showCurrSchedule checks for null before
     * looking up a day.
     */
    private Map<String, ScheduleItem> scheduleItemMap;
    private ScheduleViewPresenter presenter;
    private LoadingDialog loadingDialog;
    /**
     * One builder is reused for every alert; each show() creates a new dialog from its latest
     * title, message and button.
     */
    private AlertDialog.Builder alertDialog;
    // 显示当前选择日期
    TextView tv_select_day;

    LinearLayout ll_no_schedule;

    LinearLayout ll_has_schedule;

    TextView tv_shift_lot;
    TextView tv_shift_time;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_view);

        // initView must run before the schedule request because it creates and attaches the
        // presenter.
        initView();

        // 获取排班日程
        presenter.getCashierSchedule();
    }

    @Override
    public void initView() {
        Toolbar toolbar = findViewById(R.id.schedule_view_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            //设置返回按钮事件
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            //隐藏活动标题栏
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        presenter = new ScheduleViewPresenter();
        presenter.attachView(this);
        alertDialog = new AlertDialog.Builder(this);
        loadingDialog = new LoadingDialog(this);

        // 显示当前月份
        TextView tv_month_date = findViewById(R.id.tv_today);
        tv_select_day = findViewById(R.id.tv_select_day);
        mCalendarView = findViewById(R.id.schedule_calendar);

        ll_no_schedule = findViewById(R.id.ll_no_schedule);
        ll_has_schedule = findViewById(R.id.ll_has_schedule);

        tv_shift_lot = findViewById(R.id.tv_shift_lot);
        tv_shift_time = findViewById(R.id.tv_shift_time);

        int year = mCalendarView.getCurYear();
        int month = mCalendarView.getCurMonth();
        // Header shows the year and a zero-padded month; e.g. 2024 and 3 give "2024年03月".
        String ym = String.format("%d年%02d月", year, month);
        tv_month_date.setText(ym);

       setSchemeDate();

        // Keeps the header text in step as the user pages between months.
        mCalendarView.setOnMonthChangeListener((nowYear, nowMonth) -> {
            String current = String.format("%d年%02d月", nowYear, nowMonth);
            tv_month_date.setText(current);
        });

        mCalendarView.setOnCalendarSelectListener(this);
    }

    /**
     *  设置日历显示范围（当前月+下个月）
     */
    private void setSchemeDate() {
        int year = mCalendarView.getCurYear();
        int month = mCalendarView.getCurMonth();
        // 起始日期
        int startYear = year;
        int startMonth = month;
        // 结束日期
        int endYear = year;
        int endMonth = month + 1;

        // December rolls the end of the range into January of the next year; e.g. 2024-12 gives an
        // end date of 2025-01-31.
        if (month == 12) {
            endYear = year + 1;
            endMonth = 1;
        }

        // 可选范围：当前月第一天和下个月最后一天
        mCalendarView.setRange(startYear, startMonth, 1,
                endYear, endMonth, getMonthDay(endYear, endMonth));
    }

    /**
     * Builds a marker Calendar for one day; the calendar draws its scheme text and colour on that
     * date.
     */
    private Calendar getSchemeCalendar(int year, int month, int day, int color, String text) {
        Calendar calendar = new Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(day);
        calendar.setSchemeColor(color);
        calendar.setScheme(text);

        return calendar;
    }

    @Override
    public void showLoading() {
        runOnUiThread(() -> {
            // Shows the dialog only when it is not already visible, so overlapping requests don't
            // stack dialogs.
            if (loadingDialog != null && !loadingDialog.isShowing()) {
                loadingDialog.setTitleText("请求中，请稍后");
                loadingDialog.show();
            }
        });
    }

    @Override
    public void dismissLoading() {
        runOnUiThread(() -> {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        });
    }

    @Override
    public void tokenExpired() {
        runOnUiThread(()->
            alertDialog
                    .setCancelable(false)
                    .setTitle("警告")
                    .setMessage("登录已过期，请重新登录")
                    .setPositiveButton("确定", (dialogInterface, i) -> {
                        // NEW_TASK together with CLEAR_TASK removes this activity and the rest of
                        // its task, leaving login as the only screen.
                        Intent intent = new Intent(this, LoginActivity.class)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }).show());
    }

    @Override
    public void showSchedule(ArrayList<ScheduleItem> scheduleList) {
        Map<String, Calendar> map = new HashMap<>();
        scheduleItemMap = new HashMap<>();
        for (ScheduleItem item : scheduleList) {
            int year = item.getYear();
            int month = item.getMonth();
            int day = item.getDay();
            // Must produce the same key as showCurrSchedule or lookups miss; e.g. 2024, 3, 5 gives
            // "2024-03-05".
            String currentDay = String.format(Locale.CHINA, "%d-", year) +
                    String.format(Locale.CHINA, "%02d-", month) +
                    String.format(Locale.CHINA, "%02d", day);
            // A later item for the same day replaces an earlier one.
            scheduleItemMap.put(currentDay, item);
            Calendar schemeCalendar = getSchemeCalendar(year, month, day, 0x6059BBBF, "班");

            map.put(schemeCalendar.toString(), schemeCalendar);
        }

        // An empty list leaves the existing calendar marks as they are instead of clearing them.
        if (!map.isEmpty()) {
            mCalendarView.setSchemeDate(map);
        }
        // 显示当前选中日期的排班信息
        Calendar currCalendar = mCalendarView.getSelectedCalendar();
        // A date may already be selected before the data arrives, so its panel is refreshed now
        // that items exist.
        if (currCalendar != null) {
            showCurrSchedule(currCalendar);
        }
    }

    private void alertText(final String title, final String msg) {
        runOnUiThread(() ->
                alertDialog
                        .setCancelable(false)
                        .setTitle(title)
                        .setMessage(msg)
                        .setPositiveButton("确定", null).show());
    }

    @Override
    public void onFailed(String title, String msg) {
        alertText(title, msg);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so no menu selection reaches the default handling.
        return true;
    }

    @Override
    public void onCalendarOutOfRange(Calendar calendar) {

    }

    @Override
    public void onCalendarSelect(Calendar calendar, boolean isClick) {
        showCurrSchedule(calendar);
    }

    private void showCurrSchedule(Calendar calendar) {
        String currentDay = String.format(Locale.CHINA, "%d", calendar.getYear()) + "-" +
                String.format(Locale.CHINA, "%02d", calendar.getMonth()) + "-" +
                String.format(Locale.CHINA, "%02d", calendar.getDay());

        tv_select_day.setText(currentDay);
        // 当天无排班，显示无排班布局
        ScheduleItem scheduleItem = scheduleItemMap == null ? null : scheduleItemMap.get(currentDay);
        if (scheduleItem == null) {
            ll_no_schedule.setVisibility(View.VISIBLE);
            ll_has_schedule.setVisibility(View.GONE);
            return;
        }
        ll_no_schedule.setVisibility(View.GONE);
        ll_has_schedule.setVisibility(View.VISIBLE);
        tv_shift_time.setText(scheduleItem.getShiftConfig());
        tv_shift_lot.setText(scheduleItem.getParkingLotNames());
    }

    /**
     * Gives the last day of a month for setRange; e.g. February has 29 days in 2024 and 2000 but
     * 28 in 1900, which is a century year not divisible by 400. Any month not listed returns 31.
     */
    private int getMonthDay(int year, int month) {
        switch (month) {
            case 4:
            case 6:
            case 9:
            case 11:
                return 30;
            case 2:
                // 闰年二月为 29 天
                boolean leapYear = (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
                return leapYear ? 29 : 28;
        }

        return 31;
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with attachView in initView.
        presenter.detachView();
    }
}
