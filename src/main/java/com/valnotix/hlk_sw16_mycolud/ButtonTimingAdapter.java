/*
 * Lists a button's ButtonTimerInfoCache entries in rows of R.layout.item_timer. Each row shows the
 * time as hour:minute, the weekdays the timer is set for, and an on or off label. The weekdays
 * come from the timer's week bit string, mapped onto seven weekday string resources.
 */
package com.valnotix.hlk_sw16_mycolud;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valnotix.hlk_sw16.dao.ButtonTimerInfoCache;

import java.util.List;

/**
 * A button's timers: time, weekdays and whether it switches on or off.
 */
public class ButtonTimingAdapter extends BaseAdapter {
    /**
     * Index 0 holds the label for the lowest week bit and index 6 the label for bit 6; the index
     * is the day counter in getView.
     */
    private static final int[] WEEK_DAYS = {R.string.zhou_yi, R.string.zhou_er, R.string.zhou_san,
            R.string.zhou_si, R.string.zhou_wu, R.string.zhou_liu, R.string.zhou_ri};
    private List<ButtonTimerInfoCache> list;
    private Context context;

    public ButtonTimingAdapter(List<ButtonTimerInfoCache> list, Context context) {
        this.list = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_timer, parent, false);
        }
        ButtonTimerInfoCache timer = list.get(position);
        // The week string is the week byte's bits, highest first: Monday is its last character.
        String bits = timer.getStrWeek();
        StringBuilder days = new StringBuilder();
        for (int day = 0; day < 7; day++) {
            // Day d reads character 7 - d, so d 0 uses character 7 (the lowest bit) and d 6 uses
            // character 1, while character 0 is never read. The string needs eight characters.
            // Example: "00000101" gives WEEK_DAYS[0] and WEEK_DAYS[2].
            if (bits.charAt(7 - day) == '1') {
                days.append(context.getString(WEEK_DAYS[day])).append(' ');
            }
        }
        ((TextView) convertView.findViewById(R.id.tvTime)).setText(timer.getStrHour() + ":" + timer.getStrMinute());
        ((TextView) convertView.findViewById(R.id.tvWeek)).setText(days.toString().trim());
        ((TextView) convertView.findViewById(R.id.tvAction)).setText(timer.isBlAction() ? R.string.kai : R.string.guan);
        return convertView;
    }
}
