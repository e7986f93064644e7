/*
 * Defines the MVP contract for the schedule screen. The activity view renders the schedule or
 * errors, the presenter starts the fetch, and the model sends the request with the given headers
 * and returns the ScheduleItem list through a BaseCallBack.
 */
package com.dorreno.pos.pages.attendance.scheduleView;

import android.content.Context;

import com.dorreno.pos.pages.BaseCallBack;
import com.dorreno.pos.pages.BaseModel;
import com.dorreno.pos.pages.BaseView;

import java.util.ArrayList;
import java.util.Map;

public interface ScheduleViewContract {

    interface ActivityView extends BaseView {

        Context getContext();

        void initView();

        void onFailed(String title, String msg);

        void showSchedule(ArrayList<ScheduleItem> scheduleList);
    }

    interface Presenter {
        void getCashierSchedule();
    }

    interface Model extends BaseModel {
        void getCashierSchedule(final Map<String, String> headers, final BaseCallBack<ArrayList<ScheduleItem>> callback);
    }
}
