/*
 * Inflates the record row layout into this LinearLayout and fills five text views from a
 * RecordItem, finding each view by its resource name.
 */
package cn.m4399.recharge.ui.widget;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.model.RecordItem;
import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * One row of the history: when, how, how much, the order and how it ended.
 */
public class OrderRecordRow extends LinearLayout {

    public OrderRecordRow(Context context, RecordItem record) {
        super(context);
        LayoutInflater.from(context).inflate(FtnnRes.RLayout("m4399_rec_item_record"), this);
        // time is taken as epoch milliseconds and formatted in the device's time zone; for
        // example, 0 in UTC shows as 1970-01-01 00:00.
        setText("record_time", DateFormat.format("yyyy-MM-dd HH:mm", record.time));
        setText("record_pay", record.payName);
        setText("record_money", record.money);
        setText("record_order", record.orderId);
        setText("record_result", record.message);
    }

    private void setText(String id, CharSequence text) {
        ((TextView) findViewById(FtnnRes.RId(id))).setText(text);
    }
}
