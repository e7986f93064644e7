/*
 * Turns each ParkingRecord into one list row that shows the plate number, in time and out time,
 * and colors the plate red when the record's status is anything other than "正常".
 */
package com.dorreno.pos.pages.parkingRecord;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dorreno.pos.R;
import com.dorreno.pos.bean.ParkingRecord;

import java.util.List;

public class ParkingRecordListViewAdapter extends ArrayAdapter<ParkingRecord> {
    private int resource; //记录构造函数传进来的listview一条记录的resource id

    public ParkingRecordListViewAdapter(Context context, int resource, List<ParkingRecord> objects) {
        super(context, resource, objects);
        this.resource=resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ParkingRecord record = getItem(position); //获取当前项的实例
        // A fresh row is inflated on every call and convertView is never used, so a red plate
        // color from an earlier row cannot carry over to a normal record.
        View view = LayoutInflater.from(getContext()).inflate(resource,null);
        //获取单条记录的textView
        TextView plateNo = view.findViewById(R.id.tv_parking_record_plate);
        TextView startTime = view.findViewById(R.id.tv_parking_record_startTime);
        TextView endTime = view.findViewById(R.id.tv_parking_record_endTime);
        //根据record内容修改textView
        plateNo.setText(record.getPlateNo());
        startTime.setText(String.format("开始时间：%s", record.getInTime()));
        endTime.setText(String.format("结束时间：%s", record.getOutTime()));

        // The literal is on the left so that a null status does not throw; a null status counts as
        // not normal and is drawn red.
        if (!"正常".equals(record.getStatus())) { //当该订单状态非正常状态时，修改为红色
            plateNo.setTextColor(Color.parseColor("#FF0000"));
        }
        return view;
    }
}
